/*
 * Backs up the phone's contacts to a server and restores them from it. A backup click shows a
 * dialog, disables both action rows, builds a JSON string of every contact on a worker thread,
 * then uploads it from the UI thread. A restore click downloads a ContactBean and writes each
 * contact into the contacts provider on another worker thread. While either request runs, both
 * rows stay unclickable until its callback turns them back on. A successful upload stores the
 * server's backup time in preferences, and init shows that time the next time the screen opens.
 */
package com.quanomex.wqh.setting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.shop.DateUtils;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import java.util.List;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 备份联系人
 *
 */
public class BackupContactActivity extends Activity implements View.OnClickListener {
	
	private ProgressBar progressBar;
	private View backupLayout;
	private TextView backupTimeView;
	/**
	 * Set to this in init; the anonymous callbacks use it both as a Context and as the click
	 * listener they re-register.
	 */
	private BackupContactActivity context;
	private LoadingDialog loadingDialog;
	private View recoverLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_contract);
		init();
	}

	private void init() {
		context=this;
		loadingDialog=new LoadingDialog(context);
		TitleBar title=(TitleBar) findViewById(R.id.titlebar);
		title.setTitle(R.string.backup_contact);
		title.setLeftIcon(R.drawable.titlebar_back_white_2);
		// The back icon is routed to onClick, where it falls into the final else branch and closes
		// the screen.
		title.setLeftOnClickListener(this);
		progressBar= (ProgressBar) findViewById(R.id.progressbar_loading);
		backupLayout=findViewById(R.id.linearlayout_backup);
		backupLayout.setOnClickListener(this);
		recoverLayout=findViewById(R.id.linearlayout_recover);
		recoverLayout.setOnClickListener(this);
		backupTimeView=(TextView) findViewById(R.id.textview_backup_time);
		String time=MyPreference.getInstance(this).getBackupTime();
		if (!TextUtils.isEmpty(time)) {
			// The stored time is a decimal string of seconds, and it is turned into a millisecond
			// string before formatting, so "1600000000" becomes "1600000000000".
			backupTimeView.setText("上次备份时间："+DateUtils.getStrTime2(Long.valueOf(time)*1000+""));
		}else {
			getNetTime();
		}
	}

	private void getNetTime() {
	}

	@Override
	public void onClick(View v) {
		// Three views are registered to this listener: the backup row, the restore row and the
		// title bar's left icon, which is the only case the else branch handles.
		if (v.getId()==R.id.linearlayout_backup) {
			loadingDialog.setMsg("正在备份...");
			loadingDialog.show();
			// Disabling both rows keeps a second backup or restore from starting before the first
			// request's callback turns them back on.
			backupLayout.setClickable(false);
			recoverLayout.setClickable(false);
			startThread();
		}
		else if (v.getId()==R.id.linearlayout_recover) {
			backupLayout.setClickable(false);
			recoverLayout.setClickable(false);
			loadingDialog.setMsg("正在恢复...");
			loadingDialog.show();
			downLoadContacts();
		}
		else {
			finish();					
		}
	}

	
	
	/**
	 * Reading every contact and its phones runs off the main thread, and the upload is then
	 * started back on the UI thread, where its callbacks touch views.
	 */
	private void startThread(){
		Thread t=new Thread(){
			// Carries the finished JSON from the worker thread to the Runnable posted to the UI
			// thread.
			private String contacts;

			@Override
			public void run() {
				contacts=getContacts(context);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						upLoadContacts(contacts);
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Adds the whole contact JSON as the "contacts" parameter on top of the default request
	 * parameters.
	 */
	private void upLoadContacts(String contacts) {
		RequestParams param=HttpUtils_2.constructDefaultParam(this);
		param.put("contacts", contacts);
		HttpUtils_2.post(InterFaceUrls.UPLOAD_CONTACTS, param, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				System.out.println(response.toString());
				ContactBean bean=AppUtils.getBean(response.toString(), ContactBean.class);
				Utils.dismissDialog(loadingDialog);
				// When state is not 1, the stored and shown time stay as they were, but the rows
				// are still turned back on.
				if (bean.state==1) {
					// Stored as seconds in the same form that init reads back.
					MyPreference.getInstance(context).putBackupTime(bean.time);
					backupTimeView.setText("上次备份时间："+DateUtils.getStrTime2(Long.valueOf(bean.time)*1000+""));
				}
				backupLayout.setClickable(true);
				recoverLayout.setClickable(true);
				backupLayout.setOnClickListener(context);
				recoverLayout.setOnClickListener(context);
			}
			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressBar.setVisibility(View.GONE);
				IToastUtils.showMsg(BackupContactActivity.this, "上传失败！");	
				backupLayout.setClickable(true);
				recoverLayout.setClickable(true);
				backupLayout.setOnClickListener(context);
				recoverLayout.setOnClickListener(context);
				Utils.dismissDialog(loadingDialog);
			}
		});
		
		
	}
	
	/**
	 * Sends only the default parameters. A reply with state 1 and a non-null result starts the
	 * restore, and any other reply shows the server's msg.
	 */
	private void downLoadContacts() {
		RequestParams param=HttpUtils_2.constructDefaultParam(this);
		HttpUtils_2.post(InterFaceUrls.DOWNLOAD_CONTACTS, param, new JsonHttpResponseHandlerProxy() {
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				System.out.println(response.toString());
				ContactBean  bean=AppUtils.getBean(response.toString(), ContactBean.class);
				if (bean.state==1 && bean.result!=null) {
					try {
						addContacts(bean.result);
						setView();
					} catch (Exception e) {
						e.printStackTrace();
					}		
				}else {
					IToastUtils.showMsg(context, bean.msg);
					backupLayout.setClickable(true);
					recoverLayout.setClickable(true);
				}
				Utils.dismissDialog(loadingDialog);
			}
			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(BackupContactActivity.this, "上传失败！");	
				backupLayout.setClickable(true);
				recoverLayout.setClickable(true);
				backupLayout.setOnClickListener(context);
				recoverLayout.setOnClickListener(context);
				Utils.dismissDialog(loadingDialog);
			}
		});
	}

	/**
	 * Each contact becomes a new raw contact. The code does not look for existing entries, so
	 * restoring twice inserts every contact twice. One ContentValues object is cleared and reused
	 * for each row.
	 */
	private void addContacts(final List<ContactBean.Contact> result) {
		new Thread(){
			public void run() {
				for(ContactBean.Contact contact:result){
					ContentValues values = new ContentValues();  
					// Inserting an empty row creates the raw contact, and parseId reads its id
					// from the returned Uri so the name and phone rows can refer to it.
					Uri rawContactUri = BackupContactActivity.this.getContentResolver().insert(  
					        RawContacts.CONTENT_URI, values);  
					long rawContactId = ContentUris.parseId(rawContactUri);  
					String name=contact.name;
					// Only an exact empty string skips the name row, so a null name still gets a
					// row with a null given name.
					if (!"".equals(name)) {
					    values.clear();  
					    values.put(StructuredName.RAW_CONTACT_ID, rawContactId);  
					    values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);  
					    values.put(StructuredName.GIVEN_NAME, name);  
					    getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);  
					}
					List<ContactBean.Number> numbers=contact.numbers;
					// Each non-null entry becomes its own phone data row linked to the same raw
					// contact id.
					for(ContactBean.Number number:numbers){
						if (number != null) {
						    values.clear();
						    values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID,
						              rawContactId);      
						    //内容类型  
						    values.put(android.provider.ContactsContract.Data.MIMETYPE,
						              Phone.CONTENT_ITEM_TYPE);  
						    // 电话  
						    values.put(Phone.NUMBER, number.number);  
						    // 电话类型  
						    values.put(Phone.TYPE, Phone.TYPE_MOBILE);  
						    BackupContactActivity.this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);  
						}
					}
					}
			}}.start();
	}

	/**
	 * Runs on the UI thread after addContacts has started its worker thread. It shows the success
	 * message and turns both rows back on.
	 */
	protected void setView() {
		IToastUtils.showMsg(context, "恢复成功！");
		backupLayout.setClickable(true);
		recoverLayout.setClickable(true);
		backupLayout.setOnClickListener(context);
		recoverLayout.setOnClickListener(context);
	}

	/**  
	 *  
	 * @param context 上下文  
	 * @return 获取通讯录列表  
	 */  
	public String getContacts(Context context) { 
		// The result is hand-built JSON: a "[" then one object per contact, each with a "numbers"
		// array of {"number": ...} objects. With no contacts the output is "[]".
		StringBuilder sb = new StringBuilder();
		// The first contact's "{" is opened here, and each later contact is opened by the "},{"
		// written after the contact before it.
		sb.append("[{");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,
		                null, null);
		// Example: contact A with numbers 1 and 2, then contact B with no number, gives
		// [{"name":"A","numbers":[{"number":"1"},{"number":"2"}]},{"name":"B","numbers":[{}]}].
		if (cursor.moveToFirst()) {
		   do {
		           // 1 获取联系人的ID    
		           String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));    
		           // 2 获取联系人的Name    
		           String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		           // JSONObject.quote adds the surrounding quotes and escapes the name, so quotes
		           // or backslashes in it keep the JSON valid.
		           sb.append("\"name\":"+JSONObject.quote(name)+",\"numbers\":[{");
		           // 3 查询此人的电话号码    
		           Cursor phones = resolver.query(Phone.CONTENT_URI, null,
		                     Phone.CONTACT_ID + " = " + contactId, null, null);
		           while (phones.moveToNext()) {
		        	   String phoneNumber = phones.getString(phones.getColumnIndex(Phone.DATA1));
		        	   sb.append("\"number\":"+JSONObject.quote(phoneNumber));
		        	   // The isLast check writes separators only between numbers, so no trailing
		        	   // comma appears. The last number closes both its object and the array.
		        	   if (!phones.isLast()) {
		        		   sb.append("},{");
		        	   }else {
		        		   sb.append("}]");
		        	   }
		           }
		           // 没有号码时也要闭合numbers数组
		           if (phones.getCount() == 0) {
		        	   // With no phones, the "{" opened after "numbers":[ is closed at once, so
		        	   // the array holds one empty object.
		        	   sb.append("}]");
		           }
		           phones.close();
		   		// The contacts are separated the same way as the numbers: "},{" between them and a
		   		// single "}" after the last.
		   		if (!cursor.isLast()) {
					sb.append("},{");
				}else {
					sb.append("}");
				}
		        } while (cursor.moveToNext());
		   } else {
		        // No contact opens an object, so the "{" after the "[" goes.
		        sb.deleteCharAt(1);
		   }
		cursor.close();
		// Closes the outer array in both branches.
		sb.append("]");
		return sb.toString(); 
		}
}
