/*
 * Lets the user drag and pinch-zoom a picture, loaded from the intent's "path" extra, behind a
 * clip mask, then uploads the framed square as the avatar. Touch events share the matrix,
 * savedMatrix, start, mid, oldDist and mode fields: a finger going down snapshots the state, and
 * each move rebuilds the matrix from that snapshot. On confirm, the window is captured, a square
 * is cut from the mask area, scaled to 334x334 and Base64-encoded, then posted. A successful reply
 * saves the returned url and opens SettingInfoActivity.
 */
package com.quanomex.wqh.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.http.InterFaceUrls;
import com.quanomex.wqh.http.JsonHttpResponseHandlerProxy;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.HttpUtils_2;
import com.quanomex.wqh.utils.IBitmapUtils;
import com.quanomex.wqh.utils.IToastUtils;
import com.quanomex.wqh.utils.Utils;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingClipPictureActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener {

	ImageView srcPic;
	ClipMaskView clipView;
	ImageView yesBtn, cancelBtn;

	/**
	 * matrix is what the image shows; savedMatrix is the matrix at the start of the gesture, so
	 * moves replace the transform instead of piling it up.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger distance when the second finger lands; it is the denominator of the zoom scale.
	 */
	float oldDist = 1f;
	private static final String TAG = "11";
	
    private LoadingDialog loadingDialog;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, "SettingClipPictureActivity");
		setContentView(R.layout.setting_clip_head_activity); 
		TitleBar titleBar = (TitleBar)findViewById(R.id.titlebar);
		TextView tv = (TextView) titleBar.findViewById(R.id.title);
		tv.setText(this.getResources().getString(R.string.setting_clip_head_title));

		srcPic = (ImageView) findViewById(R.id.src_pic);
		srcPic.setOnTouchListener(this);

		yesBtn = (ImageView) findViewById(R.id.yes_btn);
		cancelBtn = (ImageView) findViewById(R.id.cancle_btn);
		yesBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		loadingDialog = new LoadingDialog(this);

		Intent intent = getIntent();
		if (intent != null) {
			String path = intent.getStringExtra("path");
			srcPic.setImageBitmap(IBitmapUtils.getBitmapFromPath(path, -1,
					1024 * 1350));
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// Masking strips the pointer-index bits, so the second finger's down and up events match
		// the POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;
		/*
		 * ACTION_POINTER_DOWN event每当新的pointer进入屏幕，并且已经存在一个或多个pointers
		 * 在屏幕上的时候被发送
		 */
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			// Zoom starts only when the fingers are more than 10 px apart, which also keeps the
			// later division by oldDist away from tiny values.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_UP:
			/*
			 * ACTION_POINTER_UP event每当已经存在的pointer被抬起，并且仍然有一个或多个pointers
			 * 在屏幕上的时候被发送
			 */
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; a finger still down does nothing until a fresh
			// ACTION_DOWN starts a new drag.
			mode = NONE;
			Log.d(TAG, "mode=NONE");
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { // 如果一个Pointer移动
				// Going down at (100,200) and moving to (130,180) translates the saved matrix by
				// (30,-20).
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // 需要移动的范围。。
			} else if (mode == ZOOM) { // 如果有2个pointer
				float newDist = spacing(event); // 新的两个指间的距离
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) { // 距离变化太小，不处理
					matrix.set(savedMatrix);
					// With 100 px between the fingers at the start and 150 px now, the scale is
					// 1.5 about the midpoint saved at the start.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y); // 缩放的范围
				}
			}
			break;
		}

		((ImageView) view).setImageMatrix(matrix);
		// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
		// this listener.
		return true;
	}

	/**
	 * Straight-line distance between pointers 0 and 1, so fingers 3 px and 4 px apart give 5; it
	 * needs at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Averages the two pointers' coordinates into the given point, so the zoom centres between the
	 * fingers.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle_btn:
			finish();
			break;
		case R.id.yes_btn:
			uploadHeadBit();
			break;
		}

	}
	
	
	/**
	 * Base64.DEFAULT breaks lines in the encoded string. The loading dialog opens before the post,
	 * and the response handler closes it.
	 */
	private void uploadHeadBit(){
		Bitmap fianBitmap = getBitmap();
		
		String encodedPhotoStr = Base64.encodeToString(IBitmapUtils.Bitmap2Bytes(IBitmapUtils.zoomBitmap(fianBitmap,334,334)), Base64.DEFAULT);
		
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		params.put("pic", encodedPhotoStr);
		params.put("type", "avatar");

		loadingDialog.setMsg("图像上传中");
        loadingDialog.show();
		
		HttpUtils_2.post(InterFaceUrls.UPLOAD_IMG, params, httpHandlerProxy);
		
	}
	
