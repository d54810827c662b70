/*
 * A screen that shows a title bar above a web view, with the title and the address taken from the
 * launching Intent's extras. Both the back key and the title bar's left icon go through finish(),
 * which blanks the web view before the screen closes.
 */
package com.quanomex.wqh.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.quanomex.wqh.R;

public class WebActivity extends Activity implements View.OnClickListener {
    public final static String INTENT_TITLE_STRING = "INTENT_TITLE_STRING";
    public final static String INTENT_TITLE_ID = "INTENT_TITLE_ID";
    public final static String INTENT_URL = "INTENT_URL";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_with_title);

        init();
    }

    private void init() {
        Intent intent = getIntent();
        TitleBar title = (TitleBar) findViewById(R.id.titlebar);
        // A missing title id extra reads as -1, and in that case the string extra is used as the
        // title instead of a resource id.
        int titleId = intent.getIntExtra(INTENT_TITLE_ID, -1);
        if (titleId == -1) {
            title.setTitle(intent.getStringExtra(INTENT_TITLE_STRING));
        } else {
            title.setTitle(titleId);
        }
        title.setLeftIcon(R.drawable.titlebar_back_white);
        // VISIBLE_STATUS_NONE hides the right slot, so only the back icon and the title remain
        // visible.
        title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
        title.setLeftOnClickListener(this);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(intent.getStringExtra(INTENT_URL));
    }

    @Override
    public void finish() {
        //释放网络资源
        webView.loadUrl("");
        // The blank load has to come before super.finish(), so both the back key and the icon
        // click stop the page first.
        super.finish();
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
