/*
 * Shows the members of one chat group to the group owner, sorted by the first pinyin letter of
 * each name, with a side letter bar for jumping and a slide-out action on each row that removes
 * the member. onCreate fetches the group, stores it locally and reads it back, then only attaches
 * the adapter when the current user is the owner. onResume then runs ChatGroupManagerTask, which
 * builds one GroupMembers per member from a profile lookup and sorts them. The task hands the
 * sorted list to mListData, which SortAdapter reads directly, and onSlide keeps at most one row
 * slid open.
 */
package com.quanomex.wqh.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ui.widget.CharacterParser;
import com.quanomex.wqh.chat.ui.widget.SideBar;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.ListViewCompat;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.SafeAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroupManagerActivity extends BaseActivity implements SlideView.OnSlideListener {

	private ImageLoader mImageLoader;	
	private LinearLayout mNewMemberLayout;
	private ListViewCompat mListView;
	private SideBar mSideBar;	
	private TextView mTxvCount;
	
	//获取汉字转换拼音
	private CharacterParser characterParser = CharacterParser.getInstance();
	private ChatGroupPinyinComparator pinyinComparator ;
	/**
	 * Shared by the task and SortAdapter; the adapter reads it directly, so each change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<GroupMembers> mListData;
	private SortAdapter mAdapter;
	/**
	 * Row last slid open; onSlide shrinks it when a different row opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	private EMGroup group;
	/**
	 * Taken from the "groupId" intent extra.
	 */
	private String groupId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatGroupManagerActivity");
		EMGroupManager.getInstance().loadAllGroups();
		setContentView(R.layout.chat_group_manager_activity);
		pinyinComparator = new ChatGroupPinyinComparator();
		mNewMemberLayout = (LinearLayout) findViewById(R.id.layout_newfriend);
		mListView = (ListViewCompat) findViewById(R.id.listview);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mTxvCount = (TextView) findViewById(R.id.tev_newfriend_count);
		mListData = new ArrayList<GroupMembers>();
		mImageLoader = ImageLoader.getInstance();
		groupId = getIntent().getStringExtra("groupId");
		
		try {
			// The server copy is written to the local store and then read back, so later calls use
			// the locally held group.
			group = EMGroupManager.getInstance().getGroupFromServer(groupId);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}
		EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
		group = EMGroupManager.getInstance().getGroup(groupId);
		
		dealHead();
		
		// Non-owners stop here: they see only the title bar and no adapter is set, which also
		// stops onResume from starting the task.
		if(group.getOwner() == null 
				|| "".equals(group.getOwner()) 
				|| !group.getOwner().equals(EMChatManager.getInstance().getCurrentUser())){// 非管理员
			return;
		}
		
		mAdapter = new SortAdapter(this);
		mListView.setAdapter(mAdapter);
		mNewMemberLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatGroupManagerActivity.this, ChatGroupApplyActivity.class));
			}
		});
		
		mSideBar.setOnTouchingLetterChangedListener(
		new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(final String s) {
				//该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				// getPositionForSection returns -1 when no member starts with the touched letter,
				// so the list is left where it is.
				if(position != -1){
					mListView.setSelection(position);
				}
				
			}
		});
	}

	private void dealHead() {
		TitleBar title = (TitleBar) findViewById(R.id.titlebar);
        title.setLeftIcon(R.drawable.titlebar_back_white);
        title.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list is rebuilt after returning from the apply screen or
		// any other screen; only for the owner, the one onCreate gave the adapter.
		if (mAdapter != null) new ChatGroupManagerTask().execute(0);
	}

	
	/**
	 * Builds and sorts the member rows off the main thread; onPreExecute and onPostExecute update
	 * mListData and the count badge.
	 */
	private class ChatGroupManagerTask extends SafeAsyncTask<Integer,Integer,List<GroupMembers>>{
		private User userParam;
		private GroupMembers groupMember;
		@Override
		protected List<GroupMembers> doInBackground(Integer... params) {
			// The "item_groups" contact is read only for its unread count, shown in onPostExecute.
			final Map<String, User> users = BangApplication.getApplication().getContactList();
			if(users != null){
				userParam = users.get("item_groups");
			}
			List<GroupMembers> rs = new ArrayList<GroupMembers>();
			for(String one : group.getMembers()){
				groupMember = new GroupMembers();
				groupMember.setUserName(one);
				RequestParams params2 = HttpUtils_2.constructDefaultParam(ChatGroupManagerActivity.this);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(one);
				System.out.println("userName++++"+one);
				params2.put("search", one);
				// The nickname defaults to the user name, so a failed or empty lookup still leaves
				// a name to show and sort by.
				groupMember.setNickName(one);
				// The callback writes into the groupMember field, so the sort letter below uses
				// the server name only if the callback ran before this call returned.
				HttpUtils_2.postSync(InterFaceUrls.SETTING_USER_INFO, params2,
						new JsonHttpResponseHandlerProxy() {
							@Override
							public void onSuccessProxy(int statusCode,
									Header[] headers, JSONObject response) {
								System.out.println(response);
								JSONObject json;
								try {
									// Both values are read before either is set, so a missing key
									// throws JSONException and leaves head and nickname unchanged.
									json = response.getJSONArray("result").getJSONObject(0);
									String avatar = json.getString("avatar");
									String name = json.getString("name");
									System.out.println(avatar);
									System.out.println(name);
									groupMember.setHead(avatar);
									groupMember.setNickName(name);
								} catch (JSONException e) {
									e.printStackTrace();
								
								}
							}
				
							@Override
							public void onFailureProxy(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
				
							}
			});
				//汉字转换成拼音
				String sortString = characterParser.getSpelling(!TextUtils.isEmpty(groupMember.getNickName())? groupMember.getNickName():groupMember.getUserName()).substring(0, 1).toUpperCase();
				// The first character of the name's spelling picks the group, for example "zhang"
				// gives "Z", while a leading digit such as "1abc" gives "1" and falls into "#".
				if(sortString.matches("[A-Z]")){
					groupMember.setSortLetters(sortString.toUpperCase());
				}else{
					groupMember.setSortLetters("#");
				}
				rs.add(groupMember);
			}
			// 根据a-z进行排序源数据
			Collections.sort(rs, pinyinComparator);
			// Sorted by letter with "#" last, so rows of one letter are adjacent; getView relies
			// on this to show a catalog header only on a group's first row.
			return rs;
		}

		@Override
		protected void onPreExecute() {
			// Emptying the list first stops the old rows from showing while the reload runs.
			mTxvCount.setVisibility(View.GONE);
			mListData.clear();
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(List<GroupMembers> result) {
			for(GroupMembers one : result){
				// The entry whose user name equals the stored phone number is the current user and
				// is dropped from the list; the break is required because continuing a for-each
				// after remove would throw ConcurrentModificationException.
				if(one.userName.equals(BangApplication.getApplication().myPreference.getTelNumber())){
					System.out.println(one.getNickName());
					result.remove(one);
					break;
				}
			}
			mListData.addAll(result);
			mAdapter.notifyDataSetChanged();
			// The badge shows only for a positive unread count and is hidden otherwise.
			if (userParam != null && userParam.getUnreadMsgCount() > 0) {
				mTxvCount.setVisibility(View.VISIBLE);
				mTxvCount.setText(userParam.getUnreadMsgCount()+"");
			} else {
				mTxvCount.setVisibility(View.GONE);
			}
		}	
	}
	
	static final class ViewHolder {
		ImageView imgHead;
		TextView tvTitle;
		TextView tvLetter;
		TextView tvDelete;
		TextView tvBlack;
	}

	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
			
					
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	/**
	 * Adapter
	 * 适配器
	 */
	public class SortAdapter extends BaseAdapter implements SectionIndexer {
		private Context mContext;

		public SortAdapter(Context mContext){
			this.mContext = mContext;
		}
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final GroupMembers mContent = mListData.get(position);
			ViewHolder holder = null;
			// On a fresh row the slide content is inflated into the SlideView and the view lookups
			// are cached in the holder; recycled rows reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_list_item, null);
				holder = new ViewHolder();
				SlideView slideView =  (SlideView) convertView.findViewById(R.id.slideview);
				View view = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_list_item_slideview, null);
				slideView.setContentView(view);
				slideView.setHolderWidthHalf();
				holder.imgHead = (RoundImageView) view.findViewById(R.id.head_image);
				holder.tvTitle = (TextView) view.findViewById(R.id.name);
				holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
				holder.tvDelete = (TextView) slideView.findViewById(R.id.txv_delete);
				slideView.setOnSlideListener(ChatGroupManagerActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tvDelete.setText("移除本群");

			//根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			
			//如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if(position == getPositionForSection(section)){
				// The header appears only on the first row of its letter: with rows A, A, B, row 1
				// has section 'A' whose first position is 0, so its header is hidden.
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(mContent.getSortLetters());
			}else{
				holder.tvLetter.setVisibility(View.GONE);
			}

			final String username  = mListData.get(position).getUserName();
			holder.tvTitle.setText(mContent.getNickName());
			System.out.println("username : "+username);
			System.out.println("username : "+mContent.getNickName());
			mImageLoader.displayImage(mContent.getHead(), holder.imgHead);
			// The click removes the member on the server first; only on success is the row at the
			// bound position dropped from mListData, and either way the list is redrawn.
			holder.tvDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						EMGroupManager.getInstance().removeUserFromGroup(groupId, username);
						mListData.remove(position);
						IToastUtils.showMsg(ChatGroupManagerActivity.this, "移除成功");
					} catch (EaseMobException e) {
						e.printStackTrace();
						IToastUtils.showMsg(ChatGroupManagerActivity.this, "移除失败");
					}
					mAdapter.notifyDataSetChanged();
					
				}
			});

			
			
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// Sections are character codes rather than indices into an array, so no section array
			// is returned.
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Linear scan returning the first row whose letter equals the character code, or -1 if
			// none; getView calls it once per bound row.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mListData.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the character code of the row's letter, for example "B" gives 66.
			return mListData.get(position).getSortLetters().charAt(0);
		}

	}
	
	public class ChatGroupPinyinComparator implements Comparator<GroupMembers> {

		/**
		 * "@" sorts before every other letter and "#" after every other letter; for "#" against
		 * "A", the second branch fails and the third returns 1.
		 */
		public int compare(GroupMembers o1, GroupMembers o2) {
			// Equal letters first, so that two "#" compare as equal (a sort needs that).
			if (o1.getSortLetters().equals(o2.getSortLetters())) {
				return 0;
			} else if (o1.getSortLetters().equals("@")
					|| o2.getSortLetters().equals("#")) {
				return -1;
			} else if (o1.getSortLetters().equals("#")
					|| o2.getSortLetters().equals("@")) {
				return 1;
			} else {
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}

	}
	/**
	 * Row data for one member; sortLetters holds one uppercase letter or "#".
	 */
	private static class GroupMembers {
		String userName;
		String head;
		String nickName;
		String sortLetters;
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getHead() {
			return head;
		}
		public void setHead(String head) {
			this.head = head;
		}
		public String getSortLetters() {
			return sortLetters;
		}
		public void setSortLetters(String sortLetters) {
			this.sortLetters = sortLetters;
		}
		public String getNickName() {
			return nickName;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
	}
}
