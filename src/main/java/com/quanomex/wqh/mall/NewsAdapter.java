/*
 * Backs a news list with rows that show an image, a title and content text. Rows are inflated
 * once, and their views are cached in a Holder stored as the row's tag. notifyChange appends a
 * page of results, and RefillData replaces them all; both refresh the list.
 */
package com.quanomex.wqh.mall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;

import java.util.List;

/**
 * 新闻适配器
 *
 */
public class NewsAdapter extends BaseAdapter implements ListAdapter {
	private Context context;
	private List<NewsBean.Result> data;

	public NewsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position past the end returns null instead of throwing.
		return position < data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int item) {
		return 0;
	}

	/**
	 * Shared field, reassigned on every getView call before use, so it only ever holds the current
	 * row's views.
	 */
	private Holder holder;

	@Override
	public View getView(int poisition, View convertView, ViewGroup viewGroup) {

		NewsBean.Result result = data.get(poisition);
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.item_news, null);
			holder.newsImage = (ImageView) convertView
					.findViewById(R.id.iv_news_iamge);
			holder.newsTitle = (TextView) convertView
					.findViewById(R.id.tv_news_title);
			holder.newsContent = (TextView) convertView
					.findViewById(R.id.tv_news_content);
			convertView.setTag(holder);

		} else {
			holder= (Holder) convertView.getTag();

		}
		// pic is used when it is non-null, even if empty. iconurl is used only when pic is null.
		String imgUri=result.pic==null?result.iconurl:result.pic;

		ImageLoader.getInstance().displayImage(imgUri,
				holder.newsImage);
		holder.newsTitle.setText(result.title);
		holder.newsContent.setText(result.content);
		return convertView;
	}

	/**
	 * The first call keeps the caller's list itself, so later pages are added into that same list
	 * object.
	 */
	public void notifyChange(List<NewsBean.Result> result) {
		if (data != null) {
			data.addAll(result);
		} else {
			data = result;
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the whole list, so earlier pages are dropped.
	 */
	public void RefillData(List<NewsBean.Result> result) {
		data = result;
		notifyDataSetChanged();
	}

	public List<NewsBean.Result> getData() {
		return data;
	}

	private class Holder {
		public ImageView newsImage;
		public TextView newsTitle;
		public TextView newsContent;
	}
}
