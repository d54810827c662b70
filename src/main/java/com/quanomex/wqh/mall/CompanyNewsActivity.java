/*
 * Lists company news in a pull-to-refresh XListView. Refresh requests 10 items. Load-more requests
 * the current count plus 10, and every success replaces the adapter's whole data, so the list
 * grows by fetching again from the start. Tapping an item opens WebActivity on a site URL built
 * from the item's id. onFinish stops both indicators after either outcome.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.ui.widget.WebActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;

import org.apache.http.Header;
import org.json.JSONObject;

public class CompanyNewsActivity extends Activity{
	XListView infoList;
	NewsAdapter newsAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_news);
		init();
	}
	private void init() {
		TitleBar title = (TitleBar)findViewById(R.id.titlebar);
		title.setTitle("企业展示");
		title.setLeftIcon(R.drawable.titlebar_back_white);
		title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		title.setLeftOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		infoList = (XListView)findViewById(R.id.listview_info);
		newsAdapter = new NewsAdapter(this);
		infoList.setAdapter(newsAdapter);
		

		XListView.IXListViewListener listener = new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The first page is 10 items.
				getNewsData(10,0);
			}
			
			@Override
			public void onLoadMore() {
				// With 10 items shown, this asks for limit 20. The reply replaces the list rather
				// than appending to it.
				getNewsData(newsAdapter.getCount()+10,0);
			}
		};
		infoList.setXListViewListener(listener);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the XListView's header row, so the first news item is at
				// position 1.
				openDetail((NewsBean.Result)newsAdapter.getItem(position-1));
			}
		});
		infoList.setPullLoadEnable(true);
		infoList.setPullRefreshEnable(true);
		// Starts the first load as soon as the screen is built.
		listener.onRefresh();
	}
	private void openDetail(NewsBean.Result res) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("INTENT_TITLE_STRING", "企业展示");
		intent.putExtra("INTENT_URL", "http://www.portal.example/site/star?id="+res.id);
		startActivity(intent);
	}
	private void getNewsData(int limit,int offset) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("limit", limit);
		HttpUtils_2.post(InterFaceUrls.COMPANY_NEWS, params, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers,
					JSONObject response) {
				NewsBean newsBean = AppUtils.getBean(response.toString(), NewsBean.class);
				// Any other state leaves the current list unchanged, with no message.
				if(newsBean.state == 1){
					newsAdapter.RefillData(newsBean.result);
				}
			}
			
			@Override
			public void onFailureProxy(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(CompanyNewsActivity.this, "获得企业新闻动态失败！");
			}

			// Runs after both success and failure, so the pull indicators never stay spinning.
			@Override
			public void onFinish() {
				super.onFinish();
				infoList.stopRefresh();
				infoList.stopLoadMore();
			}
		});
	}

}