/**
 * Any exception during success handling goes to onFailureProxy, so the dialog is dismissed and the
 * failure message is shown.
 */
private  JsonHttpResponseHandlerProxy httpHandlerProxy = new JsonHttpResponseHandlerProxy() {  
        
        @Override  
        public void onSuccessProxy(int statusCode, Header[] headers,  
                JSONObject response){  
           

        	try {  
        		// State 1 without a "result" object still counts as a failed upload.
        		if(response.getInt("state")==1){
        			if(!response.has("result"))
        			{
        				loadingDialog.dismiss();
        				IToastUtils.showMsg(SettingClipPictureActivity.this, "图片上传失败");
        			}
        			else
        			{
        				JSONObject  oj  = response.getJSONObject("result");
        				String url =oj.getString("url");
        				
        				BangApplication application = (BangApplication) getApplication();
        				application.myPreference.setHeadImgPath(url);
        				
        				loadingDialog.dismiss();//对话框消失
            			IToastUtils.showMsg(SettingClipPictureActivity.this, "图像上传成功");
            			Intent intent = new Intent();
            			intent.setClass(SettingClipPictureActivity.this, SettingInfoActivity.class);
                        startActivity(intent);
                        finish();
                        
        			}
        				
        		}
        		else{
        			loadingDialog.dismiss();
        			// Any other state shows the server's "msg" text.
        			IToastUtils.showMsg(SettingClipPictureActivity.this, response.getString("msg"));
        		}
        		
            } catch (Exception e) {
            	onFailureProxy(statusCode, headers, e, response);
            }  
        }  
  
        @Override  
        public void onFailureProxy(int statusCode, Header[] headers,  
                Throwable throwable, JSONObject errorResponse) {  
            Utils.dismissDialog(loadingDialog);
            IToastUtils.showMsg(SettingClipPictureActivity.this, "图像上传失败");
        }  
    }; 

	private Bitmap getBitmap() {
		
		// The bar heights must be measured before cropping, because they shift the crop's top from
		// the clip view's box into window coordinates.
		getBarHeight();
		
		Bitmap screenShoot = takeScreenShot();

		
		clipView = (ClipMaskView)findViewById(R.id.clipview);
		
		int width = clipView.getWidth();
		int height =clipView.getHeight();
		
		// 截取遮罩中间的正方形区域，需加上状态栏和标题栏的高度
		Bitmap finalBitmap = Bitmap.createBitmap(screenShoot,
				(width-height/2)/2, (height / 4 )+ titleBarHeight + statusBarHeight, height/2,
				height/2 );

		return finalBitmap;
	}

	/**
	 * Filled by getBarHeight just before each crop.
	 */
	int statusBarHeight = 0;
	int titleBarHeight = 0;

	/**
	 * The visible frame's top gives the status bar height, and the content view's top minus that
	 * gives the title bar height.
	 */
	private void getBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;

		int contenttop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		titleBarHeight = contenttop - statusBarHeight;
        
        Log.v(TAG, "statusBarHeight = " + statusBarHeight
                + ", titleBarHeight = " + titleBarHeight);
	}

	/**
	 * Returns the window's drawing cache, the whole window as currently drawn; the cache is left
	 * enabled afterwards.
	 */
	private Bitmap takeScreenShot() {
		// View是你需要截图的View
		View view = this.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

}
