/*
 * Collects bank refund details for an order and posts them to the refund endpoint. onCreate builds
 * the views, then by the intent's type either fills the lesson summary from
 * LessonAdatper.getDetail() for type 0 or calls fillCharitets for type 1. The apply button runs
 * postData, which needs all three inputs filled before sending. On a reply state of 1 it toasts
 * and finishes; otherwise it shows the server's msg.
 */
package com.quanomex.wqh.circle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.setting.LessonAdatper;
import com.quanomex.wqh.setting.ShopBean;
import com.quanomex.wqh.shop.DateUtils;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends Activity {
	private TitleBar titleBar;
	private TextView lessonNameText;
	private TextView teacherText;
	private TextView startDateText;
	private TextView addressText;
	private TextView refundStopDateText;
	private TextView priceText;
	private EditText numberEdit;
	private EditText bankEdit;
	private EditText nameEdit;
	private Button applyButton;
	/**
	 * Set in initView to this activity; the response handler uses it for toasts.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_refund);
		initView();
		// A missing type extra defaults to 0, the lesson case; any value other than 0 or 1 fills
		// nothing.
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 0:
			// detail must be set before fillLesson, which reads its fields.
			detail = LessonAdatper.getDetail();
			fillLesson();
			break;
		case 1:
			fillCharitets();
			break;
		}
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postData();
			}
		});
	}

	private void fillCharitets() {

	}

	protected void postData() {
		String number = numberEdit.getText().toString().trim();// 账号
		String bank = bankEdit.getText().toString().trim();// 开户行
		String name = nameEdit.getText().toString().trim();// 名字

		// Values are trimmed, so whitespace-only input counts as empty and stops the request.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(bank) || TextUtils.isEmpty(number)) {

			IToastUtils.showMsg(this, "请完整填写退款信息！");
			return;
		}
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		// order_id comes from the launching intent as a string.
		params.put("order_id", getIntent().getStringExtra("order_id"));
		// The bank text is sent under both the type and sign keys.
		params.put("type", bank);
		params.put("sign", bank);
		params.put("name", name);
		params.put("account", number);
		HttpUtils_2.post(InterFaceUrls.REFUND, params,
				new JsonHttpResponseHandlerProxy() {
					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						System.out.println(response.toString());
						try {
							// state is read as an int here; if a field is missing, the
							// JSONException is only printed and no toast appears.
							if (response.getInt("state") == 1) {
								IToastUtils.showMsg(context, "提交退款信息成功！");
								finish();
							} else {
								IToastUtils.showMsg(context, response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailureProxy(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IToastUtils.showMsg(RefundActivity.this, "上传信息出错！");
					}
				});
	}

	private void fillLesson() {
		lessonNameText.setText(detail.title);
		teacherText.setText(detail.teacher);
		// created_at is in seconds; Long.valueOf times 1000L is computed before the string
		// concatenation, so 60 becomes "60000" for getStrTime.
		startDateText.setText(DateUtils.getStrTime("" + Long.valueOf(detail.created_at)
				* 1000L));
		addressText.setText(detail.location);
		refundStopDateText.setText(DateUtils.getStrTime("" + Long.valueOf(detail.refund_end_at)
				* 1000L));
		// The price is shown as its plain string form, with no formatting.
		priceText.setText("" + detail.price);
	}

	/**
	 * The lesson being refunded; set only for type 0.
	 */
	private ShopBean.Item detail;

	private void initView() {
		// initView runs first in onCreate, so context is set before any request can complete.
		context = this;
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.mainscreen_main_bottom_text5);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lessonNameText = (TextView) findViewById(R.id.textview_lesson_name);
		teacherText = (TextView) findViewById(R.id.textview_teacher);
		startDateText = (TextView) findViewById(R.id.textview_start_date);
		addressText = (TextView) findViewById(R.id.textview_address);
		refundStopDateText = (TextView) findViewById(R.id.textview_refund_stop_date);
		priceText = (TextView) findViewById(R.id.textview_price);
		numberEdit = (EditText) findViewById(R.id.edittext_number);
		bankEdit = (EditText) findViewById(R.id.edittext_bank);
		nameEdit = (EditText) findViewById(R.id.edittext_name);
		applyButton = (Button) findViewById(R.id.button_apply);

	}
}
