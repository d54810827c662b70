/*
 * Narrows the library's JSON callbacks to two hooks for callers that expect a JSON object: an
 * object body goes to onSuccessProxy, while the failure overloads and a success whose body is an
 * array all reach onFailureProxy.
 */
package com.quanomex.wqh.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.quanomex.wqh.utils.LogUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonHttpResponseHandlerProxy extends JsonHttpResponseHandler {
	private static final String TAG = "JsonHttpResponseHandlerProxy";
	@Override
	public void onStart() {
	    super.onStart();
	    LogUtil.d(TAG, "onStart");
	}

	@Override
	public void onFailure(final int statusCode, final Header[] headers,
			final Throwable error, final JSONObject errorResponse) {
		LogUtil.e(TAG,"onFailure");
		onFailureProxy(statusCode, headers, error, errorResponse);
	}
	
	// An answer that is text (e.g. an error page) or a JSON array is a failure to the callers,
	// who read JSON objects.
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		onFailureProxy(statusCode, headers, error, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
		onFailureProxy(statusCode, headers, error, null);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		// The status here is a success code such as 200, so handlers cannot tell this case from a
		// real failure by statusCode alone; the synthetic JSONException and the null errorResponse
		// mark it.
		onFailureProxy(statusCode, headers, new JSONException("Response is a JSON array"), null);
	}

	@Override
	public void onFinish() {
		// Only logs; super.onFinish is not called here, unlike onStart.
		LogUtil.e(TAG,"onFinish");
	}

	@Override
	public void onSuccess(final int statusCode, final Header[] headers,
			final JSONObject response) {
		onSuccessProxy(statusCode, headers, response);
	}
	
	public abstract void onFailureProxy(final int statusCode, final Header[] headers,
			final Throwable error, final JSONObject errorResponse);
				
	public abstract void onSuccessProxy(final int statusCode, final Header[] headers,
			final JSONObject response);

}
