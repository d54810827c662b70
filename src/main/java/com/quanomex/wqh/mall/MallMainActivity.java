/*
 * Builds a home tab: it inflates the layout, wires four entry buttons to one shared listener,
 * sizes an auto-advancing banner pager to the screen width, and sends three separate POST requests
 * for banners, lessons and company news. Each request's callback fills its own view: the banner
 * adapter, rows added to a LinearLayout, or the news list. A Handler reposts turnBanner every 3000
 * ms, and onDestroyView removes it along with any pending network check. A failed banner request
 * shows the error view, and tapping it schedules MSG_CHECK_NETWORK, which reruns all three
 * requests once a network is present. mActivity is set in onAttach and used from onCreateView
 * onward, so the fragment must be attached before its view is built.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CurriculumBean;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.ui.widget.WebActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IWeakHandler lets mUiHandler deliver its messages to handleMessage2 on this
 * fragment.
 */
public class MallMainActivity extends Fragment implements View.OnClickListener, IWeakHandler {
	/**
	 * Sent by onClick after a retry tap, handled in handleMessage2 and cleared in onDestroyView.
	 */
	private static final int MSG_CHECK_NETWORK = 2;
	// 首页主界面
	private MainScreenActivity mActivity;
	// 首页banner
	private ViewPager bunner;
	// banner适配器
	private BannerAdapter adapter;
	// bannder数据
	private List<BannerBean.Result> bannerData;
	
	/**
	 * Holds the last successful news response; item clicks index into its full result list, while
	 * the adapter only gets the first three entries.
	 */
	private NewsBean newsBean;
	private NewsAdapter newsAdapter;
	// bunner轮播
	private final long REFRESH_TIME_INTERVAL = 3000;
	/**
	 * Hidden when the banner request succeeds or fails and when a retry finds no network; shown
	 * again on a retry tap.
	 */
	private View pbLoading;
	/**
	 * Created with no arguments, so it posts to the looper of the thread that constructs the
	 * fragment; it only drives turnBanner.
	 */
	Handler handler = new Handler();
	/**
	 * Each run steps the pager and then reschedules itself, so the single post in onCreateView
	 * keeps it cycling until onDestroyView removes it.
	 */
	private final Runnable turnBanner = new Runnable() {
		@Override
		public void run() {
			toNextPage();
			handler.postDelayed(this, REFRESH_TIME_INTERVAL);
		}
	};

	/**
	 * One shared callback object, used for both the first banner load and every retry through
	 * getNetBannerData.
	 */
	private AsyncHttpResponseHandler bannerRes = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			System.out.println(response.toString());
			BannerBean bannerBean = AppUtils.getBean(response.toString(),
					BannerBean.class);
			// Only state 1 counts as success; any other state leaves the pager empty and the
			// loading indicator visible.
			if (bannerBean.state == 1) {
				pbLoading.setVisibility(View.GONE);
				adapter.notifyChanged(bannerBean.result);
				// Starts far from position 0 so the pager has room to swipe backwards; with five
				// banners this is item 5000, a multiple of the list size.
				bunner.setCurrentItem(bannerBean.result.size() * 1000);
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			pbLoading.setVisibility(View.GONE);
			showNetErrorView(true);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainScreenActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.mall_main_activity, container, false);
		pbLoading = contentView.findViewById(R.id.feedback_loading);
		mNetErrorView = (ViewStub) contentView.findViewById(R.id.upgrade_net_error_view);
		// Once inflated, the stub is no longer in the layout, but setVisibility on the stub is
		// forwarded to the inflated view, which is why showNetErrorView can keep using
		// mNetErrorView.
		View view = mNetErrorView.inflate();
		mNetErrorView.setVisibility(View.VISIBLE);
		view.findViewById(R.id.network_setting).setOnClickListener(this);
		// The error view starts hidden and only appears when the banner request fails.
		showNetErrorView(false);
		// onClick only starts a retry when this view's id is net_error_view.
		view.setOnClickListener(this);

		View.OnClickListener listener = new HomeOnclickListener(mActivity);
		contentView.findViewById(R.id.btn_shanghuixinxi).setOnClickListener(listener);
		contentView.findViewById(R.id.btn_cishangongyi).setOnClickListener(listener);
		contentView.findViewById(R.id.btn_qiyemingpian).setOnClickListener(listener);
		contentView.findViewById(R.id.btn_ipo).setOnClickListener(listener);

