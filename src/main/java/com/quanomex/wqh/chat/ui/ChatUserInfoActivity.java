/*
 * Shows one contact's profile and offers actions on it. The profile comes from a ChatUserInfoBean
 * passed under chatuserInfo or, when absent, from a post to the user info endpoint for targetTel.
 * Either path ends in a MSG_WHAT_LOAD_INFO message to mUIHandler, which fills the views from
 * mBean. The isFriend extra picks which of two button layouts is shown, and each button opens a
 * chat or calls the contact SDK, then closes the screen.
 */
package com.quanomex.wqh.chat.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.R;
import com.quanomex.wqh.chat.ChatUserInfoBean;
import com.quanomex.wqh.chat.ui.widget.ChatUserInfoItem;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.LogUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人好友信息
 *
 */
public class ChatUserInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final int MSG_WHAT_LOAD_INFO = 0;
	private TitleBar mTitleBar;
	private ImageLoader mImageLoader;
	private RoundImageView mHead;
	private TextView mName,mSummary;
	private ImageView mSex;
	private ChatUserInfoItem mUserInfoItem1,mUserInfoItem2,mUserInfoItem3,mUserInfoItem4,mUserInfoItem5;
	private LinearLayout mLayoutStranger,mLayoutFriend;
	private Button mButton1,mButton2,mButton3,mButton4,mButton5;
	/**
	 * From the isFriend extra, false if missing; only used to choose the visible button layout.
	 */
	private boolean isFriend;
	/**
	 * Filled from the intent or the lookup response; the handler and every button read it, so it
	 * must be set before they run.
	 */
	private ChatUserInfoBean mBean;
	/**
	 * Phone number used both as the request key and as the key of the matching entry in the
	 * response.
	 */
	private String targetTel;
	
	private JsonHttpResponseHandlerProxy responseHandlerProxy = new JsonHttpResponseHandlerProxy() {
		@Override
		public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
			try {
				int state = response.getInt("state");
				System.out.println(response.toString());
				if (state == 1) {
					JSONObject jsonObj = response.getJSONObject("result");
					// The response nests the profile under the phone, as in
					// {"state":1,"result":{"<targetTel>":{...}}}.
					JSONObject paramObj = jsonObj.getJSONObject(targetTel);
					Gson gson=new Gson();
					
					mBean=gson.fromJson(paramObj.toString(), ChatUserInfoBean.class);
					// The phone is stored as the count, which the summary shows and the buttons
					// use as the chat and contact id.
					mBean.setCount(targetTel);
					// Views are updated through mUIHandler, which was created on the activity's
					// thread, so the update runs there.
					mUIHandler.sendEmptyMessage(MSG_WHAT_LOAD_INFO);
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0, "ChatUserInfoActivity");
		
		setContentView(R.layout.chat_userinfo_activity);
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mHead = (RoundImageView) findViewById(R.id.head);
		mName = (TextView) findViewById(R.id.name);
		mSex = (ImageView) findViewById(R.id.sex);
		mSummary = (TextView) findViewById(R.id.summary);

		mUserInfoItem1 = (ChatUserInfoItem) findViewById(R.id.setting_info_item1);
		mUserInfoItem2 = (ChatUserInfoItem) findViewById(R.id.setting_info_item2);
		mUserInfoItem3 = (ChatUserInfoItem) findViewById(R.id.setting_info_item3);
		mUserInfoItem4 = (ChatUserInfoItem) findViewById(R.id.setting_info_item4);
		mUserInfoItem5 = (ChatUserInfoItem) findViewById(R.id.setting_info_item5);

		mLayoutStranger = (LinearLayout) findViewById(R.id.layout_stranger);
		mLayoutFriend = (LinearLayout) findViewById(R.id.layout_friend);
		
		mButton1 = (Button) findViewById(R.id.btn_bottom_1);
		mButton2 = (Button) findViewById(R.id.btn_bottom_2);
		mButton3 = (Button) findViewById(R.id.btn_bottom_3);
		mButton4 = (Button) findViewById(R.id.btn_bottom_4);
		mButton5 = (Button) findViewById(R.id.btn_bottom_5);
		isFriend=getIntent().getBooleanExtra("isFriend", false);
		LogUtil.e("cc","isFriend in ChatUserInfoActivity : "+isFriend);
		targetTel=getIntent().getStringExtra("targetTel");
		// A bean passed in the intent skips the network request.
		if(getIntent().getSerializableExtra("chatuserInfo")!=null){
			mBean=(ChatUserInfoBean)getIntent().getSerializableExtra("chatuserInfo");
		}
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mButton4.setOnClickListener(this);
		mButton5.setOnClickListener(this);
		
		mImageLoader = ImageLoader.getInstance();
		
		mTitleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(mBean!=null){
			mUIHandler.sendEmptyMessage(MSG_WHAT_LOAD_INFO);
		}
		else{
			fillData();
		}
		
		
	}
	/**
	 * Sends targetTel as a one-element JSON array under phoneArray; the reply arrives in
	 * responseHandlerProxy.
	 */
	private void fillData(){
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(targetTel);
		params.put("phoneArray", jsonArray.toString());
		HttpUtils_2.post(InterFaceUrls.GET_USERINFO_BY_PHONE, params , responseHandlerProxy);

		
	}
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@SuppressLint("NewApi")
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WHAT_LOAD_INFO:
				mImageLoader.displayImage(mBean.getAvatar(), mHead);
				mName.setText(mBean.getName());
				// A sex of 1 shows the male icon; any other value shows the female icon.
				mSex.setImageResource(mBean.getSex()==1? R.drawable.setting_main_sex_male:R.drawable.setting_main_sex_female);
				mSummary.setText("微企汇号："+mBean.getCount());
				
				mUserInfoItem1.setSummaryText(mBean.getArea());
				// Company and job fall back to the placeholder through getStringBy; area and club
				// are shown as given.
				mUserInfoItem2.setSummaryText(getStringBy(mBean.getCompany()));
				mUserInfoItem3.setSummaryText(getStringBy(mBean.getJob()));
				mUserInfoItem4.setSummaryText(mBean.getClub());
				
				// Status is compared as a string. For "1" the success text is set and then
				// replaced by the bang value; "0" gets the not-reviewed text; anything else, null
				// included, gets the failed text.
				if("1".equals(mBean.getStatus())){
					mUserInfoItem5.setSummaryText("审核成功");
					mUserInfoItem5.setSummaryText(mBean.getBang());
				}else if("0".equals(mBean.getStatus())){
					mUserInfoItem5.setSummaryText("未审核");
				}else{
					mUserInfoItem5.setSummaryText("审核失败");
				}
				// A friend gets layout_stranger shown and layout_friend hidden; a non-friend gets
				// the reverse.
				if(isFriend){
					mLayoutFriend.setVisibility(View.GONE);
					mLayoutStranger.setVisibility(View.VISIBLE);
				}else{
					mLayoutFriend.setVisibility(View.VISIBLE);
					mLayoutStranger.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Returns the placeholder text for null or empty input, otherwise the input unchanged.
	 */
	private String getStringBy(String string){
		if(TextUtils.isEmpty(string)){
			string="未填写";
		}
		return string;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Buttons 1 and 5 both open ChatActivity with the stored count as userId.
		case R.id.btn_bottom_1:

			startActivity(new Intent(this, ChatActivity.class).putExtra("userId", mBean.getCount()));
			break;

		case R.id.btn_bottom_2:
			try {
				// A contact SDK failure shows a failure toast and keeps the screen open.
				EMContactManager.getInstance().deleteContact(mBean.getCount());
			} catch (EaseMobException e) {
				IToastUtils.showMsg(ChatUserInfoActivity.this, "操作失败");
				return;
			}
			break;
		case R.id.btn_bottom_3:
			try {
				EMContactManager.getInstance().addUserToBlackList(mBean.getCount(), true);
			} catch (EaseMobException e) {
				IToastUtils.showMsg(ChatUserInfoActivity.this, "操作失败");
				return;
			}
			break;
		case R.id.btn_bottom_5:
			startActivity(new Intent(this, ChatActivity.class).putExtra("userId", mBean.getCount()));
			break;
		case R.id.btn_bottom_4:
			try {
				// Sends a contact request with a null reason string.
				EMContactManager.getInstance().addContact(mBean.getCount(), null);
			} catch (EaseMobException e) {
				IToastUtils.showMsg(ChatUserInfoActivity.this, "操作失败");
				return;
			}
			break;

		default:
			break;
		}
		// Reached for every click that did not fail, and the screen is then closed.
		IToastUtils.showMsg(ChatUserInfoActivity.this, "操作成功");
		finish();
		
	}
	
	
}
