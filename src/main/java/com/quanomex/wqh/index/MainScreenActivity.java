package com.quanomex.wqh.index;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EMLog;
import com.easemob.util.HanziToPinyin;
import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.chat.ui.ChatGroupListActivity;
import com.quanomex.wqh.chat.ui.ChatMainActivity;
import com.quanomex.wqh.chat.util.CommonUtils;
import com.quanomex.wqh.chat.util.HXSDKHelper;
import com.quanomex.wqh.chat.util.InviteMessage;
import com.quanomex.wqh.chat.util.InviteMessgeDao;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.chat.util.UserDao;
import com.quanomex.wqh.circle.CircleMainActivity;
import com.quanomex.wqh.circle.CircleSendActivity;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.mall.MallMainActivity;
import com.quanomex.wqh.setting.SettingMainActivity;
import com.quanomex.wqh.shop.GoodsListing;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.BottomSelector;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.update.UpdateChecker;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with four bottom tabs. It also registers the chat SDK's broadcast receivers and its
 * contact, group and connection listeners for as long as it lives.
 */
@SuppressLint("DefaultLocale")
public class MainScreenActivity extends BaseActivity{

	private static final String TAG = "MainScreenActivity";

	private static MainScreenActivity context;
	
	private CircleMainActivity mTab4;
	private MallMainActivity mTab1;
	private GoodsListing mTab2;
	private ChatMainActivity mTab3;
	private BottomSelector mBottomSelector;
	private Fragment mCurrentFragment;
	public TitleBar mTitleBar;
	private FragmentManager fragmentManager;
	String CLASS_CATEGORY="分类";

