/** Stand-in for the Umeng share SDK's UMServiceFactory: hands out a share service that only holds what is set. */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
