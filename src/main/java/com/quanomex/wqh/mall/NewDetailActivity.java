/*
 * Shows one news article as plain text. onCreate sets the layout, and init sets up the title bar's
 * back action and finds the text views before making the request. getNetData posts the article id
 * from the intent. Its success callback fills the title, source, formatted date and content, and a
 * failure only shows a toast.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.shop.DateUtils;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewDetailActivity extends Activity implements View.OnClickListener {

	private TextView tvTitle;
	private TextView tvFrom;
	private TextView tvDate;
	private TextView tvContent;
	private NewDetailActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		init();
	}

	private void init() {
		context = this;
		TitleBar title = (TitleBar) findViewById(R.id.titlebar);
		title.setTitle(R.string.news_title);
		title.setLeftIcon(R.drawable.titlebar_back_white);
		title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		title.setLeftOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.textview_title);
		tvFrom = (TextView) findViewById(R.id.textview_from);
		tvDate = (TextView) findViewById(R.id.textview_date);
		tvContent = (TextView) findViewById(R.id.textview_content);
		getNetData();

	}

	private void getNetData() {
		RequestParams params = HttpUtils_2
				.constructDefaultParam(NewDetailActivity.this);
		// A missing id extra sends 0.
		params.put("id", getIntent().getIntExtra("id", 0));
		HttpUtils_2.post(InterFaceUrls.ARTICLE, params,
				new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode, Header[] headers,
							JSONObject response) {
						NewDetailBean bean = AppUtils.getBean(
								response.toString(), NewDetailBean.class);
						NewDetailBean.Result result = bean.result;
						tvTitle.setText(result.title);
						tvFrom.setText(result.source);
						// created_at holds seconds and is multiplied by 1000 for DateUtils, which
						// expects milliseconds.
						tvDate.setText(DateUtils.getStrTime(""
								+ Long.valueOf(result.created_at) * 1000l));
						// Content is set as raw text, so any HTML tags in it appear literally;
						// NewDetailHtmlActivity renders them with Html.fromHtml instead.
						tvContent.setText(result.content);

					}

					@Override
					public void onFailureProxy(int statusCode,
							Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						IToastUtils
								.showMsg(context, "获取新闻信息失败！");
					}
				});

	}

	/**
	 * Only the title bar's left icon registers this listener, so any click here means back.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}

}
