/*
 * Shows four tabs, each a page holding its own XListView and NewsAdapter. initView builds tab i
 * from titleArray[i] and typeArray[i], and appends its title view and page to two lists in that
 * order, so a page's list index equals its tab index. loadInfo finds a tab's views through that
 * index. It posts type, size and limit to the IPO endpoint and replaces the tab's data with the
 * reply. The title bar's right text opens SignUpActivity.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.circle.ViewPagerAdapter;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.ui.widget.WebActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;
import net.simonvt.numberpicker.CommonTabViewPager;
import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class IPOActivity extends Activity
{
	private ImageLoader mImageLoader;
	private static CircleBean cBean;
	private CommonTabViewPager tabViewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private ArrayList<CircleBean> list1;
    private ArrayList<CircleBean> list3;
    private LoadingDialog loadingDialog;
    private ArrayList<CircleBean> mCircleBeanList3;
    /**
     * titleArray and typeArray are parallel: tab i uses titleArray[i] and type i+1.
     */
    final int[] titleArray = { R.string.ipo_tab_luyan,R.string.ipo_tab_hezuo,
    		R.string.ipo_tab_zhuanjia, R.string.ipo_tab_julebu};
    final int[] typeArray = {1,2,3,4};
    /**
     * Filled by initView in tab order. They are handed to the tab strip and the pager only after
     * all four tabs are built.
     */
    private final ArrayList<View> mTitleViews = new ArrayList<View>();
    private List<View> pagerListView =new ArrayList<View>();
    /**
     * One flag per tab, cleared on that tab's first load, so the loading animation appears only
     * once per tab.
     */
    private Boolean[] showLoadings = {true,true,true,true};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipo);
		tabViewPager = (CommonTabViewPager) findViewById(R.id.scroll_pager);
        viewPager = (ViewPager) findViewById(R.id.common_viewpager);
        loadingDialog = new LoadingDialog(this);
		mImageLoader = ImageLoader.getInstance();
		TitleBar title = (TitleBar)findViewById(R.id.titlebar);
		title.setTitle(R.string.listing_title);
		title.setLeftIcon(R.drawable.titlebar_back_white);
		title.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		title.setRightText(R.string.ipo_title_baoming);
		title.setRightTextOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(IPOActivity.this, SignUpActivity.class);
		    	startActivity(intent);
			}
		});
		title.setVisibleStatus(TitleBar.VISIBLE_STATUS_TEXT);
		// Must finish before setTitleViews and ViewPagerAdapter read the two lists.
		for(int i=0;i<titleArray.length;i++)
		{
			initView(i);
		}
		tabViewPager.setTitleViews(mTitleViews);
		viewPagerAdapter = new ViewPagerAdapter(pagerListView);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setCurrentItem(0);
	}
	
	private void initView(final int id)
	{
		final int nowType = typeArray[id];
		final int title = titleArray[id];
		TextView tv1 = getTitleTextView();
		tv1.setText(title);
		mTitleViews.add(tv1);
		// The page is added to pagerListView before the list is loaded, because loadInfo looks the
		// page up there by index.
		View pageView = LayoutInflater.from(this).inflate(R.layout.news_main_tab_fragment, null);
		pagerListView.add(pageView);
		final XListView infoList = (XListView) pageView.findViewById(R.id.listview_info);
		final NewsAdapter adapter = new NewsAdapter(this);
		infoList.setAdapter(adapter);
		XListView.IXListViewListener listener = new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// id is the tab index here, used to find this tab's page inside loadInfo.
				loadInfo(nowType,id,false);
			}
			
			@Override
			public void onLoadMore() {
				loadInfo(nowType,id,true);
			}
		};
		infoList.setXListViewListener(listener);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the XListView header, so the first item is at position - 1.
				openDetail(title,(NewsBean.Result)adapter.getItem(position-1));
			}
		});
		infoList.setPullLoadEnable(true);
		infoList.setPullRefreshEnable(true);
		// Loads every tab at once, so four requests start during onCreate.
		listener.onRefresh();
	}
	private void openDetail(int title, NewsBean.Result res) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_TITLE_ID", title);
		intent.putExtra("INTENT_URL", "http://www.portal.example/site/market?id="+res.id);
		startActivity(intent);
	}
	/**
	 * Builds one tab-strip cell: centred 14sp text that fills its slot.
	 */
	private TextView getTitleTextView() {
		TextView tv1 = new TextView(this);
		tv1.setGravity(Gravity.CENTER);
		tv1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		tv1.setTextSize(14);
		return tv1;
	}

	private void loadInfo(int type,int index,final boolean isMore){
		// Relies on pagerListView holding pages in tab order.
		View view = pagerListView.get(index);
		final CommonLoadingAnim loadingView = (CommonLoadingAnim) view.findViewById(R.id.loading);
		final XListView infoList = (XListView) view.findViewById(R.id.listview_info);
		if(showLoadings[index] == true){
			loadingView.setVisibility(View.VISIBLE);
			showLoadings[index]=false;
		}
		// XListView wraps the adapter in a HeaderViewListAdapter. Unwrapping it returns the
		// NewsAdapter set in initView.
		final NewsAdapter adapter = (NewsAdapter)((HeaderViewListAdapter)infoList.getAdapter()).getWrappedAdapter();
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("type", type);
		// size is the number of items already shown. limit is 10 on refresh and that count plus 10
		// on load-more: with 20 shown, size 20 and limit 30.
		params.put("size",adapter.getCount());
		params.put("limit", isMore ? adapter.getCount()+10 : 10);
		HttpUtils_2.post(InterFaceUrls.IPO, params, new JsonHttpResponseHandlerProxy() {

			@Override
			public void onSuccessProxy(int statusCode, Header[] headers,
					JSONObject response) {
				try{
					NewsBean newsBean = AppUtils.getBean(response.toString(), NewsBean.class);
					// Any other state shows the server's own msg as a toast.
					if(newsBean.state==1){
						adapter.RefillData(newsBean.result);
					}else{
						IToastUtils.showMsg(IPOActivity.this, newsBean.msg);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(IPOActivity.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
			}
			// Runs after either outcome, so the indicators stop and the loading animation is
			// hidden.
			@Override
			public void onFinish() {
				super.onFinish();
				infoList.stopRefresh();
				infoList.stopLoadMore();
				loadingView.setVisibility(View.GONE);
			}
		});
	}

}
