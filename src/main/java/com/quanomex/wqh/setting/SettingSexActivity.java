/*
 * Lets the user pick male or female. It reads the stored sex, marks the matching row and, on a
 * tap, posts the new value as type "sex". A reply with state 1 stores the value as text and closes
 * the screen. Any other reply, or a failure, redraws the marks from the unchanged choice. Tapping
 * the row already selected closes without a request.
 */
package com.quanomex.wqh.setting;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingSexActivity extends BaseActivity implements OnClickListener{
	/**
	 * 0 and 1 are the values sent and stored; the main settings screen shows the male icon only
	 * for "1".
	 */
	private static final int TYPE_FEMALE = 0;
	private static final int TYPE_MALE = 1;
	/**
	 * The value in flight, kept so the success handler stores what was sent.
	 */
	private int mParamSex;
	/**
	 * -1 means no known choice. It stays -1 when the stored text is null, empty or not a number,
	 * since the parse error is swallowed.
	 */
	private int mSex = -1;
	private LinearLayout maleLayout;
	private LinearLayout femaleLayout;
	private ImageView maleImage;
	private ImageView femaleImage;
	private LoadingDialog loadingDialog;
	private TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingSexActivity");
		setContentView(R.layout.setting_sex_activity);
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		maleLayout = (LinearLayout)findViewById(R.id.item_male);		
		femaleLayout = (LinearLayout)findViewById(R.id.item_female);	
		maleImage = (ImageView)findViewById(R.id.image_male);
		femaleImage = (ImageView)findViewById(R.id.image_female);
		
		String sex = ((BangApplication)getApplication()).myPreference.getUserSex();
		if(sex != null && sex.length() > 0) {
			try {
				mSex = Integer.valueOf(sex);
			}catch(Exception e) {}
		}
		
		maleLayout.setOnClickListener(this);
		femaleLayout.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		refreshUI();
	}

	/**
	 * The chosen row gets the setting_right background and the other row gets the selector; for -1
	 * or any other value, both get the selector.
	 */
	private void refreshUI() {
		switch (mSex) {
		case TYPE_MALE:
			maleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_right));
			femaleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_selector_setting_right));
			break;
		case TYPE_FEMALE:
			maleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_selector_setting_right));
			femaleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_right));			
			break;
		default:
			maleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_selector_setting_right));
			femaleImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.widget_selector_setting_right));
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_male:
			// Only a change triggers a request; picking the current value again just closes the
			// screen.
			if(mSex != TYPE_MALE)
				postSexExecute(TYPE_MALE);
			else
				finish();
			break;	
		case R.id.item_female:
			if(mSex != TYPE_FEMALE)
				postSexExecute(TYPE_FEMALE);	
			else
				finish();				
			break;
		default:
			break;
		}
	}
	
	private void postSexExecute(int tempSex) {
		mParamSex = tempSex;
		loadingDialog.setMsg(R.string.setting_normal_loading);
		loadingDialog.show();
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("type", "sex");
		// Sent as an int and stored as text on success, e.g. 1 becomes "1".
		params.put("content", mParamSex);
		HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params, responseHandlerProxy);
	}
	
	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try{
				int state = response.getInt("state");
				// mSex is not updated here because the screen finishes; later screens read the
				// preference instead.
				if(state == 1){
					Utils.dismissDialog(loadingDialog);
					BangApplication.getApplication().myPreference.setUserSex(mParamSex + "");
					IToastUtils.showMsg(SettingSexActivity.this,getResources().getString(R.string.setting_normal_success));
					finish();
				}else{
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingSexActivity.this,response.getString("msg"));
					// refreshUI redraws from mSex, which still holds the old choice, so the marks
					// return to the stored value.
					refreshUI();
				}
			}catch(Exception e){
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingSexActivity.this,getResources().getString(R.string.http_out_time));
				refreshUI();
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingSexActivity.this,getResources().getString(R.string.http_out_time));
			refreshUI();
		}
	};
}
