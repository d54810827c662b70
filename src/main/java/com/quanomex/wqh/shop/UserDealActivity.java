/*
 * Shows a fixed layout under a title bar whose left back icon and right done text both close the
 * screen, returning no result. It extends Activity directly rather than BaseActivity, so it gets
 * none of that class's chat or analytics lifecycle calls.
 */
package com.quanomex.wqh.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.TitleBar;

public class UserDealActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_deal);
		TitleBar mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setRightText(R.string._done);
		mTitleBar.setRightTextOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The title is set from a string resource after both click handlers are wired.
		mTitleBar.setTitle(R.string._user_deal);
	}
}
