/*
 * Adapts the library's raw-byte callbacks to two abstract hooks: failures are logged and forwarded
 * unchanged, while a successful body is first decoded as UTF-8 for a debug log and only then
 * handed to onSuccessProxy as the original bytes.
 */
package com.quanomex.wqh.http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quanomex.wqh.utils.LogUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public abstract class AsyncHttpResponseHandlerProxy extends AsyncHttpResponseHandler {
	private static final String TAG = "AsyncHttpResponseHandlerProxy";
	@Override
	public void onFailure(final int statusCode, final Header[] headers,
			final byte[] responseBody, final Throwable error) {
		LogUtil.e(TAG,"http onFailure");
		onFailureProxy(statusCode, headers, responseBody, error);
	}
	
	@Override
	public void onSuccess(final int statusCode, final Header[] headers,
			final byte[] responseBody) {
		String successStr;
		try {
			// The decoded text is only logged; if decoding throws, onSuccessProxy is skipped and
			// the subclass hears nothing about this response.
			successStr = new String(responseBody,"UTF-8");
			LogUtil.d(TAG, "successStr : "+successStr);
			onSuccessProxy(statusCode, headers, responseBody);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, "", e);
		}
		
	}
	
	public abstract void onFailureProxy(final int statusCode, final Header[] headers,
			final byte[] responseBody, final Throwable error);
				
	public abstract void onSuccessProxy(final int statusCode, final Header[] headers,
			final byte[] responseBody);

}
