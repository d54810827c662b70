/** Stand-in for the WeChat open SDK's BaseReq: a request to WeChat. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    /** Whether the request holds what WeChat needs. */
    public abstract boolean checkArgs();
}
