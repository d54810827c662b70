/*
 * Forwards at once to SplashActivity and closes itself, through a main-thread handler message
 * posted from onCreate.
 */
package com.quanomex.wqh.index;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quanomex.wqh.ui.widget.BaseActivity;

/**
 * 
 * 入口页面，立即跳转到闪屏页面
 *
 */

public class AppEnterActivity extends BaseActivity {
    
	Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m) {
            startActivity(new Intent(AppEnterActivity.this, SplashActivity.class));
            finish();
            return false;
        }
    });
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onBackPressed() {
		// Dropping the pending message before posting a new one keeps back from launching the
		// splash twice; back still leads on to it.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessage(0);
		finish();
	}
}
