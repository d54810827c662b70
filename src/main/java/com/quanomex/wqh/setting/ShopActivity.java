/*
 * Lists the user's orders of one kind, lessons or donations, chosen by the intent's type extra, in
 * a pull-to-refresh list. The type picks the title, the adapter and the request type string. Data
 * comes from the order list endpoint by limit and offset, and each response either replaces or
 * extends dataList before it is handed to the adapter. dealHead must run before dealList because
 * dealList attaches the adapter that dealHead creates.
 */
package com.quanomex.wqh.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/***
 * 我的效应订单
 *
 */
public class ShopActivity extends Activity {
	private Context context;
	private int type;
	private List<ShopBean.Result> dataList;
	private BaseAdapter adapter;
	
	private XListView listView;
	private LinearLayout emptyView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0 selects lessons and 1 donations; dataList starts empty so load-more offsets work
		// before the first reply.
		type = getIntent().getIntExtra("type", 0);
		context = this;
		dataList = new ArrayList<ShopBean.Result>();
		setContentView(R.layout.circle_cllect_activity);
		dealHead();
		dealList();
		switch (type) {
		case 0:
			stringType = "lesson";
			break;
		case 1:
			stringType = "donation";
			break;
		}
		// The first page asks for 10 rows, while refresh and load-more ask for 5.
		getNetData(stringType, 10, 0, false);
	}

	/**
	 * 处理TitleBar标题栏
	 */
	private void dealHead() {
		TitleBar mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back starts SettingMainActivity and then finishes this screen.
				context.startActivity(new Intent(context, SettingMainActivity.class));
				((Activity)context).finish();
			}
		});
		switch (type) {
		case 0:
			mTitleBar.setTitle(R.string.my_lesson_title);
			adapter = new LessonAdatper(context);
			stringType = "lesson";
			break;
		case 1:
			mTitleBar.setTitle(R.string.my_charites_title);
			adapter = new CharitiesAdapter(context);
			stringType = "donation";
			break;
		}
	}
	private String stringType;
	/***
	 * 请求网络数据
	 * @param limit
	 * @param offset
	 * @param isAdd
	 */
	private void getNetData(String stringType, int limit, int offset, final boolean isAdd) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("limit", limit);
		params.put("offset", offset);
		params.put("type", stringType);
		HttpUtils_2.post(InterFaceUrls.ORDER_LIST, params, new JsonHttpResponseHandlerProxy() {
			
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				System.out.println(response);
				ShopBean bean = AppUtils.getBean(response.toString(), ShopBean.class);
				// Both indicators are stopped on every reply because the same handler serves
				// refresh and load-more.
				listView.stopLoadMore();
				listView.stopRefresh();
				// A state other than 1 or a null result keeps the current rows and only shows a
				// toast.
				if (bean.state == 1 && bean.result != null) {
					dealData(isAdd,bean);
				}else {
					IToastUtils.showMsg(context, "暂无数据可显示！");
				}
			}
			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				listView.stopLoadMore();
				listView.stopRefresh();
				IToastUtils.showMsg(context, "加载数据失败！");
			}
		});
	}
	
	private void dealData(boolean isAdd, ShopBean bean) {
		// Load-more appends to the current list; refresh takes the response's own list, which
		// later load-more calls then extend.
		if (isAdd) {
			dataList.addAll(bean.result);
		}else {
			dataList = bean.result;
		};
		// The empty view shows while the list is empty and hides once rows arrive; the adapter is
		// given the list either way, so an empty refresh clears the old rows.
		if (dataList == null || dataList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		// The adapter is cast by type, matching the class dealHead created for that type.
		switch (type) {
		case 0:
			((LessonAdatper)adapter).setData(dataList);
			break;
		case 1:
			((CharitiesAdapter)adapter).setData(dataList);
			break;
		}
	}
	/**
	 * ListView的处理
	 */
	private void dealList() {
		listView = (XListView) findViewById(R.id.listview);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		emptyView = (LinearLayout) findViewById(R.id.list_empty_view);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getNetData(stringType, 5, 0, false);
			}

			@Override
			public void onLoadMore() {
				// Offset is the row count so far: after a first page of 10, load-more asks for
				// rows 10 to 14.
				getNetData(stringType, 5, dataList == null ? 0 : dataList.size(), true);
			}

		});
	}
}
