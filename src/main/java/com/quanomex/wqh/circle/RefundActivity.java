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
	private TitleBar view12;
	private TextView view1;
	private TextView view2;
	private TextView view3;
	private TextView view4;
	private TextView view5;
	private TextView view6;
	private EditText view8;
	private EditText view9;
	private EditText view10;
	private Button view11;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_refund);
		initView();
		int type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 0:
			detail = LessonAdatper.getDetail();
			fillLesson();
			break;
		case 1:
			fillCharitets();
			break;
		}
		view11.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postData();
			}
		});
	}

	private void fillCharitets() {

	}

	protected void postData() {
		String number = view8.getText().toString().trim();// 账号
		String bank = view9.getText().toString().trim();// 开户行
		String name = view10.getText().toString().trim();// 名字

		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(bank) || TextUtils.isEmpty(number)) {

			IToastUtils.showMsg(this, "请完整填写退款信息！");
			return;
		}
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("order_id", getIntent().getStringExtra("order_id"));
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
		view1.setText(detail.title);
		view2.setText(detail.teacher);
		view3.setText(DateUtils.getStrTime("" + Long.valueOf(detail.created_at)
				* 1000L));
		view4.setText(detail.location);
		view5.setText(DateUtils.getStrTime("" + Long.valueOf(detail.refund_end_at)
				* 1000L));
		view6.setText("" + detail.price);
	}

	private ShopBean.Item detail;

	private void initView() {
		context = this;
		view12 = (TitleBar) findViewById(R.id.titlebar);
		view12.setTitle(R.string.mainscreen_main_bottom_text5);
		view12.setLeftIcon(R.drawable.titlebar_back_white);
		view12.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		view1 = (TextView) findViewById(R.id.textview_lesson_name);
		view2 = (TextView) findViewById(R.id.textview_teacher);
		view3 = (TextView) findViewById(R.id.textview_start_date);
		view4 = (TextView) findViewById(R.id.textview_address);
		view5 = (TextView) findViewById(R.id.textview_refund_stop_date);
		view6 = (TextView) findViewById(R.id.textview_price);
		view8 = (EditText) findViewById(R.id.edittext_number);
		view9 = (EditText) findViewById(R.id.edittext_bank);
		view10 = (EditText) findViewById(R.id.edittext_name);
		view11 = (Button) findViewById(R.id.button_apply);

	}
}
