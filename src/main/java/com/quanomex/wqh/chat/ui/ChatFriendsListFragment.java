/*
 * Rebuilds the contact list from the application's contact map each time the fragment resumes. A
 * background task asks the server for each contact's name and avatar in turn, gives each contact a
 * sort letter from the pinyin of its name, and sorts them. The sorted users replace mListData, the
 * one list that the adapter, the item clicks and the letter bar all read. The badge on the
 * new-friends entry is set from that entry's invite count. The letter bar finds a letter's first
 * row through the adapter's SectionIndexer methods, which use the letter's char code as the
 * section number.
 */
package com.quanomex.wqh.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ChatMemeryHelper;
import com.quanomex.wqh.chat.ui.widget.CharacterParser;
import com.quanomex.wqh.chat.ui.widget.PinyinComparator;
import com.quanomex.wqh.chat.ui.widget.SideBar;
import com.quanomex.wqh.chat.util.User;
import com.quanomex.wqh.http.AsyncHttpResponseHandlerProxy;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.SlideView;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.SafeAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contacts tab of the chat screen: the "new friends" and "groups" entries, then the contacts
 * sorted by the pinyin letter of their names, with a letter bar to jump to a letter. A contact
 * opens that user's profile.
 */
public class ChatFriendsListFragment extends Fragment {

