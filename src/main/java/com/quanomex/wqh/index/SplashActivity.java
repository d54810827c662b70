/*
 * Shows the splash layout for one second, then routes: logged-in users go to MainScreenActivity,
 * others to the PromptActivity guide while its preference is still true, or else to LoginActivity.
 * The route is chosen when the delayed message fires, not at creation.
 */
package com.quanomex.wqh.index;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.utils.PreferenceUtil;

/**
 * 
 * 显示品牌闪屏页面
 *
 */
public class SplashActivity extends BaseActivity {

	/**
	 * Set on onCreate; only hasRunning reads it, for other classes.
	 */
	private static boolean sRunning = false;

	Handler mHandler = new Handler(new Handler.Callback() {
    	public boolean handleMessage(Message m) {
    		boolean showPrompt = PreferenceUtil.getInstance("default").getBool(
					PromptActivity.PREFERENCE_PROMPT_SHOW,
					PromptActivity.PREFERENCE_PROMPT_SHOW_DEFAULT);
    		
    		if(((BangApplication)getApplication()).myPreference.getHasLogin()){
        		startActivity(new Intent(SplashActivity.this, MainScreenActivity.class));
        	}else if (showPrompt) {
    			startActivity(new Intent(SplashActivity.this, PromptActivity.class));
    		} else {
    			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
    		}
    		finish();
    		return false;
    	}
	});
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SplashActivity");
	
		sRunning = true;
		
		setContentView(R.layout.splash);
		
		preLoadMall();
	
		// This delay is the one-second wait; back and onDestroy both cancel it.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	private void preLoadMall() {
	}

	@Override
	protected void onDestroy() {
		// A splash that is destroyed (e.g. recreated) before its second is up starts nothing.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	public static boolean hasRunning() {
		return sRunning;
	}
	
	@Override
	public void onBackPressed() {
    	// Back skips the rest of the wait by swapping the delayed message for an immediate one.
    	mHandler.removeMessages(0);
    	mHandler.sendEmptyMessage(0);
		finish();
	}
}
