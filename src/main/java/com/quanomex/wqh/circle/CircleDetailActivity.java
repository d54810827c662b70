/*
 * Shows one circle post and lets the viewer act on it. The post is read in onCreate from the
 * static getData of one of two list screens, picked by an intent extra, and the screen closes at
 * once if that yields null. The owner of the post gets edit and delete controls; anyone else gets
 * a chat button instead. The collect checkbox and the delete control each post a request through
 * HttpUtils_2, showing loadingDialog first and dismissing it in every success, error and failure
 * path.
 */
package com.quanomex.wqh.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleDetailActivity extends BaseActivity {

    /**
     * Intent key under which the post is handed to CircleSendActivity for editing.
     */
    public static final String EXTRA_MSG = "extra_msg";

    private Context context;
    private TitleBar titleBar;
    private RoundImageView headImage;
    private TextView nameText, timeText, titleText, contentText;
    private LinearLayout editLayout, deleteLayout;
    /**
     * Set once in onCreate and read by every click listener, so it must stay non-null after the
     * early return at the null check.
     */
    private CircleBean mCircleBean;
    private Button talkButton;
    private ImageLoader imageLoader;
    private LoadingDialog loadingDialog;
    public CheckBox collectCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "CircleDetailActivity");
        setContentView(R.layout.circle_detail_activity);
        WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        context = this;
        this.context = this;
        // The "id" extra selects the source list: 1 means the collection screen, while any other
        // value, including the default -1 when the extra is absent, falls back to the circle main
        // screen.
        if (getIntent().getIntExtra("id", -1) == 1) {
            mCircleBean = CollectAndClassActivity.getData();
        } else {
            mCircleBean = CircleMainActivity.getData();
        }
        // Nothing below can render without a post, so the activity finishes and returns before any
        // view is touched.
        if (mCircleBean == null) {
            finish();
            return;
        }
        loadingDialog = new LoadingDialog(this);
        imageLoader = ImageLoader.getInstance();
        titleBar = (TitleBar) findViewById(R.id.setting_titlebar);
        titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
        titleBar.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headImage = (RoundImageView) findViewById(R.id.head);
        nameText = (TextView) findViewById(R.id.name);
        timeText = (TextView) findViewById(R.id.time);
        titleText = (TextView) findViewById(R.id.title_txt);
        contentText = (TextView) findViewById(R.id.content);
        editLayout = (LinearLayout) findViewById(R.id.edit);
        deleteLayout = (LinearLayout) findViewById(R.id.delet);
        collectCheckBox = (CheckBox) findViewById(R.id.collection_icon);
        talkButton = (Button) findViewById(R.id.talk);

        imageLoader.displayImage(mCircleBean.getAvatar(), headImage);
        // updated_at is in seconds and Date wants milliseconds, so it is cast to long before
        // multiplying; for example 1,000,000,000 seconds times 1000 is 10^12, far beyond int's
        // 2,147,483,647, and would wrap if multiplied as int.
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((long) mCircleBean.getUpdated_at() * 1000)));
        titleText.setText(mCircleBean.getTitle());
        contentText.setText(mCircleBean.getContent().toString());
        // Ownership is decided by comparing the post's numeric user id with the stored login id,
        // which must therefore parse as an integer or Integer.parseInt throws here.
        if (mCircleBean.getUser_id() == Integer.parseInt(BangApplication.getApplication().myPreference.getUserId())) {// 是本人
            nameText.setText("我");
            editLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            talkButton.setVisibility(View.GONE);
            editLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CircleDetailActivity.this, CircleSendActivity.class);
                    // The editor receives the whole post, so it can prefill its fields without
                    // another request.
                    intent.putExtra(EXTRA_MSG, mCircleBean);
                    startActivity(intent);
                }
            });
            deleteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    delet(mCircleBean.getId());
                }
            });

        } else {// 不是本人
            nameText.setText(mCircleBean.getName());
            editLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            talkButton.setVisibility(View.VISIBLE);
            talkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CircleDetailActivity.this, ChatActivity.class);
                    // The chat screen is keyed by the author's phone number, passed under the
                    // "userId" key.
                    intent.putExtra("userId", mCircleBean.getPhone());
                    startActivity(intent);
                }
            });
        }
        System.out.println(mCircleBean.isCollect());
        // isCollect is an int flag; only the value 1 shows as collected, and any other value
        // leaves the box unchecked.
        collectCheckBox.setChecked(mCircleBean.isCollect() == 1);
        // The checkbox toggles itself locally before the request; a failed request toggles it back
        // and shows a toast.
        collectCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                collect(mCircleBean.getId());
            }
        });

    }

    /*
     * 收藏与取消收藏接口
     * 
     * @param id
     */
    private void collect(int id) {
        // The request carries only the post id and the type "supply_demand", not whether to
        // collect or uncollect, so the same call is made whichever way the box was toggled.
        RequestParams params = HttpUtils_2.constructDefaultParam(this);
        params.put("type", "supply_demand");
        params.put("type_id", id);
        if (loadingDialog != null) {
            loadingDialog.setMsg("正在操作");
            loadingDialog.show();
        }

        HttpUtils_2.post(InterFaceUrls.CIRCLE_COLLECT, params, new JsonHttpResponseHandlerProxy() {

            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                try {
                    response.toString();
                    // state is compared as the string "1"; any other value is treated as a
                    // refusal.
                    if (response.getString("state").equals("1")) {// 请求成功
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(CircleDetailActivity.this, "操作成功");
                    } else {
                        Utils.dismissDialog(loadingDialog);
                        // Undoes the local toggle the click already made, so the box again matches
                        // the server.
                        collectCheckBox.setChecked(!collectCheckBox.isChecked());
                        IToastUtils.showMsg(CircleDetailActivity.this, "请求异常");
                    }
                } catch (Exception e) {
                    Utils.dismissDialog(loadingDialog);
                    collectCheckBox.setChecked(!collectCheckBox.isChecked());
                    IToastUtils.showMsg(CircleDetailActivity.this, "请求异常");
                }
            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A network or HTTP failure also reverts the box but shows a connection message
                // rather than the request message.
                Utils.dismissDialog(loadingDialog);
                collectCheckBox.setChecked(!collectCheckBox.isChecked());
                IToastUtils.showMsg(CircleDetailActivity.this, "网络连接异常");
            }
        });
    }

    /*
     * 删除接口
     * 
     * @param id
     */
    private void delet(int id) {
        RequestParams params = HttpUtils_2.constructDefaultParam(this);
        // Only the post id is sent; the server decides whether the current user may delete it.
        params.put("id", id);
        if (loadingDialog != null) {
            loadingDialog.setMsg("正在删除");
            loadingDialog.show();
        }

        HttpUtils_2.post(InterFaceUrls.CIRCLE_DELET, params, new JsonHttpResponseHandlerProxy() {

            @Override
            public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
                try {
                    response.toString();
                    if (response.getString("state").equals("1")) {// 请求成功
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(CircleDetailActivity.this, "删除成功");
                        // Closing only after a confirmed delete means a refused or failed request
                        // leaves the post on screen for another try.
                        finish();
                    } else {
                        Utils.dismissDialog(loadingDialog);
                        IToastUtils.showMsg(CircleDetailActivity.this, "请求异常");
                    }
                } catch (Exception e) {
                    // A response without a readable "state" is reported like a refusal, and the
                    // screen stays open.
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(CircleDetailActivity.this, "请求异常");
                }
            }

            @Override
            public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utils.dismissDialog(loadingDialog);
                IToastUtils.showMsg(CircleDetailActivity.this, "网络连接异常");
            }
        });
    }

}
