/*
 * Edits one enterprise field, chosen by the int extra "status": 1 phone, 2 address, 3 description,
 * 4 company name. onResume reads the extra and sets the label and keyboard type; the save button
 * checks the length and writes the text to the matching local preference, then finishes. The
 * values are stored locally only, with no request made here.
 */
package com.quanomex.wqh.setting;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.IToastUtils;

/**设置企业信息通用界面*/
public class SettingEnterpriseNormalActivity extends BaseActivity {
	private TitleBar titleBar;
	private TextView titleText;
	private EditText contentEdit;
	/**
	 * Intent extra key; callers pass one of the STATUS_ constants below.
	 */
	public final static String EXTRA = "status";
	public final static int STATUS_TEL = 1;
	public final static int STATUS_ADDR = 2;
	public final static int STATUS_DES = 3;
	public final static int STATUS_COMPANY = 4;
	private int status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingEnterpriseNormalActivity");
		setContentView(R.layout.setting_enterprise_normal_activity);
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleText = (TextView) findViewById(R.id.des);
		contentEdit = (EditText) findViewById(R.id.content);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingEnterpriseNormalActivity.this.finish();
			}
		});
		titleBar.setRightText(R.string.save);
		titleBar.setRightOnClickListener(rightTxvOnClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing or unknown extra gives 0, which hits default: the label and input type stay as
		// laid out, and saving later stores nothing yet still finishes.
		status = getIntent().getIntExtra(EXTRA, 0);
		switch (status) {
		case STATUS_TEL:
			titleText.setText("企业电话");
			// Numeric class without signed or decimal flags.
			contentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case STATUS_ADDR:
			titleText.setText("企业地址");
			contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			break;
		case STATUS_DES:
			titleText.setText("企业简介");
			contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			break;
		case STATUS_COMPANY:
			titleText.setText("企业名称");
			contentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			break;
		default:
			break;
		}
	}
	
	private View.OnClickListener rightTxvOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strContent = contentEdit.getEditableText().toString();
			// An empty field is refused, so it cannot overwrite the stored value.
			if (strContent == null || strContent.length() == 0) {
				IToastUtils.showMsg(SettingEnterpriseNormalActivity.this, "输入内容不能为空");
			} else if (strContent.length() > 200) {
				IToastUtils.showMsg(SettingEnterpriseNormalActivity.this, "输入内容不能大于200字");
			} else {
				BangApplication app = BangApplication.getApplication();
				// Uses the status read in onResume, so the saved field matches the label shown.
				switch (status) {
				case STATUS_TEL:
					app.myPreference.setEnterpriseTel(strContent);
					break;
				case STATUS_ADDR:
					app.myPreference.setEnterpriseAddr(strContent);
					break;
				case STATUS_DES:
					app.myPreference.setEnterpriseDes(strContent);
					break;
				case STATUS_COMPANY:
					app.myPreference.setUserCompany(strContent);
					break;
				default:
					break;
				}
				SettingEnterpriseNormalActivity.this.finish();
			}
		}
	};
}
