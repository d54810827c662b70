/*
 * Shows a grid of CCTV items fetched from CCTV_URL and opens CCTVDetailActivity for a tapped item,
 * passing its id. init sets the context, the title bar and the grid adapter, then requests the
 * first 10 items. The response is parsed into CCTVBean and handed to CCTVAdapter.fillData. The
 * title bar's left icon closes the screen through onClick, and its right text opens
 * SignUpActivity.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.mall.CCTVBean.Result;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;

import org.apache.http.Header;
import org.json.JSONObject;

public class CCTVActivity extends Activity implements OnClickListener {

	private void setHead() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setTitle(R.string.title_cctv);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white);
		titleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		titleBar.setLeftOnClickListener(this);
		titleBar.setRightText(R.string.mall_sign_up);
		titleBar.setRightTextOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SignUpActivity.class);
				startActivity(intent);
			}
		});
	}

	private CCTVAdapter adapter;
	/**
	 * Set to this activity in init before the adapter is built and before any listener that uses
	 * it can fire.
	 */
	private CCTVActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cctv);
		init();
	}

	private void init() {
		context = this;
		setHead();
		GridView info = (GridView) findViewById(R.id.gridview_info);
		adapter = new CCTVAdapter(context);
		info.setAdapter(adapter);
		setGridView(info);

		// First page: offset 0, limit 10, with add false so the adapter's list is replaced rather
		// than appended to.
		getNetData(0, 10, false);
	}

	private void setGridView(GridView info) {
		info.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// GridView has no header row, so the position indexes the adapter's list directly.
				Result result = adapter.data.get(position);
				Intent intent = new Intent(context, CCTVDetailActivity.class);
				intent.putExtra("id", result.id);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * offset and limit are sent as request parameters; add decides in fillData whether the parsed
	 * list is appended or replaces the current one.
	 */
	private void getNetData(int offset, int limit, final boolean add) {
		RequestParams params = HttpUtils_2.constructDefaultParam(context);
		params.put("limit", limit);
		params.put("offset", offset);
		HttpUtils_2.post(InterFaceUrls.CCTV_URL, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode,
							Header[] headers, JSONObject response) {

						CCTVBean bean = AppUtils.getBean(response.toString(),
								CCTVBean.class);
						adapter.fillData(add, bean.result);
					}

					@Override
					public void onFailureProxy(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {

					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's left icon is registered with this listener, so any click that
		// reaches it closes the activity.
		finish();
	}

}