	private BroadcastReceiver scrollToContractListTabReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			setTabSelection(3);
			// The fragment commit in setTabSelection runs later, not at once. The 100 ms delay
			// gives mTab3 time to be attached before its child tab is switched.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//子tab选择为 "联系人"
					mTab3.setTabSelection(2);
				}
			}, 100);
		}
	};

	private JsonHttpResponseHandlerProxy jsonHttpResponseHandler=
			new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try {
				// A state of 1 means success. Only the first element of result is read. Fields
				// that are absent keep their saved values.
				if(response.getInt("state") ==1){
					if(response.has("result")){
						JSONObject one =response.getJSONArray("result").getJSONObject(0);
						MyPreference dataPreference=((BangApplication)getApplication()).myPreference;
						if(one.has("name")) dataPreference.setUserName(one.getString("name"));
						if(one.has("avatar")) dataPreference.setHeadImgPath(one.getString("avatar"));
						if(one.has("sex")) dataPreference.setUserSex(one.getString("sex"));
						if(one.has("area")) dataPreference.setCity(one.getString("area"));
						if(one.has("job")) dataPreference.setUserTitle(one.getString("job"));
						if(one.has("company")) dataPreference.setUserCompany(one.getString("company"));
						if(one.has("industry")) dataPreference.setIndustry(one.getString("industry"));
						if(one.has("trade_union")) dataPreference.setUnion(one.getString("trade_union"));
						if(one.has("club")) dataPreference.setClub(one.getString("club"));
						if(one.has("auth_status")) dataPreference.setValidateStatus(one.getInt("auth_status"));
						if(one.has("company_auth_status")) dataPreference.setCompanyValidateStatus(one.getInt("company_auth_status"));
					}
				}
			} catch (JSONException e) {
				// A field with the wrong type stops the copy there. Fields already written stay
				// saved.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, TAG);
		MobclickAgent.updateOnlineConfig(this);
		setContentView(R.layout.fragment_main);

		// This static field always holds the most recently created instance. luncherMain and the
		// connection listener use it.
		context = this;
				
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		
		mTitleBar.setLeftIcon(R.drawable.titlebar_right);
		mTitleBar.setLeftIconText("个人设置");
		mTitleBar.setLeftOnClickListener(titleBarLeftListener);
		mTitleBar.setItem1OnClickListener(titleTabBtnListener1);
		mTitleBar.setItem2OnClickListener(titleTabBtnListener2);
		
		mBottomSelector = (BottomSelector) findViewById(R.id.bottom_selector);
		mBottomSelector.addItem(R.drawable.main_bottom1_selector, R.string.mainscreen_main_bottom_text1, listener1);
		mBottomSelector.addItem(R.drawable.main_bottom2_selector, R.string.mainscreen_main_bottom_text2, listener2);
		mBottomSelector.addItem(R.drawable.main_bottom3_selector, R.string.mainscreen_main_bottom_text3, listener3);
		mBottomSelector.addItem(R.drawable.main_bottom4_selector, R.string.mainscreen_main_bottom_text4, listener4);

		fragmentManager = getSupportFragmentManager();
		Bundle bundle=getIntent().getExtras();
		// Values 1 to 4 select a tab. Extras without a "page" key give 0, which matches no case,
		// so no fragment is shown.
		if(bundle!=null){
			int index=bundle.getInt("page");			
			setTabSelection(index);

		}else{
			setTabSelection(1);
		}

		initEMContract();
		LocalBroadcastManager.getInstance(this).registerReceiver(scrollToContractListTabReceiver, new IntentFilter("setting_contract_tab"));
		
		// 获取用户资料
		RequestParams params=HttpUtils_2.constructDefaultParam(this);
		HttpUtils_2.post(InterFaceUrls.SETTING_USER_INFO, params, jsonHttpResponseHandler);
		UpdateChecker.checkUpdate(this, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 获取登录状态
		if (!BangApplication.getApplication().myPreference.getHasLogin()) {
			// 未登录
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	/**
	 * Tabs 1 to 4 map to bottom selector positions 0 to 3. Each fragment is created once and
	 * reused. Every switch replaces the content view and adds an entry to the back stack. Any
	 * other index commits nothing.
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 1:
			mBottomSelector.setSelectionIndex(0);
			// 如果mTab1为空，则创建一个并添加到界面上
			if (mTab1 == null) {
				mTab1 = new MallMainActivity();
			}
			transaction.replace(R.id.id_content, mTab1);
			transaction.addToBackStack("mTab1");
			// Allowing state loss lets a switch happen from a broadcast after the activity state
			// is saved; that change may not survive a restore.
			transaction.commitAllowingStateLoss();
			mCurrentFragment = mTab1;
			mTitleBar.setTitle(R.string.app_name);
			setTitleBarNormal();
			break;
		case 2:
			mBottomSelector.setSelectionIndex(1);
			// 如果mTab2为空，则创建一个并添加到界面上
			if (mTab2 == null) {
				mTab2 = new GoodsListing();
			}
			transaction.replace(R.id.id_content, mTab2);
			transaction.addToBackStack("mTab2");
			transaction.commitAllowingStateLoss();
			mCurrentFragment = mTab2;
			mTitleBar.setTitle(R.string.mainscreen_main_bottom_text2);
			setTitleClass();
			break;
		case 3:
			mBottomSelector.setSelectionIndex(2);
			// 如果mTab3为空，则创建一个并添加到界面上
			if (mTab3 == null) {
				mTab3 = new ChatMainActivity();
			}
			transaction.replace(R.id.id_content, mTab3);
			transaction.addToBackStack("mTab3");
			transaction.commitAllowingStateLoss();
			mCurrentFragment = mTab3;
			mTitleBar.setRightIcon(R.drawable.chat_add_friends_title_right);
			mTitleBar.setRightOnClickListener(chatRightListener);
			setTitleChat();
			break;
		case 4:
			mBottomSelector.setSelectionIndex(3);
			System.out.println((mTab4 == null)+"4");
			// 如果mTab4为空，则创建一个并添加到界面上
			if (mTab4 == null) {
				mTab4 = new CircleMainActivity();
			}
			transaction.replace(R.id.id_content, mTab4);
			transaction.addToBackStack("mTab4");
			transaction.commitAllowingStateLoss();
			mCurrentFragment = mTab4;
			mTitleBar.setTitle(R.string.mainscreen_main_bottom_text4);
			mTitleBar.setRightIcon(R.drawable.circle_main_bottom2_white);
			mTitleBar.setRightOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(MainScreenActivity.this, CircleSendActivity.class));
				}
			});
			setTitleChat();
			mTitleBar.setTitleStatus(TitleBar.TITLE_STATUS_TEXT);
			break;
		default:
			break;
		}
	}

	private void setTitleClass() {
		mTitleBar.setRightTextCharSequence(CLASS_CATEGORY);
		mTitleBar.setRightTextOnClickListener(classRightListener);
		mTitleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_TEXT);
		mTitleBar.setTitleStatus(TitleBar.TITLE_STATUS_TEXT);
	}
	
	private void setTitleBarNormal() {
		mTitleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_NONE);
		mTitleBar.setTitleStatus(TitleBar.TITLE_STATUS_TEXT);
	}

	private void setTitleChat() {
		mTitleBar.setVisibleStatus(TitleBar.VISIBLE_STATUS_ICON);
		mTitleBar.setTitleStatus(TitleBar.TITLE_STATUS_BTN);
	}
	
	private View.OnClickListener titleBarLeftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 跳转到设置界面
			startActivity(new Intent(MainScreenActivity.this, SettingMainActivity.class));
		}
	};

	private View.OnClickListener chatRightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mChatPopupMenu == null) {
				mChatPopupMenu = new ChatPopupMenu(MainScreenActivity.this, v);
			}
			if (mChatPopupMenu.isShowing()) {
				mChatPopupMenu.dismiss();
			} else {
				mChatPopupMenu.show();
			}
		}
	};

	private View.OnClickListener classRightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCategoPopupMenu == null) {
				mCategoPopupMenu = new CategoryPopupMenu(MainScreenActivity.this, v);
			}
			if (mCategoPopupMenu.isShowing()) {
				mCategoPopupMenu.dismiss();
			} else {
				mCategoPopupMenu.show();
			}
		}
	};
	
	private View.OnClickListener titleTabBtnListener1 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// mTab3 exists only after the chat tab has been opened.
			mTab3.setTabSelection(1);
		}
	};
	private View.OnClickListener titleTabBtnListener2 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTab3.setTabSelection(2);
		}
	};
	
	private View.OnClickListener listener1 = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			setTabSelection(1);
		}
	};
	public View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			setTabSelection(2);
		}
	};
	private View.OnClickListener listener3 = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The chat badge is cleared before the chat tab opens.
			mBottomSelector.setArrowNumber(2, 0);
			setTabSelection(3);
		}
	};
	private View.OnClickListener listener4 = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			setTabSelection(4);
		}
	};

	/**
	 * One listener can receive this screen's touch events. setEvent replaces it and removEvent
	 * clears it.
	 */
	public interface MainTouchEvent {
		public void onTouch(MotionEvent event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are forwarded before the default handling, and the return value is left
		// unchanged.
		if(touch!=null)
			touch.onTouch(event);
		return super.onTouchEvent(event);
	}

	private MainTouchEvent touch;

	public void setEvent(MainTouchEvent event) {
		this.touch = event;
	}

	public void removEvent() {
		touch = null;
	}

	private CategoryPopupMenu mCategoPopupMenu;

	private ChatPopupMenu mChatPopupMenu;

	private UserDao userDao;
	private InviteMessgeDao inviteMessgeDao;
	private NewMessageBroadcastReceiver msgReceiver;
	private MyConnectionListener connectionListener = new MyConnectionListener();
	private MyGroupChangeListener groupChangeListener = new MyGroupChangeListener();
	private AlertDialog exitDialog;

	private void initEMContract() {
		inviteMessgeDao = new InviteMessgeDao(this);
		userDao = new UserDao(this);
		// 注册一个接收消息的BroadcastReceiver
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// These are ordered broadcasts, so a receiver with higher priority sees them first. With
		// priority 3, this receiver runs before lower ones, and its abortBroadcast keeps the
		// message from reaching them.
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
				.getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个透传消息的BroadcastReceiver
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
				.getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		// 注册一个监听联系人
		EMContactManager.getInstance().setContactListener(new MyContactListener());
		// 注册一个监听连接状态的listener
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
		// Called last, after all receivers and listeners are in place.
		EMChat.getInstance().setAppInited();
	}

	@Override
	protected void onDestroy() {
		// These three unregistrations match the registerReceiver calls in initEMContract.
		unregisterReceiver(msgReceiver);
		unregisterReceiver(ackMessageReceiver);
		unregisterReceiver(cmdMessageReceiver);

		// Matches the local registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(scrollToContractListTabReceiver);

		// The chat SDK's listeners from initEMContract. The contact listener is a single one, so it
		// is removed only when no newer main screen has set its own.
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
		if (context == this)
			EMContactManager.getInstance().removeContactListener();

		super.onDestroy();
	}

	/**
	 * 保存提示新消息
	 *
	 * @param msg
	 */
	private void notifyNewIviteMessage(InviteMessage msg) {
		saveInviteMsg(msg);
		// 提示有新消息
		EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
		updateUnreadAddressLable();
	}

	/**
	 * 保存邀请等msg
	 *
	 * @param msg
	 */
	private void saveInviteMsg(InviteMessage msg) {
		// 保存msg
		inviteMessgeDao.saveMessage(msg);
		// 未读数为0时加1
		User user = BangApplication.getApplication()
				.getContactList().get("item_new_friends");
		// The unread count rises only from 0 to 1, so it acts as a has-new flag rather than a
		// tally. Three invites still leave it at 1. The contact list must already hold an
		// "item_new_friends" entry.
		if (user.getUnreadMsgCount() == 0)
			user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
	}

	// 设置头像
	User setUserHead(String username) {
		User user = new User();
		user.setUsername(username);
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		// The new-friends entry keeps an empty header.
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			// The header is the first pinyin letter of the name, in upper case. Anything outside
			// a–z falls back to "#".
			user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
		return user;
	}

	/**
	 * 连接监听listener
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			MainScreenActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			final String st1 = getResources().getString(R.string.Less_than_chat_server_connection);
			final String st2 = getResources().getString(
					R.string.the_current_network);
			MainScreenActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (error == -1023) {
						// 显示帐号已经被移除
						((BangApplication)getApplication()).myPreference.setHasLogin(false);
						HXSDKHelper.getInstance().logout(null);
						IToastUtils.showMsg(context, "没有这个帐号！");
						Intent intent = new Intent(context,
								LoginActivity.class);
						startActivity(intent);
					} else if (error == -1014) {
						// 显示帐号在其他设备登陆dialog
						IToastUtils.showMsg(context, "帐号在其他设备上登录！");
						((BangApplication)getApplication()).myPreference.setHasLogin(false);
						HXSDKHelper.getInstance().logout(null);
						Intent intent = new Intent(context,
								LoginActivity.class);
						startActivity(intent);
						// Only the other-device case also closes the main screen here.
						context.finish();
					} 
				}
			});
		}
	}

	/**
	 * 新消息广播接收者
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.e("huanxinMessage", "get Message");
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			LogUtil.e("huanxinMessage", "get a message from : " + from + " , msgId : " + msgId);
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 当前不在与该会话的聊天页面时，才提示新消息
			if (ChatActivity.activityInstance == null || (message.getChatType() == EMMessage.ChatType.GroupChat
					? !message.getTo().equals(ChatActivity.activityInstance.getToChatUsername())
					: !from.equals(ChatActivity.activityInstance.getToChatUsername()))) {
				// Aborting here only when the conversation is not on screen lets the broadcast
				// carry on to later receivers when it is.
				abortBroadcast();
				notifyNewMessage(message);
				updateUnreadLabel();
				refreshChatUI();
			}
		}
	}

	public void updateUnreadLabel() {
		updateUnreadAddressLable();
	}

	/**
	 * 刷新申请与通知消息数
	 */
	public void updateUnreadAddressLable() {
		// Callers include chat SDK listener callbacks, so the badge update is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				int count = getUnreadAddressCountTotal();
				count += getUnreadMsgCountTotal();
				if (count > 0) {
					// Position 2 is the third bottom item, the chat tab. Its badge is pending
					// invites plus unread chat messages, e.g. 1 + 4 = 5.
					mBottomSelector.setArrowNumber(2, count);
				} else {
					mBottomSelector.setArrowNumber(2, 0);
				}
			}
		});
	}

	/**
	 * 获取未读消息数
	 *
	 * @return
	 */
	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * 获取未读申请与通知消息
	 *
	 * @return
	 */
	public int getUnreadAddressCountTotal() {
		int unreadAddressCountTotal = 0;
		// Gives 0 when the contact list has no "item_new_friends" entry.
		if (BangApplication.getApplication().getContactList().get("item_new_friends") != null)
			unreadAddressCountTotal = BangApplication.getApplication().getContactList().get("item_new_friends").getUnreadMsgCount();
		return unreadAddressCountTotal;
	}

	/**
	 * 刷新聊天界面
	 */
	private void refreshChatUI() {
		// Only the chat tab is refreshed, and only while it is showing. Its child fragments can
		// still be null if they have not been created yet.
		if (mCurrentFragment == mTab3 && mTab3 != null) {
			if(mTab3.mTab1 != null)
				mTab3.mTab1.refresh();
			if(mTab3.mTab2 != null)
				mTab3.mTab2.refresh();
		}
	}

	public void requestData(int statu) {
		// mTab2 exists only after tab 2 has been opened at least once.
		mTab2.showType = statu;
		mTab2.refreshData(statu, 0);
	}

	/***
	 * 群聊信息变动监听器
	 */
	private class MyGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName,
										 String inviter, String reason) {

			final String st3 = getResources().getString(
					R.string.Invite_you_to_join_a_group_chat);
			EMMessage msg = EMMessage.createReceiveMessage(
					EMMessage.Type.TXT);
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setFrom(inviter);
			msg.setTo(groupId);
			// A random id keeps each locally made notice message distinct when saved.
			msg.setMsgId(UUID.randomUUID().toString());
			msg.addBody(new TextMessageBody(inviter + st3));
			// 保存邀请消息
			EMChatManager.getInstance().saveMessage(msg);
			// 提醒新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();
					refreshChatUI();

					// 刷新群聊列表界面
					if (CommonUtils.getTopActivity(MainScreenActivity.this).equals(
							ChatGroupListActivity.class.getName()))
						ChatGroupListActivity.instance.onResume();
				}
			});

		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter,
										String reason) {
		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee,
										 String reason) {

		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			// 提示用户被T了，demo省略此步骤
			// 刷新ui
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Exceptions during the refresh are logged and skipped so this runnable does
					// not throw on the UI thread.
					try {
						updateUnreadLabel();
						refreshChatUI();
						if (CommonUtils.getTopActivity(MainScreenActivity.this).equals(
								ChatGroupListActivity.class.getName()))
							ChatGroupListActivity.instance.onResume();

					} catch (Exception e) {
						EMLog.e(TAG, "refresh exception " + e.getMessage());
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			// 群组解散正常处理，demo省略
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();
					refreshChatUI();
					if (CommonUtils.getTopActivity(MainScreenActivity.this).equals(
							ChatGroupListActivity.class.getName()))
						ChatGroupListActivity.instance.onResume();
				}
			});
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName,
										  String applyer, String reason) {
			// 收到加群申请
			InviteMessage msg = new InviteMessage();
			msg.setFrom(applyer);
			msg.setTime(System.currentTimeMillis());
			msg.setGroupId(groupId);
			msg.setGroupName(groupName);
			msg.setReason(reason);
			Log.d(TAG, applyer + " 申请加入群聊：" + groupName);
			msg.setStatus(InviteMessage.InviteMesageStatus.BEAPPLYED);
			notifyNewIviteMessage(msg);

		}

		@Override
		public void onApplicationAccept(String groupId, String groupName,
										String accepter) {

			final String st4 = getResources().getString(
					R.string.Agreed_to_your_group_chat_application);
			// 加群申请被同意

			EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setFrom(accepter);
			msg.setTo(groupId);
			msg.setMsgId(UUID.randomUUID().toString());
			msg.addBody(new TextMessageBody(accepter + st4));
			// 保存同意消息
			EMChatManager.getInstance().saveMessage(msg);
			// 提醒新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUnreadLabel();
					refreshChatUI();
					// 刷新群聊列表界面
					if (CommonUtils.getTopActivity(MainScreenActivity.this).equals(
							ChatGroupListActivity.class.getName()))
						ChatGroupListActivity.instance.onResume();
				}
			});

		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName,
										  String decliner, String reason) {
			// 加群申请被拒绝，demo未实现
		}

	}

	/**
	 * 联系人变动监听listener
	 */
	private class MyContactListener implements EMContactListener {

		@Override
		public void onContactAdded(List<String> usernameList) {
			// 保存增加的联系人
			Map<String, User> localUsers = BangApplication.getApplication().getContactList();
			Map<String, User> toAddUsers = new HashMap<String, User>();
			for (String username : usernameList) {
				User user = setUserHead(username);
				// 添加好友时可能会回调added方法两次
				if (!localUsers.containsKey(username)) {
					userDao.saveContact(user);
				}
				toAddUsers.put(username, user);
			}
			localUsers.putAll(toAddUsers);
			// 刷新ui
			refreshChatUI();
		}

		@Override
		public void onContactDeleted(final List<String> usernameList) {
			// 被删除
			Map<String, User> localUsers = BangApplication.getApplication().getContactList();
			for (String username : usernameList) {
				localUsers.remove(username);
				userDao.deleteContact(username);
				inviteMessgeDao.deleteMessage(username);
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// 如果正在与此用户的聊天页面
					String removedText = getResources().getString(R.string.have_you_removed);
					if (ChatActivity.activityInstance != null
							&& usernameList.contains(ChatActivity.activityInstance.getToChatUsername())) {
						IToastUtils.showMsg(MainScreenActivity.this, ChatActivity.activityInstance.getToChatUsername() + removedText);
						ChatActivity.activityInstance.finish();
					}
					updateUnreadLabel();
					// 刷新ui
					refreshChatUI();
				}
			});

		}

		@Override
		public void onContactInvited(String username, String reason) {
			// 接到邀请的消息，如果不处理(同意或拒绝)，掉线后，服务器会自动再发过来，所以客户端不需要重复提醒
			LogUtil.d(TAG, "---- onContactInvited ----");
			List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();

			for (InviteMessage inviteMessage : msgs) {
				// Only friend invites, which have no group id, from this user are deleted. This
				// keeps a single pending invite per user. Group applications from the same user
				// stay.
				if (inviteMessage.getGroupId() == null
						&& inviteMessage.getFrom().equals(username)) {
					inviteMessgeDao.deleteMessage(username);
				}
			}
			// 自己封装的javabean
			InviteMessage msg = new InviteMessage();
			msg.setFrom(username);
			msg.setTime(System.currentTimeMillis());
			msg.setReason(reason);
			Log.d(TAG, username + "请求加你为好友,reason: " + reason);
			// 设置相应status
			msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
			notifyNewIviteMessage(msg);

		}

		@Override
		public void onContactAgreed(String username) {
			List<InviteMessage> msgs = inviteMessgeDao.getMessagesList();
			for (InviteMessage inviteMessage : msgs) {
				// Any stored invite message from this user, friend or group, makes this return
				// early. In that case no notice is shown and no contact is added.
				if (inviteMessage.getFrom().equals(username)) {
					return;
				}
			}
			// 自己封装的javabean
			InviteMessage msg = new InviteMessage();
			msg.setFrom(username);
			msg.setTime(System.currentTimeMillis());
			Log.d(TAG, username + "同意了你的好友请求");
			msg.setStatus(InviteMessage.InviteMesageStatus.BEAGREED);
			notifyNewIviteMessage(msg);
			// 把对方加入联系人
			List<String> usernameList = new ArrayList<String>();
			usernameList.add(username);
			// Reuses the added path so the contact is saved, put in the map and the UI refreshed.
			onContactAdded(usernameList);

		}

		@Override
		public void onContactRefused(String username) {
			// 参考同意，被邀请实现此功能,demo未实现
			Log.d(username, username + "拒绝了你的好友请求");
		}

	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("提示");
		alertDialog.setMessage("您确定要退出微企汇吗？");
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// exitDialog holds the dialog built by the latest back press.
				exitDialog.dismiss();
				context.finish();
			}
		});

		alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
			}
		});
		exitDialog = alertDialog.create();
		exitDialog.show();
	}

	public static Context luncherMain(Context con, int id) {
		con.startActivity(new Intent(con, MainScreenActivity.class));
		// startActivity does not create the activity right away. This returns the instance that
		// existed before the call, or null.
		return context;
	}
	
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver always aborts, so lower-priority receivers never see ack broadcasts.
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {

					// 正在与对方单聊的页面时不处理
					if (ChatActivity.activityInstance == null
							|| msg.getChatType() != EMMessage.ChatType.Chat
							|| !from.equals(ChatActivity.activityInstance.getToChatUsername()))
						msg.isAcked = true;
				}
			}

		}
	};
	
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Always aborts, so lower-priority receivers never see command messages.
			abortBroadcast();
			EMLog.d(TAG, "收到透传消息");
			// 获取cmd message对象
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			// 获取消息body
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			final String action = cmdMsgBody.action;//获取自定义action

			EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action,message.toString())) ;

			final String str = getResources().getString(R.string.receive_the_passthrough);

			Toast.makeText(MainScreenActivity.this, str+action, Toast.LENGTH_SHORT).show();
		}
	};
	

}
