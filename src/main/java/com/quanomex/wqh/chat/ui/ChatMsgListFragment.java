/*
 * Shows the chat conversation list and keeps it in step with the chat SDK. Each refresh runs a
 * background task that wraps every conversation that has messages, looks up avatar and name for
 * one-to-one chats, sorts newest first and hands the result to the UI thread. The shared list is
 * emptied in onPreExecute and refilled in onPostExecute, and the adapter, which holds that same
 * list, is notified each time. Tapping a row opens ChatActivity, the delete listener removes a
 * conversation everywhere, and onSlide keeps at most one row's slide menu open.
 */
package com.quanomex.wqh.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ChatMemeryHelper;
import com.quanomex.wqh.chat.MyEMConversation;
import com.quanomex.wqh.chat.util.InviteMessgeDao;
import com.quanomex.wqh.http.AsyncHttpResponseHandlerProxy;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.ui.widget.ListViewCompat;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.SafeAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMsgListFragment extends Fragment implements SlideView.OnSlideListener {
	/**
	 * The one list instance given to the adapter; the task and the delete listener change it in
	 * place, so the adapter must be notified after each change.
	 */
	private List<MyEMConversation> list;
	private ListViewCompat listView;
	private ChatAllHistoryAdapter mAdapter;
	/**
	 * Set in onAttach by casting, so attaching to any other activity type throws
	 * ClassCastException; used as the context for the adapter, request params and the invite DAO.
	 */
	private MainScreenActivity mActivity;
	/**
	 * Last value passed to onHiddenChanged; it starts false, so the first onResume refreshes.
	 */
	private boolean hidden;
	/**
	 * The row whose slide menu was opened last, kept so that sliding a different row can close it.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		mActivity=((MainScreenActivity)activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.chat_main_msg_list_fragment, container,false);
		listView=(ListViewCompat)contentView.findViewById(R.id.listview);
		ImageLoader.getInstance();
		list = new ArrayList<MyEMConversation>();
		// The adapter gets this fragment as its slide listener and deleteListener for the delete
		// buttons, and it shares the list built above.
		mAdapter=new ChatAllHistoryAdapter(mActivity,1,list,ChatMsgListFragment.this,deleteListener);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					EMConversation conversation=(mAdapter.getItem(position)).getmConvertSation();
					String username = conversation.getUserName();
					
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					// Group conversations send the chat type and the conversation's user name as
					// groupId; one-to-one ones send only userId, with no chatType extra.
					if(conversation.isGroup()){
						intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
						intent.putExtra("groupId", username);
					}else{
						intent.putExtra("userId", username);
					}
					startActivity(intent);
				
			}
		});
		
		return contentView;

	}

	
	@Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        this.hidden=hidden;
        // Only becoming visible triggers a reload; hiding does nothing.
        if(!this.hidden){
	    	refresh();
        }
       
    }
	@Override
	public void onResume() {

		super.onResume();
		if(!this.hidden){
	    	refresh();
        }
		
        
	}
	
	public void refresh() {

		
		// Each call starts a new task. Two quick calls, such as from onHiddenChanged followed by
		// onResume, can both clear the list; each task clears it again before filling it.
		new ChatMsgListTask().execute(0);
		
	}
	private class ChatMsgListTask extends SafeAsyncTask<Integer, Integer, List<MyEMConversation>> {
		@Override
		protected java.util.List<MyEMConversation> doInBackground(Integer... params) {
			// Built in a fresh list off the UI thread, so the shared list is changed only in
			// onPreExecute and onPostExecute.
			List<MyEMConversation> result = new ArrayList<MyEMConversation>();
			Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
			for(EMConversation conversation: conversations.values()){
				// Empty conversations are skipped, which also matters to the sort, since it calls
				// getLastMessage on every entry.
				if (conversation.getAllMessages().size() != 0) {
					
					final MyEMConversation myConversation = new MyEMConversation();
					myConversation.setmConvertSation(conversation);
					// Group conversations get no nickname or head URL here.
					if(!conversation.getIsGroup()){
						RequestParams requestParams = HttpUtils_2.constructDefaultParam(mActivity);
						JSONArray jsonArray = new JSONArray();
						// The user name is sent as a one-element JSON array; for a user name u1
						// the parameter is phoneArray=["u1"].
						jsonArray.put(conversation.getUserName());
						requestParams.put("phoneArray", jsonArray.toString());
						// Default shown name, kept whenever the lookup fails or the response lacks
						// this user.
						myConversation.setNickName(conversation.getUserName());
						HttpUtils_2.postSync(InterFaceUrls.GET_USERINFO_BY_PHONE, requestParams, new AsyncHttpResponseHandlerProxy() {
							@Override
							public void onSuccessProxy(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									String Str = new String(responseBody,"UTF-8");
									JSONObject paramObj = new JSONObject(Str);
									// A state of 1 means success; result is an object keyed by
									// user name. The found avatar and name also go into
									// ChatMemeryHelper. Any missing key or parse error is caught
									// and printed, leaving the defaults.
									if(paramObj.getInt("state")==1){
										JSONObject obj = paramObj.getJSONObject("result");
										JSONObject realObj = obj.getJSONObject(conversation.getUserName());
										myConversation.setHeadUrl(realObj.getString("avatar"));
										myConversation.setNickName(realObj.getString("name"));
										ChatMemeryHelper.addData(conversation.getUserName(), realObj.getString("avatar"), realObj.getString("name"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onFailureProxy(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								
							}
						});
					}
					result.add(myConversation);
				}
			}
			sortConversationByLastChatTime(result);
			return result;
		};
		
		@Override
		protected void onPreExecute() {
			// Clearing first leaves the list empty while the task runs.
			list.clear();
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(List<MyEMConversation> result) {
			// Cleared again so the result replaces rather than appends to whatever another task
			// left.
			list.clear();
			list.addAll(result);
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * 根据最后一条消息的时间排序
	 */
	private void sortConversationByLastChatTime(List<MyEMConversation> conversationList) {
		
		Collections.sort(conversationList, new Comparator<MyEMConversation>() {
			@Override
            public int compare(final MyEMConversation con1, final MyEMConversation con2) {
				
				EMMessage con2LastMessage = con2.getmConvertSation().getLastMessage();
				EMMessage con1LastMessage = con1.getmConvertSation().getLastMessage();
				// Orders by last message time, newest first: with con1 at 100 and con2 at 200 it
				// returns 1, so con1 sorts after con2. Equal times return 0, and Collections.sort
				// is stable, so such entries keep their input order.
				if(con2LastMessage.getMsgTime()==con1LastMessage.getMsgTime()){
					return 0;
				}
				else if(con2LastMessage.getMsgTime()>con1LastMessage.getMsgTime()){
					return 1;
				}
				else{
					return -1;
				}
			}

		});
	}
	
	
	private View.OnClickListener deleteListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// The clicked view's tag must be an Integer holding the row position, or the cast
			// fails.
			int position=(Integer)v.getTag();
			MyEMConversation myToBeDeleteCons=mAdapter.getItem(position);
			EMConversation tobeDeleteCons=myToBeDeleteCons.getmConvertSation();
				// Removes the SDK conversation first, then the invite messages stored under the
				// same user name, then the row.
				EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
				
				InviteMessgeDao inviteMessgeDao = new InviteMessgeDao(mActivity);
				inviteMessgeDao.deleteMessage(tobeDeleteCons.getUserName());
				mAdapter.remove(myToBeDeleteCons);
				mAdapter.notifyDataSetChanged();
		
		}
	};
	/**
	 * Holds the views of one conversation row; it has no logic.
	 */
	public static class Holder{
		public RoundImageView ImgHead;
		public TextView TxvTitle;
		public TextView TxvSummary;
		public TextView TxvTime;
		public TextView TxvDelete;
		public TextView TxvBlack;
	}
	
		@Override
		public void onSlide(View view, int status) {
			// Opening or sliding any row other than the remembered one closes the remembered one.
			if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
				mLastSlideViewWithStatusOn.shrink();
			}

			// status 2: the slide view has been opened
			if (status == SlideView.SLIDE_STATUS_ON) {
				// The field is not cleared when a row closes, so a later slide of another row
				// calls shrink on it again.
				mLastSlideViewWithStatusOn = (SlideView) view;
			}
		}


	
	
}
