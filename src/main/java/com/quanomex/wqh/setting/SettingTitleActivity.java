/*
 * Edits the user's job title the same way the name screen edits the name. The field starts with
 * the stored title, spaces are stripped as they are entered, a clear icon tracks whether the field
 * has text, and save posts type "job". Only a reply with state 1 writes the title to the shared
 * preference and closes the screen.
 */
package com.quanomex.wqh.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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

public class SettingTitleActivity extends BaseActivity implements
		OnClickListener {
	private TitleBar titleBar;
	private EditText nameEdit;
	private ImageView clearIcon;
	private LoadingDialog loadingDialog;
	private InputFilter ifilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Strips spaces from each inserted chunk, e.g. pasting "Sales Lead" inserts
			// "SalesLead".
			return source.toString().replaceAll(" ", "");
		}
	};

	/**
	 * temp holds the latest full text. After each change, the clear icon is VISIBLE for non-empty
	 * text and INVISIBLE otherwise, keeping its space in the layout.
	 */
	private TextWatcher mNameWatcher = new TextWatcher() {
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (temp != null && temp.length() > 0) {
				clearIcon.setVisibility(View.VISIBLE);
			} else {
				clearIcon.setVisibility(View.INVISIBLE);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingTitleActivity");
		setContentView(R.layout.setting_title_acitivity);
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		nameEdit = (EditText) findViewById(R.id.name_text);
		clearIcon = (ImageView) findViewById(R.id.xha);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleBar.setRightText(R.string.save);
		titleBar.setRightOnClickListener(rightTextListener);
		nameEdit.addTextChangedListener(mNameWatcher);
		// Installed before the setText below, so the stored title is filtered too.
		nameEdit.setFilters(new InputFilter[] { ifilter });
		loadingDialog = new LoadingDialog(this);
		String name = ((BangApplication) getApplication()).myPreference
				.getUserTitle();
		nameEdit.setText(name);
		clearIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.xha:
			// Emptying the field makes the watcher hide the icon.
			nameEdit.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * The title being submitted; the success handler saves this value rather than rereading the
	 * field.
	 */
	private String value = "";
	private OnClickListener rightTextListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			String name = nameEdit.getText().toString();
			value = name;
			// An empty title shows a toast and sends nothing.
			if (name == null || name.length() == 0) {
				IToastUtils.showMsg(SettingTitleActivity.this, "职务不能为空");
			} else {
				RequestParams params = HttpUtils_2
						.constructDefaultParam(SettingTitleActivity.this);
				// The same SETTINGS_INFO endpoint serves the name and sex screens; only the type
				// and content differ.
				params.put("type", "job");
				params.put("content", name);
				loadingDialog.setMsg("正在保存");
				loadingDialog.show();
				HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params,
						responseHandlerProxy);
			}
		}
	};

	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers,
				JSONObject response) {
			try {
				int state = response.getInt("state");
				// On state 1, the preference is updated before the dialog closes, and the toast
				// reuses the name screen's saved string.
				if (state == 1) {
					BangApplication.getApplication().myPreference
							.setUserTitle(value);
					Utils.dismissDialog(loadingDialog);
					IToastUtils
							.showMsg(SettingTitleActivity.this, getResources()
									.getString(R.string.setting_name_saved));
					finish();
				} else {
					// Other states show the server's msg and keep the screen open.
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingTitleActivity.this,
							response.getString("msg"));
				}
			} catch (Exception e) {
				// A reply missing the state or msg field ends here and is reported with the
				// timeout message, like a network failure.
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingTitleActivity.this, getResources()
						.getString(R.string.http_out_time));
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// On a network failure the dialog closes and the screen stays open for a retry.
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingTitleActivity.this, getResources()
					.getString(R.string.http_out_time));
		}
	};
}