		dealBunner(contentView);

		// -----------商学院课程信息获取------------
		LinearLayout linearlayout_lesson1 = (LinearLayout) contentView
				.findViewById(R.id.linearlayout_lesson1);
		getLessonData(10, linearlayout_lesson1);
		contentView.findViewById(R.id.btn_mall_more).setOnClickListener(mActivity.listener2);
		contentView.findViewById(R.id.btn_company_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CompanyNewsActivity.class);
				mActivity.startActivity(intent);
			}
		});

		// -----------企业展示---------------
		ListView news = (ListView) contentView.findViewById(R.id.listview_news);
		// This sizes the list while it is still empty; getNewsData measures it again once rows
		// arrive.
		Utils.setListViewHeightBasedOnChildren(news);
		dealList(news);

		getNewsData(news, 3, 0, 1);

		removeSearchBoxImpl();
		// Rotation starts 3000 ms after the view is built, whether or not the banner data has
		// arrived.
		handler.postDelayed(turnBanner, REFRESH_TIME_INTERVAL);
		return contentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without both removals, the rotation loop and a pending retry would keep touching views
		// after they are destroyed.
		handler.removeCallbacks(turnBanner);
		mUiHandler.removeMessages(MSG_CHECK_NETWORK);
	}

	private void dealBunner(View contentView) {
		// 广告轮播
		bunner = (ViewPager) contentView.findViewById(R.id.viewpager_banner);
		// The adapter gets its real list later, through notifyChanged in bannerRes.
		adapter = new BannerAdapter(mActivity, bannerData);
		bunner.setAdapter(adapter);
		getNetBannerData();

		WindowManager wm = mActivity.getWindowManager();
		int width1 = wm.getDefaultDisplay().getWidth();

		// Uses the 750:364 ratio; a 1080 px wide screen gives scale 1.44 and a height of
		// (int)(1.44 × 364 + 0.5) = 524.
		setViewHeight(width1, 750f, 364f);
	}

	// Scales the banner height to the screen width, keeping the standard1:height1 ratio
	public void setViewHeight(int width1, float standard1, float height1) {
		ViewGroup.LayoutParams vp = bunner.getLayoutParams();
		float scale = width1 / standard1;
		vp.width = width1;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
		vp.height = (int) (scale * height1 + 0.5);
		bunner.setLayoutParams(vp);
	}

	private void dealList(ListView news) {
		newsAdapter = new NewsAdapter(mActivity);
		news.setAdapter(newsAdapter);
		news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// The position is valid in the full list because the adapter shows its first
				// min(3, size) entries in the same order.
				NewsBean.Result result = newsBean.result.get(position);
				Intent intent = new Intent(mActivity, WebActivity.class);
				intent.putExtra("INTENT_TITLE_STRING", "企业展示");
				intent.putExtra("INTENT_URL", "" + "http://www.shop-portal.example/site/star?id="
						+ result.id);
				startActivity(intent);
			}
		});
	}

	/**
	 * @Description: 获取新闻
	 * @return: void
	 */
	private void getNewsData(final ListView news, int limit, int page, int cid) {
		RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);

		String url = InterFaceUrls.COMPANY_NEWS;
		HttpUtils_2.post(url, params, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				newsBean = AppUtils.getBean(response.toString(), NewsBean.class);
				if (newsBean.state == 1) {
					// subList is a view of the first entries: seven results give entries 0 to 2,
					// two results give both; the list height is then measured again to fit the new
					// rows.
					newsAdapter.notifyChange(newsBean.result.subList(0, Math.min(3, newsBean.result.size())));
					Utils.setListViewHeightBasedOnChildren(news);
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				IToastUtils.showMsg(mActivity, "获得企业新闻动态失败！");
			}
		});
	}

	/**
	 * @Description: 获取课程信息
	 * @param category_id
	 * @return: void
	 */
	private void getLessonData(int category_id, final LinearLayout linearlayout) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// 获取全部课程信息
		RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
		// The category id is sent as the "id" parameter.
		params.put("id", category_id);

		String url = InterFaceUrls.LESSON_LIST;
		HttpUtils_2.post(url, params, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				try {
					// If the "result" key is missing, a JSONException is thrown, which the catch
					// below reports with the same toast as a failed request.
					JSONArray jsonArray = response.getJSONArray("result");
					List<CurriculumBean> retList = new Gson().fromJson(jsonArray.toString(),
							new TypeToken<List<CurriculumBean>>() {
							}.getType());
					// Each course becomes one inflated row, appended after whatever the layout
					// already holds.
					for (CurriculumBean curriculumBean : retList) {
						View view = View.inflate(mActivity, R.layout.item_lesson_list, null);
						ImageView iv_lesson_image = (ImageView) view
								.findViewById(R.id.iv_lesson_image);
						TextView tv_lesson_name = (TextView) view.findViewById(R.id.tv_lesson_name);
						TextView tv_new_price = (TextView) view.findViewById(R.id.tv_new_price);
						TextView tv_old_price = (TextView) view.findViewById(R.id.tv_old_price);
						TextView tv_sign = (TextView) view.findViewById(R.id.tv_sign);
						// Strike-through is added to the paint's flags, anti-aliasing among them.
						tv_sign.setPaintFlags(tv_sign.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						tv_old_price.setPaintFlags(tv_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						// 设置数据
						imageLoader.displayImage(curriculumBean.pic, iv_lesson_image);
						tv_lesson_name.setText(curriculumBean.getTitle());
						tv_new_price.setText(curriculumBean.price + "");
						tv_old_price.setText(curriculumBean.old_price + "");
						// Tapping a row opens the detail for that course's id.
						view.setOnClickListener(new OpenDetailLister(mActivity, curriculumBean.id));

						linearlayout.addView(view);
					}
				} catch (JsonSyntaxException | JSONException e) {
					IToastUtils.showMsg(mActivity, "获得课程信息失败！");
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				IToastUtils.showMsg(mActivity, "获得课程信息失败！");
			}
		});
	}

	private void getNetBannerData() {
		RequestParams params = HttpUtils_2.constructDefaultParam(mActivity);
		String url = InterFaceUrls.MAIN_BANNER;
		HttpUtils_2.post(url, params, bannerRes);
	}

	private boolean removeSearchBoxImpl() {
		return false;
	}

	/**
	 * Routes messages sent to it into handleMessage2 of this fragment.
	 */
	private final WeakHandler.WeakHandlerInner<MallMainActivity> mUiHandler = new WeakHandler.WeakHandlerInner<MallMainActivity>(this);

	@Override
	public void handleMessage2(Message msg) {
		switch (msg.what) {
		case MSG_CHECK_NETWORK:
			// With a network again the tab loads what it loads on first show; without one the
			// error view stays.
			if (HttpUtils_2.checkNetWork() != HttpUtils_2.NETWORK_NOT_CONN) {
				showNetErrorView(false);
				getNetBannerData();
				// getView() is only read here while the view exists, because onDestroyView removes
				// pending MSG_CHECK_NETWORK messages.
				getLessonData(10, (LinearLayout) getView().findViewById(R.id.linearlayout_lesson1));
				getNewsData((ListView) getView().findViewById(R.id.listview_news), 3, 0, 1);
			} else {
				// No network: the indicator is hidden again and the error view stays visible for
				// another tap.
				pbLoading.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.network_setting == id) {
			// Opens the system wireless settings screen; the new-task flag starts it in its own
			// task.
			Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else if (R.id.net_error_view == id) {
			pbLoading.setVisibility(View.VISIBLE);
			// Tapping the error view shows the loading indicator and posts MSG_CHECK_NETWORK after
			// REFRESH_TIME_INTERVAL (3000 ms).
			mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, REFRESH_TIME_INTERVAL);
		}
	}

	private ViewStub mNetErrorView = null;

	private void showNetErrorView(boolean show) {
		// Goes through the stub; after inflation the call is forwarded to the inflated error view.
		mNetErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void toNextPage() {
		// Moves one page forward with no wrap-around here, so it relies on the large start
		// position set in bannerRes.
		bunner.setCurrentItem(bunner.getCurrentItem() + 1);
	}
}
