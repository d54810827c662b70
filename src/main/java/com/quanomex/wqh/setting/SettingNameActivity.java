/*
 * Edits the user's name. The field starts with the stored name, and save posts it to the server as
 * type "name". Only a reply with state 1 writes it to the shared preference and closes the screen.
 * Spaces are stripped as they are entered, and a clear icon shows only while the field has text.
 * Other replies keep the screen open with a message, and the loading dialog is dismissed on every
 * outcome.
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

public class SettingNameActivity extends BaseActivity implements
		OnClickListener {
	private TitleBar titleBar;
	private EditText nameEdit;
	private ImageView clearIcon;
	private LoadingDialog loadingDialog;
	/**
	 * Returns the inserted chunk with spaces removed, so typed or pasted spaces never reach the
	 * field; inserting "a b" yields "ab".
	 */
	private InputFilter ifilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// 去除字符串中的空格
			return source.toString().replaceAll(" ", "");
		}
	};

	/**
	 * Keeps the clear icon in step with the text. onTextChanged stores the full text, and
	 * afterTextChanged shows the icon when that text is non-empty. Otherwise it makes the icon
	 * INVISIBLE, which keeps its space in the layout.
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
		super.onCreate(savedInstanceState, "SettingNameActivity");
		setContentView(R.layout.setting_name_acitivity);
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
		// The filter is installed before the stored name is set, so that text passes through it
		// too.
		nameEdit.setFilters(new InputFilter[] { ifilter });
		loadingDialog = new LoadingDialog(this);
		String name = ((BangApplication)getApplication()).myPreference.getUserName();
		nameEdit.setText(name);
		clearIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.xha:
			// Emptying the field fires the watcher, which hides the icon.
			nameEdit.setText("");
			break;

		default:
			break;
		}
	}

	/**
	 * Remembers the name being sent, so the success handler stores exactly that even if the field
	 * changes while the request is pending.
	 */
	private String value = "";

	private OnClickListener rightTextListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			String name = nameEdit.getText().toString();
			value = name;
			// An empty field is rejected locally with a toast, and no request is sent.
			if (name == null || name.length() == 0) {
				IToastUtils.showMsg(SettingNameActivity.this, "名字不能为空");
			} else {
				RequestParams params = HttpUtils_2
						.constructDefaultParam(SettingNameActivity.this);
				params.put("type", "name");
				params.put("content", name);
				loadingDialog.setMsg("正在保存");
				loadingDialog.show();
				HttpUtils_2.post(InterFaceUrls.SETTINGS_INFO, params,
						responseHandlerProxy);
			}
		}
	};

	/**
	 * Each branch dismisses the dialog shown before posting.
	 */
	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers,
				JSONObject response) {
			try {
				int state = response.getInt("state");
				// State 1 means success. Any other state shows the server's msg text and leaves
				// the screen open for another try.
				if (state == 1) {
					BangApplication.getApplication().myPreference
							.setUserName(value);
					Utils.dismissDialog(loadingDialog);
					IToastUtils
							.showMsg(SettingNameActivity.this, getResources()
									.getString(R.string.setting_name_saved));
					finish();
				} else {
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(SettingNameActivity.this,
							response.getString("msg"));
				}

			} catch (Exception e) {
				// A reply missing state or msg lands here and is reported like a timeout.
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(SettingNameActivity.this, getResources()
						.getString(R.string.http_out_time));
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(SettingNameActivity.this, getResources()
					.getString(R.string.http_out_time));
		}
	};
}
