/*
 * Lists the user's lesson orders in a ListView, binding each ShopBean.Result to a recycled row
 * through a Holder and choosing the row's buttons from the order's status. For paid, refunding and
 * refunded orders, the browse button opens GoodsDetails for the lesson. Paid orders also get a
 * refund button that stores the order's item in a static field, readable through getDetail, and
 * opens RefundActivity. Unpaid orders get a pay button that posts for the lesson's details and
 * then opens GoodsOrder with them. Rows appear only after setData supplies the list.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.circle.RefundActivity;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.shop.DateUtils;
import com.quanomex.wqh.shop.GoodsDTO;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.shop.GoodsOrder;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class LessonAdatper extends BaseAdapter {
	/**
	 * Null until setData is called, so getCount reports 0 rows until then.
	 */
	private List<ShopBean.Result> data;
	private LoadingDialog loadingDialog;
	private Context context;
	/**
	 * Shared by all rows and reassigned on each getView call, so it only ever holds the Holder of
	 * the row being bound at that moment.
	 */
	private Holder holder;
	/**
	 * Static, so it is shared across every adapter instance and keeps the last item chosen for a
	 * refund until another refund click replaces it.
	 */
	private static ShopBean.Item item;
	
	public LessonAdatper(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return (data != null) ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Every row reports a null item and id 0, so callers must read rows from the list given to
		// setData rather than through these two methods.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		// The row's position indexes straight into the list; the result is final so that the click
		// listeners below capture this row's order.
		final ShopBean.Result result = data.get(position);
		
		// A new row inflates the layout once, caches its views in a Holder and stores that Holder
		// as the tag; a reused row reads the Holder back instead of searching the layout again.
		if (convertView==null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_my_order, null); 
			holder.image = (ImageView)convertView.findViewById(R.id.imageview_image_pic);
			holder.payState = (TextView)convertView.findViewById(R.id.pay_state);
			holder.lessonName = (TextView)convertView.findViewById(R.id.textview_lesson_name);
			holder.startTime = (TextView)convertView.findViewById(R.id.textview_start_time);
			holder.orderID = (TextView) convertView.findViewById(R.id.order_number);
			holder.lastTime = (TextView)convertView.findViewById(R.id.textview_tuikuan_date);
			holder.price = (TextView)convertView.findViewById(R.id.textview_price);
			holder.tuiKuan = (Button)convertView.findViewById(R.id.textview_tuikuan_lesson);
			holder.amount = (TextView) convertView.findViewById(R.id.textview_amount);
			holder.payFor = (TextView)convertView.findViewById(R.id.textview_pay);
			holder.realPrice = (TextView)convertView.findViewById(R.id.textview_real_price);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(result.item.pic, holder.image);
		// Each case resets the visibility, text, style and listeners it uses, because a reused row
		// may still carry the settings of an order with a different status.
		switch (result.status) {
		
		// Refund in progress: the refund button stays visible but only as a label, with its
		// listener removed and clicks disabled.
		case -2 :
			holder.payState.setText("");
			holder.tuiKuan.setVisibility(View.VISIBLE);
			holder.payFor.setBackgroundResource(R.drawable.button_dark_radiu);
			holder.payFor.setTextColor(context.getResources().getColor(R.color.divider));
			holder.tuiKuan.setText("退款中");
			holder.tuiKuan.setBackgroundColor(Color.TRANSPARENT);
			holder.tuiKuan.setOnClickListener(null);
			holder.tuiKuan.setClickable(false);
			holder.payFor.setClickable(true);
			holder.payFor.setText("浏览课程");
			holder.payFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent in = new Intent(context,GoodsDetails.class);
					in.putExtra("param_id", result.type_id);
					context.startActivity(in);
				}
			});
			break;
		// Refund complete: the refund button again serves only as a label, and the browse button
		// still opens the lesson page.
		case -1:
			holder.payState.setText("完成");
			holder.tuiKuan.setVisibility(View.VISIBLE);
			holder.payFor.setBackgroundResource(R.drawable.button_dark_radiu);
			holder.payFor.setTextColor(context.getResources().getColor(R.color.divider));
			holder.tuiKuan.setText("退款完成");
			holder.tuiKuan.setClickable(false);
			holder.payFor.setText("浏览课程");
			holder.payFor.setClickable(true);
			holder.payFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent in = new Intent(context,GoodsDetails.class);
					in.putExtra("param_id", result.type_id);
					context.startActivity(in);
				}
			});
			break;
		// Paid: the refund button is active and the browse button opens the lesson page.
		case 1:
			holder.payState.setText("完成");
			holder.tuiKuan.setVisibility(View.VISIBLE);
			holder.payFor.setBackgroundResource(R.drawable.button_dark_radiu);
			holder.payFor.setTextColor(context.getResources().getColor(R.color.divider));
			holder.tuiKuan.setText("申请退款");
			holder.tuiKuan.setClickable(true);
			holder.tuiKuan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stored before the refund screen starts, so getDetail returns this order's
					// item from this point on.
					item = result.item;
					System.out.println(item.title);
					Intent intent = new Intent(context, RefundActivity.class);
					// Type 0 and the order id are the only values the refund screen receives from
					// here.
					intent.putExtra("type", 0);
					intent.putExtra("order_id", result.order_id);
					context.startActivity(intent);
				}
			});
			holder.payFor.setText("浏览课程");
			holder.payFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent in = new Intent(context,GoodsDetails.class);
					in.putExtra("param_id", result.type_id);
					context.startActivity(in);
				}
			});
			break;
		// Unpaid: the refund button is made INVISIBLE, so it is hidden but keeps its space in the
		// layout. The pay button is restyled orange with white text.
		case 2:
			holder.tuiKuan.setVisibility(View.INVISIBLE);
			holder.payState.setText("待付款");
			holder.payFor.setText("付款");
			holder.payFor.setBackgroundResource(R.drawable.btn_style_orange_normal);
			holder.payFor.setTextColor(Color.WHITE);
			holder.payFor.setClickable(true);
			holder.payFor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					System.out.println("onClick amount+:"+result.amount);
					getOrderInfo(result.type_id,result.order_id,result.amount);
				}
			});
			break;

		default:
			break;
		}
		
		holder.lessonName.setText(result.item.title);
		
		// The timestamp is scaled from seconds to milliseconds and passed on as a string, so 1000
		// becomes "1000000".
		holder.startTime.setText(DateUtils.getStrTime(""+Long.valueOf(result.created_at)*1000L));
		// The refund deadline comes from the lesson item, not the order, and is scaled the same
		// way.
		holder.lastTime.setText(DateUtils.getStrTime(""+Long.valueOf(result.item.refund_end_at)*1000L));
		// Prefixing "" makes each number a String, so setText shows the digits rather than
		// treating an int as a resource id.
		holder.price.setText(""+result.item.old_price);
		holder.realPrice.setText(""+result.price);
		holder.amount.setText(""+result.amount);
		holder.orderID.setText(result.order_id);
		return convertView;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, then asks the ListView to rebind every
	 * visible row.
	 */
	public void setData(List<ShopBean.Result> result) {
		this.data = result;
		notifyDataSetChanged();
	}
	
	/**
	 * Posts the lesson id together with the default parameters. A state of "1" parses the reply
	 * into GoodsDTO and opens the order page; any other state shows the request-failed message.
	 */
	private void getOrderInfo(int type_id,final String order_id,final int amount){
		RequestParams params = HttpUtils_2.constructDefaultParam(context);
		params.put("id", type_id);
		HttpUtils_2.post(InterFaceUrls.LESSON_DETAIL, params, new JsonHttpResponseHandlerProxy(){

			@Override
			public void onSuccessProxy(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// State is compared as the string "1"; a missing state throws and lands in the
					// catch below.
					if(response.getString("state").equals("1")){
						GoodsDTO goodsList = AppUtils.getBean(response.toString(), GoodsDTO.class);
						startOrderPage(goodsList.result,order_id,amount);
					}else{
						IToastUtils.showMsg(context, context.getString(R.string._request_));
					}
				} catch (Exception e) {
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(context, context.getString(R.string._request_));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(context,"网络连接异常");
				Utils.dismissDialog(loadingDialog);
			}
			
		});
		
	}
	
	
	/**
	 * Lesson fields come from the freshly fetched details and are turned into strings with
	 * String.valueOf; order_id and amount come from the list row instead, so the order page gets
	 * the existing order's id and quantity.
	 */
	private void startOrderPage(GoodsDTO.GoodsResultDTO result,String order_id,int amount){
		Intent intent = new Intent(context,GoodsOrder.class);
		intent.putExtra("lessonID", result.id);
		intent.putExtra("lessonName", String.valueOf(result.title));
		intent.putExtra("lessonTeacher", String.valueOf(result.teacher));
		intent.putExtra("lessonTime", String.valueOf(result.started_at));
		intent.putExtra("lessonAddress", String.valueOf(result.location));
		intent.putExtra("lessonEndTime", String.valueOf(result.group_end_at));
		intent.putExtra("lessonMoney", String.valueOf(result.price));
		intent.putExtra("order_id", order_id);
		System.out.println("amount+:"+amount);
		intent.putExtra("amount", amount);
		context.startActivity(intent);
	}
	
	
	
	/**
	 * Caches one row's view references so a reused row skips the findViewById lookups.
	 */
	private class Holder{
		public ImageView image;
		public TextView payState;
		public TextView lessonName;
		public TextView startTime;
		public TextView lastTime;
		public TextView orderID;
		public TextView price;
		public Button tuiKuan;
		public TextView payFor;
		public TextView realPrice;
		public TextView amount;
	}
	
	
	
	/**
	 * Returns null until a paid row's refund button has been clicked; after that it returns the
	 * item from the most recent click.
	 */
	public static ShopBean.Item getDetail(){
		return item;
	}
}
