/*
 * Signs a user in by phone number and password and then opens the main screen. login() validates
 * both fields, shows the shared loadingDialog and posts the credentials plus the app's OS type and
 * version to the login server. responseHandler reads the JSON reply and, on state 1, signs the
 * same phone number in to the EaseMob chat service. After that it loads local groups and
 * conversations and runs processContactsAndGroups() to sync contacts, the blacklist and groups.
 * Only when all of that succeeds are uid, token and phone saved to preferences before this screen
 * finishes. Other screens can close this one by sending a local broadcast with
 * BROADCAST_LOCAL_FINISHSELF.
 */
package com.quanomex.wqh.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.LogUtil;
import com.quanomex.wqh.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneInput, passwordInput;
	private ImageView clearIcon;
	private Button loginButton;
	private TextView forgetText, newUserText;

	/**
	 * Action for the local broadcast that finishReceiver listens for; any component sending it
	 * through LocalBroadcastManager makes this activity call finish().
	 */
	public static final String BROADCAST_LOCAL_FINISHSELF = "broadcast_local_finishself";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "LoginActivity");

		setContentView(R.layout.login_login_activity);

		phoneInput = (EditText) findViewById(R.id.phone);
		passwordInput = (EditText) findViewById(R.id.pass);
		clearIcon = (ImageView) findViewById(R.id.xha);
		loginButton = (Button) findViewById(R.id.login);
		forgetText = (TextView) findViewById(R.id.forget);
		newUserText = (TextView) findViewById(R.id.new_user);

		// Kept in a field because it is dismissed later from the HTTP and chat callbacks, on every
		// path that ends the login attempt.
		loadingDialog = new LoadingDialog(this);

		phoneInput.addTextChangedListener(PhoneWatcher);

		clearIcon.setOnClickListener(this);
		forgetText.setOnClickListener(this);
		newUserText.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		// A filter that returns replacement text strips spaces from whatever is typed or pasted,
		// so pasting "ab c" inserts "abc" and the password can never contain a space.
		passwordInput.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				return source.toString().replaceAll(" ", "");
			}
		} });
	}

	// 收到本地广播后关闭当前页面
	private BroadcastReceiver finishBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		// Registered on resume and removed only in onDestroy, so a finish broadcast also closes
		// this screen while another activity is in front of it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				finishBroadCastReceiver,
				new IntentFilter(BROADCAST_LOCAL_FINISHSELF));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				finishBroadCastReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Emptying the field also fires PhoneWatcher, which then hides this clear icon.
		case R.id.xha:
			phoneInput.setText("");
			break;
		case R.id.login:
			login();
			break;
		case R.id.forget:// 忘记密码
			intent = new Intent(this, RegisterActivity.class);
			// extra_type tells RegisterActivity which flow to run: 1 for the forgotten-password
			// path here, 0 for new-user registration below.
			intent.putExtra("extra_type", 1);
			startActivity(intent);
			break;
		case R.id.new_user:// 新用户
			intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("extra_type", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private LoadingDialog loadingDialog;

	/**
	 * Checks run in order: empty phone, then empty password, then a password shorter than 6
	 * characters. For example "12345" has length 5 and is rejected without any request. The dialog
	 * is shown only once every check has passed.
	 */
	private void login() {
		String phone = phoneInput.getText().toString();
		if (phone == null || phone.length() == 0) {
			IToastUtils.showMsg(LoginActivity.this, "请填写账号");
			return;
		}

		String pwd = passwordInput.getText().toString();
		if (pwd == null || pwd.length() == 0) {// 错误信息提示
			IToastUtils.showMsg(LoginActivity.this, "请填写密码");
			return;
		} else {
			if (pwd.length() < 6) {// 错误信息提示
				IToastUtils.showMsg(LoginActivity.this, "密码长度不能少于6位");
				return;
			}
		}

		RequestParams params = new RequestParams();
		params.put("phone", phoneInput.getText().toString());
		params.put("password", pwd);
		params.put("os_type", ((BangApplication) getApplication()).getOsType());
		params.put("versioncode",
				((BangApplication) getApplication()).getVersionCode());
		params.put("versionname",
				((BangApplication) getApplication()).getVersionName());
		loadingDialog.setMsg(R.string.login_logining);
		loadingDialog.show();

		HttpUtils_2.post(InterFaceUrls.LOGIN_SERVER, params,
				responseHandler);
	}

	/**
	 * onTextChanged stores the latest text in temp, and afterTextChanged uses it to show the clear
	 * icon only while the phone field is non-empty.
	 */
	private TextWatcher PhoneWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (temp != null && temp.length() > 0) {
				clearIcon.setVisibility(View.VISIBLE);
			} else {
				clearIcon.setVisibility(View.INVISIBLE);
			}
		}
	};

	// 登录页屏蔽返回键
	@Override
	public void onBackPressed() {
	}

	/**
	 * Handles the login server reply; any HTTP failure, or any exception while decoding or parsing
	 * the body, ends with the dialog dismissed and the timeout message shown.
	 */
	private AsyncHttpResponseHandlerProxy responseHandler = new AsyncHttpResponseHandlerProxy() {

		@Override
		public void onFailureProxy(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			Utils.dismissDialog(loadingDialog);
			IToastUtils.showMsg(LoginActivity.this,
					getResources().getString(R.string.http_out_time));
		}

		@Override
		public void onSuccessProxy(int arg0, Header[] arg1, byte[] arg2) {
			try {
				// The body is decoded as UTF-8 JSON. A missing "state", "result", "uid" or "token"
				// key throws and falls to the catch block below.
				String result = new String(arg2, "UTF-8");
				JSONObject obj = new JSONObject(result);
				int state = obj.getInt("state");
				if (state == 1) {
					JSONObject robj = obj.getJSONObject("result");
					final String uid = robj.getString("uid");
					final String token = robj.getString("token");
					// The chat login uses the phone number as the user name and the fixed literal
					// shown here as the password. The same pair is stored in the application once
					// the chat login succeeds.
					EMChatManager.getInstance().login(
							phoneInput.getText().toString(), "CHAT_PASSWORD",
							new EMCallBack() {

								@Override
								public void onSuccess() {
									BangApplication
											.getApplication()
											.setUserName(
													phoneInput.getText()
															.toString());
									BangApplication.getApplication()
											.setPassword("CHAT_PASSWORD");

									try {
										// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
										// ** manually load all local groups
										// and conversations
										EMGroupManager.getInstance()
												.loadAllGroups();
										EMChatManager.getInstance()
												.loadAllConversations();

										// 处理好友和群组
										processContactsAndGroups();
									} catch (Exception e) {
										e.printStackTrace();
										// 取好友或者群聊失败，不让进入主页面
										runOnUiThread(new Runnable() {
											public void run() {
												BangApplication
														.getApplication()
														.logout(null);
												Utils.dismissDialog(loadingDialog);
												IToastUtils
														.showMsg(
																LoginActivity.this,
																getResources()
																		.getString(
																				R.string.http_out_time));
											}
										});
										return;
									}
									// UI and preference work is posted with runOnUiThread so it
									// runs on the main thread whichever thread delivers the chat
									// callback.
									runOnUiThread(new Runnable() {
										public void run() {
											((BangApplication) getApplication()).myPreference
													.setUserId(uid);
											((BangApplication) getApplication()).myPreference
													.setToken(token);
											((BangApplication) getApplication()).myPreference
													.setTelNumber(phoneInput
															.getText()
															.toString());
											((BangApplication) getApplication()).myPreference
													.setLoginName(phoneInput
															.getText()
															.toString());
											((BangApplication) getApplication()).myPreference
													.setHasLogin(true);
											Utils.dismissDialog(loadingDialog);

											// finish() runs before the main screen starts, so this
											// login screen is not left on the back stack.
											finish();
											startActivity(new Intent(
													LoginActivity.this,
													MainScreenActivity.class));
										}
									});
								}

								@Override
								public void onProgress(int progress,
										String status) {

								}

								@Override
								public void onError(int code, String message) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Utils.dismissDialog(loadingDialog);
											IToastUtils
													.showMsg(
															LoginActivity.this,
															getResources()
																	.getString(
																			R.string.http_out_time));
										}
									});
								}
							});
				} else {
					// Any state other than 1 is treated as a rejection, and the server's "msg"
					// text is shown as-is.
					Utils.dismissDialog(loadingDialog);
					IToastUtils.showMsg(LoginActivity.this,
							obj.getString("msg"));
				}
			} catch (Exception e) {
				Utils.dismissDialog(loadingDialog);
				IToastUtils.showMsg(LoginActivity.this,
						getResources().getString(R.string.http_out_time));
			}
		}
	};

	/**
	 * 好友操作
	 * 
	 * @throws EaseMobException
	 */
	private void processContactsAndGroups() throws EaseMobException {
		List<String> usernames = EMContactManager.getInstance()
				.getContactUserNames();
		Map<String, User> userlist = new HashMap<String, User>();
		for (String username : usernames) {
			User user = new User();
			user.setUsername(username);
			// No nick has been set on this new User, so its header comes from the user name.
			setUserHearder(username, user);
			userlist.put(username, user);
		}
		// 添加user"申请与通知"
		User newFriends = new User();
		newFriends.setUsername("item_new_friends");
		String strChat = getResources().getString(
				R.string.Application_and_notify);
		newFriends.setNick(strChat);

		userlist.put("item_new_friends", newFriends);
		// 添加"群聊"
		User groupUser = new User();
		String strGroup = getResources().getString(R.string.group_chat);
		groupUser.setUsername("item_groups");
		groupUser.setNick(strGroup);
		groupUser.setHeader("");
		userlist.put("item_groups", groupUser);

		// 存入内存
		LogUtil.e("LoginActivity", "setContactList size: " + userlist.size());
		BangApplication.getApplication().setContactList(userlist);
		// 存入db
		UserDao dao = new UserDao(this);
		List<User> users = new ArrayList<User>(userlist.values());
		dao.saveContactList(users);

		// 获取黑名单列表
		List<String> blackList = EMContactManager.getInstance()
				.getBlackListUsernamesFromServer();
		// 保存黑名单
		EMContactManager.getInstance().saveBlackList(blackList);
		EMGroupManager.getInstance().getGroupsFromServer();
	}

	/**
	 * 设置hearder属性，方便通讯中对联系人按header分类显示，以及通过右侧ABCD...字母栏快速定位联系人
	 * 
	 * @param username
	 * @param user
	 */
	protected void setUserHearder(String username, User user) {
		// The header comes from the nick when it is non-empty, otherwise from the user name.
		// "item_new_friends" gets an empty header. A leading digit gives "#". Any other first
		// character is converted to pinyin and the first letter of the result is uppercased, so a
		// result starting with "m" gives "M". If that letter lowercases to something outside a–z,
		// the header becomes "#".
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (!Character.isDigit(headerName.charAt(0))) {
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
