/*
 * Shows one CCTV item in a WebView. init reads the item id from the intent, sets up the title bar
 * and posts the id to CCTV_DETAIL. On success the response is parsed into CCTVDetailBean, the
 * WebView's settings are applied and result.content is loaded as the page address. The title bar's
 * left icon closes the screen and its right text opens SignUpActivity.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;

import org.apache.http.Header;
import org.json.JSONObject;

public class CCTVDetailActivity extends Activity implements OnClickListener {

	private Context context;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_with_title);
		init();
	}

	private void init() {
		context = this;
		// title
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.title_cctv);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white);
		titleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		titleBar.setLeftOnClickListener(this);
		titleBar.setRightText(R.string.mall_sign_up);
		titleBar.setRightTextOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, SignUpActivity.class);
				startActivity(intent);
			}
		});
		// body
		int id = getIntent().getIntExtra("id", 0);
		webView = (WebView) findViewById(R.id.webview);
		// The id is 0 when the intent carries none, and it is still sent to the server as is.
		getNetData(id, webView);

	}

	private void getNetData(int id, final WebView webView) {
		RequestParams params = HttpUtils_2.constructDefaultParam(context);
		params.put("id", id);
		HttpUtils_2.post(InterFaceUrls.CCTV_DETAIL, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode,
							Header[] headers, JSONObject response) {
						CCTVDetailBean bean = AppUtils.getBean(
								response.toString(), CCTVDetailBean.class);
						// Settings are applied only once a response arrives, right before loadUrl,
						// so they are in place when the page starts loading.
						webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webSettings.setDomStorageEnabled(true);
						webSettings.setSupportZoom(true);
						webSettings.setBuiltInZoomControls(true);
						// content holds the address to open, not page markup.
						webView.loadUrl(bean.result.content);
					}

					@Override
					public void onFailureProxy(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {

					}
				});
	}

	@Override
	public void onClick(View arg0) {
		finish();
	}

	@Override
	protected void onPause() {
		// Each time the activity pauses, the current page is reloaded before the base class
		// handles the pause.
		webView.reload();
		super.onPause();
	}
}
