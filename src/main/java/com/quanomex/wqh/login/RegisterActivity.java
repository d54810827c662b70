/*
 * One screen serves registration and password reset, chosen by extra_type. A code request that the
 * server answers with state 1 starts a 60-second countdown; submitting phone, code and password
 * then yields a uid and token, and login signs into the chat server and loads groups,
 * conversations and contacts before the session is saved on the UI thread and the main screen
 * opens. Each failure after submitting dismisses loadingDialog and shows a toast.
 */
package com.quanomex.wqh.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.HanziToPinyin;
import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.chat.util.UserDao;
import com.quanomex.wqh.http.AsyncHttpResponseHandlerProxy;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 新用户注册（extra_type 0）和忘记密码（extra_type 1）：手机号获取验证码，设置密码；
 * 成功后即登录，进入主页面并关闭登录页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneInput, validateInput, passwordInput;
	private TextView validateText, bottomText, agreementText;
	private Button registerButton;
	private LoadingDialog loadingDialog;
	private int type;
	/**
	 * Seconds left before another code may be requested; validateHandler sets it to 60 and
	 * mHandler counts it down.
	 */
	private int seconds;

	// 获取验证码后倒计时，结束前不能再次获取
	Handler mHandler = new Handler(new Handler.Callback() {
		// Each message shows the current count, decrements it and posts the next one a second
		// later: from 60 the label reads 60, 59 … 1, and the message after 1 restores the label
		// and re-enables it.
		public boolean handleMessage(Message m) {
			if (seconds > 0) {
				validateText.setText(getString(
						R.string.register_get_validate_num_timer, seconds--));
				mHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				validateText.setText(R.string.register_get_validate_num);
				validateText.setEnabled(true);
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "RegisterActivity");

		setContentView(R.layout.login_register_activity);

		type = getIntent().getIntExtra("extra_type", 0);

		TitleBar titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white);
		titleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		titleBar.setLeftOnClickListener(this);

		phoneInput = (EditText) findViewById(R.id.phone);
		validateInput = (EditText) findViewById(R.id.validate_num);
		passwordInput = (EditText) findViewById(R.id.pass);
		validateText = (TextView) findViewById(R.id.validate_text);
		registerButton = (Button) findViewById(R.id.register_btn);
		bottomText = (TextView) findViewById(R.id.text_bottom);
		agreementText = (TextView) findViewById(R.id.text_agreement);

		// Reset mode reuses the registration layout; only the title, hint and button text change,
		// and the bottom and agreement texts are hidden.
		if (type == 1) {// 忘记密码
			titleBar.setTitle(R.string.forget_title);
			passwordInput.setHint(R.string.login_hint_new_pass);
			registerButton.setText(R.string.forget_reset);
			bottomText.setVisibility(View.GONE);
			agreementText.setVisibility(View.GONE);
		} else {
			titleBar.setTitle(R.string.register_prompt);
		}

		loadingDialog = new LoadingDialog(this);

		validateText.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		// 与登录页相同，密码中的空格不计入
		passwordInput.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// The whole source is returned with its spaces removed, so typing or pasting "a b"
				// stores "ab".
				return source.toString().replaceAll(" ", "");
			}
		} });
	}

	@Override
	protected void onDestroy() {
		// Drops a pending countdown tick, so the callback no longer touches validateText once the
		// activity is gone.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_half:
			finish();
			break;
		case R.id.validate_text:
			getValidateNum();
			break;
		case R.id.register_btn:
			register();
			break;
		default:
			break;
		}
	}

	private void getValidateNum() {
		String phone = phoneInput.getText().toString();
		// Only an empty number is refused; any other text is sent as it is.
		if (phone.length() == 0) {
			IToastUtils.showMsg(this, "请填写手机号");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		// The answer arrives in validateHandler.
		HttpUtils_2.post(InterFaceUrls.LOGIN_GET_NUM, params, validateHandler);
	}

	private void register() {
		String phone = phoneInput.getText().toString();
		if (phone.length() == 0) {
			IToastUtils.showMsg(this, "请填写手机号");
			return;
		}
		String code = validateInput.getText().toString();
		if (code.length() == 0) {
			IToastUtils.showMsg(this, "请填写验证码");
			return;
		}
		String pwd = passwordInput.getText().toString();
		// Checks run as phone, code, then password, each stopping at its first toast; the length
		// counts characters after the space filter, so typing "12 345" gives 5 and is refused.
		if (pwd.length() == 0) {
			IToastUtils.showMsg(this, "请填写密码");
			return;
		} else if (pwd.length() < 6) {
			IToastUtils.showMsg(this, "密码长度不能少于6位");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("code", code);
		params.put("password", pwd);
		// Both modes post the same fields to the same URL; only the dialog text depends on type.
		loadingDialog.setMsg(type == 1 ? R.string.register_reset_ing
				: R.string.register_register_ing);
		loadingDialog.show();

		HttpUtils_2.post(InterFaceUrls.LOGIN_VALIDATENUM, params,
				registerHandler);
	}

	private JsonHttpResponseHandlerProxy validateHandler = new JsonHttpResponseHandlerProxy() {

		@Override
		public void onFailureProxy(int statusCode, Header[] headers,
				Throwable error, JSONObject errorResponse) {
			IToastUtils.showMsg(RegisterActivity.this,
					getResources().getString(R.string.http_out_time));
		}

		@Override
		public void onSuccessProxy(int statusCode, Header[] headers,
				JSONObject response) {
			// The server's msg is shown either way; only state 1 disables the label and starts the
			// countdown.
			IToastUtils.showMsg(RegisterActivity.this,
					response.optString("msg"));
			if (response.optInt("state") == 1) {
				validateText.setEnabled(false);
				seconds = 60;
				mHandler.sendEmptyMessage(0);
			}
		}
	};

	private AsyncHttpResponseHandlerProxy registerHandler = new AsyncHttpResponseHandlerProxy() {

		@Override
		public void onFailureProxy(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(RegisterActivity.this,
					getResources().getString(R.string.http_out_time));
		}

		@Override
		public void onSuccessProxy(int arg0, Header[] arg1, byte[] arg2) {
			try {
				// A parse error, or a missing state, result, uid or token, throws into the catch
				// below and shows the timeout text.
				JSONObject obj = new JSONObject(new String(arg2, "UTF-8"));
				if (obj.getInt("state") == 1) {
					JSONObject robj = obj.getJSONObject("result");
					// The dialog stays up; login's callbacks dismiss it.
					login(robj.getString("uid"), robj.getString("token"));
				} else {
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(RegisterActivity.this,
							obj.getString("msg"));
				}
			} catch (Exception e) {
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(RegisterActivity.this,
						getResources().getString(R.string.http_out_time));
			}
		}
	};

	/**
	 * 与登录页相同：登录聊天服务器，加载好友和群组，保存登录信息后进入主页面，并通知登录页关闭
	 */
	private void login(final String uid, final String token) {
		final String phone = phoneInput.getText().toString();
		// The phone number is the chat username, paired with the fixed password literal that
		// onSuccess also stores in BangApplication.
		EMChatManager.getInstance().login(phone, "CHAT_PASSWORD",
				new EMCallBack() {

					@Override
					public void onSuccess() {
						BangApplication.getApplication().setUserName(phone);
						BangApplication.getApplication().setPassword(
								"CHAT_PASSWORD");
						try {
							// All loading happens before the session is saved, so a failure here
							// logs out of chat and the user is left logged out.
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
							processContactsAndGroups();
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									BangApplication.getApplication().logout(null);
									Utils.dismissDialog(loadingDialog);
									IToastUtils.showMsg(RegisterActivity.this,
											getResources().getString(R.string.http_out_time));
								}
							});
							return;
						}
						runOnUiThread(new Runnable() {
							public void run() {
								BangApplication app = (BangApplication) getApplication();
								app.myPreference.setUserId(uid);
								app.myPreference.setToken(token);
								app.myPreference.setTelNumber(phone);
								app.myPreference.setLoginName(phone);
								app.myPreference.setHasLogin(true);
								Utils.dismissDialog(loadingDialog);

								LocalBroadcastManager.getInstance(RegisterActivity.this)
										.sendBroadcast(new Intent(LoginActivity.BROADCAST_LOCAL_FINISHSELF));
								finish();
								startActivity(new Intent(RegisterActivity.this,
										MainScreenActivity.class));
							}
						});
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {
						// The dialog and toast are posted to the UI thread; the chat error code
						// and message are not shown.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Utils.dismissDialog(loadingDialog);
								IToastUtils.showMsg(RegisterActivity.this,
										getResources().getString(R.string.http_out_time));
							}
						});
					}
				});
	}

	/**
	 * 好友操作，同登录页
	 */
	private void processContactsAndGroups() throws EaseMobException {
		// Any EaseMobException thrown in this method reaches the catch in login.
		List<String> usernames = EMContactManager.getInstance()
				.getContactUserNames();
		Map<String, User> userlist = new HashMap<String, User>();
		for (String username : usernames) {
			User user = new User();
			user.setUsername(username);
			// The nick is still null at this point, so the header comes from the username.
			setUserHearder(username, user);
			userlist.put(username, user);
		}
		// 添加user"申请与通知"
		User newFriends = new User();
		newFriends.setUsername("item_new_friends");
		newFriends.setNick(getResources().getString(
				R.string.Application_and_notify));
		userlist.put("item_new_friends", newFriends);
		// 添加"群聊"
		User groupUser = new User();
		groupUser.setUsername("item_groups");
		groupUser.setNick(getResources().getString(R.string.group_chat));
		groupUser.setHeader("");
		userlist.put("item_groups", groupUser);

		// The in-memory map is set first, then the table copy, which keeps only username and nick.
		BangApplication.getApplication().setContactList(userlist);
		new UserDao(this).saveContactList(new ArrayList<User>(userlist.values()));

		// The blacklist and groups are fetched last, so a failure here still aborts login after
		// the contact list has already been saved.
		EMContactManager.getInstance().saveBlackList(
				EMContactManager.getInstance().getBlackListUsernamesFromServer());
		EMGroupManager.getInstance().getGroupsFromServer();
	}

	/**
	 * 设置header属性，同登录页
	 */
	protected void setUserHearder(String username, User user) {
		// The nick is used, or the username when the nick is empty; HanziToPinyin turns its first
		// character into a token, and the first letter of the token's target, in upper case,
		// becomes the header.
		String headerName = TextUtils.isEmpty(user.getNick()) ? user
				.getUsername() : user.getNick();
		// A leading digit, e.g. a username starting with "138", gives "#", as does a converted
		// letter outside a..z.
		if (!Character.isDigit(headerName.charAt(0))) {
			user.setHeader(""
					+ HanziToPinyin.getInstance()
							.get(headerName.substring(0, 1)).get(0).target
							.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		} else {
			user.setHeader("#");
		}
	}
}
