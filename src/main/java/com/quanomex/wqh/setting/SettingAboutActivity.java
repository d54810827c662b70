/*
 * Shows the about screen from its layout, with a back icon in the title bar that closes the
 * activity.
 */
package com.quanomex.wqh.setting;

import android.os.Bundle;
import android.view.View;

import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;

public class SettingAboutActivity extends BaseActivity{
	private TitleBar titleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingAboutActivity");
		setContentView(R.layout.setting_about_acitivity);
		titleBar = (TitleBar)findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
