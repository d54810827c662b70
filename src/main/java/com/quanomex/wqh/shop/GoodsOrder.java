/*
 * A checkout screen for one lesson. It reads the lesson's details, an optional fixed quantity and
 * an optional order id from the launching Intent, then lets the user set the quantity (1 to 99)
 * and pick Alipay or WeChat. Buy posts to the lesson-buy endpoint. The JSON reply is rewritten so
 * its "package" key becomes "pack", mapped to PayDTO, and handed to startPay. startPay hands off
 * to either the Alipay helper, whose results come back through the Handler, or a WeChat PayReq
 * followed by a confirmation dialog. Every outcome path ends by opening ShopActivity with type 0.
 */
package com.quanomex.wqh.shop;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.setting.ShopActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.AliPayUtil;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 购买订单详情
 */
public class GoodsOrder extends Activity implements View.OnClickListener {

	/**
	 * An amount of -1 means no fixed quantity was passed, and the user sets it with the +/-
	 * controls.
	 */
	int amount;
	private IWXAPI api;
	private GoodsOrder context;
	private int lid;
	/**
	 * The order id is optional. It is sent to the buy endpoint only when it is non-empty, so an
	 * existing order can be paid again.
	 */
	private String order_id;
	// 直播课程信息
	String lessonName, lessonTeacher, lessonTime, lessonAddress, lessonEndTime, lessonMoney;
	private TitleBar titleBar;
	// 直播课程信息控件
	TextView lessonNameView, lessonTeacherView, lessonTimeView, lessonAddressView, lessonEndTimeView, spareView;
	// 购买数量的控件
	private LinearLayout addLayout, reduceLayout;
	private TextView goodsNumView;
	// 购买总价
	private TextView moneyView;
	// 立刻购买按钮
	private Button buyButton;
	// 支付方式控件
	private ImageView alipayCheck, wechatCheck;
	// 支付方式
	private Boolean alipaySelected = false;
	/**
	 * At most one of these flags is true; the click handler clears the other one whenever it sets
	 * one.
	 */
	private Boolean wechatSelected = false;
	// 支付对话框
	private LoadingDialog loadingDialog;
	// 阿里支付网址
	String alipayUrl = "http://api.lessons.example/v1/lesson/alipay";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_order);

		context = GoodsOrder.this;
		
		// 微信客户端注册
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// The app is registered under the same id the API was created with. beginPay's sendReq
		// depends on this having happened in onCreate.
		api.registerApp("YOUR_WECHAT_APP_ID");

		// 获取从详情页面传递来的课程信息数据
		lid = getIntent().getIntExtra("lessonID", 0);
		lessonName = getIntent().getStringExtra("lessonName");
		lessonTeacher = getIntent().getStringExtra("lessonTeacher");
		lessonTime = getIntent().getStringExtra("lessonTime");
		lessonAddress = getIntent().getStringExtra("lessonAddress");
		lessonEndTime = getIntent().getStringExtra("lessonEndTime");
		lessonMoney = getIntent().getStringExtra("lessonMoney");
		order_id = getIntent().getStringExtra("order_id");
		amount = getIntent().getIntExtra("amount",-1);

		ViewInit();

	}

	private void ViewInit() {

		// 课程信息控件
		lessonNameView = (TextView) findViewById(R.id.tv_lessonName);
		lessonTeacherView = (TextView) findViewById(R.id.tv_lessonTeacher);
		lessonTimeView = (TextView) findViewById(R.id.tv_lessonTime);
		lessonAddressView = (TextView) findViewById(R.id.tv_lessonAddress);
		lessonEndTimeView = (TextView) findViewById(R.id.tv_lessonEndTime);
		moneyView = (TextView) findViewById(R.id.tv_money);

		lessonNameView.setText(lessonName);
		lessonTeacherView.setText(lessonTeacher);
		// lessonTime and lessonEndTime must be numeric strings in seconds. A missing or
		// non-numeric extra makes Long.valueOf throw, and onCreate fails.
		lessonTimeView.setText(DateUtils.getStrTime(Long.valueOf(lessonTime)
				* 1000L + ""));
		lessonAddressView.setText(lessonAddress);
		lessonEndTimeView.setText(DateUtils.getStrTime(Long
				.valueOf(lessonEndTime) * 1000L + ""));
		// ".0" makes the base price look like the float totals computed later. For example, "30"
		// is shown as "30.0", just as 1f * 30 gives "30.0".
		moneyView.setText(lessonMoney + ".0");

		// 用户协议按钮
		findViewById(R.id.textview_user_deal).setOnClickListener(this);

		// 立刻购买
		buyButton = (Button) findViewById(R.id.btn_buyNow);
		// 支付方式
		alipayCheck = (ImageView) findViewById(R.id.img_pay2);
		wechatCheck = (ImageView) findViewById(R.id.img_pay4);

		goodsNumView = (TextView) findViewById(R.id.tv_goodsNum);
		addLayout = (LinearLayout) findViewById(R.id.ll_goodsAdd);
		reduceLayout = (LinearLayout) findViewById(R.id.ll_goodsReduce);
	
		// A fixed amount makes the +/- layouts unclickable and gives them no listener, and the total
		// is that amount's. Otherwise the quantity comes from the layout's initial text.
		if(amount!=-1)
		{
			goodsNumView.setText(""+amount);
			// Example: amount 3 with lessonMoney "30" gives 3.0 * 30, shown as "90.0". lessonMoney
			// must parse as an integer, or this throws.
			moneyView.setText(String.valueOf(Float.valueOf(amount) * Integer.valueOf(lessonMoney)));
			addLayout.setClickable(false);
			reduceLayout.setClickable(false);
		}else{
			addLayout.setOnClickListener(new mOnClick());
			reduceLayout.setOnClickListener(new mOnClick());
		}

		alipayCheck.setOnClickListener(new mOnClick());
		wechatCheck.setOnClickListener(new mOnClick());

		buyButton.setOnClickListener(new mOnClick());

		// 返回按钮
		 titleBar = (TitleBar) findViewById(R.id.setting_titlebar);
		 titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		 titleBar.setLeftOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View arg0) {
				GoodsOrder.this.finish();
				}
			});
	}

	/**
	 * The quantity is sent as the trimmed text of the quantity view. type is "alipay" or
	 * "wechatapp".
	 */
	private void DataInit(String type, String amount) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", lid);// 课程id
		params.put("amount", amount);// 数量
		params.put("type", type);// 类型： alipay/wechatapp
		params.put("from", "android");// 来源
		if (!TextUtils.isEmpty(order_id)) {
			params.put("order_id", order_id);
		}

		HttpUtils_2.post(InterFaceUrls.LESSON_BUY, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						// package是关键字,直接解析不了
						String replace = response.toString().replace(
								"package", "pack");
						System.out.println(replace);
						// The rename is a plain text replace over the whole JSON string, so every
						// "package" substring, including any inside values, becomes "pack". That
						// is how prepay data's package value reaches the pack field.
						PayDTO payDto = AppUtils.getBean(replace, PayDTO.class);
						// Only state 1 moves on to payment. Any other state shows the server's msg
						// and stays on this screen.
						if (payDto.state == 1) {
							startPay(payDto);
						} else {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(GoodsOrder.this, payDto.msg);
						}

					}


					@Override
					public void onFailureProxy(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A network or HTTP failure only shows a toast; nothing is retried.
						IToastUtils.showMsg(GoodsOrder.this, "网络连接异常");
						Utils.dismissDialog(loadingDialog);
					}
				});
	}

	// 内部类，按钮监听
	public class mOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == addLayout) {

				// The quantity is read back from the TextView each time. For example, 98 becomes
				// 99 with a total of 99 * 30 = 2970.0, and at 99 a toast is shown instead.
				if (Integer.valueOf(goodsNumView.getText().toString()) < 99) {
					goodsNumView.setText(String.valueOf(Integer
							.valueOf(goodsNumView.getText().toString()) + 1));
					moneyView
							.setText(String.valueOf(Float.valueOf(goodsNumView
									.getText().toString())
									* Integer.valueOf(lessonMoney)));
				} else {
					IToastUtils.showMsg(GoodsOrder.this, "已达最上限");
				}
			} else if (v == reduceLayout) {

				// The quantity never drops below 1; at 1 a toast is shown instead.
				if (Integer.valueOf(goodsNumView.getText().toString()) > 1) {
					goodsNumView.setText(String.valueOf(Integer
							.valueOf(goodsNumView.getText().toString()) - 1));
					moneyView
							.setText(String.valueOf(Float.valueOf(goodsNumView
									.getText().toString())
									* Integer.valueOf(lessonMoney)));
				} else {
					IToastUtils.showMsg(GoodsOrder.this, "已达最下限");
				}

			} else if (v == alipayCheck) {
				// Tapping the selected method deselects it, which leaves neither method chosen.
				// Tapping the other one switches the selection.
				if (alipaySelected) {
					alipayCheck
							.setImageResource(R.drawable.order_pay_checkbox_normal);
					alipaySelected = false;
				} else {
					alipayCheck
							.setImageResource(R.drawable.order_pay_checkbox_click);
					wechatCheck
							.setImageResource(R.drawable.order_pay_checkbox_normal);
					alipaySelected = true;
					wechatSelected = false;
				}
			} else if (v == wechatCheck) {
				if (wechatSelected) {
					wechatCheck
							.setImageResource(R.drawable.order_pay_checkbox_normal);
					wechatSelected = false;
				} else {
					wechatCheck
							.setImageResource(R.drawable.order_pay_checkbox_click);
					alipayCheck
							.setImageResource(R.drawable.order_pay_checkbox_normal);
					wechatSelected = true;
					alipaySelected = false;
				}

			} else if (v == buyButton) {
				// Without a chosen method nothing is sent. Otherwise the chosen method and the
				// current quantity go to DataInit.
				if (!alipaySelected && !wechatSelected) {
					IToastUtils.showMsg(GoodsOrder.this, "请选择支付方式！");
				} else if (alipaySelected || wechatSelected) {
					String s = alipaySelected ? "alipay" : "wechatapp";
					String amount = goodsNumView.getText().toString().trim();
					DataInit(s, amount);
				}

			}
		}

	}

	/**
	 * This asks the user whether the WeChat payment worked. Both answers lead to the same place:
	 * ShopActivity with type 0, and this screen closes.
	 */
	public void mDialog() {
		// 创建AlertBuilder的对象
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// 为builder设置键和值
		builder.setTitle("提示");
		builder.setMessage("支付是否成功？");
		// 设置确定按钮
		builder.setPositiveButton("支付成功",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						context.startActivity(new Intent(context,
								ShopActivity.class).putExtra("type",0));
						context.finish();
					}
				});
		// 设置取消按钮
		builder.setNegativeButton("支付遇到问题", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				// 设置显示界面
				context.startActivity(new Intent(context, ShopActivity.class)
						.putExtra("type",0));
				context.finish();
			}
		});
		// 创建dialog
		AlertDialog dialog = builder.create();
		// 显示dialog对象
		dialog.show();
	}

	// 进入协议界面
	@Override
	public void onClick(View arg0) {
		// Only the user-agreement text view registers this Activity as its listener, so any click
		// here opens UserDealActivity.
		Intent intent = new Intent(this, UserDealActivity.class);
		this.startActivity(intent);
	}

	// 支付主流程代码
	private void startPay(PayDTO payDto) {
		PayResultDTO payResultDto = payDto.result;
		PayResultDTO.Order order = payResultDto.order;
		// Only an order whose status is 2 may be paid. Any other status stops with a toast.
		if (order.status != 2) {
			System.out.println(2);
			IToastUtils.showMsg(context, "订单不能进行支付！");
		} else {
			if ("alipay".equals(payResultDto.type)) {
				// The Alipay result is not returned here; it arrives later as a message to
				// handler.
				String info = AliPayUtil.buildOrder(order.order_id, lessonName, "123456", order.price+"", alipayUrl);
				AliPayUtil.pay(info, this, handler);
			} else if ("wechatapp".equals(payResultDto.type)) {
				// The dialog opens right after the request is sent, without waiting for any WeChat
				// result.
				beginPay(payResultDto.prepayData);
				mDialog();
			}
		}
	}

	private void beginPay(PayResultDTO.PrepayData prepayData) {
		// Every field is copied from the server's prepay data. packageValue comes from pack, the
		// renamed "package" key.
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
		// 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
		// 发送参数
		api.sendReq(req);
	}

	/****************************************************************
	 * 微信支付 结束线**************************************************************
	 */

	/****************************************************************
	 * 支付宝 开始线**************************************************************
	 */

	private final int SDK_PAY_FLAG = 1;
	private final int SDK_CHECK_FLAG = 2;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			// msg.what is compared with SDK_PAY_FLAG and SDK_CHECK_FLAG. Any other value is
			// ignored.
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();

				// The status code decides which toast appears: "9000" success, "8000" pending,
				// anything else failure.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 支付成功，返回用户课程列表

					Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
					Utils.dismissDialog(loadingDialog);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
				}

				// Every pay result, including failure, opens ShopActivity with type 0. Unlike the
				// WeChat dialog, this path does not finish this Activity.
				Intent intent = new Intent(context, ShopActivity.class)
						.putExtra("type",0);
				context.startActivity(intent);
				break;
			}
			// This only shows msg.obj as text.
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
