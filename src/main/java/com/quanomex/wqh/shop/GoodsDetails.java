/*
 * Shows one lesson's details and offers buying, sharing and an outline page. onCreate reads the
 * lesson id, binds the views, then posts a detail request while a loading dialog shows. If the
 * response state is "1", fillView maps the JSON into GoodsDTO, writes each field, closes the
 * dialog and sizes the head-count bar in showAmount. The buy button, the share dialog and the
 * WeChat or SMS share all read goodsResult, which stays null until that response arrives. The
 * outline button opens DagangActivity with the same id.
 */
package com.quanomex.wqh.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Util;
import com.quanomex.wqh.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class GoodsDetails extends Activity implements View.OnClickListener {
	/**
	 * This is set to this activity in onCreate and ViewInit. ShareDialog's constructor passes it
	 * to Dialog as its context.
	 */
	private Context context;
	private IWXAPI api;
	private TitleBar titleBar;
	private TextView tvGoodsMoney;
	private TextView tvOldPrice;
	private TextView tvGoodsTitle;
	private TextView tvStartTime;
	private TextView tvLessonClassify;
	private TextView tvLessonTeacher;
	private TextView tvLessonTime;
	private TextView tvEndTime1;
	private TextView tvEndTime2;
	private TextView tvAdress;
	private TextView tvPeopleNum2;
	private TextView tvPeopleMostNum;
	private TextView tvPeopleMax;
	private TextView tvPeopleLeastNum;
	private Button btnBuyNow;
	private Button btnDagang;
	private ImageView imageviewGoodsDetail;
	private RelativeLayout llPeopleNum;
	private LinearLayout linearlayout;
	private ShareDialog shareDialog;
	private LoadingDialog loadingDialog;
	private GoodsDTO goodsDto;
	private GoodsDTO.GoodsResultDTO goodsResult;
	int lessonID = -1;
	/**
	 * This is the lesson id from the "param_id" extra, or -1 if the extra is absent. It is sent as
	 * the request id, passed to the order page as "lessonID" and passed to the outline page as
	 * "id".
	 */
	int orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_details);
		context = this;
		// Registering the app lets shareToWeChat send its requests through this api.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");

		orderId = getIntent().getIntExtra("param_id", -1);

		// ViewInit comes first: the request shows its loading dialog, and the response handler
		// fills the views.
		ViewInit();
		DataInit(orderId);
	}

	private void ViewInit() {
		context = this;
		imageviewGoodsDetail = (ImageView) findViewById(R.id.imageview_goods_detail);
		tvGoodsMoney = (TextView) findViewById(R.id.tv_goodsMoney);
		tvOldPrice = (TextView) findViewById(R.id.tv_oldPrice);
		tvGoodsTitle = (TextView) findViewById(R.id.tv_goodsTitle);
		tvStartTime = (TextView) findViewById(R.id.tv_startTime);
		tvLessonClassify = (TextView) findViewById(R.id.tv_lessonClassify);
		tvLessonTeacher = (TextView) findViewById(R.id.tv_lessonTeacher);
		tvLessonTime = (TextView) findViewById(R.id.tv_lessonTime);
		tvEndTime1 = (TextView) findViewById(R.id.tv_endTime1);
		tvEndTime2 = (TextView) findViewById(R.id.tv_endTime2);
		tvAdress = (TextView) findViewById(R.id.tv_adress);
		tvPeopleMax = (TextView) findViewById(R.id.tv_people_max);
		btnDagang = (Button) findViewById(R.id.btn_dagang);

		tvPeopleMostNum = (TextView) findViewById(R.id.tv_peopleMostNum);
		tvPeopleLeastNum = (TextView) findViewById(R.id.tv_peopleLeastNum);
		llPeopleNum = (RelativeLayout) findViewById(R.id.ll_peopleNum);
		tvPeopleNum2 = (TextView) findViewById(R.id.tv_peopleNum2);
		linearlayout = (LinearLayout) findViewById(R.id.linearlayout);

		loadingDialog = new LoadingDialog(this);
		// 初始化title
		titleBar = (TitleBar) findViewById(R.id.setting_titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GoodsDetails.this.finish();

			}
		});
		btnDagang.setOnClickListener(this);
		// 设置分享功能
		titleBar.setRightIcon(R.drawable.titlebar_share);
		titleBar.setRightOnClickListener(mShareListener);

		// 加横线
		tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// 立即购买+传递信息到订单页面
		btnBuyNow = (Button) findViewById(R.id.btn_buyNow);
		btnBuyNow.setOnClickListener(new mOnClick());
	}

	private void DataInit(int id) {
		// The request is HttpUtils_2's default parameters plus the lesson id.
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", id);
		if (loadingDialog != null) {
			loadingDialog.setMsg("加载中");
			loadingDialog.show();
		}
		HttpUtils_2.post(InterFaceUrls.LESSON_DETAIL, params, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {

				System.out.println(response.toString());
				try {

					// getString turns a numeric state into its text, so both 1 and "1" pass. On
					// success, fillView closes the dialog itself. Any other state closes it here
					// and shows the request-failed toast.
					if (response.getString("state").equals("1")) {
						fillView(response);
					} else {
						Utils.dismissDialog(loadingDialog);
						IToastUtils.showMsg(GoodsDetails.this, getString(R.string._request_));
					}
				} catch (Exception e) {
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(GoodsDetails.this, getString(R.string._request_));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(GoodsDetails.this, "网络连接异常");
				Utils.dismissDialog(loadingDialog);

			}

		});

	}
	/**
	 * This returns the larger value times 1.2, truncated. For example, max(10, 25) gives 25 * 1.2
	 * = 30.
	 */
	public int max(int x,int y) {
		int z = Math.max(x, y);
		return (int) (z * 1.2);
	}

	private void fillView(JSONObject response) {

		// getBean reads the whole response text. The lesson fields are under result.
		goodsDto = AppUtils.getBean(response.toString(), GoodsDTO.class);
		goodsResult = goodsDto.result;
		ImageLoader instance=ImageLoader.getInstance();
		instance.displayImage(goodsResult.pic, imageviewGoodsDetail);
		tvGoodsMoney.setText(String.valueOf(goodsResult.price));// 售價
		tvOldPrice.setText(String.valueOf(goodsResult.old_price));// 原價
		tvGoodsTitle.setText(String.valueOf(goodsResult.title));// 標題
		// The server times are seconds and are multiplied by 1000 to get milliseconds before being
		// formatted as yyyy-MM-dd. For example, "1500000000" becomes 1500000000000.
		tvStartTime.setText(DateUtils.getStrTime("" + Long.valueOf(goodsResult.started_at) * 1000));// 開課時間
		tvLessonTeacher.setText(String.valueOf(goodsResult.teacher));// 開課老師
        tvLessonTime.setText(goodsResult.duration);// 課程時長
		tvEndTime1.setText(DateUtils.getStrTime("" + Long.valueOf(goodsResult.group_end_at) * 1000)); // 成團時間
		// refund_end_at is already a long, so it needs no parsing. A value of 0 formats as the
		// epoch start in the device time zone.
		tvEndTime2.setText(DateUtils.getStrTime("" + goodsResult.refund_end_at* 1000));// 退費截止時間
		tvAdress.setText(String.valueOf(goodsResult.location));// 開課地址
		tvPeopleLeastNum.setText("最低开团：" + String.valueOf(goodsResult.group_amount) + "人");
		tvPeopleMax.setText("最高：" + goodsResult.group_end_amount + "人");
		tvPeopleMostNum.setText("当前" + String.valueOf(goodsResult.sell_amount) + "人");
		// Category ids 1 to 5 have fixed labels. Any other id leaves the label as the layout set
		// it.
		switch (goodsResult.category_id) {
		case 1:
			tvLessonClassify.setText("金融类课程");// 課程分類
			break;
		case 2:
			tvLessonClassify.setText("管理类课程");// 課程分類
			break;
		case 3:
			tvLessonClassify.setText("营销类课程");// 課程分類
			break;
		case 4:
			tvLessonClassify.setText("国学类课程");// 課程分類
			break;
		case 5:
			tvLessonClassify.setText("产业及其他");// 課程分類
			break;
		default:
			break;
		}
		max(goodsResult.group_amount, goodsResult.sell_amount);
		Utils.dismissDialog(loadingDialog);
		showAmount(goodsResult);
	}

	@SuppressLint("NewApi")
	private void showAmount(GoodsDTO.GoodsResultDTO goodsResult) {
		getWindowManager().getDefaultDisplay().getWidth();
		// The bar length comes from llPeopleNum's measured width, which is 0 if layout has not
		// measured it yet. For example, with width 300, sell_amount 20, group_amount 10 and
		// group_end_amount "50", current is 300 * 20/50 = 120 and minimum is 300 * 10/50 = 60.
		float width1 = llPeopleNum.getMeasuredWidth();
		llPeopleNum.getLeft();
		float currentNumberMarginLeft = width1 * (Float.valueOf(goodsResult.sell_amount) / Float.valueOf(goodsResult.group_end_amount));
		float minAmountMarginLeft = width1 * (Float.valueOf(goodsResult.group_amount) / Float.valueOf(goodsResult.group_end_amount));

		RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) tvPeopleNum2.getLayoutParams();
		// tvPeopleNum2's width becomes the filled part of the bar. The "当前" label is shifted so it
		// ends 30dp before the fill's end. At density 2, a 120px fill gives a margin of 120 - 60 =
		// 60.
		layoutParams4.width=(int) currentNumberMarginLeft;
		tvPeopleNum2.setLayoutParams(layoutParams4);
		LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) tvPeopleMostNum.getLayoutParams();
		layoutParams2.setMargins((int)(currentNumberMarginLeft-Util.dip2px(this, 30)), 0, 0, 0);
		tvPeopleMostNum.setLayoutParams(layoutParams2);

		RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) linearlayout.getLayoutParams();
		// The minimum-group marker is placed the same way, 30dp left of its computed position.
		layoutParams5.setMargins((int) minAmountMarginLeft-Util.dip2px(context, 30), 0, 0, 0);
		linearlayout.setLayoutParams(layoutParams5);
	}

	public class mOnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Nothing to order until the details are in.
			if (goodsResult == null) return;

			Intent intent = new Intent();
			intent.setClass(GoodsDetails.this, GoodsOrder.class);

			// started_at and group_end_at go to the order page as raw second timestamps, not as
			// formatted dates.
			intent.putExtra("lessonID", orderId);
			intent.putExtra("lessonName", String.valueOf(goodsResult.title));
			intent.putExtra("lessonTeacher", String.valueOf(goodsResult.teacher));

			intent.putExtra("lessonTime", String.valueOf(goodsResult.started_at));
			intent.putExtra("lessonAddress", String.valueOf(goodsResult.location));
			intent.putExtra("lessonEndTime", String.valueOf(goodsResult.group_end_at));
			intent.putExtra("lessonMoney", String.valueOf(goodsResult.price));
			startActivity(intent);

		}
	}

	public void shareToWeChat(boolean isCircle) {

		WXWebpageObject webpage = new WXWebpageObject();
		// The shared link is detailUrl followed by the lesson id, and msg.mediaTagName is set to
		// the bare detailUrl.
		webpage.webpageUrl = detailUrl + goodsResult.id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String content = goodsResult.content;
		// 描述最多取前1000个字符
		msg.description = content != null && content.length() > 1000 ? content.substring(0, 1000) : content;
		msg.mediaTagName = detailUrl;
		msg.title = goodsResult.title;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true posts to the WeChat timeline, and false sends to a chat session.
		req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		req.checkArgs();
		api.sendReq(req);
	}

	private View.OnClickListener mShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Nothing to share until the details are in.
			if (goodsResult == null) return;
			// Each tap builds a new dialog, which showShareDialog then configures and shows.
			shareDialog = new ShareDialog();
			showShareDialog();

		}
	};
	private String detailUrl = "http://www.lessons.example/mobile/shop/detail?id=";

	public class ShareDialog extends Dialog implements View.OnClickListener {
		public ShareDialog() {
			super(context, R.style.Dialog_FullScreen);
			setContentView(R.layout.circle_detail_share_dialog);
			// A tap on the outer ll view reaches the default branch and only dismisses. The three
			// share rows dismiss first, then share.
			findViewById(R.id.ll).setOnClickListener(this);
			findViewById(R.id.share_layout_1).setOnClickListener(this);
			findViewById(R.id.share_layout_2).setOnClickListener(this);
			findViewById(R.id.share_layout_3).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.share_layout_1:
				dismiss();
				shareToCircle();
				break;
			case R.id.share_layout_2:
				dismiss();
				shareToMMF();
				break;
			case R.id.share_layout_3:
				dismiss();

				shareBySms();
				break;
			default:
				dismiss();
				break;
			}

		}

		private void shareBySms() {
			// The SMS screen opens with no recipient. Its body is the title followed directly by
			// the link and id, with no separator.
			Uri uri = Uri.parse("smsto: ");

			Intent it = new Intent(Intent.ACTION_SENDTO, uri);

			it.putExtra("sms_body", goodsResult.title + detailUrl + goodsResult.id);

			startActivity(it);

		}

		private void shareToCircle() {

			shareToWeChat(true);

		}

		private void shareToMMF() {
			shareToWeChat(false);

		}

	}

	public void showShareDialog() {
		// The dialog spans the full width, wraps its height and sits centered. Back or an outside
		// touch closes it.
		shareDialog.setCanceledOnTouchOutside(true);
		Window win = shareDialog.getWindow();
		win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		win.setGravity(Gravity.CENTER);
		shareDialog.setCancelable(true);
		shareDialog.show();
	}

	@Override
	public void onClick(View view) {
		// This activity is registered as a click listener only on btnDagang in ViewInit, so this
		// handler opens the outline page.
		Intent intent = new Intent(context, DagangActivity.class);
		// The lesson id this page was opened with, so the outline opens before the details are in.
		intent.putExtra("id", orderId);
		startActivity(intent);

	}

}
