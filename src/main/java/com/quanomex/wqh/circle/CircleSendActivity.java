/*
 * Lets the user publish a new circle post or edit an existing one. onCreate picks the mode from
 * the launch intent, and the tabs set the post type. The title bar's right button runs commit,
 * which checks the input and then calls doLogic to post the form to the publish or edit endpoint.
 * jsonProxy handles the reply. On success it messages mUIHandler, which shows a full-screen dialog
 * and finishes the activity one second later. sendType, editType and editId are shared state that
 * onCreate and the tab listener write and doLogic reads when building the request.
 */
package com.quanomex.wqh.circle;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 帮客发表/编辑
 */
public class CircleSendActivity extends BaseActivity {

    private TitleBar titleBar;

    private TextView tabItem1;
    private TextView tabItem2;
    private EditText titleEdit;
    private EditText contentEdit;
    private LoadingDialog loadingDialog;
    private ToastDialog toastDialog;

    private static final int MSG_SHOW_DIALOG = 0x00;
    private static final int MSG_REDIRECT = 0x01;

    /**
     * Post type sent as the "type" parameter: 0 for the first tab, 1 for the second. In edit mode
     * it is copied from the bean and cannot be changed afterwards.
     */
    private int sendType = 0;

    // 0添加 1编辑
    private int editType = 0;

    public static final String EXTRA_MSG = "extra_msg";
    private ImageView tabItem1Selected;

    private ImageView tabItem2Selected;

