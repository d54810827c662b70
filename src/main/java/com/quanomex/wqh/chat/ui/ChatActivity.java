/*
 * Opens the conversation named by its intent, shows its messages through an adapter that reads the
 * chat library's conversation on every call, and sends typed text. Sending adds the message to the
 * conversation first, then redraws again from the send callback, moved onto the UI thread. A
 * receiver registered in onCreate and removed in onDestroy takes new-message broadcasts for this
 * conversation, marks the conversation read and stops the broadcast. The static activityInstance
 * and the playMsgId field are shared with the voice player, which uses them to mark the row that
 * is playing.
 */
package com.quanomex.wqh.chat.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ChatMemeryHelper;
import com.quanomex.wqh.chat.VoicePlayClickListener;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;

/**
 * One conversation: a one-to-one chat (extra "userId") or a group chat (extra "chatType" 2 with
 * "groupId"). Shows the messages, sends text and keeps the conversation read while open.
 */
public class ChatActivity extends BaseActivity {

	/**
	 * Value of the "chatType" extra, and also its default when the extra is missing.
	 */
	private static final int CHATTYPE_SINGLE = 1;
	static final int CHATTYPE_GROUP = 2;

	/**
	 * The chat screen that is open, null when none is.
	 */
	public static ChatActivity activityInstance = null;

	/**
	 * Id of the voice message playing now, set and cleared by VoicePlayClickListener.
	 */
	public String playMsgId;

