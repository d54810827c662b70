/*
 * Lets the user edit the stored company name and save it to the server. onCreate fills the field
 * from the preference and attaches a filter that strips spaces and a watcher that shows the clear
 * icon only while the field has text. Tapping the title bar's right text copies the field into
 * value, refuses an empty name, shows a loading dialog and posts type "company" with the name. The
 * response handler writes value back to the preference only when state is 1, and then finishes;
 * every branch of the handler dismisses the dialog first.
 */
package com.quanomex.wqh.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

public class SettingCompanyActivity extends BaseActivity implements View.OnClickListener {
	private TitleBar titleBar;
	private EditText nameEdit;
	private ImageView clearButton;
	private LoadingDialog loadingDialog;
    /*过滤输入的空格*/
	private InputFilter ifilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Returning the cleaned string replaces the typed or pasted chunk, so pasting "a b c"
			// inserts "abc"; only the plain space character is removed, and other whitespace
			// passes through.
			return source.toString().replaceAll(" ", "");
		}
	};
	
	/**
	 * onTextChanged keeps the latest text and afterTextChanged reads it, so the clear icon follows
	 * every edit, including setText calls; INVISIBLE keeps the icon's layout space.
	 */
	private TextWatcher mNameWatcher = new TextWatcher() {
		private CharSequence temp; 

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(temp != null && temp.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.INVISIBLE);
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingCompanyActivity");
		setContentView(R.layout.setting_company_acitivity);
		
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingCompanyActivity.this.finish();
			}
		});
		titleBar.setRightText(R.string.save);
		titleBar.setRightOnClickListener(rightTextListener);
		nameEdit = (EditText) findViewById(R.id.name_text);
		clearButton = (ImageView) findViewById(R.id.xha);
		nameEdit.addTextChangedListener(mNameWatcher);
		nameEdit.setFilters(new InputFilter[] {ifilter});
		loadingDialog = new LoadingDialog(this);
		String paramName = ((BangApplication) getApplication()).myPreference.getUserCompany();
		nameEdit.setText(paramName);
		clearButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.xha:
			// Setting empty text fires the watcher, which hides the clear icon again.
			nameEdit.setText("");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Holds the name that was last submitted; the response handler saves this rather than
	 * re-reading the field, so the stored name matches what was sent even if the field changes
	 * while the request runs.
	 */
	private String value = "";
	private View.OnClickListener rightTextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = nameEdit.getText().toString();
			SettingCompanyActivity.this.value = name;
			// toString never yields null, so the empty check is the one that matters; because
			// spaces are filtered out, a field of only spaces is already empty here.
			if (name == null || name.length() == 0) {
				IToastUtils.showMsg(SettingCompanyActivity.this, "公司名不能为空");
				return;
			}
			RequestParams params = HttpUtils_2.constructDefaultParam(SettingCompanyActivity.this);
			params.put("type", "company");
			params.put("content", name);
			loadingDialog.setMsg("正在保存");
			loadingDialog.show();
			HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params, responseHandlerProxy);
		}
	};
	
	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try {
				// getInt throws if "state" is missing or not numeric, which lands in the catch and
				// shows the timeout message.
				if (response.getInt("state") == 1) { // 成功			
					BangApplication.getApplication().myPreference.setUserCompany(value);
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingCompanyActivity.this, getResources().getString(R.string.setting_name_saved));
					SettingCompanyActivity.this.finish();
				}
				else {
					Utils.dismissDialog(loadingDialog);
					// The server's own message is shown; the screen stays open so the user can
					// retry.
					IToastUtils.showMsg(SettingCompanyActivity.this, response.getString("msg"));
				}
			} 
			catch (Exception e) {
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingCompanyActivity.this, getResources().getString(R.string.http_out_time));		
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingCompanyActivity.this, getResources().getString(R.string.http_out_time));	
		}
	};
}
