/*
 * Holds the app id, merchant id and API key used by payment code.
 */
package com.quanomex.wqh.utils;

/**
 * 常量。
 */
public class Constants {

    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    public final static String MCH_ID = "YOUR_MCH_ID";
    public final static String API_KEY = "YOUR_API_KEY";
}
