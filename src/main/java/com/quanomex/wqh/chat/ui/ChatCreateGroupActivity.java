/*
 * Lets the user name a new group chat, pick contacts for it, and create it. On start, a background
 * task reads the app's contact list and fetches each contact's avatar and name. It gives each
 * contact a sort letter from the pinyin of that name and hands the sorted list to the adapter. The
 * adapter draws letter headers, the side bar jumps to a letter, and check boxes record picked
 * usernames in changeMember. Saving creates a public group through EMGroupManager on a worker
 * thread, then posts its id and name to the backend, and the screen closes with RESULT_OK only
 * when the backend answers state 1.
 */
package com.quanomex.wqh.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ui.widget.CharacterParser;
import com.quanomex.wqh.chat.ui.widget.PinyinComparator;
import com.quanomex.wqh.chat.ui.widget.SideBar;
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
import java.util.Collections;
import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建群聊
 *
 */
public class ChatCreateGroupActivity extends BaseActivity{
	/**
	 * True when the intent carries no groupId extra; it is set only in onCreate.
	 */
	protected boolean isCreatingNewGroup;
	private TitleBar mTitleBar;
    private EditText mEditText;
    private LoadingDialog mLoadingDialog;
    
    private ListView mListView;
	private PickContactAdapter contactAdapter;
	/**
	 * The adapter holds this same list instance, so the load task clears and refills it in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<User> alluserList;
	private SideBar mSideBar;
	private ImageLoader mImageLoader;
	/**
	 * Usernames of the checked contacts. Rows are recycled, so this list, not the CheckBox views,
	 * decides what is checked; save reads it through getToBeAddMembers.
	 */
	private List<String> changeMember;
	private CharacterParser characterParser = CharacterParser.getInstance();
	private PinyinComparator pinyinComparator = new PinyinComparator();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "ChatCreateGroupActivity");
		setContentView(R.layout.chat_new_group_activity);

		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChatCreateGroupActivity.this.finish();
			}
		});
		mEditText = (EditText) findViewById(R.id.edt_create_name);
		mListView = (ListView) findViewById(R.id.listview);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mTitleBar.setRightTextCharSequence("确定");
		mTitleBar.setRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtil.d("ChatCreateGroupActivity", "method save is running");
				save();
			}
		});
		mImageLoader = ImageLoader.getInstance();
		changeMember = new ArrayList<String>();
		// No groupId extra means the screen is creating a new group.
		String groupId = getIntent().getStringExtra("groupId");
		if (groupId == null)
			isCreatingNewGroup = true;
		alluserList = new ArrayList<User>();
		contactAdapter = new PickContactAdapter(this, alluserList);
		mListView.setAdapter(contactAdapter);
		mLoadingDialog = new LoadingDialog(this);
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// The letter's char code is passed as the section; the adapter answers -1 when no
				// contact sorts under that letter, for example touching "Q" with no Q contacts,
				// and the list then stays where it is.
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the row's CheckBox fires the listener set in getView, which keeps
				// changeMember in step with the tap.
				CheckBox checkBox = ((CheckBox) view.findViewById(R.id.preference_child_checkbox));
				checkBox.toggle();
			}
		});
		// The argument is not read by doInBackground.
		new ChatCreateGroupTask().execute(1);
	}



	/**
	 * synchronized covers only the check and the thread start; the group creation runs after this
	 * method has returned.
	 */
	public synchronized void save() {
		String st1 = mEditText.getText().toString();
		// A name of only spaces, such as "   ", trims to empty and is rejected.
		if (st1 == null || "".equals(st1.trim())) {
			IToastUtils.showMsg(this, "群名字不能为空");
			return;
		}

		mLoadingDialog.setMsg("正在创建群组");
		mLoadingDialog.show();
		getResources().getString(R.string.Is_to_create_a_group_chat);
		// Prefix for every failure toast below, followed by the error message.
		final String st3 = getResources().getString(
				R.string.Failed_to_create_groups);
		new Thread(new Runnable() {
			public void run() {
				// The name is read again on the worker thread and trimmed, so the group gets the
				// trimmed name.
				String groupName = mEditText.getText().toString().trim();
				// A snapshot of the picked usernames; with nothing picked this is an empty array.
				String[] members = getToBeAddMembers().toArray(new String[0]);
				try {
					// The backend request below runs only after this call returns, and it uses the
					// id the chat server assigned; a failure here throws EaseMobException and
					// skips the backend step.
					EMGroup emGroup = EMGroupManager.getInstance().createPublicGroup(groupName, "", members, true);
					final String groupId = emGroup.getGroupId();
					// 请求后台创建
                    RequestParams requestParam = HttpUtils_2.constructDefaultParam(ChatCreateGroupActivity.this);
                    requestParam.put("group_id", groupId);
                    requestParam.put("name", groupName);
                    // Each callback routes its dialog and toast work through runOnUiThread, so it
                    // does not depend on which thread runs the callback.
                    HttpUtils_2.postSync(InterFaceUrls.CREATE_CHAT_GROUP, requestParam, new AsyncHttpResponseHandlerProxy() {

						@Override
						public void onFailureProxy(int statusCode, Header[] headers, byte[] responseBody, final Throwable error) {
							runOnUiThread(new Runnable() {
								public void run() {
									Utils.dismissDialog(mLoadingDialog);
									IToastUtils.showMsg(ChatCreateGroupActivity.this, st3 + error.getMessage());
								}
							});
						}

						@Override
						public void onSuccessProxy(int statusCode, Header[] headers, byte[] responseBody) {
						    try {
                                String responseText = new String(responseBody, "UTF-8");
                                JSONObject paramObj = new JSONObject(responseText);
                                // Only state 1 counts as success; any other value shows a generic
                                // error, and a missing state key throws a JSONException that the
                                // catch below handles.
                                if (paramObj.getInt("state") == 1) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utils.dismissDialog(mLoadingDialog);
                                            IToastUtils.showMsg(ChatCreateGroupActivity.this, "创建成功");
                                            // The result is set before finish so the calling
                                            // screen receives RESULT_OK.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Utils.dismissDialog(mLoadingDialog);
                                            IToastUtils.showMsg(ChatCreateGroupActivity.this, "请求出错");
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Utils.dismissDialog(mLoadingDialog);
                                        IToastUtils.showMsg(ChatCreateGroupActivity.this, st3 + e.getMessage());
                                    }
                                });
                            }
						}
                    });
				} catch (final EaseMobException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.dismissDialog(mLoadingDialog);
							IToastUtils.showMsg(ChatCreateGroupActivity.this,
									st3 + e.getLocalizedMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns a new list copied from changeMember, so later check changes do not alter the members
	 * already handed to save.
	 */
	private List<String> getToBeAddMembers() {
		List<String> members = new ArrayList<String>();

		for (String username : changeMember) {
			LogUtil.d("ChatCreateGroupActivity", "username : " + username);
			members.add(username);
		}
		LogUtil.d("ChatCreateGroupActivity", "changeMember.length : " + changeMember.size());
		LogUtil.d("ChatCreateGroupActivity", "members.length : " + members.size());
		return members;
	}

	/**
	 * 通讯录listview的adpter
	 */
	private class PickContactAdapter extends BaseAdapter implements SectionIndexer{
		/**
		 * The activity's alluserList, shared so that clearing and refilling it shows up here after
		 * notifyDataSetChanged.
		 */
		private List<User> list = null;
		private Context mContext;
		public PickContactAdapter(Context mContext, List<User> list) {
			this.mContext = mContext;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public User getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view tag, so every field of a reused
		 * row is set again below.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			User mContent = list.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_new_group_activity_list_item, null);
				holder = new ViewHolder();
				holder.checkbox = ((CheckBox) convertView.findViewById(R.id.preference_child_checkbox));
				holder.tvLetter = (TextView) convertView
						.findViewById(R.id.catalog);
				holder.headImage = (RoundImageView) convertView.findViewById(R.id.avatar);
				holder.txvName = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				// A header appears only on the first row of a letter group, which works because
				// the list is sorted and each letter's rows are contiguous; for rows A, A, B, rows
				// 0 and 2 show headers.
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter
						.setText(mContent.getSortLetters());
			} else {
				holder.tvLetter.setVisibility(View.GONE);
			}
			final String username = mContent.getUsername();
			holder.txvName.setText(mContent.getNickName());
			// The avatar URL comes from the header field that the load task fills from the
			// backend.
			mImageLoader.displayImage(mContent.getHeader(), holder.headImage);
			// 复用的checkbox先解除旧的监听，避免改动上一个联系人的选中状态
			holder.checkbox.setOnCheckedChangeListener(null);
			// 根据changeMember来设置checkbox的选中状况
			holder.checkbox.setChecked(changeMember.contains(username));
			// The listener captures this row's username and adds it only when absent, so
			// changeMember never holds a duplicate.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						if(!changeMember.contains(username)) {
							LogUtil.e("ChatCreateGroupActivity", "add to members");
							changeMember.add(username);
							for (String name : changeMember) {
								LogUtil.e("ChatCreateGroupActivity", "name : " + name);
							}
						}
					} else {
						if(changeMember.contains(username)){
							LogUtil.e("ChatCreateGroupActivity", "remove to members");
							// remove(Object) drops the matching username string, not an index.
							changeMember.remove(username);
							for (String name : changeMember) {
								LogUtil.e("ChatCreateGroupActivity", "name : " + name);
							}
						}
					}
				}
				
			});
			
			return convertView;
		}
		
		@Override
		public Object[] getSections() {
			// Sections are char codes rather than indices into an array, so no section array is
			// provided.
			return null;
		}
		
		@Override
		public int getPositionForSection(int sectionIndex) {
			// A linear scan for the first row whose upper-cased sort letter equals the code; for
			// 'B' (66) it returns the index of the first B contact. getView calls it for every row
			// it draws.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = list.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}

			return -1;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			// Returns the sort letter's char code without upper-casing; the load task stores only
			// A–Z or "#", so it matches getPositionForSection.
			return list.get(position).getSortLetters().charAt(0);
		}
		
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	private static class ViewHolder {
		RoundImageView headImage;
		TextView tvLetter;
		CheckBox checkbox;
		TextView txvName;
	}
	

	/**
	 * Builds the contact list off the UI thread, one backend request per contact, and hands back
	 * the list for sorting.
	 */
	private class ChatCreateGroupTask extends SafeAsyncTask<Integer, Integer, List<User>>{

		@Override
		protected List<User> doInBackground(Integer... paramsInteger) {
			List<User> result = new ArrayList<User>();
			// The User objects from the app's contact map are changed in place, so the nickname,
			// avatar and sort letter set here stay on them.
			for (final User user : BangApplication.getApplication().getContactList().values()) {
				// Skips the two list entries whose usernames are item_new_friends and item_groups.
				if((!user.getUsername().equals("item_new_friends")) & (!user.getUsername().equals("item_groups")))
				{
					// The username is the default nickname and stays so unless the backend returns
					// a name.
					user.setNickName(user.getUsername());
					RequestParams requestParams = HttpUtils_2.constructDefaultParam(ChatCreateGroupActivity.this);
					// The array holds only this one username, giving one request per contact.
					JSONArray jsonArray = new JSONArray();
                    jsonArray.put(user.getUsername());
                    requestParams.put("phoneArray", jsonArray.toString());
					// The pinyin below is computed from the nickname right after this call, so a
					// backend name is used for sorting only if this callback has run by then.
					HttpUtils_2.postSync(InterFaceUrls.GET_USERINFO_BY_PHONE, requestParams, new AsyncHttpResponseHandlerProxy() {

						@Override
						public void onFailureProxy(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

						}

						@Override
						public void onSuccessProxy(int statusCode, Header[] headers, byte[] responseBody) {
							try {
                                String responseText = new String(responseBody, "UTF-8");
                                JSONObject paramObj = new JSONObject(responseText);
                                if (paramObj.getInt("state") == 1) {
                                    JSONObject obj = paramObj.getJSONObject("result");
                                    // The result object is keyed by username, so each contact
                                    // reads its own entry.
                                    JSONObject realObj = obj.getJSONObject(user.getUsername());
                                    user.setHeader(realObj.getString("avatar"));
                                    user.setNickName(realObj.getString("name"));
                                }
                            } catch (Exception e) {
                                // A parse error leaves the username nickname in place and the
                                // contact still appears in the list.
                                e.printStackTrace();
                            }
						}
					});
					String pinyin = characterParser.getSpelling(!TextUtils.isEmpty(user.getNickName()) ? user.getNickName() : user.getUsername());
					// Only the first character of the pinyin decides the section. Any value
					// outside A–Z, such as a digit or a symbol, is grouped under "#". An empty
					// name falls back to the username above, since an empty pinyin would throw here.
					String sortString = pinyin.substring(0, 1).toUpperCase();
					if (sortString.matches("[A-Z]")) {
						user.setSortLetters(sortString.toUpperCase());
					} else {
						user.setSortLetters("#");
					}
					result.add(user);
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Empties the shared list before a fresh load so contacts are not listed twice.
			alluserList.clear();
		}

		@Override
		protected void onPostExecute(List<User> result) {
			// Sorting before the list is filled keeps each letter's rows together, which the
			// headers and the side bar jump both need.
			Collections.sort(result, pinyinComparator);
			alluserList.addAll(result);
			// The adapter holds alluserList itself, so notifying it redraws the new contacts.
			contactAdapter.notifyDataSetChanged();
		}
	}
}
