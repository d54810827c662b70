/*
 * Shows the combined personal and company verification state and lets the user start either
 * verification. onResume rereads both statuses from the application preference store every time,
 * so a status written by a verification screen appears when the user returns.
 */
package com.quanomex.wqh.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;

public class SettingValidateStatusActivity extends BaseActivity implements View.OnClickListener{
	private TitleBar titleBar;
	private TextView statusText;
	private ImageView statusImage;
	private Button personalButton,enterpriseButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingValidateStatusActivity");
		setContentView(R.layout.setting_validate_statux_activity);
		titleBar = (TitleBar) findViewById(R.id.setting_titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		statusText = (TextView) findViewById(R.id.text_right);
		statusImage = (ImageView) findViewById(R.id.image_status);
		personalButton = (Button) findViewById(R.id.persional);
		enterpriseButton = (Button) findViewById(R.id.enterprisel);
		personalButton.setOnClickListener(this);
		enterpriseButton.setOnClickListener(this);
	}
	/**
	 * Three cases in order: both 0 shows not yet with both buttons on; any 1 shows verified and
	 * disables only the side that is 1; anything else, e.g. personal 2 with company 0, shows in
	 * progress with both buttons off.
	 */
	private void onRefreshUI() {
		int status = BangApplication.getApplication().myPreference.getValidateStatus();
		int companyStatus = BangApplication.getApplication().myPreference.getCompanyValidateStatus();
		if (status == 0 && companyStatus == 0) {
			statusText.setText(R.string.setting_validate_status_notyet);
			statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_validate_status_notyet));
			personalButton.setEnabled(true);
			enterpriseButton.setEnabled(true);
			return;
		}
		// Checked after the all-zero case, so personal 1 with company 2 still counts as verified
		// and leaves only the enterprise button enabled.
		if (status == 1 || companyStatus == 1) {
			statusText.setText(R.string.setting_validate_status_ok);
			statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_validate_status_ready));
			personalButton.setEnabled(status != 1);
			enterpriseButton.setEnabled(companyStatus != 1);
			return;
		}
		statusText.setText(R.string.setting_validate_status_ing);
		statusImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_validate_status_notyet));
		personalButton.setEnabled(false);
		enterpriseButton.setEnabled(false);
	}
	@Override
	public void onResume() {
		super.onResume();
		onRefreshUI();
	}
	@Override
    public void onClick(View v) {
        // Each button opens its own verification screen; the enabled state set in onRefreshUI is
        // what stops a repeat application.
        switch (v.getId()) {
            case R.id.persional:
            	startActivity(new Intent(this, SettingValidatePersionalActivity.class));
                break;
            case R.id.enterprisel:
            	startActivity(new Intent(this, SettingValidateEnterpriseActivity.class));
                break;
        }
    }
}
