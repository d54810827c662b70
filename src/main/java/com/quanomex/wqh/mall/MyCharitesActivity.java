/*
 * Shows one charity project, takes a donation amount and a payment channel, asks the server for a
 * donation order, then starts an Alipay or WeChat payment. The project comes from one of two
 * places. It is read from CharitiesActivity when the intent has neither an order_id nor an id.
 * Otherwise it is fetched by id. fillView stores the remaining amount in text, and the buy handler
 * in mOnClick checks the entered amount against it. DataInit posts the donation, and on success
 * startPay branches on the order's channel. Alipay results come back through handler, while the
 * WeChat path ends in a dialog where the user reports the outcome.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.setting.ShopActivity;
import com.quanomex.wqh.shop.DateUtils;
import com.quanomex.wqh.shop.PayDTO;
import com.quanomex.wqh.shop.PayResult;
import com.quanomex.wqh.shop.PayResultDTO;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.AliPayUtil;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;
import com.quanomex.wqh.utils.WebChatPayUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyCharitesActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes matched by the switch in handler.
	 */
	protected static final int SDK_CHECK_FLAG = 2;
	protected static final int SDK_PAY_FLAG = 1;
	private Button buyButton;
	private TextView projectName, projectFrom, projectHead, dateView,
			currentAmount, differenceView;
	/**
	 * The project being shown and donated to. getData or getNetData sets it, and fillView,
	 * DataInit (id) and startPay (id, title) read it.
	 */
	private CharitiesBean.Result result;
	/**
	 * Remaining amount, goal minus current, set in fillView. The buy handler rejects any amount
	 * above it.
	 */
	private int text;
	private EditText moneyEdit;
	private ImageView img_pay2;
	private ImageView img_pay4;
	/**
	 * Payment checkbox states. mOnClick never leaves both true, and isClick2 selects alipay while
	 * isClick4 selects wechatapp.
	 */
	private boolean isClick2;
	private boolean isClick4;
	private LoadingDialog loadingDialog;
	/**
	 * Entered amount as text, kept after the buy click so startPay can put the same amount into
	 * the Alipay order.
	 */
	private String trim;
	private MyCharitesActivity context;
	private String stringExtra;
	/**
	 * Fixed amount passed in the intent; -1 means no fixed amount was given.
	 */
	private int price;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_charites);
		// Registering here comes before any api.sendReq call in beginPay.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID"); // 将该app注册到微信

		initHead();
		initView();
	}

	private void initView() {
		context = this;
		projectName = (TextView) findViewById(R.id.project_name);
		projectFrom = (TextView) findViewById(R.id.textview_project_from);
		projectHead = (TextView) findViewById(R.id.textview_project_head);
		dateView = (TextView) findViewById(R.id.textview_date);
		currentAmount = (TextView) findViewById(R.id.textview_current_amount);
		differenceView = (TextView) findViewById(R.id.textview_diffrence);
		moneyEdit = (EditText) findViewById(R.id.edittext_money);
		stringExtra = getIntent().getStringExtra("order_id");
		price = getIntent().getIntExtra("price", -1);
		// With a price extra the amount is prefilled and locked, so a price of 50 shows "50" and
		// cannot be edited.
		if (price != -1) {
			moneyEdit.setText(price + "");
			moneyEdit.setEnabled(false);
		}
		buyButton = (Button) findViewById(R.id.btn_btn_buyNow);
		buyButton.setOnClickListener(new mOnClick());

		img_pay2 = (ImageView) findViewById(R.id.img_pay2);
		img_pay4 = (ImageView) findViewById(R.id.img_pay4);
		img_pay2.setOnClickListener(new mOnClick());
		img_pay4.setOnClickListener(new mOnClick());

		// With neither extra, the project cached by the list screen is used. Otherwise it is
		// fetched by id, which is -1 when only order_id was passed.
		if (TextUtils.isEmpty(stringExtra) && getIntent().getIntExtra("id", -1) == -1) {
			getData();
		} else {
			int intExtra = getIntent().getIntExtra("id", -1);
			getNetData(intExtra);
		}
	}

	private void getNetData(int id) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", id);
		HttpUtils_2
				.post(InterFaceUrls.CHARITIES_DETAIL, params,
						new JsonHttpResponseHandlerProxy() {

							@Override
							public void onSuccessProxy(int statusCode,
									Header[] headers, JSONObject response) {
								System.out.println(response.toString());
								CharitiesInfoBean bean = AppUtils.getBean(
										response.toString(),
										CharitiesInfoBean.class);
								// Only state 1 fills the views; any other state leaves them empty
								// and shows no message.
								if (bean.state == 1) {
									result = bean.info;
									fillView();
								}

							}

							@Override
							public void onFailureProxy(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								IToastUtils.showMsg(context, "获得网络数据失败！");
							}
						});
	}

	private void fillView() {
		projectName.setText(result.title);
		projectFrom.setText(result.promoter);
		projectHead.setText(result.manager);
		// created_at holds seconds and is scaled to milliseconds for DateUtils, so "1500000000"
		// becomes 1500000000000.
		dateView.setText(DateUtils.getStrTime(""
				+ Long.valueOf(result.created_at) * 1000l));
		currentAmount.setText("" + result.current_amount);
		// Both amounts arrive as strings and are parsed as ints, so they must be whole numbers.
		int goal_amount = Integer.valueOf(result.goal_amount);
		int current = Integer.valueOf(result.current_amount);
		// With a goal of 1000 and a current amount of 800, text is 200. Once the goal is reached,
		// text is 0 or less and the buy button is made unclickable and grey.
		text = goal_amount - current;
		if (text <= 0) {
			buyButton.setClickable(false);
			buyButton.setBackgroundResource(R.drawable.btn_style_gray);
		}
		differenceView.setText("" + text);
	}

	private void getData() {
		result = CharitiesActivity.getResult();
		fillView();
	}

	private void initHead() {
		TitleBar title = (TitleBar) findViewById(R.id.titlebar);
		title.setTitle(R.string.charities_title);
		title.setLeftIcon(R.drawable.titlebar_back_white);
		title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		// The back icon routes to onClick below, which finishes the activity.
		title.setLeftOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Sends the project id, the amount string, the channel type, the fixed origin "android" and,
	 * when present, the order_id. A state of 1 hands the parsed order to startPay; any other state
	 * shows the server's msg.
	 */
	private void DataInit(String type, String price) {
		String order_id = getIntent().getStringExtra("order_id");
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", result.id);
		params.put("price", price);
		params.put("type", type);
		params.put("from", "android");
		if (!TextUtils.isEmpty(order_id))
			params.put("order_id", order_id);
		HttpUtils_2
				.post(InterFaceUrls.DONATION, params,
						new JsonHttpResponseHandlerProxy() {

							@Override
							public void onSuccessProxy(int statusCode,
									Header[] headers, JSONObject response) {
								// "package" 是 Java 关键字，改名为 "pack" 以便解析
								String replace = response.toString().replace(
										"package", "pack");
								PayDTO payDto = AppUtils.getBean(replace,
										PayDTO.class);
								if (payDto.state == 1) {
									startPay(payDto);
								} else {
									Utils.dismissDialog(loadingDialog);
									IToastUtils.showMsg(MyCharitesActivity.this,
											payDto.msg);

								}
							}

							@Override
							public void onFailureProxy(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								IToastUtils.showMsg(getApplicationContext(),
										"网络连接异常");
								Utils.dismissDialog(loadingDialog);
							}
						});

	}

	/**
	 * 询问支付是否成功的对话框
	 *
	 */
	public void mDialog() {
		// Both buttons lead to the same place, ShopActivity with type 1, and then finish this
		// screen, so the user's answer does not change the navigation.
		AlertDialog.Builder build = new AlertDialog.Builder(context);
		build.setTitle("提示");
		build.setMessage("支付是否成功？");
		build.setPositiveButton("支付成功", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(context, ShopActivity.class)
						.putExtra("type", 1));
				context.finish();

			}
		});
		build.setNegativeButton("支付遇到问题",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(context,
								ShopActivity.class).putExtra("type", 1));
						context.finish();
					}
				});
		build.create().show();
	}

	/**
	 * Handles the two payment checkboxes as mutually exclusive toggles, and the buy button.
	 */
	public class mOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_pay4:
				// Tapping a checked box unchecks it and leaves no channel chosen. Tapping an
				// unchecked box checks it and clears the other.
				if (isClick4) {
					img_pay4.setImageResource(R.drawable.order_pay_checkbox_normal);
					isClick4 = false;
				} else {
					img_pay4.setImageResource(R.drawable.order_pay_checkbox_click);
					img_pay2.setImageResource(R.drawable.order_pay_checkbox_normal);
					isClick4 = true;
					isClick2 = false;
				}
				break;
			case R.id.img_pay2:

				if (isClick2) {
					img_pay2.setImageResource(R.drawable.order_pay_checkbox_normal);
					isClick2 = false;
				} else {
					img_pay2.setImageResource(R.drawable.order_pay_checkbox_click);
					img_pay4.setImageResource(R.drawable.order_pay_checkbox_normal);
					isClick2 = true;
					isClick4 = false;
				}
				break;
			case R.id.btn_btn_buyNow:
				// Checks run in order: empty or zero amount, then an amount above text, then no
				// channel chosen, which returns without a message. With text 200, "250" is
				// rejected, while "150" with Alipay checked calls DataInit("alipay", "150").
				trim = moneyEdit.getText().toString().trim();
				// The zero check parses the input as an int, so only whole-number input gets past
				// it.
				if (TextUtils.isEmpty(trim)
						|| Integer.valueOf(trim).intValue() == 0) {
					IToastUtils.showMsg(getApplicationContext(), "请输入金额！");
					return;
				} else if (Float.valueOf(trim) > Float.valueOf(text)) {// 判断填的金额不能大于差额
					IToastUtils.showMsg(context, "输入金额不能大于，差额！");
					return;
				} else if (!isClick2 && !isClick4) {

					return;
				}
				// Reached only when one box is checked, so false here means isClick4 is set.
				String payType = isClick2 ? "alipay" : "wechatapp";
				DataInit(payType, trim);
				break;
			}
		}

	}

	private void startPay(PayDTO payDto) {
		PayResultDTO patyResultDto = payDto.result;
		PayResultDTO.Order order = patyResultDto.order;
		// Only an order with status 2 is paid. The channel used below comes from the server's
		// order, not from the local checkbox.
		if (order.status != 2) {
			IToastUtils.showMsg(context, "订单不能进行支付！");
			return;
		}
		// 支付宝
		if ("alipay".equals(order.channel)) {
			String url = "https://api.mall.example/v1/lesson/alipay";
			// The Alipay order uses the server's order id, the project id and title, and the
			// amount saved in trim. The result is posted to handler.
			String orderInfo = AliPayUtil.buildOrder("" + order.order_id, ""
					+ result.id, result.title, trim, url);
			AliPayUtil.pay(orderInfo, context, handler);
		}// 微信支付
		else if ("wechatapp".equals(order.channel)) {
			new WebChatPayUtil(context);
			// The dialog opens right after the request is sent, without waiting for any result
			// from WeChat.
			beginPay(patyResultDto.prepayData);
			mDialog();

		}

	}

	/**
	 * Copies the server's prepay fields one to one into PayReq. pack carries the response's
	 * "package" value, which was renamed in DataInit.
	 */
	private void beginPay(PayResultDTO.PrepayData prepayData) {
		PayReq req = new PayReq();
		req.appId = prepayData.appid;
		req.nonceStr = prepayData.noncestr;
		req.packageValue = prepayData.pack;
		req.partnerId = prepayData.partnerid;
		req.prepayId = prepayData.prepayid;
		req.timeStamp = prepayData.timestamp;
		req.sign = prepayData.sign;
		req.extData = "adsfasdf";
		Toast.makeText(this, "正常调起支付", Toast.LENGTH_SHORT).show();
		api.sendReq(req);

	}

	/**
	 * Created on the UI thread during field setup, so messages run on the main thread.
	 * resultStatus "9000" finishes the screen, "8000" only shows a pending toast, and any other
	 * status does nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为"9000"则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Utils.dismissDialog(loadingDialog);
					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					finish();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
							.show();

				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(context, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};
}
