/*
 * Asks the server whether a newer build exists and then prompts the user. checkUpdate builds a
 * response handler, optionally showing a loading dialog, and posts the installed version to the
 * update endpoint. The handler parses the reply and calls showPromptDialog, which offers a
 * download when a download address is present and otherwise shows a no-update prompt. The static
 * showLock flag keeps at most one prompt on screen: it is cleared when a prompt is shown and set
 * again by any button press or by cancelling the dialog.
 */
package com.quanomex.wqh.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.bean.UpdateCheckerInfo;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.utils.HttpUtils_2;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AutoUpdate Manager.<br>
 */
public class UpdateChecker {
    /**
     * True while no update prompt is showing. It is read and cleared inside the synchronized
     * showPromptDialog.
     */
    private static boolean showLock = true;
    /**
     * 检查更新(异步请求服务器，检查服务器更新并弹出对话框)
     *
     * @param activity
     * @param showLoading true 时显示加载对话框
     */
    public static void checkUpdate(Activity activity, boolean showLoading) {

        //创建回调函数实现代理
        JsonHttpResponseHandlerProxyInstance jsonHandler = new JsonHttpResponseHandlerProxyInstance(activity, showLoading);

        // The request runs asynchronously; the handler does all later work, including dismissing
        // the loading dialog.
        checkUpdateInfo(jsonHandler);

    }

    //显示更新提示信息
    private static synchronized void showPromptDialog(final Context context, final UpdateCheckerInfo updateChekerInfo) {
        // A null info or an info with an empty download address both count as already up to date,
        // so only the dismiss button is offered.
        boolean isAlreadyNew = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("");
        if (null == updateChekerInfo || updateChekerInfo.getDlUrl().length() <= 0) {
            isAlreadyNew = true;
        }
        String msg = isAlreadyNew ? "" : updateChekerInfo.getUpdateIntro();

        builder.setMessage(msg);

        if (isAlreadyNew) {
            builder.setNegativeButton("", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLock = true;

                }
            });
        } else {
            builder.setPositiveButton("\ufffd\ufffd\ufffd\ufffd", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Starts the download from the address the server returned, after closing the
                    // prompt.
                    new DownloadManager(context, updateChekerInfo.getDlUrl()).showDownloadDialog();
                    showLock = true;
                }
            });
            builder.setNegativeButton("", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLock = true;

                }
            });
        }
        // Backing out of the dialog (back key, a tap outside) frees the lock as the buttons do.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showLock = true;
            }
        });
        // The builder is always prepared, but when another prompt already holds the lock this one
        // is dropped and not queued.
        if (showLock) {
            showLock = false;
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }


    }


    /**
     * Sends the installed version name and code so that the server can decide whether an update
     * applies.
     */
    private static void checkUpdateInfo(JsonHttpResponseHandler jsonHandler) {
        Pair<String, Integer> info = getAppVersion();
        RequestParams requestParams = createRequestParam(info);
        HttpUtils_2.post(InterFaceUrls.CHECK_UPDATE, requestParams, jsonHandler);
    }

    /**
     * 获取当前程序版本
     */
    private static Pair<String, Integer> getAppVersion() {
        // These defaults are returned unchanged if the package lookup throws, so the server then
        // receives version code -1.
        String versionName = "";
        int versionCode = -1;
        Pair<String, Integer> result = new Pair<String, Integer>(versionName, versionCode);

        try {
            // ---get the package info---
            PackageManager pm = BangApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(BangApplication.getAppContext().getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            // A missing or empty version name is sent as a single space.
            if (versionName == null || versionName.length() <= 0) {
                versionName = " ";
            }

            result = new Pair<String, Integer>(versionName, versionCode);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //创建request参数
    private static RequestParams createRequestParam(Pair<String, Integer> info) {
        RequestParams params = new RequestParams();

        // When info is null the request carries no parameters at all.
        if (info != null) {
            String versionName = info.first;
            int versionCode = info.second;

            params.put("version_id", versionCode);
            params.put("version_name", versionName);
            params.put("os_type", 0);

        }

        return params;
    }

    //自定义Json Http回调函数代理
    static public class JsonHttpResponseHandlerProxyInstance extends JsonHttpResponseHandlerProxy {
        private Context context;
        private LoadingDialog loadingDialog;

        public JsonHttpResponseHandlerProxyInstance(Context context, boolean showLoading) {
            super();
            this.context = context;

            // The loading dialog exists only when showLoading is true, which is why both result
            // callbacks check it for null before dismissing.
            if (showLoading) {
                loadingDialog = new LoadingDialog(context);
                loadingDialog.setMsg("");
                loadingDialog.show();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            try {
                String state = response.getString("state");
                Gson gsons = new Gson();
                // Only state "1" is read as a valid reply; any other state leads to the no-update
                // prompt. A JSONException, for example a missing "state" or "msg" key, is caught
                // below and no prompt is shown.
                if (state.equals("1")) {
                    JSONObject info = response.getJSONObject("msg");
                    UpdateCheckerInfo updateChekerInfo = gsons.fromJson(info.toString(), UpdateCheckerInfo.class);
                    // For example, a reply whose msg object has an empty download address still
                    // shows the no-update prompt rather than a download offer.
                    if (updateChekerInfo.getDlUrl().length() > 0) {

                        showPromptDialog(context, updateChekerInfo);
                    } else {
                        showPromptDialog(context, null);

                    }
                } else {
                    showPromptDialog(context, null);
                }
            } catch (JSONException e) {

            }

        }

        @Override
        public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failed request only closes the loading dialog; no prompt is shown and showLock
            // stays as it was.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }


    }
}
