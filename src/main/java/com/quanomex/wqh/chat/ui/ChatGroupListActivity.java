/*
 * Lists every group the chat SDK knows of and opens a group chat when a row is tapped. The list is
 * rebuilt with a fresh adapter in onResume and in refresh. A new-message receiver, registered in
 * onCreate and unregistered in onDestroy, calls refresh when a message arrives for a conversation
 * that is not the one open in ChatActivity. onSlide keeps at most one row slid open at a time.
 */
package com.quanomex.wqh.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.ListViewCompat;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.ui.widget.TitleBar;

import java.util.List;

public class ChatGroupListActivity extends BaseActivity implements SlideView.OnSlideListener {

	/**
	 * Static handle set to the most recently created instance in onCreate.
	 */
	public static ChatGroupListActivity instance;
	protected List<EMGroup> grouplist;
	private ListViewCompat listView;
	private GroupAdapter groupAdapter;
	private NewMessageBroadcastReceiver receiver;
	private TitleBar mTitleBar;
	/**
	 * The row last slid open, so onSlide can shrink it when another row opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatGroupListActivity");
		setContentView(R.layout.chat_group_list_activity);
		instance = this;
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		listView = (ListViewCompat) findViewById(R.id.listview);
		grouplist = EMGroupManager.getInstance().getAllGroups();
		// The last argument registers this activity as the rows' slide listener.
		groupAdapter = new GroupAdapter(this, 1, grouplist, this);
		listView.setAdapter(groupAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ChatGroupListActivity.this, ChatActivity.class);
				// ChatActivity reads chatType and groupId to open the group conversation.
				intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
				intent.putExtra("groupId", groupAdapter.getItem(position).getGroupId());
				startActivityForResult(intent, 0);
			}
		});
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Receivers of this broadcast action run in priority order, and this one registers at
		// priority 3.
		intentFilter.setPriority(3);
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the SDK so groups joined or left elsewhere appear on return.
		grouplist = EMGroupManager.getInstance().getAllGroups();
		groupAdapter = new GroupAdapter(this, 1, grouplist, this);
		listView.setAdapter(groupAdapter);
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void refresh() {
		// May be called from the receiver or other threads; the rebuild is posted to the UI
		// thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				grouplist = EMGroupManager.getInstance().getAllGroups();
				groupAdapter = new GroupAdapter(ChatGroupListActivity.this, 1, grouplist, ChatGroupListActivity.this);
				listView.setAdapter(groupAdapter);
				groupAdapter.notifyDataSetChanged();
			}
		});
	}

	
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 如果是群聊消息，获取到group id
			if (ChatActivity.activityInstance != null && message.getChatType() == EMMessage.ChatType.GroupChat) {
				// A group message's recipient is the group id, which is what the open ChatActivity
				// compares against.
				from = message.getTo();
			}
			// 没有打开的会话或消息不是发给当前会话时提醒并刷新
			if (ChatActivity.activityInstance == null || !from.equals(ChatActivity.activityInstance.getToChatUsername())) {
				// For example, with group A open and a message for group B, the user is notified
				// and the list refreshed; a message for group A is left to ChatActivity.
				notifyNewMessage(message);
				refresh();
			}
		}
	}


	@Override
	public void onSlide(View view, int status) {
		// Closing the previous row first keeps only one row open.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// A row sliding closed leaves the field unchanged, so the next opened row still shrinks
		// it.
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

}
