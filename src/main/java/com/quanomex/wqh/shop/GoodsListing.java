/*
 * A paged course list: it posts to the lesson-list endpoint for ten rows at a time and shows the
 * replies in an XListView. Pull-to-refresh asks again from offset 0, and load-more asks from the
 * current row count. dealData decides from the shared addData flag whether the reply replaces the
 * static mDataList or is appended to it. The adapter and the item-click listener both read that
 * same static list, and a tap opens GoodsDetails with the tapped row's id.
 */
package com.quanomex.wqh.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CurriculumBean;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表
 */
public class GoodsListing extends Fragment {

	/**
	 * 类型，全部
	 */
	public static final int SHOW_TYPE_ALL = 0;
	
	/**
	 * 类型，金融
	 */
	public static final int SHOW_TYPE_FINANCE = 1;
	
	/**
	 * 类型，经营
	 */
	public static final int SHOW_TYPE_MANAGEMENT = 2;
	
	/**
	 * 类型，营销
	 */
	public static final int SHOW_TYPE_MARKETING = 3;
	
	/**
	 * 类型，语言
	 */
	public static final int SHOW_TYPE_CHINESE = 4;
	
	/**
	 * 类型，产业
	 */
	public static final int SHOW_TYPE_INDUSTRY = 5;
	
	/**
	 * 类型，战略
	 */
	public static final int SHOW_TYPE_STRATEGIC = 6;
	
	/**
	 * 类型，人力
	 */
	public static final int SHOW_TYPE_HUMAN = 7;

	/**
	 * 当前显示的分类
	 */
	public int showType;
	
	/**
	 * 数据
	 */
	// Bean
	public static List<CurriculumBean> mDataList;
	/**
	 * The adapter holds no rows of its own; it reads the static mDataList on every call, so each
	 * change to that list must be followed by notifyDataSetChanged.
	 */
	private mAdapter adapter;
	// UI
	private MainScreenActivity mActivity;
	private CommonLoadingAnim loadingView;
	private XListView listView;
	// 图片初始化
	private ImageLoader imageLoader;
	// 是否为新增数据
	private boolean addData;

