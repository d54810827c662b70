/*
 * Sends HTTP requests through two shared static loopj clients, one asynchronous with an 11-second
 * timeout and one synchronous, each call gated by a connectivity check. Every request method first
 * calls checkNetWork; when no active network is reported it calls the handler's onFailure directly
 * with status 0 and null headers, body and error, so callers get a failure callback instead of a
 * request. constructDefaultParam builds the base parameter set from the application's stored user
 * id, phone and token plus OS type and version info, for callers to extend before posting.
 */
package com.quanomex.wqh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.quanomex.wqh.BangApplication;

public class HttpUtils_2 {
	public static final int NETWORK_NOT_CONN = 0;
	private static final int NETWORK_WIFI = 1;
	private static final int NETWORK_ETC = 2;
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Used only by postSync; the static block below sets the timeout on the asynchronous client
	 * alone.
	 */
	private static AsyncHttpClient clientSync = new SyncHttpClient();

	static {
		client.setTimeout(11000);
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * 请求服务器
	 * 
	 * @param urlString
	 * @param params
	 * @param res
	 */
	public static void post(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		if(checkNetWork() != NETWORK_NOT_CONN){
			LogUtil.i("HttpUtils", urlString);
			client.post(urlString, params, res);
		}else{
			res.onFailure(0, null, null, null);
		}
	}

	/**
	 * 请求服务器
	 * 
	 * @param urlString
	 * @param params
	 * @param res
	 */
	public static void get(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		if(checkNetWork() != NETWORK_NOT_CONN){
			LogUtil.i("HttpUtils", urlString);
			client.get(urlString, params, res);
		}else{
			res.onFailure(0, null, null, null);
		}
	}
	
	/**
	 * 同步请求服务器
	 * 
	 * @param urlString
	 * @param params
	 * @param res
	 */
	public static void postSync(String urlString, RequestParams params,
			AsyncHttpResponseHandler res) {
		if(checkNetWork() != NETWORK_NOT_CONN){
			LogUtil.i("HttpUtils", urlString);
			clientSync.post(urlString, params, res);
		}else{
			res.onFailure(0, null, null, null);
		}
	}

	/**
	 * Returns NETWORK_NOT_CONN when there is no active network, NETWORK_WIFI for a Wi-Fi
	 * connection and NETWORK_ETC for any other type such as mobile data; only NETWORK_NOT_CONN is
	 * public, so callers just test against it.
	 */
	public static int checkNetWork(){
		int ret = NETWORK_NOT_CONN;
        ConnectivityManager cm = (ConnectivityManager) BangApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null)
            ret = NETWORK_NOT_CONN;
        else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            ret = NETWORK_WIFI;
        } else
        	ret = NETWORK_ETC;
        
        return ret;
	}
	/**
	 * 构造请求服务器的参数
	 * 
	 * @param ctx
	 * @return
	 */
	public static RequestParams constructDefaultParam(Context ctx) {
		RequestParams params = new RequestParams();
		params.put("uid", BangApplication.getApplication().myPreference.getUserId());
		params.put("phone", BangApplication.getApplication().myPreference.getTelNumber());
		params.put("token", BangApplication.getApplication().myPreference.getToken());
		params.put("os_type",
				BangApplication.getApplication().getOsType());
		params.put("versioncode", BangApplication.getApplication()
				.getVersionCode());
		params.put("versionname", BangApplication.getApplication()
				.getVersionName());

		return params;
	}
}
