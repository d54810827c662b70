/*
 * A list adapter that shows the user's charity orders. setData supplies a list of ShopBean.Result,
 * and getView binds each row's picture, title, creation date, price and order id. It then sets the
 * status text and action button according to result.status. Rows are recycled through a Holder
 * stored in the view's tag. A refund click in status 1 saves the order's item in a static field,
 * which getDetail returns to other screens.
 */
package com.quanomex.wqh.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.circle.RefundActivity;
import com.quanomex.wqh.mall.CharitiesDetailActivity;
import com.quanomex.wqh.mall.MyCharitesActivity;
import com.quanomex.wqh.shop.DateUtils;

import java.util.List;

public class CharitiesAdapter extends BaseAdapter {

	public CharitiesAdapter(Context context) {
		this.context = context;
	}

	private Context context;
	/**
	 * Static, so it is shared by every adapter instance. It keeps the item from the last refund
	 * click until the next one.
	 */
	private static ShopBean.Item item;

	private List<ShopBean.Result> data;

	/**
	 * Refilled on each getView call, so its values only hold for the row being bound.
	 */
	private Holder holder;

	private class Holder {
		public ImageView image;
		public TextView payFor, payState, lessonName, startTime, lastTime,
				tuiKuan;
		public TextView orderID;
	}

	@Override
	public int getCount() {

		// Returns 0 before setData is called or after it is given null, so the list can be
		// attached early.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {

		// Returns null for every position, because rows read data directly in getView.
		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	/**
	 * A new row inflates its layout and looks up its views once into a Holder kept in the tag. A
	 * recycled row gets the Holder back from the tag, so every field below must be set again to
	 * clear the earlier order.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final ShopBean.Result result = data.get(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_my_charitets,
					null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.imageview_image_pic);
			holder.payState = (TextView) convertView
					.findViewById(R.id.pay_state);
			holder.lessonName = (TextView) convertView
					.findViewById(R.id.textview_lesson_name);
			holder.startTime = (TextView) convertView
					.findViewById(R.id.textview_start_time);
			holder.lastTime = (TextView) convertView
					.findViewById(R.id.textview_tuikuan_date);
			holder.orderID = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.tuiKuan = (TextView) convertView
					.findViewById(R.id.textview_tuikuan);
			holder.payFor = (TextView) convertView
					.findViewById(R.id.textview_pay);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(result.item.pic, holder.image);

		switch (result.status) {
		case 1:// 完成
			holder.payState.setText("完成");
			holder.payFor.setVisibility(View.VISIBLE);
			holder.tuiKuan.setVisibility(View.VISIBLE);
			holder.payFor.setBackgroundResource(R.drawable.button_dark_radiu);
			holder.payFor.setTextColor(context.getResources().getColor(
					R.color.divider));
			// This later call wins, so status 1 rows end with the refund view hidden.
			holder.tuiKuan.setVisibility(View.GONE);
			holder.tuiKuan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The item is saved to the static field before RefundActivity starts, so
					// getDetail can return it there.
					item = result.item;
					Intent intent = new Intent(context, RefundActivity.class);
					intent.putExtra("type",1);
					intent.putExtra("order_id",result.order_id);//订单id
					context.startActivity(intent);
				}
			});

			holder.payFor.setText("浏览公益");
			holder.payFor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,
							CharitiesDetailActivity.class);
					in.putExtra("id", result.type_id);
					context.startActivity(in);

				}
			});
			break;
		case 2:// 待付款
			holder.tuiKuan.setVisibility(View.INVISIBLE);
			holder.payState.setText("待付款");
			holder.payFor.setVisibility(View.VISIBLE);
			holder.payFor.setText("付款");
			holder.payFor.setBackgroundResource(R.drawable.btn_style_orange_normal);
			holder.payFor.setTextColor(Color.DKGRAY);
			// The later call wins, so the payment button text is white.
			holder.payFor.setTextColor(Color.WHITE);
			holder.payFor.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent in = new Intent(context, MyCharitesActivity.class);
					// The payment screen receives the activity id, the order id and the total
					// price.
					in.putExtra("id", result.item.id);// 活动id
					in.putExtra("order_id", result.order_id);// 订单号
					in.putExtra("price", result.price);// 总价格
					context.startActivity(in);

				}
			});
			break;

		// Other statuses have no status text and no button, whatever an earlier order left in a
		// recycled row.
		default:
			holder.payState.setText("");
			holder.payFor.setVisibility(View.INVISIBLE);
			break;
		}

		holder.lessonName.setText(result.item.title);
		// created_at is treated as seconds and multiplied by 1000 to a millisecond string, so
		// 1600000000 becomes "1600000000000".
		holder.startTime.setText(DateUtils.getStrTime(""
				+ Long.valueOf(result.created_at) * 1000));
		holder.lastTime.setText("" + result.price);
		holder.orderID.setText(result.order_id);

		return convertView;
	}

	public void setData(List<ShopBean.Result> result) {
		// Keeps the list reference as given and asks the list view to redraw.
		data = result;
		notifyDataSetChanged();
	}

	public static ShopBean.Item getDetail() {
		// Returns null until a refund view has been clicked.
		return item;
	}
}
