/*
 * Lists charity projects in a pull-to-refresh XListView under a logo image fetched as a single
 * banner. Pulling down reloads the first 10 entries, and pulling up loads 5 more starting after
 * those already shown. Both paths go through getNetData, which parses CharitiesBean and either
 * replaces or extends the shared data list read by an anonymous adapter. Tapping a row stores that
 * entry in a static field readable through getResult and opens CharitiesDetailActivity without
 * extras.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.mall.CharitiesBean.Result;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;
import edu.hust.ui.base.XListView.IXListViewListener;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CharitiesActivity extends Activity implements OnClickListener {

	private Context context;
	private BaseAdapter baseAdapter;
	/**
	 * The list the adapter reads; null until the first successful load, then replaced or extended
	 * by getNetData.
	 */
	private List<Result> data;
	private XListView info;
	private ImageView logo;
	/**
	 * Static so getResult can return the last tapped entry from outside this activity; it outlives
	 * the instance that set it.
	 */
	private static Result result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charities);
		init();
	}

	private void init() {
		context = this;
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle("慈善公益");
		titleBar.setLeftIcon(R.drawable.titlebar_back_white);
		titleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		titleBar.setLeftOnClickListener(this);

		logo = (ImageView) findViewById(R.id.iv_gongyi_sign);
		dealLogo(logo);

		dealList();

		getNetData(0, 10, false);
	}

	private void dealLogo(final ImageView logo) {
		// The display width read here, together with 750 and 364, is what AppUtils.setViewHeight
		// sizes the logo height from.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// logo
		AppUtils.setViewHeight(logo, width, 750, 364);

		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		// Requests banner 4 from BANNER_DETAIL; the content field of the reply is displayed as the
		// logo.
		params.put("id", 4);
		HttpUtils_2.post(InterFaceUrls.BANNER_DETAIL, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode,
							Header[] headers, JSONObject response) {
						BannerOneBean bean = AppUtils.getBean(
								response.toString(), BannerOneBean.class);
						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(bean.result.content, logo);
					}

					@Override
					public void onFailureProxy(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {

					}
				});
	}

	private void dealList() {
		info = (XListView) findViewById(R.id.listview_info);
		info.setPullLoadEnable(true);
		info.setPullRefreshEnable(true);

		initAdatper();
		info.setAdapter(baseAdapter);
		info.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by the list header
				result = data.get(position - 1);
				// No extra is put on the intent; the chosen entry travels only through the static
				// field.
				Intent intent = new Intent(context, CharitiesDetailActivity.class);
				context.startActivity(intent);
			}
		});
		info.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				getNetData(0, 10, false);
			}

			@Override
			public void onLoadMore() {
				// Loads the page after what is shown: with 10 rows shown, offset 10 and limit 5
				// request rows 10 to 14 and append them, giving 15.
				getNetData(baseAdapter.getCount(), 5, true);
			}
		});
	}

	private void initAdatper() {
		// Anonymous adapter over the activity's data field, so a replaced or extended list is
		// picked up on the next notifyDataSetChanged.
		baseAdapter = new BaseAdapter() {
			// One holder field shared by all getView calls, pointing at the row being bound.
			Holder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Result result = data.get(position);
				if (convertView == null) {
					holder = new Holder();
					convertView = View.inflate(context,
							R.layout.item_charities, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.iv_iamge);
					holder.title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.content = (TextView) convertView
							.findViewById(R.id.tv_content);
					holder.price = (TextView) convertView
							.findViewById(R.id.tv_price);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}

				System.out.println(result.pic);
				ImageLoader.getInstance().displayImage(result.pic,
						holder.image);
				holder.title.setText(result.title);
				holder.content.setText(result.content);
				holder.price.setText(result.current_amount);

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// A null list, before the first load, shows no rows.
				return data == null ? 0 : data.size();
			}
		};
	}

	private void getNetData(final int offset, final int limit, final boolean add) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("offset", offset);
		params.put("limit", limit);
		HttpUtils_2.post(InterFaceUrls.GONGYI_INFO, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode,
							Header[] headers, JSONObject response) {
						// Both indicators are stopped first, whatever the outcome, so neither
						// spinner stays visible.
						info.stopRefresh();
						info.stopLoadMore();
						CharitiesBean charitiesBean = AppUtils.getBean(
								response.toString(), CharitiesBean.class);
						List<Result> res = charitiesBean.result;
						// A state of 0 shows the server's message and leaves the current list
						// unchanged.
						if (charitiesBean.state == 0) {
							IToastUtils.showMsg(context, charitiesBean.msg);
						} else {
							// Appending needs an existing list; a load-more that lands before any
							// list exists falls back to using the response as the whole list.
							if (add && data != null) {
								data.addAll(res);
							} else {
								data = res;
							}
							baseAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailureProxy(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						// A failed request keeps the current rows; only the message and the
						// stopped indicators change.
						IToastUtils.showMsg(context, "加载数据失败！");
						info.stopRefresh();
						info.stopLoadMore();
					}
				});
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Row views cached per inflated row through setTag.
	 */
	private class Holder {
		protected ImageView image;
		protected TextView title;
		protected TextView content;
		protected TextView price;
	}

	/**
	 * Returns the entry last tapped in any instance, or null if none has been tapped since the
	 * class was loaded.
	 */
	public static Result getResult() {
		return result;
	}
}
