/*
 * Shows the locally stored group join applications and lets the user accept or reject each one.
 * onCreate binds the list view to mMsgsList through the adapter, clears the unread count of the
 * "item_new_friends" contact entry and starts ChatGroupApplyTask. The task reads every stored
 * invite message off the main thread, keeps those with a group id, and fills in nickname and
 * avatar for each sender by an HTTP lookup. Back on the main thread the results fill mMsgsList.
 * Tapping accept or reject runs the SDK call on a worker thread, then stores the new status and
 * removes the row on the UI thread.
 */
package com.quanomex.wqh.chat.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import com.quanomex.wqh.chat.util.InviteMessgeDao;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.http.AsyncHttpResponseHandlerProxy;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.SafeAsyncTask;
import com.quanomex.wqh.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupApplyActivity extends BaseActivity {

	private ListView listView;
	private NewFriendsMsgAdapter mAdapter;
	/**
	 * The same list instance the adapter wraps, so clearing, adding or removing entries and
	 * calling notifyDataSetChanged changes the visible rows; it is only touched on the main
	 * thread.
	 */
	private List<InviteMessage> mMsgsList;
	private ImageLoader imageLoader;
	/**
	 * Shared by accept and reject: shown before the worker thread starts and dismissed on the UI
	 * thread on both success and failure.
	 */
	private LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatGroupApplyActivity");
		setContentView(R.layout.chat_group_apply_activity);
		imageLoader = ImageLoader.getInstance();
		loadingDialog = new LoadingDialog(this);
		listView = (ListView) findViewById(R.id.listview);
		mMsgsList = new ArrayList<InviteMessage>();
		// getView inflates its own row layout, so the resource id passed here is not used to build
		// rows.
		mAdapter = new NewFriendsMsgAdapter(this, 1, mMsgsList);
		listView.setAdapter(mAdapter);
		// The contact list must hold this key, otherwise setUnreadMsgCount is called on null and
		// throws.
		User user = BangApplication.getApplication().getContactList().get("item_new_friends");
		user.setUnreadMsgCount(0);
		// The integer argument is not read by doInBackground.
		new ChatGroupApplyTask().execute(0);
	}
	
	
	
	/**
	 * Builds its result in a local list and hands it to onPostExecute, so mMsgsList is never
	 * touched from the background thread.
	 */
	private class ChatGroupApplyTask extends  SafeAsyncTask<Integer, Integer, List<InviteMessage>>{

		@Override
		protected List<InviteMessage> doInBackground(Integer... paramsInteger) {
			List<InviteMessage> result = new ArrayList<InviteMessage>();
			InviteMessgeDao dao = new InviteMessgeDao(ChatGroupApplyActivity.this);
			List<InviteMessage> paramsList = dao.getMessagesList();
			 for(final InviteMessage msg : paramsList){
				// Messages without a group id (friend requests) are left out of this screen.
				if(msg.getGroupId()!=null){
					// Each kept message gets its own request whose phoneArray is a one-element
					// JSON array holding the sender id.
					RequestParams requestParams = HttpUtils_2.constructDefaultParam(ChatGroupApplyActivity.this);
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(msg.getFrom());
					requestParams.put("phoneArray",jsonArray.toString() );
					// Default nickname, so the row still shows the sender id when the lookup fails
					// or returns another state.
					msg.setNickName(msg.getFrom());
					HttpUtils_2.postSync(InterFaceUrls.GET_USERINFO_BY_PHONE,requestParams, new AsyncHttpResponseHandlerProxy() {
						@Override
						public void onSuccessProxy(int statusCode, Header[] headers,
								byte[] responseBody) {
							try{
								String responseJson = new String(responseBody,"UTF-8");
								JSONObject paramObj = new JSONObject(responseJson);
								// The reply is expected as
								// {"state":1,"result":{senderId:{"avatar":…,"name":…}}}; any
								// missing key or parse error is caught and printed, leaving the
								// defaults.
								if(paramObj.getInt("state") == 1){
									JSONObject obj = paramObj.getJSONObject("result");
									JSONObject realObj = obj.getJSONObject(msg.getFrom());
									msg.setHeadUrl(realObj.getString("avatar"));
									msg.setNickName(realObj.getString("name"));
									// Caches avatar and name under the sender id for other
									// screens.
									ChatMemeryHelper.addData(msg.getFrom(), realObj.getString("avatar"), realObj.getString("name"));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}
						
						// A failed request leaves the message with its sender-id nickname and no
						// avatar URL.
						@Override
						public void onFailureProxy(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							
						}
					});
					// Added whatever the lookup outcome was.
					result.add(msg);
				}
			 }
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so a rerun does not append to
			// old rows.
			mMsgsList.clear();
		}
		
		@Override
		protected void onPostExecute(List<InviteMessage> result) {
			mMsgsList.addAll(result);
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		RoundImageView avator;
		TextView name;
		TextView reason;
		ImageView addBtn;
		ImageView ignoreBtn;
	}

	public class NewFriendsMsgAdapter extends ArrayAdapter<InviteMessage> {

		private Context context;
		private InviteMessgeDao messgeDao;

		public NewFriendsMsgAdapter(Context context, int textViewResourceId,
				List<InviteMessage> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			messgeDao = new InviteMessgeDao(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate only for a new row; a recycled convertView reuses the holder set in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context,R.layout.chat_friends_apply_list_item, null);
				holder.avator = (RoundImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.reason = (TextView) convertView.findViewById(R.id.message);
				holder.ignoreBtn = (ImageView) convertView.findViewById(R.id.img_ignore);
				holder.addBtn = (ImageView) convertView.findViewById(R.id.img_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String requestFriendText = context.getResources().getString(R.string.Request_to_add_you_as_a_friend);
			String applyGroupText = context.getResources().getString(R.string.Apply_to_the_group_of);

			final InviteMessage msg = getItem(position);
			if (msg != null) {
				holder.reason.setText(msg.getReason());
				holder.name.setText(msg.getNickName());
				// The URL may be null when the profile lookup did not fill it.
				imageLoader.displayImage(msg.getHeadUrl(),
						holder.avator);

				// Buttons get listeners only for pending invitations or applications; other rows
				// clear them, so a recycled row cannot act on its previous item.
				if (msg.getStatus() == InviteMessage.InviteMesageStatus.BEINVITEED || msg.getStatus() == InviteMessage.InviteMesageStatus.BEAPPLYED) { // 接受邀请
					if (msg.getStatus() == InviteMessage.InviteMesageStatus.BEINVITEED) {
						if (msg.getReason() == null || "".equals(msg.getReason())) { // 没有reason字段，默认显示
							holder.reason.setText(requestFriendText);
						}
					} else { // 入群申请
						if (TextUtils.isEmpty(msg.getReason())) { // 没有reason字段，默认显示
							// For example, with the group name "Hiking" the row reads the apply
							// text followed directly by "Hiking".
							holder.reason.setText(applyGroupText + msg.getGroupName());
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
			// For a null group id the SDK accepts a friend invitation from the sender; otherwise
			// it accepts the sender's application to that group.
			loadingDialog.setMsg(context.getResources().getString(R.string.Are_agree_with));
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();

			new Thread(new Runnable() {
				public void run() {
					try {
						// 调用sdk的同意方法
						if (msg.getGroupId() == null) // 同意好友请求
							EMChatManager.getInstance().acceptInvitation(msg.getFrom());
						else
							// 同意加群申请
							EMGroupManager.getInstance().acceptApplication(msg.getFrom(), msg.getGroupId());
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								// Posted through the activity passed to the adapter's constructor,
								// since views and the dialog must be changed on the UI thread.
								Utils.dismissDialog(loadingDialog);
								// 更新db
								ContentValues values = new ContentValues();
								// The status is stored as the enum ordinal.
								values.put("status", InviteMessage.InviteMesageStatus.AGREED.ordinal());
								// Stored so the message is no longer pending in the database.
								messgeDao.updateMessage(msg.getId(), values);

								// Dropping the entry from the shared list makes the row disappear
								// on the next notify.
								mMsgsList.remove(msg);
								mAdapter.notifyDataSetChanged();
								IToastUtils.showMsg(ChatGroupApplyActivity.this, "已经添加对方为好友");
								
								
							}
						});
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								// On any SDK exception the database and list stay unchanged, so
								// the row remains and can be tried again.
								Utils.dismissDialog(loadingDialog);
								Toast.makeText(context, context.getResources().getString(R.string.Agree_with_failure) + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}

		/**
		 * Same flow as acceptInvitation, but refuses the friend invitation or declines the group
		 * application with a fixed reason text.
		 */
		private void rejectInvitation(final InviteMessage msg) {
			loadingDialog.setMsg("正在拒绝");
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();

			new Thread(new Runnable() {
				public void run() {
					try {
						// 调用sdk的拒绝方法
						if (msg.getGroupId() == null) // 拒绝好友请求
							EMChatManager.getInstance().refuseInvitation(msg.getFrom());
						else
							// 拒绝加群申请
							EMGroupManager.getInstance().declineApplication(msg.getFrom(), msg.getGroupId(), "no reason");

						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Utils.dismissDialog(loadingDialog);
								// 更新db
								ContentValues values = new ContentValues();
								// Recorded with the same ordinal encoding as the accepted status.
								values.put("status", InviteMessage.InviteMesageStatus.REFUSED.ordinal());
								messgeDao.updateMessage(msg.getId(), values);

								mMsgsList.remove(msg);
								mAdapter.notifyDataSetChanged();
								IToastUtils.showMsg(ChatGroupApplyActivity.this, "已经拒绝");

							}
						});
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								Utils.dismissDialog(loadingDialog);
								// Shows the same failure string resource as acceptInvitation,
								// followed by the exception message.
								Toast.makeText(context, context.getResources().getString(R.string.Agree_with_failure) + e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}
	}
}
