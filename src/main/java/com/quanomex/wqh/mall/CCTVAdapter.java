/*
 * Binds CCTVBean results to grid cells with an image, a title and a date, reusing inflated cells
 * through a Holder stored as the view tag. fillData either appends to or replaces the list and
 * then redraws.
 */
package com.quanomex.wqh.mall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.mall.CCTVBean.Result;
import com.quanomex.wqh.shop.DateUtils;

import java.util.List;

public class CCTVAdapter extends BaseAdapter {
	/**
	 * Public so CCTVActivity can read the tapped item, since getItem always returns null.
	 */
	public List<Result> data;
	private CCTVActivity context;
	/**
	 * A single field reused across getView calls; it only holds the holder of the cell being bound
	 * at that moment.
	 */
	private Holder holder;

	public void fillData(boolean add, List<Result> result) {
		if (add) {
			// Appending needs a list already set by an earlier replace.
			data.addAll(result);
		} else {
			data = result;
		}
		notifyDataSetChanged();
	}

	public CCTVAdapter(CCTVActivity context) {
		this.context = context;
	}

	public class Holder {

		public ImageView image;
		public TextView title;
		public TextView date;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Result result = data.get(position);

		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_cctv_info, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.imageview_image);
			holder.title = (TextView) convertView
					.findViewById(R.id.textview_title);
			holder.date = (TextView) convertView
					.findViewById(R.id.textview_data);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(result.pic, holder.image);

		System.out.println(result.name);
		holder.title.setText(result.name);

		System.out.println(result.updated_at);
		// updated_at is a count of seconds held as text; it is parsed, scaled to milliseconds and
		// passed back as text, so "1500000000" becomes "1500000000000". Text that is not a number
		// makes Long.valueOf throw NumberFormatException.
		holder.date.setText(DateUtils.getStrTime((Long.valueOf(result.updated_at) * 1000) + ""));
		return convertView;
	}
}
