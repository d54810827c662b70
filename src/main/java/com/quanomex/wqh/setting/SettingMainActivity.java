/*
 * Shows the settings hub: a header with the stored avatar, sex icon, name and number line, and
 * rows that each open another settings screen. Every value comes from the application's shared
 * preference object. onCreate wires the rows once, and onResume redraws the header each time the
 * screen comes back, so edits saved by the sub-screens show on return. The verification row can be
 * tapped only when no club is stored; otherwise it shows a status label. Logging out clears the
 * preference fields and restarts the main screen.
 */
package com.quanomex.wqh.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.circle.CollectAndClassActivity;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;

public class SettingMainActivity extends BaseActivity {
	public static final String SETTING_CONTRACT_TAB = "setting_contract_tab";
	/**
	 * Points at this activity so the anonymous back-button listener can start and finish it.
	 */
	private SettingMainActivity context;
	private TitleBar titleBar;
	private RoundImageView headView;
	private ImageView sexView;
	private TextView nameView;
	private TextView summaryView;
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingMainActivity");
		setContentView(R.layout.setting_main_acitivity);
		context = this;
		titleBar = (TitleBar)findViewById(R.id.setting_titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back relaunches the main screen before closing, rather than relying on whatever
				// lies below on the back stack.
				context.startActivity(new Intent(context,MainScreenActivity.class));
				context.finish();
			}
		});
		
		headView = (RoundImageView)findViewById(R.id.head);
		sexView = (ImageView)findViewById(R.id.sex);
		nameView = (TextView)findViewById(R.id.name);
		summaryView = (TextView)findViewById(R.id.summary);
		
		findViewById(R.id.setting_item_0).setOnClickListener(settingOnClickListener);
		findViewById(R.id.setting_item_1).setOnClickListener(settingOnClickListener);
		findViewById(R.id.setting_item_2).setOnClickListener(settingOnClickListener);
		findViewById(R.id.setting_item_3).setOnClickListener(settingOnClickListener);
		findViewById(R.id.setting_item_4).setOnClickListener(settingOnClickListener);
		// Row 5's right side depends on the stored club. When a club exists, the row gets a status
		// label and no click listener, so it can't be tapped. When the club is empty, the row
		// opens the verification screen instead.
		SettingMainNormalLayout layout = (SettingMainNormalLayout) findViewById(R.id.setting_item_5);
		if(BangApplication.getApplication().myPreference.getClub().length() > 0){
			int status = BangApplication.getApplication().myPreference.getValidateStatus();
			// Statuses 0 and 2 show fixed labels and 1 shows the club name itself; any other value
			// leaves the right side as the layout defined it.
			switch (status) {
			case 0:
				layout.setRightText("未认证");
				break;
			case 1:
				layout.setRightText(BangApplication.getApplication().myPreference.getClub());
				break;
			case 2:
				layout.setRightText("认证审核中");
				break;
			default:
				break;
			}
		}else{
			findViewById(R.id.setting_item_5).setOnClickListener(settingOnClickListener);	
		}
		findViewById(R.id.setting_item_6).setOnClickListener(settingOnClickListener);
		findViewById(R.id.setting_item_7).setOnClickListener(settingOnClickListener);
		findViewById(R.id.cancellation).setOnClickListener(settingOnClickListener);
		// Must be set here because refreshData, called from onResume after onCreate, uses it.
		imageLoader = ImageLoader.getInstance();
	}
	/**
	 * One listener serves every row and dispatches on the clicked view's id. Rows 2 and 4 open the
	 * same shop screen, told apart only by the "type" extra, 0 or 1.
	 */
	private OnClickListener settingOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.setting_item_0:
				startActivity(new Intent(SettingMainActivity.this,SettingInfoActivity.class));
				break;
			case R.id.setting_item_1:
				startActivity(new Intent(SettingMainActivity.this,SettingValidateStatusActivity.class));
				break;
			case R.id.setting_item_2:
				startActivity(new Intent(SettingMainActivity.this,ShopActivity.class).putExtra("type", 0));
				break;
			case R.id.setting_item_3:
				startActivity(new Intent(SettingMainActivity.this,CollectAndClassActivity.class));
				break;
			case R.id.setting_item_4:
				startActivity(new Intent(SettingMainActivity.this,ShopActivity.class).putExtra("type", 1));
				break;
			case R.id.setting_item_5:
				//认证
				startActivity(new Intent(SettingMainActivity.this,SettingUnionActivity.class));
				break;
			case R.id.setting_item_6:
				//联系人
				startActivity(new Intent(SettingMainActivity.this,BackupContactActivity.class));
				break;
			case R.id.setting_item_7:
				//关于
				startActivity(new Intent(SettingMainActivity.this,SettingAboutActivity.class));
				break;
			// Logging out ends the chat session and forgets the session token and the profile that
			// the main screen fills from the server, so the next user sees only their own.
			case R.id.cancellation:
				((BangApplication)getApplication()).myPreference.setHasLogin(false);
				((BangApplication)getApplication()).logout(null);
				// Each profile field is reset to empty text and both validation statuses to 0. The
				// empty club makes row 5 tappable again the next time this screen is created.
				MyPreference profile = ((BangApplication)getApplication()).myPreference;
				profile.setUserName("");
				profile.setHeadImgPath("");
				profile.setUserSex("");
				profile.setCity("");
				profile.setUserTitle("");
				profile.setUserCompany("");
				profile.setIndustry("");
				profile.setUnion("");
				profile.setClub("");
				profile.setValidateStatus(0);
				profile.setCompanyValidateStatus(0);
				profile.setToken("");
				// The main screen is started before this one finishes, in the same order the back
				// button uses.
				startActivity(new Intent(SettingMainActivity.this,MainScreenActivity.class));
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return from a sub-screen, so the header picks up values
		// those screens saved.
		refreshData();
	}
	
	private void refreshData(){
		String headUrl = ((BangApplication)getApplication()).myPreference.getHeadImgPath();
		// A null or empty path skips loading, so the view keeps whatever image it already shows.
		if(headUrl != null &&headUrl.length() > 0){
			imageLoader.displayImage(headUrl, headView);
		}
		
		String sex = ((BangApplication)getApplication()).myPreference.getUserSex();
		// Empty text and the literal string "null" are skipped. Otherwise the text is parsed: "1"
		// gives the male icon, and any other number, e.g. "0", gives the female one.
		if(sex.length() > 0 && !sex.equals("null")){
			sexView.setImageResource(Integer.parseInt(sex) == 1? R.drawable.setting_main_sex_male : R.drawable.setting_main_sex_female);
		}
		
		nameView.setText(((BangApplication)getApplication()).myPreference.getUserName().length() > 0 ? ((BangApplication)getApplication()).myPreference.getUserName() : "");
		// The number line is the fixed prefix followed by the stored phone number, or just the
		// prefix when none is stored.
		summaryView.setText("微企汇号："+(((BangApplication)getApplication()).myPreference.getTelNumber().length() > 0 ? ((BangApplication)getApplication()).myPreference.getTelNumber() : ""));
	}
}
