/*
 * Shows pending friend requests from local storage and lets the user accept or reject each one. On
 * create, the activity clears the new-friends unread count and runs a background task. The task
 * reads every stored invite message, keeps those without a group id, and posts one server request
 * per sender to fill in a name and avatar. The finished list is handed to the adapter on the UI
 * thread. The adapter's add and ignore buttons call the chat SDK on a worker thread, then store
 * the new status and remove the row on the UI thread. mMsgsList is shared by the task, the adapter
 * and both button handlers.
 */
package com.quanomex.wqh.chat.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ChatMemeryHelper;
import com.quanomex.wqh.chat.util.InviteMessage;
import com.quanomex.wqh.chat.util.InviteMessage.InviteMesageStatus;
import com.quanomex.wqh.chat.util.InviteMessgeDao;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.http.AsyncHttpResponseHandlerProxy;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.LogUtil;
import com.quanomex.wqh.utils.SafeAsyncTask;
import com.quanomex.wqh.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFriendsApplyActivity extends BaseActivity {

	/**
	 * Tag for the error logs written when the user-info request fails.
	 */
	private static final String TAG = "ChatAddFriendsActivity";

	private TextView mEditSearch;
	private ImageLoader mImageLoader;
	private LoadingDialog mLoadingDialog;

	/**
	 * The same list object is passed to the adapter, so changing it and then calling
	 * notifyDataSetChanged refreshes the view.
	 */
	private List<InviteMessage> mMsgsList;
	private NewFriendsMsgAdapter mAdapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatFriendsApplyActivity");
		setContentView(R.layout.chat_friends_apply_activity);

		TitleBar tb = (TitleBar) findViewById(R.id.titlebar);
		tb.setLeftIcon(R.drawable.titlebar_back_white);
		tb.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEditSearch = (TextView) findViewById(R.id.search);
		mEditSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatFriendsApplyActivity.this, ChatAddFriendsActivity.class));
			}
		});

		mImageLoader = ImageLoader.getInstance();
		mLoadingDialog = new LoadingDialog(this);

		listView = (ListView) findViewById(R.id.listview);
		mMsgsList = new ArrayList<InviteMessage>();
		// The resource id 1 is never used for inflation because getView inflates its own row
		// layout.
		mAdapter = new NewFriendsMsgAdapter(ChatFriendsApplyActivity.this, 1, mMsgsList);
		listView.setAdapter(mAdapter);

		// Assumes the contact map holds this key; if it is missing, friends is null and the next
		// line throws.
		User friends = BangApplication.getApplication().getContactList().get("item_new_friends");
		friends.setUnreadMsgCount(0);

		// The argument is ignored by doInBackground.
		new ChatFriendTask().execute(0);

	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		RoundImageView avator;
		TextView name;
		TextView reason;
		ImageView ignoreBtn, addBtn;
	}

	/**
	 * Loads stored invites off the UI thread and enriches each one with profile data before the
	 * list is shown.
	 */
	private class ChatFriendTask extends SafeAsyncTask<Integer, Integer, List<InviteMessage>> {

		@Override
		protected List<InviteMessage> doInBackground(Integer... paramsInteger) {

			final List<InviteMessage> result = new ArrayList<InviteMessage>();
			InviteMessgeDao dao = new InviteMessgeDao(ChatFriendsApplyActivity.this);
			final List<InviteMessage> paramsList = dao.getMessagesList();
			for (final InviteMessage msg : paramsList) {
				// Messages with a group id are skipped, so only friend requests reach the list.
				if (msg.getGroupId() == null) {
					RequestParams requestParams = HttpUtils_2.constructDefaultParam(ChatFriendsApplyActivity.this);
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(msg.getFrom());
					requestParams.put("phoneArray", jsonArray.toString());
					// Defaults the nickname to the sender id, so the row still has a name if the
					// lookup fails or returns a state other than 1.
					msg.setNickName(msg.getFrom());
					// The handler writes into the same msg object that is added to result below,
					// so any fields it sets appear in that row.
					HttpUtils_2.postSync(InterFaceUrls.GET_USERINFO_BY_PHONE, requestParams, new AsyncHttpResponseHandlerProxy() {
						@Override
						public void onSuccessProxy(int statusCode, Header[] headers, byte[] responseBody) {

							String responseString = "";
							JSONObject paramObj = null;
							try {
								responseString = new String(responseBody, "UTF-8");
								paramObj = new JSONObject(responseString);
								if (paramObj.getInt("state") == 1) {
									JSONObject obj = paramObj.getJSONObject("result");
									// The result object is keyed by sender id; for example, from
									// "abc" reads result.abc.avatar and result.abc.name.
									JSONObject realObj = obj.getJSONObject(msg.getFrom());
									msg.setHeadUrl(realObj.getString("avatar"));
									msg.setNickName(realObj.getString("name"));
									// Also caches the name and avatar in ChatMemeryHelper under
									// the sender id.
									ChatMemeryHelper.addData(msg.getFrom(), msg.getHeadUrl(), msg.getNickName());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailureProxy(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// A failure is only logged, and the message is still listed with its
							// default nickname.
							LogUtil.e(TAG, "InterFaceUrls.GET_USERINFO_BY_PHONE : http://api.example/v1/user/infolist");
							LogUtil.e(TAG, error.toString());
						}
					});

					result.add(msg);
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Empties the list before a run so that a repeated run does not duplicate rows.
			mMsgsList.clear();
		}

		@Override
		protected void onPostExecute(List<InviteMessage> result) {

			mMsgsList.addAll(result);
			mAdapter.notifyDataSetChanged();
			// With no requests, both the prompt and the list are hidden; otherwise both are shown.
			if (result.size() == 0) {
				findViewById(R.id.new_friend_prompt).setVisibility(View.GONE);
				listView.setVisibility(View.GONE);

			} else {
				findViewById(R.id.new_friend_prompt).setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
		}

	}

	public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {

		private Context context;
		private InviteMessgeDao messgeDao;

		public NewFriendsMsgAdapter(Context context, int textViewResourceId, List<InviteMessage> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			messgeDao = new InviteMessgeDao(context);
		}

		/**
		 * Reuses convertView when possible. Text and image are bound for every row, but buttons
		 * only for pending ones.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.chat_friends_apply_list_item, null);
				holder.avator = (RoundImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.reason = (TextView) convertView.findViewById(R.id.message);
				holder.ignoreBtn = (ImageView) convertView.findViewById(R.id.img_ignore);
				holder.addBtn = (ImageView) convertView.findViewById(R.id.img_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strAdd = context.getResources().getString(R.string.Request_to_add_you_as_a_friend);
			String strGroup = context.getResources().getString(R.string.Apply_to_the_group_of);

			// Checks for a null item, so such a row keeps whatever the recycled view last showed.
			final InviteMessage msg = getItem(position);
			if (msg != null) {

				holder.reason.setText(msg.getReason());
				holder.name.setText(msg.getNickName());
				mImageLoader.displayImage(msg.getHeadUrl(), holder.avator);

				// Buttons get listeners only for pending rows; a row in another status clears them,
				// so a recycled view cannot act on its earlier row's message.
				if (msg.getStatus() == InviteMesageStatus.BEINVITEED || msg.getStatus() == InviteMesageStatus.BEAPPLYED) {
					if (msg.getStatus() == InviteMesageStatus.BEINVITEED) {
						// An empty reason on an invite falls back to the generic add-friend text.
						// An empty reason on a group application uses the group prefix plus the
						// group name.
						if (msg.getReason() == null || "".equals(msg.getReason())) {
							holder.reason.setText(strAdd);
						}
					} else {
						if (TextUtils.isEmpty(msg.getReason())) {
							holder.reason.setText(strGroup + msg.getGroupName());
						}
					}
					
					holder.addBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							acceptInvitation(msg);

						}
					});

					holder.ignoreBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							rejectInvitation(msg);
						}
					});

				} else {
					holder.addBtn.setOnClickListener(null);
					holder.ignoreBtn.setOnClickListener(null);
				}
			}
			return convertView;
		}

		/**
		 * 同意好友请求或者群申请
		 * 
		 * @param msg
		 */
		private void acceptInvitation(final InviteMessage msg) {
			// Touches outside the dialog can't dismiss it, so it stays up until the worker thread
			// reports back.
			mLoadingDialog.setMsg(context.getResources().getString(R.string.Are_agree_with));
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.show();

			// The SDK call runs on a worker thread. The dialog, DAO update and list change are
			// posted back to the UI thread because the adapter and views must be changed there.
			new Thread(new Runnable() {
				public void run() {
					try {
						// A null group id means a friend request; otherwise the sender is accepted
						// into that group.
						if (msg.getGroupId() == null) { // 同意好友请求
							EMChatManager.getInstance().acceptInvitation(msg.getFrom());
						} else { // 同意加群申请
							EMGroupManager.getInstance().acceptApplication(msg.getFrom(), msg.getGroupId());
						}
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Utils.dismissDialog(mLoadingDialog);
								ContentValues values = new ContentValues();
								// The status is stored as the enum's ordinal, so reordering
								// InviteMesageStatus would change what stored rows mean.
								values.put("status", InviteMesageStatus.AGREED.ordinal());
								messgeDao.updateMessage(msg.getId(), values);

								// msg is the object taken from this list, so remove finds that
								// exact element. Once removed, the row disappears and cannot be
								// accepted twice.
								mMsgsList.remove(msg);
								mAdapter.notifyDataSetChanged();

								IToastUtils.showMsg(ChatFriendsApplyActivity.this, "已经添加对方为好友");
							}
						});
					} catch (final Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								// On failure, the stored status and the list are left unchanged,
								// so the row stays and can be tried again. The toast adds the
								// exception message to the failure text.
								Utils.dismissDialog(mLoadingDialog);
								Toast.makeText(context, context.getResources().getString(R.string.Agree_with_failure) + e.getMessage(), Toast.LENGTH_LONG)
										.show();
							}
						});

					}
				}
			}).start();
		}

		/**
		 * 拒绝好友请求或者群申请
		 * 
		 * @param msg
		 */
		private void rejectInvitation(final InviteMessage msg) {
			// Follows the same path as acceptInvitation, but refuses or declines the request and
			// stores REFUSED.
			mLoadingDialog.setMsg("正在拒绝");
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.show();

			new Thread(new Runnable() {
				public void run() {
					try {
						// 拒绝好友或者拒绝群申请
						if (msg.getGroupId() == null){
							EMChatManager.getInstance().refuseInvitation(msg.getFrom());
						}else{
							// Group applications are declined with a fixed reason string.
							EMGroupManager.getInstance().declineApplication(msg.getFrom(), msg.getGroupId(), "no reason");
						}

						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Utils.dismissDialog(mLoadingDialog);
								ContentValues values = new ContentValues();
								// Ordinal storage, as in acceptInvitation; the row is removed only
								// after the SDK call returns without throwing.
								values.put("status", InviteMesageStatus.REFUSED.ordinal());
								messgeDao.updateMessage(msg.getId(), values);

								mMsgsList.remove(msg);
								mAdapter.notifyDataSetChanged();

								IToastUtils.showMsg(ChatFriendsApplyActivity.this, "已经拒绝");
							}
						});
					} catch (final Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Utils.dismissDialog(mLoadingDialog);
								// The failure toast reuses the accept-failure string resource.
								Toast.makeText(context, context.getResources().getString(R.string.Agree_with_failure) + e.getMessage(), Toast.LENGTH_LONG)
										.show();
							}
						});

					}
				}
			}).start();

		}
	}

}
