/*
 * Shows a pull-to-refresh list of news items from one of two categories and opens a tapped item in
 * a web view. A radio group sets the category in type and reloads. Refresh and load-more both call
 * getNetData, which posts limit, offset and category_id. On success it stores the items in
 * resultList and refills the adapter. Clicks index resultList to build the detail URL, so the list
 * and the adapter must stay in step.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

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

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OperatorsInfoActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Context context;
    private XListView infoList;

    private NewsAdapter adapter;

    /**
     * Holds exactly the items of the last successful response; openDetail reads it by clicked
     * position.
     */
    private List<NewsBean.Result> resultList;

    /**
     * Category of the current tab, 1 or 2; reused by refresh, load-more and the detail title.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_info);

        init();
    }

    private void init() {
        context = this;
        TitleBar title = (TitleBar) findViewById(R.id.titlebar);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radioGroup.setOnCheckedChangeListener(this);
        dealList();

        title.setTitle(R.string.title_coparator_info);
        title.setLeftIcon(R.drawable.titlebar_back_white);
        title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
        title.setLeftOnClickListener(this);

        type = 1;

        // First screen shows the first 10 items of category 1, matching the tab state set just
        // above.
        getNetData(1, 10, 0, false);
    }

    private void dealList() {
        infoList = (XListView) findViewById(R.id.listview_info);
        adapter = new NewsAdapter(context);
        infoList.setAdapter(adapter);
        setLoadMore();
        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                openDetail(position);
            }
        });
        //设置进入的时候刷新，和上啦刷新
        infoList.setPullLoadEnable(true);
        infoList.setPullRefreshEnable(true);
    }

    /**
     * 监听和进入的时候刷新和上啦刷新的实现
     */
    private void setLoadMore() {
        infoList.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {

                getNetData(type, 10, 0, false);
            }

            @Override
            public void onLoadMore() {
                // Offset stays 0 and the limit grows instead, so the whole list is fetched again,
                // longer: with 10 rows shown the request asks for 20 from the start, and the
                // response replaces what is shown.
                getNetData(type, 10 + adapter.getCount(), 0, true);
            }
        });
    }

    private void openDetail(int position) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("INTENT_TITLE_STRING", type == 1 ? "看新闻" : "看商会");
        // The list's click position runs one ahead of resultList, so position 1 maps to element 0;
        // the item's id is appended to the page URL.
        intent.putExtra("INTENT_URL", "http://www.portal.example/site/news?id=" + resultList.get(position - 1).id);
        context.startActivity(intent);
    }

    private void getNetData(final int categoryId, final int limit, final int offset, final boolean isAdd) {
        RequestParams params = HttpUtils_2.constructDefaultParam(this);
        params.put("limit", limit);
        params.put("offset", offset);
        params.put("category_id", categoryId);

        HttpUtils_2.post(InterFaceUrls.HOME_NEWS, params, new JsonHttpResponseHandlerProxy() {
            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                // Both indicators are stopped on every reply because the callback cannot tell
                // whether a refresh or a load-more started the request.
                infoList.stopRefresh();
                infoList.stopLoadMore();
                NewsBean newsBean = AppUtils.getBean(response.toString(), NewsBean.class);
                // Any state other than 1 shows the server's msg and leaves the current list and
                // resultList unchanged.
                if (newsBean.state != 1) {
                    IToastUtils.showMsg(context, newsBean.msg);
                } else {
                    resultList = newsBean.result;
                    adapter.RefillData(newsBean.result);
                }
            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                infoList.stopRefresh();
                infoList.stopLoadMore();
                IToastUtils.showMsg(context, "获得企业新闻动态失败！");
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing tab restarts at the first 10 items of the new category; checked ids other than
        // these two are ignored.
        switch (checkedId) {
            case R.id.rbtn_dongtai:
                type = 1;
                getNetData(1, 10, 0, false);
                break;
            case R.id.rbtn_xintiao:
                type = 2;
                getNetData(2, 10, 0, false);
                break;
        }
    }
}
