/*
 * Shows one charity campaign. If the intent carries an id, onCreate fetches the campaign from the
 * server; otherwise it takes the Result that CharitiesActivity holds. Both paths store it in
 * result and call fillView, which fills the texts, enables the donate button only while goal >=
 * current, and adds one row per user with an avatar loaded on a background thread and cropped to a
 * circle. The title bar's share icon opens ShareDialog, which sends the title and detailUrl plus
 * id by SMS or WeChat. These share paths read result, so they do nothing useful until it is set.
 */
package com.quanomex.wqh.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.AppUtils;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CharitiesDetailActivity extends Activity implements View.OnClickListener{

	private TextView name,currentAmount,targetAmount,time,description;
	/**
	 * The activity itself. It is set first in init so that inflation, toasts and ShareDialog have
	 * a context.
	 */
	private CharitiesDetailActivity context;
	private ImageView headImage;
	private ImageLoader instance;
	private LinearLayout persons;
	private ShareDialog mShareDialog;
	private IWXAPI api;
	/**
	 * Stays null until the detail arrives from the server or from CharitiesActivity. The share
	 * listener checks it before opening the dialog.
	 */
	private CharitiesBean.Result result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charities_detail);
		init();
		// -1 means the extra is absent. The screen then shows the Result that CharitiesActivity
		// already holds instead of requesting one.
		int id = getIntent().getIntExtra("id", -1);
		if(id!=-1){
			getNetData(id);
		}else{		
			getData();
		}
	}
	
	private void getNetData(int id) {
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("id", id);
		HttpUtils_2.post(InterFaceUrls.CHARITIES_DETAIL, params, new JsonHttpResponseHandlerProxy(){

			@Override
			public void onSuccessProxy(int statusCode, Header[] headers,
					JSONObject response) {
				System.out.println(response.toString());
				// The detail response is wrapped in CharitiesInfoBean, and the campaign itself
				// sits in its info field. Any state other than 1 leaves the screen empty with no
				// toast.
				CharitiesInfoBean bean = AppUtils.getBean(response.toString(), CharitiesInfoBean.class);
				if(bean.state==1){
					result = bean.info;
					fillView(result);
				}
			}

			@Override
			public void onFailureProxy(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IToastUtils.showMsg(context, "获得网络数据失败！");
			}
		});
	}

	private void getData() {
		result = CharitiesActivity.getResult();
		fillView(result);
	}

	private void fillView(CharitiesBean.Result result2) {
		name.setText(result2.title);
		instance = ImageLoader.getInstance();
		instance.displayImage(result2.pic, headImage);
		currentAmount.setText(result2.current_amount);
		targetAmount.setText(result2.goal_amount);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ");
		// created_at holds seconds since the epoch, so it is multiplied by 1000 for Date. For
		// example, "1500000000" becomes 1500000000000 ms. A non-numeric string throws
		// NumberFormatException.
		String date = sdf.format(new Date(Long.valueOf(result2.created_at)*1000));
		time.setText(date);
		description.setText(result2.content);
		View view = findViewById(R.id.btn_juanzeng);
		// The button stays active while the goal is not exceeded. With goal "5000", current "5000"
		// still allows a donation, and current "5001" greys the button out.
		if(Long.valueOf(result2.goal_amount)>=Long.valueOf(result2.current_amount)){
			view.setOnClickListener(this);
		}else{
			view.setClickable(false);
			view.setBackgroundResource(R.drawable.btn_style_gray_normal);
		}
		showPerson(result2.users);
	}

	@SuppressLint("NewApi")
	private void showPerson(List<CharitiesBean.User> users) {
		// Clears earlier rows so that a repeated fillView does not duplicate the list.
		persons.removeAllViews();
		for (CharitiesBean.User user : users) {
			final View v = View.inflate(context, R.layout.item_person, null);
			final ImageView iv = (ImageView)v.findViewById(R.id.circle_head);
			System.out.println(user.avatar);
			// The bitmap arrives later on the UI thread, so the null return is ignored.
			getHttpBitmap(user.avatar,iv);
			TextView tv = (TextView)v.findViewById(R.id.textview_name);
			System.out.println(user.name);
			tv.setText(user.name);
			persons.addView(v);
		}
		
	}
	
	 /**
	  * Always returns null at once. The picture is set into iv from a background thread through
	  * runOnUiThread once download and decoding finish.
	  */
	 public Bitmap getHttpBitmap(final String url,final ImageView iv){
		  
	      new Thread(){
	        // Kept as a field of the thread so that the posted Runnable can read it.
	        Bitmap bitmap = null;
	        public void run(){
	            try {
					 URL myFileURL = new URL(url);
			            //①获得连接
			            HttpURLConnection conn=(HttpURLConnection)myFileURL.openConnection();			            
			            //设置超时时间为6000毫秒
			            conn.setConnectTimeout(6000);
			            //连接设置获得数据流
			            conn.setDoInput(true);
			            //不使用缓存
			            conn.setUseCaches(false);
			            //得到数据流
			            InputStream is = conn.getInputStream();
			            //解析得到图片
			            bitmap = BitmapFactory.decodeStream(is);
			            //关闭数据流
			            is.close();
			            // View changes must run on the UI thread, not on this download thread.
			            CharitiesDetailActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								   // decodeStream gives null for data that is no picture.
								   if (bitmap != null) iv.setImageBitmap(circleImage(bitmap));							
							}
						});
	            } catch (Exception e) {
					// Any failure, such as a malformed URL or an IO error, only logs and leaves
					// the image view unchanged.
					e.printStackTrace();
				}
	        }
	      }.start();
	      
		  return null;
		  
	  }

	 /**
	  * Builds a square of side min(width, height) from the source's top-left corner, clipped to an
	  * inscribed circle. A 200x120 source gives a 120x120 output with radius 60 centred at
	  * (60,60), and the right 80 columns are dropped. Integer division makes an odd side of 121
	  * give r = 60.0.
	  */
	 public static Bitmap circleImage(Bitmap bitmap){

			 Bitmap output = null;

			 int w = bitmap.getWidth();

			 int h = bitmap.getHeight();

			 Paint paint = new Paint();

			 int length = w<h?w:h;

			 output = Bitmap.createBitmap(length, length, bitmap.getConfig());

			 Canvas canvas = new Canvas(output);

			 paint.setAntiAlias(true);

			 Path path = new Path();

			 float r = length/2;

			 path.addCircle(r, r, r, Path.Direction.CW);

			 canvas.clipPath(path);

			 canvas.drawBitmap(bitmap, 0, 0, paint);

			 return output;

	 }
	
	private void init() {
		context = this ;
		setHeadIcon();
		headImage = (ImageView)findViewById(R.id.imageview_head_image);
		currentAmount = (TextView)findViewById(R.id.textview_current);
		targetAmount = (TextView)findViewById(R.id.textview_target);
		persons = (LinearLayout)findViewById(R.id.linearlayout_person);
		time = (TextView)findViewById(R.id.textview_time);
		description = (TextView)findViewById(R.id.textview_description);	
		name = (TextView)findViewById(R.id.textview_about);		
		// Creates the WeChat API object and registers the same app id with it; shareToWeChat sends
		// its requests through it.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	private void setHeadIcon() {
		TitleBar title = (TitleBar)findViewById(R.id.titlebar);
		title.setTitle(R.string.charities_title);
		title.setLeftIcon(R.drawable.titlebar_back_white);
		// Uses the activity's onClick. Since the id is not btn_juanzeng, that onClick just
		// finishes the screen.
		title.setLeftOnClickListener(this);
		title.setRightIcon(R.drawable.titlebar_share);
		title.setRightOnClickListener(mShareListener);
	}

	@Override
	public void onClick(View view) {
		// Forwards the incoming id, which is -1 when this screen was opened without one.
		if(view.getId()==R.id.btn_juanzeng){
			Intent i = new Intent(this,MyCharitesActivity.class);
			i.putExtra("id", getIntent().getIntExtra("id", -1));
			startActivity(i);
		}
		// Runs for every click, so the detail screen also closes after starting
		// MyCharitesActivity.
		finish();
	}
	
	private View.OnClickListener mShareListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Nothing to share until the detail is in.
			if (result == null) return;
			// Builds a fresh dialog on each tap. Its constructor needs context, which init has
			// already set.
			mShareDialog = new ShareDialog();
			showShareDialog();			
		}		
	};
	/**
	 * The campaign id is appended to the end of this string for both SMS and WeChat links.
	 */
	private String detailUrl = "http://www.portal.example/mobile/charity/detail?id=";
	
	 /**
	  * Inner dialog that uses the outer context and result and calls the outer shareToWeChat.
	  */
	 public class ShareDialog extends Dialog implements View.OnClickListener {
		 
		 public ShareDialog(){
			 super(context,R.style.Dialog_FullScreen); 
			 setContentView(R.layout.circle_detail_share_dialog);
			 findViewById(R.id.ll).setOnClickListener(this);
			 findViewById(R.id.share_layout_1).setOnClickListener(this);
			 findViewById(R.id.share_layout_2).setOnClickListener(this);
			 findViewById(R.id.share_layout_3).setOnClickListener(this);
		 }

		@Override
		public void onClick(View view) {
			// Every branch dismisses first, and taps on any other view, such as ll, only dismiss.
			switch (view.getId()) {
				case R.id.share_layout_1:
					dismiss();
					shareToCircle();
					break;
				case R.id.share_layout_2:
					dismiss();
					shareToMMF();
					break;
				case R.id.share_layout_3:
					dismiss();
					shareBySms();
					break;
				default:
					dismiss();
					break;
			}
		}	
		
		private void shareBySms() {
			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			// The title and link are joined with no separator. Title "Help" with id 7 gives "Help"
			// + detailUrl + "7".
			it.putExtra("sms_body", result.title+detailUrl+result.id);
			startActivity(it);
		}
		
		private void shareToCircle() {
			shareToWeChat(true);
		}
		
		private void shareToMMF() {
			shareToWeChat(false);
		}
	 }	public void showShareDialog(){
			mShareDialog.setCanceledOnTouchOutside(true);
			Window win = mShareDialog.getWindow();
			win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			win.setGravity(Gravity.CENTER);
			mShareDialog.setCancelable(true);
			mShareDialog.show();
	    }	 

	/**
	 * Sends the campaign as a web link. isCircle selects the timeline scene; otherwise it is sent
	 * to a single chat session.
	 */
	public void shareToWeChat(boolean isCircle) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = detailUrl+result.id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.description = result.content;		
		msg.mediaTagName = detailUrl;
		// The thumbnail is always the launcher icon, not the campaign picture.
		msg.setThumbImage(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher));
		msg.title = result.title;
		SendMessageToWX.Req req = new SendMessageToWX.Req();  
		// The current time in milliseconds gives each request its own transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());  
		req.message = msg;  
		req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req) ;
	}
}
