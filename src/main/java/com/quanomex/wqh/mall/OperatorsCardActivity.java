/*
 * Shows a list of operator cards loaded from the server and opens a detail screen for the tapped
 * card. On creation the activity sets up the title bar, attaches a CardAdapter to the list and
 * posts one request. The parsed results go into the static result list and then into the adapter.
 * getData lets other code read an entry by position from that same static list until onDestroy
 * clears it.
 */
package com.quanomex.wqh.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class OperatorsCardActivity extends Activity implements View.OnClickListener {

    /**
     * Static, so it is shared across every instance and readable through getData without an
     * activity reference; it stays null until the first successful response and is reset to null
     * in onDestroy.
     */
    public static List<CardBean.Result> result = null;
    private OperatorsCardActivity context;
    private CardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_card);

        init();
    }

    private void init() {
        context = this;

        dealHead();

        ListView cards = (ListView) findViewById(R.id.listview_card);
        cards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(context, CardDetailActivity.class);
                // The extra carries the row index, not a server id, so it only resolves through
                // getData against the same result list.
                intent.putExtra("id", position);
                context.startActivity(intent);
            }
        });
        adapter = new CardAdapter(context);
        cards.setAdapter(adapter);
        // false means the response replaces result rather than being appended to it.
        getNetData(false);
    }

    private void dealHead() {
        TitleBar title = (TitleBar) findViewById(R.id.titlebar);
        title.setTitle(R.string.operators_cord);
        title.setLeftIcon(R.drawable.titlebar_back_white);
        title.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
        title.setLeftOnClickListener(this);

    }

    private void getNetData(final boolean add) {
        RequestParams params = HttpUtils_2.constructDefaultParam(context);

        HttpUtils_2.post(InterFaceUrls.OPERATOR_CARD, params,
                new JsonHttpResponseHandlerProxy() {
                    @Override
                    public void onSuccessProxy(int statusCode, Header[] headers,
                                          JSONObject response) {
                        CardBean bean = AppUtils.getBean(response.toString(), CardBean.class);
                        // With add true, the new page is appended to the existing list; with
                        // false, the list is replaced by the parsed one.
                        if (add) {
                            result.addAll(bean.result);
                        } else {
                            result = bean.result;
                        }
                        adapter.fillNewData(result);
                    }

                    @Override
                    public void onFailureProxy(int statusCode, Header[] headers,
                                          Throwable throwable,
                                          JSONObject errorResponse) {
                        IToastUtils.showMsg(context, "加载网络数据失败!");
                    }

                });
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left icon is registered with this listener, so any click here means
        // going back.
        finish();
    }

    /**
     * Returns null before data arrives or after destroy; an index outside the list makes List.get
     * throw IndexOutOfBoundsException.
     */
    public static CardBean.Result getData(int position) {
        if (result != null) {
            return result.get(position);
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static list here stops the data from outliving the screen; later getData
        // calls return null.
        result = null;
    }

}
