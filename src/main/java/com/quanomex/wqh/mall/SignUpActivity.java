/*
 * Collects a sign-up form and posts it to the server. The commit action in the title bar checks
 * that name and content are filled in. It then sends all six fields in one request. On a reply
 * with state 1, dealResult swaps the form for a confirmation message and alters the title bar. It
 * then closes the screen after ten seconds. On any failure the form stays in place and a toast
 * asks the user to retry.
 */
package com.quanomex.wqh.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements View.OnClickListener {

    /**
     * Held as the concrete activity so the nested listeners and callbacks can reach it for toasts
     * and closing.
     */
    private SignUpActivity context;
    /**
     * rootLayout is kept so the form container can be removed from it once the submission
     * succeeds.
     */
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;

    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        init();
    }

    private void init() {
        context = this;

        rootLayout = (LinearLayout) findViewById(R.id.linearlayout);
        contentLayout = (LinearLayout) findViewById(R.id.linearlayout_content);

        final EditText etName = (EditText) findViewById(R.id.edittext_name);
        final EditText etPhone = (EditText) findViewById(R.id.edittext_phone);
        final EditText etContent = (EditText) findViewById(R.id.edittext_content);
        final EditText etCompay = (EditText) findViewById(R.id.edittext_company);
        final EditText etTurnover = (EditText) findViewById(R.id.edittext_turnover);
        final EditText etScope = (EditText) findViewById(R.id.edittext_scope);

        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.title_ipo);
        titleBar.setLeftText(R.string.button_cancel);
        titleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
        titleBar.setLeftOnClickListener(this);
        titleBar.setRightText(R.string.mall_sign_up_commit);
        // The commit handler is attached to the right text, while the left text cancels through
        // onClick.
        titleBar.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = HttpUtils_2.constructDefaultParam(context);
                String name = etName.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                String content = etContent.getText().toString().trim();
                //检查必填的内容是否存在
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(content)) {
                    //必要的内容已经填写，封装到参数中
                    params.put("name", name);
                    params.put("contacttelephone", phone);
                    params.put("content", content);
                    params.put("companyname", etCompay.getText().toString().trim());
                    params.put("annualturnover", etTurnover.getText().toString().trim());
                    params.put("experiencerange", etScope.getText().toString().trim());

                    HttpUtils_2.post(InterFaceUrls.SIGN_UP, params,
                            new JsonHttpResponseHandlerProxy() {
                                @Override
                                public void onSuccessProxy(int statusCode, Header[] headers,
                                                      JSONObject response) {
                                    // The HTTP call succeeded, but the server's state field still
                                    // decides whether the sign-up was accepted.
                                    dealResult(response);
                                }

                                @Override
                                public void onFailureProxy(int statusCode, Header[] headers,
                                                      Throwable throwable,
                                                      JSONObject errorResponse) {
                                    IToastUtils.showMsg(context, "信息提交失败请重试!");
                                }
                            });
                } else {
                    //名字或主要问题未填写，提示用户
                    IToastUtils.showMsg(context, "请输入信息后再提交！");
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @SuppressLint("ResourceAsColor")
    private void dealResult(JSONObject response) {

        try {
            // getInt throws JSONException when state is missing or not numeric, which falls into
            // the same failure toast below.
            if (response.getInt("state") == 1) {
                // Removing the form container means the fields disappear and cannot be edited
                // again on this screen.
                rootLayout.removeView(contentLayout);
                TextView resultInfo = (TextView) rootLayout.findViewById(R.id.txv_msg);
                resultInfo.setText("您的申请已提交，工作人员会尽快和你联系，请耐心等待！");
                resultInfo.setVisibility(View.VISIBLE);
                dealHead();
            } else {
                IToastUtils.showMsg(context, "信息提交失败请重试!");
                // Returning here skips the delayed close, so the user can correct the form and
                // retry.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IToastUtils.showMsg(context, "信息提交失败请重试!");
            return;
        }

        // Reached only after a successful submission: a background thread waits 10 seconds, then
        // posts onClick(null) to the UI thread, which finishes the activity.
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(10000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClick(null);
                    }
                });
            }
        }.start();

    }

    @SuppressLint("ResourceAsColor")
    private void dealHead() {
        // The left cancel listener is cleared, so during the 10-second wait only the delayed close
        // ends the screen; the right text colour comes from R.color.divider.
        titleBar.setLeftOnClickListener(null);
        titleBar.setRightOnClickListener(null);
        titleBar.setRightTextColor(R.color.divider);
    }
}
