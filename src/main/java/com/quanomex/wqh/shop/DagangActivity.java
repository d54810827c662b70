/*
 * Shows a lesson's outline page in a WebView under a title bar. The page is built from the "id"
 * intent extra, loaded in onResume and blanked in onPause. A custom WebChromeClient lets embedded
 * video go full screen by swapping the WebView out of its parent for the player view, and swaps it
 * back when full screen ends. The title bar's back icon closes the activity.
 */
package com.quanomex.wqh.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.TitleBar;

/**
 * onClick does the same blanking as onPause and then finishes the activity.
 */
public class DagangActivity extends Activity implements View.OnClickListener {
	private DagangActivity context;
	private WebView webView;
	private WebChromeClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_with_title);
		init();
	}

	private void init() {
		context = this;
		TitleBar title = (TitleBar) findViewById(R.id.titlebar);
		title.setTitle(R.string.title_dagang);
		title.setLeftIcon(R.drawable.titlebar_back_white);
		title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		title.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.finish();

			}
		});

		webView = (WebView) findViewById(R.id.webview);

		// myView and myCallback record which full-screen view is showing. The WebView and the
		// custom view take turns holding the same slot in the parent layout.
		client = new WebChromeClient() {
			private View myView = null;
			private CustomViewCallback myCallback = null;

			@Override
			// 播放网络视频时全屏会被调用的方法
			public void onShowCustomView(View view, CustomViewCallback callback) {

				// While one custom view is already showing, a second request is refused at once by
				// reporting it hidden. This way only one view ever replaces the WebView.
				if (myCallback != null) {
					callback.onCustomViewHidden();
					return;
				}

				// The player view takes the WebView's place in the same parent, so it fills
				// whatever area the page had.
				ViewGroup parent = (ViewGroup) webView.getParent();
				parent.removeView(webView);
				parent.addView(view);
				myView = view;
				myCallback = callback;
				client = this;

			}

			@Override
			// 视频播放退出全屏会被调用的
			public void onHideCustomView() {
				// This does nothing unless a custom view is showing. The callback is told first,
				// then the WebView goes back into the parent that held the player.
				if (myView == null) {
					return;
				}
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}

				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(webView);
				myView = null;

			}
		};
		webView.setWebChromeClient(client);
	}

	private void fillWeb() {
		// The id defaults to 0 when the extra is missing, and it is appended to the query string
		// as is.
		int id = getIntent().getIntExtra("id", 0);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// 保存设置
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		// 设置WebView属性，能够执行Javascript脚本
		ws.setJavaScriptEnabled(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setAllowFileAccess(false);
		ws.setDefaultTextEncodingName("UTF-8");
		ws.setLoadWithOverviewMode(true); // 设置WebView是否使用预览模式加载界面。
		ws.setUseWideViewPort(true); // 设置 WebView 是否支持 使用屏幕屏幕概述
		// 加载url
		webView.loadUrl("http://www.lessons.example/site/down_content?id=" + id);
	}

	@Override
	public void onClick(View v) {
		webView.reload();// 刷新
		webView.loadUrl("");// 置空
		client = null;
		finish();// 结束
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the page on start and again on return, since onPause blanks it.
		fillWeb();
	}

	@Override
	protected void onPause() {
		// The page is blanked on every pause, not only on close, so any playing media stops when
		// the activity leaves the foreground; onResume loads it again.
		webView.reload();// 刷新
		webView.loadUrl("");// 置空
		client = null;
		super.onPause();
	}

}
