/** Stand-in for the WeChat open SDK's IWXAPI: WeChat is not installed here, so nothing is shared or paid. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    /** Registers the app with WeChat; false: WeChat is not installed. */
    boolean registerApp(String appId);

    /** Hands a share or pay request to WeChat; false: WeChat is not installed, nothing is sent or paid. */
    boolean sendReq(BaseReq req);
}