    /**
     * Only sent, as the "id" parameter, when editType is 1, so its default 0 is never posted for a
     * new entry.
     */
    private int editId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "CircleSendActivity");
        setContentView(R.layout.circle_send_activity);
        titleBar = (TitleBar) findViewById(R.id.setting_titlebar);
        tabItem1 = (TextView) findViewById(R.id.tab_widget_item1);
        tabItem2 = (TextView) findViewById(R.id.tab_widget_item2);
        titleEdit = (EditText) findViewById(R.id.ed_title);
        contentEdit = (EditText) findViewById(R.id.content);
        titleBar.setRightText(R.string.circle_send_title_right);
        titleBar.setLeftText(R.string.circle_send_title_left);
        titleBar.setRightOnClickListener(titleRightClickListener);
        titleBar.setLeftOnClickListener(titleLeftClickListener);

        tabItem1Selected = (ImageView) findViewById(R.id.tab_widget_item1_selected);
        tabItem2Selected = (ImageView) findViewById(R.id.tab_widget_item2_selected);

        Intent intent = getIntent();
        // The presence of the extra alone switches to edit mode and prefills the fields from the
        // passed CircleBean.
        if (intent.hasExtra(CircleSendActivity.EXTRA_MSG)) {
            CircleBean cBean = (CircleBean) intent.getSerializableExtra(EXTRA_MSG);
            editType = 1;
            editId = cBean.getId();
            titleEdit.setText(cBean.getTitle());
            contentEdit.setText(cBean.getContent().toString());
            sendType = cBean.getType();
            // Any bean type other than 0 marks the second tab as selected, but sendType keeps the
            // raw value, and that value is what gets posted.
            if (sendType == 0) {
                tabItem1Selected.setVisibility(View.VISIBLE);
                tabItem2Selected.setVisibility(View.GONE);
            } else {
                tabItem1Selected.setVisibility(View.GONE);
                tabItem2Selected.setVisibility(View.VISIBLE);
            }
        } else {
            // Tab listeners are attached only in add mode, so an edited post keeps its original
            // type.
            tabItem1.setOnClickListener(tabItemOnClickListener);
            tabItem2.setOnClickListener(tabItemOnClickListener);
        }
        // Both dialogs are created once here and reused for every submit, so they exist before any
        // listener can fire.
        loadingDialog = new LoadingDialog(this);
        toastDialog = new ToastDialog(this);
    }

    /**
     * tab选中监听
     */
    private View.OnClickListener tabItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each branch shows its own indicator, hides the other one and sets sendType to match,
            // so the indicator and the posted type stay in step.
            switch (view.getId()) {
                case R.id.tab_widget_item1:
                    tabItem1Selected.setVisibility(View.VISIBLE);
                    tabItem2Selected.setVisibility(View.GONE);
                    sendType = 0;
                    break;
                case R.id.tab_widget_item2:
                    tabItem1Selected.setVisibility(View.GONE);
                    tabItem2Selected.setVisibility(View.VISIBLE);
                    sendType = 1;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * title右边按钮，发表
     */
    private View.OnClickListener titleRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            commit();
        }
    };

    /**
     * title左边按钮，取消
     */
    private View.OnClickListener titleLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    /**
     * 发布
     */
    private void commit() {
        String title = titleEdit.getEditableText().toString();
        String content = contentEdit.getEditableText().toString();
        // toString() of editable text is not null here, so in practice this checks for an empty
        // string. Whitespace-only input still passes.
        if (title == null || title.equals("")) {
            IToastUtils.showMsg(this, "请输入标题");
        } else if (content == null || content.equals("")) {
            IToastUtils.showMsg(this, "请输入内容");
        } else {
            // A stored user name is also required before anything is sent. Without one, only a
            // toast is shown.
            String pUserName = BangApplication.getApplication().myPreference.getUserName();
            if (pUserName == null || "".equals(pUserName)) {
                IToastUtils.showMsg(this, "请先设置您的姓名");
            } else {
                doLogic(title, content);
            }
        }
    }

    /**
     * Starts from the default parameters and adds the form fields. For example, editing post 42
     * with type 1 posts type=1, title, content and id=42 to CIRCLE_EDIT, while a new post leaves
     * out id and goes to CIRCLE_PUBLISH.
     */
    private void doLogic(String title, String content) {
        if (loadingDialog != null) {
            loadingDialog.setMsg("正在发表");
            loadingDialog.show();
        }
        RequestParams params = HttpUtils_2.constructDefaultParam(CircleSendActivity.this);
        params.put("type", sendType);
        params.put("title", title);
        params.put("content", content);
        if (editType == 0) {
            HttpUtils_2.post(InterFaceUrls.CIRCLE_PUBLISH, params, jsonProxy);
        } else if (editType == 1) {
            params.put("id", editId);
            HttpUtils_2.post(InterFaceUrls.CIRCLE_EDIT, params, jsonProxy);
        }

    }

    /**
     * One handler serves both the publish and edit requests, and every path through it dismisses
     * the loading dialog.
     */
    private JsonHttpResponseHandlerProxy jsonProxy = new JsonHttpResponseHandlerProxy() {

        @Override
        public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
            try {
                response.toString();
                // Only a "state" value of "1" counts as success. A missing key makes getString
                // throw, and the catch below turns that into the same error toast as any other
                // state.
                if (response.getString("state").equals("1")) {
                    Utils.dismissDialog(loadingDialog);
                    // Success is routed through mUIHandler so the dialog and the delayed finish
                    // are driven by queued messages.
                    mUIHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
                } else {
                    Utils.dismissDialog(loadingDialog);
                    IToastUtils.showMsg(CircleSendActivity.this, "请求异常");
                }
            } catch (Exception e) {
                Utils.dismissDialog(loadingDialog);
                IToastUtils.showMsg(CircleSendActivity.this, "请求异常");
            }
        }

        @Override
        public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Utils.dismissDialog(loadingDialog);
            IToastUtils.showMsg(CircleSendActivity.this, "网络连接异常");
        }
    };

    /**
     * Created during activity construction, so it is bound to the main thread's looper and its
     * messages touch views safely.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DIALOG:
                    showShareDialog();
                    // MSG_REDIRECT arrives about 1000 ms later, dismisses toastDialog and finishes
                    // the activity, so the confirmation stays up for roughly one second.
                    sendEmptyMessageDelayed(MSG_REDIRECT, 1000);
                    break;
                case MSG_REDIRECT:
                    Utils.dismissDialog(toastDialog);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 显示分享对话框
     */
    private void showShareDialog() {
        Window win = toastDialog.getWindow();
        // The window is sized to fill the screen, and outside touches cannot cancel it before the
        // timed redirect.
        win.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        win.setGravity(Gravity.CENTER);
        toastDialog.setCanceledOnTouchOutside(false);
        toastDialog.show();
    }

    /**
     * Full-screen dialog that shows the circle_send_dialog layout. Its content is set in the
     * constructor, so it is ready whenever showShareDialog calls show.
     */
    private class ToastDialog extends Dialog {
        public ToastDialog(Context context) {
            super(context, R.style.Dialog_FullScreen);
            setContentView(R.layout.circle_send_dialog);
        }
    }
}