	/**
	 * Kept from onAttach; the task uses it as the context for its requests.
	 */
	private Activity mActivity;
	private ListView mListView;
	private SideBar mSideBar;
	private TextView mTxvCount;
	private ImageLoader mImageLoader;
	private CharacterParser characterParser = CharacterParser.getInstance();
	private PinyinComparator pinyinComparator = new PinyinComparator();
	/**
	 * Filled only in onPostExecute on the UI thread. Row positions index it directly.
	 */
	private List<User> mListData = new ArrayList<User>();
	private SortAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.chat_main_friends_list_fragment, container, false);
		mListView = (ListView) contentView.findViewById(R.id.listview);
		mSideBar = (SideBar) contentView.findViewById(R.id.sidrbar);
		mTxvCount = (TextView) contentView.findViewById(R.id.tev_newfriend_count);
		mImageLoader = ImageLoader.getInstance();
		// Created here, so refresh can tell from this field whether the view exists yet.
		mAdapter = new SortAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		contentView.findViewById(R.id.layout_newfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, ChatFriendsApplyActivity.class));
			}
		});
		contentView.findViewById(R.id.layout_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, ChatGroupListActivity.class));
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, ChatUserInfoActivity.class);
				// The position indexes mListData directly. The contact's user name goes out as
				// "targetTel".
				intent.putExtra("targetTel", mListData.get(position).getUsername());
				intent.putExtra("isFriend", true);
				startActivity(intent);
			}
		});
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// -1: no contact under that letter, the list stays where it is.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, which means one server request per contact each time.
		refresh();
	}

	/**
	 * Reloads the contacts; does nothing before the view exists.
	 */
	public void refresh() {
		if (mAdapter != null) {
			new ChatFriendsListTask().execute(0);
		}
	}

	/**
	 * Reads the contact list and each contact's name and avatar off the UI thread, one blocking
	 * request per contact, as ChatCreateGroupActivity does.
	 */
	private class ChatFriendsListTask extends SafeAsyncTask<Integer, Integer, List<User>> {

		@Override
		protected List<User> doInBackground(Integer... params) {
			List<User> result = new ArrayList<User>();
			// Iterates a copy of the map's values. The User objects themselves belong to the
			// contact map, so the name, avatar and sort letter set below stay on them.
			for (final User user : new ArrayList<User>(BangApplication.getApplication().getContactList().values())) {
				// These two map entries are not contacts. They are skipped here, and the
				// new-friends entry is read for the badge in onPostExecute.
				if (user.getUsername().equals("item_new_friends") || user.getUsername().equals("item_groups")) {
					continue;
				}
				// The user name stays as the name if the lookup fails.
				user.setNickName(user.getUsername());
				// One request per contact, with the user name as the only entry of phoneArray,
				// sent as a blocking call on this background thread.
				RequestParams requestParams = HttpUtils_2.constructDefaultParam(mActivity);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(user.getUsername());
				requestParams.put("phoneArray", jsonArray.toString());
				HttpUtils_2.postSync(InterFaceUrls.GET_USERINFO_BY_PHONE, requestParams,
						new AsyncHttpResponseHandlerProxy() {
							@Override
							public void onSuccessProxy(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									JSONObject paramObj = new JSONObject(new String(responseBody, "UTF-8"));
									if (paramObj.getInt("state") == 1) {
										// The result is keyed by user name. A missing key or field
										// throws and is only logged, which leaves the name as set
										// above.
										JSONObject realObj = paramObj.getJSONObject("result").getJSONObject(
												user.getUsername());
										user.setHeader(realObj.getString("avatar"));
										user.setNickName(realObj.getString("name"));
										ChatMemeryHelper.addData(user.getUsername(), realObj.getString("avatar"),
												realObj.getString("name"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailureProxy(int statusCode, Header[] headers, byte[] responseBody,
									Throwable error) {
							}
						});
				// Anything but A–Z, a phone number's digit for one, goes under "#"; an empty name
				// sorts by the user name, since an empty pinyin has no first letter.
				String sortString = characterParser.getSpelling(TextUtils.isEmpty(user.getNickName()) ? user.getUsername() : user.getNickName()).substring(0, 1).toUpperCase();
				// For "张三" the spelling is "zhangsan", so the letter is "Z". A name starting "138"
				// gives "1", which goes under "#".
				user.setSortLetters(sortString.matches("[A-Z]") ? sortString : "#");
				result.add(user);
			}
			// Sorted by letter only. The sort is stable, so contacts with the same letter keep the
			// order they were read in.
			Collections.sort(result, pinyinComparator);
			return result;
		}

		@Override
		protected void onPostExecute(List<User> result) {
			// Replaced on the UI thread, where the adapter also reads it.
			mListData.clear();
			mListData.addAll(result);
			mAdapter.notifyDataSetChanged();
			// The badge shows whether invites are waiting.
			User newFriends = BangApplication.getApplication().getContactList().get("item_new_friends");
			if (newFriends != null && newFriends.getUnreadMsgCount() > 0) {
				mTxvCount.setVisibility(View.VISIBLE);
				mTxvCount.setText(newFriends.getUnreadMsgCount() + "");
			} else {
				mTxvCount.setVisibility(View.GONE);
			}
		}
	}

	private static class ViewHolder {
		RoundImageView imgHead;
		TextView tvTitle;
		TextView tvLetter;
	}

	/**
	 * Contact rows, a letter heading over the first contact of each letter.
	 */
	private class SortAdapter extends BaseAdapter implements SectionIndexer {
		private Context mContext;

		public SortAdapter(Context mContext) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			User mContent = mListData.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_list_item, null);
				holder = new ViewHolder();
				// The item layout holds a SlideView, and the row's content layout is set into it.
				// The letter heading is looked up on the outer item view.
				SlideView slideView = (SlideView) convertView.findViewById(R.id.slideview);
				View view = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_list_item_slideview, null);
				slideView.setContentView(view);
				holder.imgHead = (RoundImageView) view.findViewById(R.id.head_image);
				holder.tvTitle = (TextView) view.findViewById(R.id.name);
				holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A row is the first of its letter when the first position with that letter is the row
			// itself. With letters A, A, B, position 1 maps to section 'A' (65), whose first
			// position is 0, so its heading is hidden.
			if (position == getPositionForSection(getSectionForPosition(position))) {
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(mContent.getSortLetters());
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
			holder.tvTitle.setText(mContent.getNickName());
			mImageLoader.displayImage(mContent.getHeader(), holder.imgHead);
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Linear scan for the first contact whose sort letter has this char code; returns -1
			// when none does.
			for (int i = 0; i < getCount(); i++) {
				if (mListData.get(i).getSortLetters().charAt(0) == sectionIndex) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The first char of the sort letter as an int; for example, 'B' gives 66.
			return mListData.get(position).getSortLetters().charAt(0);
		}
	}
}

