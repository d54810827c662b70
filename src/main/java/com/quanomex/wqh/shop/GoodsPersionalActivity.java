/*
 * Shows a list of titles loaded from the server under a title bar whose left icon closes the
 * screen. onCreate wires the views and binds the adapter to mLessionDataList, then calls loadInfo,
 * which shows the loading animation and posts the request. The response handler fills that same
 * list and refreshes the adapter, or shows a toast. The handler and the adapter share one list
 * instance, so it is changed in place and never reassigned.
 */
package com.quanomex.wqh.shop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import edu.hust.ui.base.XListView;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.CommonLoadingAnim;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsPersionalActivity extends BaseActivity {
	private TitleBar mTitleBar;
	private CommonLoadingAnim mLoadingAnim;
	/**
	 * The adapter reads this exact list object, so reassigning the field would leave the adapter
	 * showing stale data.
	 */
	private List<CircleBean> mLessionDataList;
	private LessionAdapter mLessionAdapter;

	private XListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_persional_activity);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mLoadingAnim = (CommonLoadingAnim) findViewById(R.id.loading);
		mListView = (XListView) findViewById(R.id.lv_shopListing);
		mLessionDataList = new ArrayList<CircleBean>();
		// The list must exist before this line, because the adapter keeps the reference it is
		// given here.
		mLessionAdapter = new LessionAdapter(this, mLessionDataList);
		mListView.setAdapter(mLessionAdapter);

		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs last because the response handler touches the list, the adapter and mListView,
		// which must already be assigned.
		loadInfo();
	}

	private void showLoadingView(boolean isLoadingVisible) {
		mLoadingAnim.setVisibility(isLoadingVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * On success with state 1 the list is replaced and the spinner hidden; any other state, a
	 * parse error or a failed request ends in showErrorToast, which also hides the spinner.
	 */
	private JsonHttpResponseHandlerProxy loadJsonHttpResponse = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers,
				JSONObject paramObj) {
			try {
				// If "state" or "result" is missing, the JSON getters throw and control lands in
				// the catch below with the generic message.
				if (paramObj.getInt("state") == 1) {
					JSONArray jsonArray = paramObj.getJSONArray("result");
					// The TypeToken keeps the element type, so Gson builds CircleBean objects
					// rather than generic maps.
					List<CircleBean> retList = new Gson().fromJson(
							jsonArray.toString(),
							new TypeToken<List<CircleBean>>() {
							}.getType());
					// Clear then addAll replaces the rows, so a reload shows only the latest
					// response and does not append to the old one.
					mLessionDataList.clear();
					mLessionDataList.addAll(retList);
					mLessionAdapter.notifyDataSetChanged();
					showLoadingView(false);
				} else {
					showErrorToast(paramObj.getString("msg"));
					mListView.stopLoadMore();
				}
			} catch (Exception e) {
				// A null message makes showErrorToast use its default text.
				showErrorToast(null);
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			showErrorToast(null);
		}
	};

	private void loadInfo() {
		showLoadingView(true);
		RequestParams params = HttpUtils_2
				.constructDefaultParam(GoodsPersionalActivity.this);

		// These values are added on top of the defaults from constructDefaultParam.
		params.put("type", 2);
		params.put("limit", 20);
		HttpUtils_2.post(InterFaceUrls.CIRCLE_GET_LIST, params,
				loadJsonHttpResponse);
	}

	/**
	 * Hides the loading animation before toasting, so every failure path also clears the spinner.
	 */
	private void showErrorToast(String errorMsg) {
		showLoadingView(false);
		IToastUtils.showMsg(GoodsPersionalActivity.this, errorMsg != null ? errorMsg : "获取数据失败");
	}

	private class LessionAdapter extends BaseAdapter {
		private final List<CircleBean> lessionBeanList;
		private final LayoutInflater inflater;

		public LessionAdapter(Context context,
				List<CircleBean> circleBeanList) {
			lessionBeanList = circleBeanList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lessionBeanList.size();
		}

		@Override
		public Object getItem(int position) {
			return lessionBeanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids are not stable if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its title text is reset; a new row is inflated
			// only when none is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.goods_persional_activity_list_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.title)).setText(lessionBeanList.get(position).getTitle());
			return convertView;
		}
	}
}
