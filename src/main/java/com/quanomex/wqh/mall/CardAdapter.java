/*
 * Binds CardBean results to list rows showing company name, industry, phone and address, reusing
 * inflated rows through a Holder stored as the view tag. fillNewData replaces the whole list and
 * redraws; there is no append path.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quanomex.wqh.R;
import com.quanomex.wqh.mall.CardBean.Result;

import java.util.List;

public class CardAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Public so callers can read rows directly, since getItem returns null and getItemId returns
	 * 0.
	 */
	public List<Result> data;
	/**
	 * Shared across getView calls; it only refers to the row being bound at that moment.
	 */
	private Holder holder;

	public CardAdapter(Context context) {
		this.context = context;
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Result result = data.get(position);
		if (convertView == null) {
			holder = new Holder();
			// Inflated with no parent; the list view attaches the row itself.
			convertView = View.inflate(context, R.layout.item_card, null);
			holder.company = (TextView) convertView
					.findViewById(R.id.textview_company);
			holder.trade = (TextView) convertView
					.findViewById(R.id.textview_trade);
			holder.phone = (TextView) convertView
					.findViewById(R.id.textview_phone);
			holder.address = (TextView) convertView
					.findViewById(R.id.textview_address);
			holder.showDetail = (Button) convertView
					.findViewById(R.id.button_show_detail);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.company.setText(result.name);
		holder.trade.setText(result.industry);
		holder.phone.setText(result.phone);
		holder.address.setText(result.address);

		return convertView;
	}

	public class Holder {
		public TextView company;
		public TextView trade;
		public TextView phone;
		public TextView address;
		public Button showDetail;

	}

	/**
	 * Takes the given list as is; a null list makes getCount report 0.
	 */
	public void fillNewData(List<Result> result) {
		data = result;
		notifyDataSetChanged();
	}
}
