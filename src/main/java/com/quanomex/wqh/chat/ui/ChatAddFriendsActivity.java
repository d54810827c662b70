/*
 * Search screen for adding a contact or joining a chat group. Typing stores the trimmed text in
 * searchText and shows "find person" and "find group" entries; tapping either one posts searchText
 * to the server. On state 1, the results are kept in friendList or groupList and a new adapter
 * built for them is set on the list. Tapping a person first sends a friend request to the server
 * and, on success, adds the contact by phone. Tapping a group fetches that group and applies to
 * join it or joins it directly. refreshUIStatus decides which of three panes is visible, and
 * searchFrom records which search filled the list.
 */
package com.quanomex.wqh.chat.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	此类用于添加好友的搜索界面
 */
public class ChatAddFriendsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The activity itself, kept so that anonymous handlers and adapters can reach it.
	 */
	private ChatAddFriendsActivity context;
	private EditText searchEditText;
	private ImageView clearButton;
	private TextView cancelButton;
	private TextView emptyView;
	private TextView findPersonView;
	private TextView findGroupView;
	private LinearLayout searchLayout;
	private LinearLayout choosePersonLayout;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * The latest results; item clicks index them by list position.
	 */
	private List<FriendBean.Friend> friendList;
	private List<GroupBean.Group> groupList;
	private LoadingDialog loadingDialog;
	/**
	 * Trimmed search text, set by PhoneWatcher; it stays null until the user types.
	 */
	private String searchText;
	private String  groupId;

	/** 没有任何组件显示的页面 */
	private static final int STATUS_NONE = 0;
	/** 空页面 */
	private static final int STATUS_EMPTY = 1;
	/** 查找后的页面 */
	private static final int STATUS_FINDLAYOUT = 2;
	/** 选择界面的页面 */
	private static final int STATUS_CHOSELAYOUT = 3;
	/** 搜索结果来自于 个人 */
	private static final int SEARCH_FROM_PERSION = 0;
	/** 搜索结果来自于 群 */
	private static final int SEARCH_FROM_GROUP = 1;

	/** 搜索结果来自于哪一方 */
	private int searchFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatAddFriendsActivity");
		setContentView(R.layout.chat_add_friends_activity);

		// Views must be bound first because initData calls refreshUIStatus, which touches them.
		initView();
		initData();

	}

	private void initData() {
		// Starts with every pane hidden.
		refreshUIStatus(STATUS_NONE);
	}

	private void initView() {
		context = this;
		searchEditText = (EditText) findViewById(R.id.search);
		clearButton = (ImageView) findViewById(R.id.xha);
		cancelButton = (TextView) findViewById(R.id.cancel);
		emptyView = (TextView) findViewById(R.id.empty_view);
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		choosePersonLayout = (LinearLayout) findViewById(R.id.chose_persion);
		findPersonView = (TextView) findViewById(R.id.find_persion);
		findGroupView = (TextView) findViewById(R.id.find_group);
		listView = (ListView) findViewById(R.id.listview);
		// A single dialog serves both the searches and the add or join requests.
		loadingDialog = new LoadingDialog(this);

		ImageLoader.getInstance();

		searchEditText.addTextChangedListener(PhoneWatcher);
		clearButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		findPersonView.setOnClickListener(this);
		findGroupView.setOnClickListener(this);
		choosePersonLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xha:
			searchEditText.setText("");
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.find_persion:
			searchPeople();
			break;
		case R.id.find_group:
			searchGroup();
			break;
		// Person mode passes searchText itself as the chat user name to add.
		case R.id.img_add:
			if (searchFrom == SEARCH_FROM_PERSION) {
				addFindedPersion(searchText);
			} else {
				addToGroup(groupId);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 搜索群
	 */
	private void searchGroup() {
		// Empty input, including null before any typing, shows a toast and sends no request.
		if (TextUtils.isEmpty(searchText)) {
			IToastUtils.showMsg(context, "请输入搜索内容！");
		} else {
			loadingDialog.setMsg("正在搜索");
			loadingDialog.show();
			RequestParams params = HttpUtils_2.constructDefaultParam(this);
			params.put("search", searchText);
			// On state 1 the response is parsed into GroupBean and its list is shown in the choose
			// pane. Any parse exception is printed, and the dialog is still dismissed afterwards.
			HttpUtils_2.post(InterFaceUrls.SEARCH_CHAT_GROUP, params,
					new JsonHttpResponseHandlerProxy() {
						@Override
						public void onSuccessProxy(int statusCode, Header[] headers,
								JSONObject response) {
							System.out.println(response.toString());
							int state;
							try {
								state = response.getInt("state");
								if(state==1){
									GroupBean bean = AppUtils.getBean(response.toString(), GroupBean.class);
									groupList = bean.result;
									showGroup(bean.result);
									refreshUIStatus(STATUS_CHOSELAYOUT);
									searchFrom = SEARCH_FROM_GROUP;
									refreshUIStatus(STATUS_CHOSELAYOUT);
							}} catch (Exception e) {
								e.printStackTrace();
							}

							Utils.dismissDialog(loadingDialog);
						}
						
						@Override
						public void onFailureProxy(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Utils.dismissDialog(loadingDialog);
						}
					});
		}

	}

	/**
	 * The adapter reads the list passed in, which is the same list just stored in groupList. Rows
	 * reuse their Holder through the view tag, and only the group name is set.
	 */
	protected void showGroup(final List<GroupBean.Group> result) {
		adapter = new BaseAdapter() {
			private Holder holder;
			@Override
			public View getView(int position, View convertView, ViewGroup arg2)
			{
				final GroupBean.Group group = result.get(position);
				if (convertView == null)
				{
					holder = new Holder();
					convertView = View.inflate(context, R.layout.item_search_info, null);
					holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_name);
					convertView.setTag(holder);
				}
				else
				{
					holder = (Holder) convertView.getTag();
				}
				holder.nameView.setText(group.name);

				TextView textView = new TextView(context);
				textView.setText(group.name);
				textView.setPadding(10, 10, 10, 10);
				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				// Item id and item are not used; clicks go through the position into groupList.
				return 0;
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public int getCount()
			{
				return result != null ? result.size() : 0;
			}
		};
		refreshGroupList();

	}

	/**
	 * Sets the group adapter and replaces any earlier item listener with one that joins the tapped
	 * group by its group_id.
	 */
	private void refreshGroupList() {

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				addToGroup(groupList.get(position).group_id);
			}
		});

	}

	/**
	 * 搜索人
	 */
	private void searchPeople() {
		// Same flow as searchGroup, but against the user-info endpoint, and it also requires a
		// "result" key.
		if (TextUtils.isEmpty(searchText)) {
			IToastUtils.showMsg(context, "请输入搜索内容！");
		} else {
			loadingDialog.setMsg("正在搜索");
			loadingDialog.show();
			RequestParams params = HttpUtils_2.constructDefaultParam(this);
			params.put("search", searchText);
			HttpUtils_2.post(InterFaceUrls.SETTING_USER_INFO, params,
					new JsonHttpResponseHandlerProxy() {
						@Override
						public void onSuccessProxy(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								int state = response.getInt("state");
								// The choose pane is shown whenever state is 1 and result exists.
								// friendList is replaced only when the parsed bean's own state is
								// also 1; otherwise the earlier list stays.
								if(state == 1 && response.has("result")){
									FriendBean bean = AppUtils.getBean(response.toString(), FriendBean.class);
									if (bean.state == 1) {
										friendList = bean.result;
										showFriend();
									}
									searchFrom = SEARCH_FROM_PERSION;
									refreshUIStatus(STATUS_CHOSELAYOUT);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							Utils.dismissDialog(loadingDialog);
						}
						
						@Override
						public void onFailureProxy(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Utils.dismissDialog(loadingDialog);
						}
						});
		}

	}

	/**
	 * The adapter reads the friendList field on each call, so it follows that field rather than a
	 * snapshot. Avatars load through the ImageLoader singleton into the reused view.
	 */
	protected void showFriend() {
		adapter = new BaseAdapter() {
			private Holder holder;
			@Override
			public View getView(int position, View convertView, ViewGroup arg2)
			{
				final FriendBean.Friend  data = friendList.get(position);
				if (convertView == null)
				{
					holder = new Holder();
					convertView = View.inflate(context, R.layout.item_search_info, null);
					holder.avatarView = (ImageView) convertView.findViewById(R.id.imageview_head);
					holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_name);
					convertView.setTag(holder);
				}
				else
				{
					holder = (Holder) convertView.getTag();
				}
				ImageLoader.getInstance().displayImage(data.avatar, holder.avatarView);
				holder.nameView.setText(data.name);

				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				return 0;
			}

			@Override
			public Object getItem(int position)
			{
				return null;
			}

			@Override
			public int getCount()
			{
				return friendList != null ? friendList.size() : 0;
			}
		};
		setRefreshFriendList();
	}

	/**
	 * Installs the friend adapter together with a click listener that drives the two-step add.
	 */
	protected void setRefreshFriendList() {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap first sends a friend request to the server. Only on success (state 1) is the
				// contact added, using the friend's phone as the chat user name; otherwise the
				// server's message is shown.
				final FriendBean.Friend friend = friendList.get(position);
				RequestParams params = HttpUtils_2.constructDefaultParam(context);
				params.put("friend_id", friend.user_id);
				params.put("from", "android");
				HttpUtils_2.post(InterFaceUrls.ADD_FRIEND, params, new JsonHttpResponseHandlerProxy() {

					@Override
					public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
						if (response.optInt("state") != 1) {
							IToastUtils.showMsg(context, response.optString("msg", "操作失败！"));
							return;
						}
						IToastUtils.showMsg(context, "操作成功！");
						addFindedPersion(friend.phone);
						
					}
					@Override
					public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						IToastUtils.showMsg(context, "操作失败！");
					}
				});
			}
		});

	}

	/**
	 * onTextChanged keeps the latest text and afterTextChanged acts on it. For example, typing "
	 * ab " gives searchText "ab", while both labels show " ab " untrimmed. Empty text hides the
	 * clear button and all panes.
	 */
	private TextWatcher PhoneWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;	
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (temp != null && temp.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
				searchText = temp.toString().trim();
				refreshUIStatus(STATUS_FINDLAYOUT);
				findPersonView.setText(getResources().getString(R.string.chat_addfriends_find_people, temp));
				findGroupView.setText(getResources().getString(R.string.chat_addfriends_find_group, temp));
			} else {
				clearButton.setVisibility(View.INVISIBLE);
				refreshUIStatus(STATUS_NONE);
			}
		}
	};
	/**
	 * Caches a row's views in its tag; avatarView is bound only for friend rows.
	 */
	private class Holder
	{
		public ImageView avatarView;
		public TextView nameView;
	}

	/**
	 * 刷新界面UI
	 * @param status
	 */
	private void refreshUIStatus(int status) {
		// Hides all three panes first so exactly one is visible afterwards, or none for
		// STATUS_NONE and unknown values.
		emptyView.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		choosePersonLayout.setVisibility(View.GONE);

		switch (status) {
		case STATUS_EMPTY:
			emptyView.setVisibility(View.VISIBLE);
			break;
		case STATUS_FINDLAYOUT:
			searchLayout.setVisibility(View.VISIBLE);
			break;
		case STATUS_CHOSELAYOUT:
			choosePersonLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 增加搜索到的人
	 * @param userName
	 */
	private void addFindedPersion(final String userName) {
		// Someone already in the local contact list gets a toast and no request.
		if (BangApplication.getApplication().getContactList().containsKey(userName)) {
			String st = getResources().getString(R.string.This_user_is_already_your_friend);
			IToastUtils.showMsg(this, st);
			return;
		}
		loadingDialog.setMsg("正在添加");
		loadingDialog.show();

		// addContact runs on a worker thread. Its outcome is posted back to the UI thread, and
		// success closes the screen.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMContactManager.getInstance().addContact(userName, "");//需异步处理
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(ChatAddFriendsActivity.this, "添加成功");
							finish();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(ChatAddFriendsActivity.this, "添加失败");
							
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 增加好友到群组
	 * @param groupid
	 */
	public void addToGroup(final String groupid){
		// Strings are read on the UI thread before the worker starts, and the thread captures them
		// as finals.
		final String st2 = getResources().getString(R.string.Request_to_join);
		final String st3 = getResources().getString(R.string.send_the_request_is);
		final String st4 = getResources().getString(R.string.Join_the_group_chat);
		final String st5 = getResources().getString(R.string.Failed_to_join_the_group_chat);
		loadingDialog.setMsg("正在添加");
		loadingDialog.show();
		new Thread(new Runnable() {
			
			public void run() {
				try {
					//如果是membersOnly的群，需要申请加入，不能直接join
					final EMGroup group = EMGroupManager.getInstance().getGroupFromServer(groupid);
					// Members-only groups need an application, sent with the request-to-join text
					// as the reason; other groups are joined directly. The later toast checks the
					// same flag to pick its message.
					if(group.isMembersOnly()){
						EMGroupManager.getInstance().applyJoinToGroup(groupid, st2);
					}else{
						EMGroupManager.getInstance().joinGroup(groupid);
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.dismissDialog(loadingDialog);
							if(group.isMembersOnly()){
								IToastUtils.showMsg(ChatAddFriendsActivity.this, st3);
							}else{
								IToastUtils.showMsg(ChatAddFriendsActivity.this, st4);	
							}
						}
					});
					
				} catch (final EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.dismissDialog(loadingDialog);
							IToastUtils.showMsg(ChatAddFriendsActivity.this, st5 + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

}