	private TitleBar mTitleBar;
	private ListView listView;
	private EditText mEditTextContent;
	private int chatType;
	private String toChatUsername;
	/**
	 * Held for the screen's life. The adapter reads its message list directly, so adding a message
	 * to it and notifying the adapter is all a redraw needs.
	 */
	private EMConversation conversation;
	private MessageAdapter adapter;
	private ImageLoader mImageLoader;
	private NewMessageBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatActivity");
		setContentView(R.layout.chat_chat_activity);
		// Set here and cleared in onDestroy, so the field points at this screen until it is
		// destroyed.
		activityInstance = this;
		mImageLoader = ImageLoader.getInstance();
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		listView = (ListView) findViewById(R.id.list);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any value other than 1 takes the group branch and reads "groupId" instead of "userId".
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
			// The nickname comes from the in-memory cache. Until that user has been looked up, the
			// title shows the user name.
			String nick = ChatMemeryHelper.getNick(toChatUsername);
			mTitleBar.setTitle(nick != null ? nick : toChatUsername);
		} else {
			toChatUsername = getIntent().getStringExtra("groupId");
			EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
			mTitleBar.setTitle(group != null ? group.getGroupName() : toChatUsername);
			// The group's members screen, where its owner can remove members: only the owner sees it
			// (that screen builds its list for the owner alone).
			if (group != null && group.getOwner().equals(EMChatManager.getInstance().getCurrentUser())) {
				mTitleBar.setRightIcon(R.drawable.chat_setting);
				mTitleBar.setRightOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(ChatActivity.this, ChatGroupManagerActivity.class).putExtra("groupId",
								toChatUsername));
					}
				});
			}
		}

		// Both kinds of chat keep their conversation under the id in toChatUsername. Clearing the
		// unread count here marks every message read as the screen opens.
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		conversation.resetUnreadMsgCount();
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		// Scrolls to the newest message, which is the last item.
		listView.setSelection(adapter.getCount() - 1);

		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(mEditTextContent.getText().toString());
			}
		});

		// Default priority, below the main screen's 3: that receiver lets a message for the open
		// conversation through to this one.
		receiver = new NewMessageBroadcastReceiver();
		registerReceiver(receiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference, then unregisters the receiver registered in onCreate.
		// Without unregistering, the receiver would outlive the activity.
		activityInstance = null;
		unregisterReceiver(receiver);
	}

	public String getToChatUsername() {
		return toChatUsername;
	}

	/**
	 * An empty text is not sent.
	 */
	private void sendText(String content) {
		// Only an empty string is refused; whitespace is sent as typed.
		if (content.length() == 0) {
			return;
		}
		// A new outgoing message is a one-to-one chat unless told otherwise, so only the group
		// case sets its chat type.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		// The receiver is the user name or the group id, whichever the intent gave.
		message.setReceipt(toChatUsername);
		// Added before the send starts so the row appears at once. After an error, the callback's
		// redraw shows the failure icon.
		conversation.addMessage(message);
		// The callback may come on another thread; the row then shows the final status.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				refreshOnUiThread();
			}

			@Override
			public void onError(int code, String error) {
				refreshOnUiThread();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		// Clears the input, then redraws and scrolls so the new message sits at the bottom.
		mEditTextContent.setText("");
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}

	private void refreshOnUiThread() {
		// Adapter changes must be announced on the UI thread, and the send callback need not run
		// there.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender, and the message looked up by the id the broadcast carries.
			String username = intent.getStringExtra("from");
			EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
			// A group message belongs to the conversation of its group, the message's "to".
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				username = message.getTo();
			}
			// A message for another conversation is left to the other receivers.
			if (!username.equals(toChatUsername)) {
				return;
			}
			// Stops the ordered broadcast here so receivers of lower priority do not handle it
			// too. The message is then marked read, as at opening, and shown.
			abortBroadcast();
			conversation.resetUnreadMsgCount();
			adapter.notifyDataSetChanged();
			listView.setSelection(adapter.getCount() - 1);
		}
	}

	private static class ViewHolder {
		TextView content;
		ImageView head;
		ImageView status;
		ImageView voice;
		ImageView unreadVoice;
	}

	/**
	 * The conversation's messages: text or voice, sent or received, one row layout each.
	 */
	private class MessageAdapter extends BaseAdapter {
		private static final int TYPE_SENT_TXT = 0;
		private static final int TYPE_RECEIVED_TXT = 1;
		private static final int TYPE_SENT_VOICE = 2;
		private static final int TYPE_RECEIVED_VOICE = 3;

		@Override
		public int getCount() {
			// Count and items come from the conversation on every call; the adapter keeps no copy
			// of its own.
			return conversation.getAllMessages().size();
		}

		@Override
		public EMMessage getItem(int position) {
			return conversation.getAllMessages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of TYPE_ values, which also index the layouts array in
			// getView.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			EMMessage message = getItem(position);
			// Any message type other than VOICE is drawn as text.
			boolean sent = message.direct == EMMessage.Direct.SEND;
			if (message.getType() == EMMessage.Type.VOICE) {
				return sent ? TYPE_SENT_VOICE : TYPE_RECEIVED_VOICE;
			}
			return sent ? TYPE_SENT_TXT : TYPE_RECEIVED_TXT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = getItem(position);
			int type = getItemViewType(position);
			ViewHolder holder;
			// The list recycles rows per view type, so a recycled row already has the layout of
			// its type and its holder is reused.
			if (convertView == null) {
				// Indexed by type: sent text, received text, sent voice, received voice, in the
				// order of the TYPE_ constants.
				int[] layouts = { R.layout.row_sent_message, R.layout.row_received_message, R.layout.row_sent_voice,
						R.layout.row_received_voice };
				convertView = getLayoutInflater().inflate(layouts[type], parent, false);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				holder.head = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.status = (ImageView) convertView.findViewById(R.id.msg_status);
				holder.voice = (ImageView) convertView.findViewById(R.id.iv_voice);
				holder.unreadVoice = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Sent rows show the status icon only after a failed send. Received rows load the
			// sender's avatar from the cache, which holds it only once that user has been looked
			// up.
			if (message.direct == EMMessage.Direct.SEND) {
				holder.status.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
			} else {
				mImageLoader.displayImage(ChatMemeryHelper.getAvatar(message.getFrom()), holder.head);
			}
			if (type == TYPE_SENT_TXT || type == TYPE_RECEIVED_TXT) {
				holder.content.setText(((TextMessageBody) message.getBody()).getMessage());
			} else {
				bindVoice(message, holder);
			}
			return convertView;
		}

		private void bindVoice(EMMessage message, ViewHolder holder) {
			boolean received = message.direct == EMMessage.Direct.RECEIVE;
			// The row of the voice playing now keeps its animation when the list is redrawn.
			if (VoicePlayClickListener.isPlaying && message.getMsgId().equals(playMsgId)) {
				holder.voice.setImageResource(received ? R.anim.voice_from_icon : R.anim.voice_to_icon);
				((AnimationDrawable) holder.voice.getDrawable()).start();
			} else {
				holder.voice.setImageResource(received ? R.drawable.chatfrom_voice_playing
						: R.drawable.chatto_voice_playing);
			}
			// Only received voice rows have the unheard dot; it hides once the message has been
			// listened to.
			if (received) {
				holder.unreadVoice.setVisibility(message.isListened() ? View.INVISIBLE : View.VISIBLE);
			}
			// A fresh listener on each bind, since a recycled row may now show another message.
			// The listener gets the adapter and this screen so it can redraw the list and track
			// playMsgId.
			holder.voice.setOnClickListener(new VoicePlayClickListener(message, holder.voice, holder.unreadVoice, this,
					ChatActivity.this, toChatUsername));
		}
	}
}