	/**
	 * One handler serves every refreshData call. A successful reply goes to dealData, and a
	 * network or HTTP failure shows the default failure text.
	 */
	private JsonHttpResponseHandlerProxy loadDataProxy = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers,
				JSONObject response) {
			System.out.println(response.toString());
			dealData(response);
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			showErrorToast(null);
		}

	};

	/**
	 * 获取Activity实例
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainScreenActivity, because the cast throws ClassCastException for
		// any other Activity.
		this.mActivity = (MainScreenActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.shop_listing, container,
				false);

		loadingView = (CommonLoadingAnim) contentView
				.findViewById(R.id.loading);

		listView = (XListView) contentView.findViewById(R.id.lv_shopListing);
		adapter = new mAdapter(mActivity);
		listView.setAdapter(adapter);
		// Being static, the list is shared by every instance and replaced each time a view is
		// created. The adapter is attached before this line, which is why getCount guards against
		// null.
		mDataList = new ArrayList<CurriculumBean>();

		// 刷新数据
		refreshData(SHOW_TYPE_ALL, 0);

		// 设置上拉刷新与下拉加载
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// 事件监听
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// This uses the showType field and offset 0, so the reply replaces all rows.
				refreshData(showType, 0);
				addData = false;
			}

			@Override
			public void onLoadMore() {
				// The offset is the number of rows already held. For example, with 20 rows the
				// request asks for rows 21 to 30, because the limit is 10.
				refreshData(showType, mDataList.size());
				addData = true;
			}
		});

		// 初始化图片加载的第三方框架
		imageLoader = ImageLoader.getInstance();
		return contentView;
	}

	/**
	 * 刷新数据
	 * 
	 * @param showType
	 * @param offset
	 */
	public void refreshData(int showType, int offset) {
		// 首先显示loading
		showLoadingView(true);
		// Offset 0 (a refresh or a category from the main screen's menu) replaces the rows.
		addData = offset != 0;
		RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
		// 每次只请求10个数据
		params.put("limit", 10);
		// 数据开始偏移量
		params.put("offset", offset);
		// SHOW_TYPE_ALL (0) sends no category_id at all, so the server is not filtered. Constants
		// 1 to 7 are sent as the id.
		if (showType != SHOW_TYPE_ALL) {
			params.put("category_id", showType);
		}
		HttpUtils_2.post(InterFaceUrls.LESSON_LIST, params, loadDataProxy);
	}

	/**
	 * 处理服务器传回的数据
	 */
	private void dealData(JSONObject response) {
		// 停止更新
		listView.stopLoadMore();
		// The indicators stop before the state is checked, so both successful and rejected replies
		// end the spinners.
		listView.stopRefresh();
		showLoadingView(false);

		try {
			// If state is not 1, load-more is switched off. In the shown code only onCreateView
			// switches it back on.
			if (response.getInt("state") != 1) {
				// 不能在加载数据，设置为false
				listView.setPullLoadEnable(false);
				showErrorToast(response.getString("msg"));
				return;
			}

			JSONArray jsonArray = response
					.getJSONArray("result");
			// A missing "state" or "result" key, or malformed JSON, throws here or above, and the
			// catch turns it into the default toast.
			List<CurriculumBean> retList = new Gson().fromJson(
					jsonArray.toString(),
					new TypeToken<List<CurriculumBean>>() {
					}.getType());
			// 如果不是刷新，那么在底部添加自己的数据
			if (!addData) {
				// addData was set by refreshData from the offset, so a non-zero offset keeps the
				// old rows and appends after them.
				mDataList.clear();
			}
			mDataList.addAll(retList);
			adapter.notifyDataSetChanged();

			// 项目监听
			listView.setOnItemClickListener(new mOnItenClick());

			showLoadingView(false);
		} catch (Exception e) {
			// Any parse or mapping error ends in the default failure message. The list is left as
			// it was.
			showErrorToast(null);
		}
	}

	/**
	 * Passing null shows the fixed default text; any other message is shown as given.
	 */
	private void showErrorToast(String errorMsg) {
		// 隐藏Loadingview
		showLoadingView(false);
		// 关闭上拉刷新和下拉加载指示符
		listView.stopLoadMore();
		listView.stopRefresh();
		// 关闭进度条
		showLoadingView(false);

		IToastUtils.showMsg(mActivity, errorMsg == null ? "获取数据失败" : errorMsg);
	}

	private void showLoadingView(boolean isLoadingVisible) {
		loadingView.setVisibility(isLoadingVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 刷新ui
	 */
	public void freshUI() {
		// This only redraws rows from mDataList; no request is made.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 启动该Fragment
	 */
	public static void lunchPage(Context context) {
		// This Fragment is the main screen's lessons tab, its "page" 2.
		Intent i = new Intent(context, MainScreenActivity.class).putExtra("page", 2);
		// The extra "page" = 2 is what MainScreenActivity receives.
		context.startActivity(i);
	}

	// --------------------------------------------内部类----------------------
	// ------------------------------------内部类----下面这个是适配器
	public class mAdapter extends BaseAdapter {
		LayoutInflater inf;
		private Context context;

		public mAdapter(Context context) {
			inf = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// This returns 0 before onCreateView has created the list.
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mDataList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inf.inflate(R.layout.shop_listing_item, parent,
						false);
				vh.titleView = (TextView) convertView
						.findViewById(R.id.title_shopListing_item);
				vh.imageView = (ImageView) convertView
						.findViewById(R.id.img_shopListing_item);
				vh.timeView = (TextView) convertView
						.findViewById(R.id.time_shopListing_item);
				vh.countView = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// 设置图片控件
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth();
			AppUtils.setViewHeight(vh.imageView, width - 20, 750, 550);
			// 设置数据
			CurriculumBean paramBean = (CurriculumBean) getItem(position);
			vh.titleView.setText(paramBean.getTitle());
			imageLoader.displayImage(paramBean.getPic(), vh.imageView);
			// started_at is scaled by 1000 (seconds to milliseconds) and passed as a string. For
			// example, 60 becomes "60000".
			vh.timeView
					.setText(DateUtils.getStrTime(paramBean.started_at * 1000L
							+ ""));
			vh.countView.setText("已售出" + paramBean.sell_amount);
			return convertView;
		}
	}

	public class mOnItenClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			Intent intent = new Intent();
			intent.setClass(getActivity(), GoodsDetails.class);
			// XListView puts a header at position 0, so data rows start at position 1. Tapping the
			// first row gives position 1 and reads mDataList.get(0).
			intent.putExtra("param_id", mDataList.get(position - 1).getId());// 除掉HeaderView
			GoodsListing.this.
			startActivity(intent);
		}

	}

	/**
	 * Each inflated row keeps one holder as its tag, so recycled rows skip the findViewById calls.
	 */
	public class ViewHolder {
		TextView titleView;
		ImageView imageView;
		TextView timeView;
		TextView countView;
	}

}
