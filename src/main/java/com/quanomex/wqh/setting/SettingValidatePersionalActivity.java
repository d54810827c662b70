/*
 * Lets the user photograph or pick front and back images for personal verification, uploads each
 * one as soon as it is chosen, and then submits the request. A click on either upload area records
 * the side in currentMode and opens the choice dialog. The dialog starts the camera or a gallery
 * picker. onActivityResult then decodes, rotates and scales the image, shows it in that side's
 * preview and calls submitInfo. submitInfo picks the endpoint and parameters from currentMode, and
 * the shared response handler reads the same field to choose its message and which preview to
 * hide.
 */
package com.quanomex.wqh.setting;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
import com.quanomex.wqh.utils.MediaUtil;
import com.quanomex.wqh.utils.Utils;

import net.simonvt.numberpicker.LoadingDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingValidatePersionalActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private static final int CAMERA_WITH_DATA = 1001;
    private static final int PHOTO_PICKED_WITH_DATA = 1002;
    private TitleBar titleBar;
    private FrameLayout uploadPhotoLayout,uploadPhoto2Layout;
    private Button commitButton;
    private ImageView photoImage,photo2Image;
    private LoadingDialog loadingDialog;
    private HeadChoiceDialog headChoiceDialog;
    /**
     * Target the camera writes to; doTakePhoto sets it and onActivityResult reads the image from
     * this URI, not from the returned intent.
     */
    private Uri mBitmapUri;
    /**
     * Last decoded and scaled image; submitInfo encodes this for a front or back upload, so it
     * must be set before either is sent.
     */
    private Bitmap mBitmap;
    
    private int commitMode = 0,frontMode = 1, backMode = 2;
    private int currentMode = -1;//0表示全部提交，1表示正面，2表示反面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingValidatePersionalActivity");
		setContentView(R.layout.setting_validate_persional_activity);
		titleBar = (TitleBar) findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		uploadPhotoLayout = (FrameLayout) findViewById(R.id.upload_photo);
		uploadPhoto2Layout = (FrameLayout) findViewById(R.id.upload_photo_2);
		photoImage = (ImageView) findViewById(R.id.photo);
		photoImage.setVisibility(View.INVISIBLE);
		photo2Image = (ImageView) findViewById(R.id.photo_2);
		photo2Image.setVisibility(View.INVISIBLE);
		commitButton = (Button) findViewById(R.id.commit);
		uploadPhotoLayout.setOnClickListener(this);
		uploadPhoto2Layout.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		headChoiceDialog = new HeadChoiceDialog(this);
		loadingDialog = new LoadingDialog(this);
		// The camera's target and the side being picked outlive a recreation while the picker is open.
		if (savedInstanceState != null) {
			mBitmapUri = savedInstanceState.getParcelable("bitmap_uri");
			currentMode = savedInstanceState.getInt("current_mode", -1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("bitmap_uri", mBitmapUri);
		outState.putInt("current_mode", currentMode);
	}
	
	@Override
	public void onClick(View v) {
		// Setting currentMode before the dialog opens is what later routes the picked image to the
		// right preview and upload type.
		switch (v.getId()) {
		case R.id.upload_photo_2:
			this.currentMode = backMode;
			showHeadChoiceDialog();
			break;
		case R.id.commit:
			currentMode = commitMode;
			submitInfo();
			break;
		case R.id.upload_photo:
			currentMode = frontMode;
			showHeadChoiceDialog();
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void showHeadChoiceDialog() {
		// The window is stretched to fill the screen with its content anchored to the bottom, and
		// a touch outside the content dismisses it without a choice.
		Window win = headChoiceDialog.getWindow();
		win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		win.setGravity(Gravity.BOTTOM);
		headChoiceDialog.setCanceledOnTouchOutside(true);
		headChoiceDialog.show();
	}
	private void doSelectImageFromLoacal() {
		// Opens a chooser over apps that answer GET_CONTENT for images; the picked URI comes back
		// as the result intent's data.
		Intent localIntent = new Intent();
		localIntent.setType("image/*");
		localIntent.setAction("android.intent.action.GET_CONTENT");
		Intent localIntent2 = Intent.createChooser(localIntent, "选择图片");
		startActivityForResult(localIntent2, PHOTO_PICKED_WITH_DATA);
	}
	private void doTakePhoto() {
		try {
			Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			// If no camera app handles the intent, the exception is printed and nothing else
			// happens, though mBitmapUri has already been replaced.
			mBitmapUri = MediaUtil.getOutputMediaFileUri(MediaUtil.MEDIA_TYPE_IMAGE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mBitmapUri);
			startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImageUri = null;
		// A cancelled or failed pick leaves previews, mode and mBitmap as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				selectedImageUri = mBitmapUri;
				break;
			case PHOTO_PICKED_WITH_DATA:
				selectedImageUri = data.getData();
				break;
			}
			if (selectedImageUri != null) {
				ContentResolver cr = this.getContentResolver();
				Bitmap bitMap;
				try {
					bitMap = MediaStore.Images.Media.getBitmap(cr, selectedImageUri);
				} catch (Exception e) {
					// An unreadable image ends here silently, with no preview change and no
					// upload.
					return;
				}
				// Portrait images get a quarter turn, so a 3000x4000 photo becomes 4000x3000
				// before scaling.
				if (bitMap.getWidth() < bitMap.getHeight()) {
					bitMap = roll(bitMap);
				}
				// The copy returned by IBitmapUtils.zoomBitmap with 1024 and 768 is what gets
				// shown, stored in mBitmap and uploaded.
				bitMap = IBitmapUtils.zoomBitmap(bitMap, 1024, 768);
				this.mBitmap = bitMap;
				// Only frontMode goes to the first preview; every other mode falls through to the
				// back preview.
				if (currentMode == frontMode) {
					photoImage.setImageBitmap(bitMap);
					photoImage.setVisibility(View.VISIBLE);
				}else {
					photo2Image.setImageBitmap(bitMap);
					photo2Image.setVisibility(View.VISIBLE);
				}
				// The upload starts right after the preview appears; if it fails or is refused,
				// the handler hides this preview again.
				submitInfo();
			}
		}
	}
	private Bitmap roll(Bitmap paramBit) {
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(90);
		// createBitmap with the rotate matrix and filtering on returns a new bitmap with width and
		// height swapped, e.g. 600x800 in gives 800x600 out.
		return Bitmap.createBitmap(paramBit, 0, 0, paramBit.getWidth(), paramBit.getHeight(), matrix, true);
	}
	/***
	 * 请求提交权限信息
	 */
	private void submitInfo() {
		String reqUrl = "";
		RequestParams params = HttpUtils_2.constructDefaultParam(this);
		// Commit checks only that both previews are visible; a preview becomes visible on a pick
		// and is hidden again when its upload fails or is refused.
		if (currentMode == commitMode) {
			if (photoImage.getVisibility() != View.VISIBLE || photo2Image.getVisibility() != View.VISIBLE) {
				IToastUtils.showMsg(this, "请先上传照片");
				return;
			}
			reqUrl = InterFaceUrls.SETTINGS_INFO;
			// Commit carries no images; it asks the server to set auth_status to 2, the same value
			// stored locally on success.
			params.put("type", "auth_status");
			params.put("content", 2);
			loadingDialog.setMsg("正在提交申请");
		}else
		if (currentMode == frontMode) {
			reqUrl = InterFaceUrls.UPLOAD_IMG;
			byte[] byts = IBitmapUtils.Bitmap2Bytes(this.mBitmap);
			// Base64.DEFAULT inserts line breaks into the encoded text, which is sent as pic with
			// the side as type.
			String encodedPhotoStr = Base64.encodeToString(byts, Base64.DEFAULT);
			params.put("pic", encodedPhotoStr);
			params.put("type", "user_auth_front");
			loadingDialog.setMsg("正在上传图像");
		} else if(currentMode == backMode){
			reqUrl = InterFaceUrls.UPLOAD_IMG;
			byte[] byts = IBitmapUtils.Bitmap2Bytes(this.mBitmap);
			String encodedPhotoStr = Base64.encodeToString(byts, Base64.DEFAULT);
			params.put("pic", encodedPhotoStr);
			params.put("type","user_auth_back");
			loadingDialog.setMsg("正在上传图像");
		}
		// The loading dialog stays up until one of the handler methods dismisses it.
		loadingDialog.show();
		HttpUtils_2.post(reqUrl, params, httpHandlerProxy);
	}
	/**
	 * Bottom sheet with camera, album and cancel buttons; each button dismisses the dialog first,
	 * then the outer activity starts the matching intent.
	 */
	private class HeadChoiceDialog extends Dialog implements View.OnClickListener{
		public HeadChoiceDialog(Context context) {
			super(context,R.style.Dialog_FullScreen);
			setContentView(R.layout.setting_info_headchoice_dialog);
			this.findViewById(R.id.button_photo).setOnClickListener(this);
			this.findViewById(R.id.button_album).setOnClickListener(this);
			this.findViewById(R.id.button_cancel).setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_photo:
				this.dismiss();
				doTakePhoto();
				break;
			case R.id.button_album:
				this.dismiss();
				doSelectImageFromLoacal();
				break;
			case R.id.button_cancel:
				this.dismiss();
				break;
			}
		}
		
	}
		/**
		 * One handler serves all three request kinds and keeps no per-request state, so it depends
		 * on currentMode still matching the request in flight.
		 */
		private JsonHttpResponseHandlerProxy httpHandlerProxy = new JsonHttpResponseHandlerProxy() {
			
			@Override
			public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response) {
				try {
					loadingDialog.dismiss();
					// A state of 1 means success; otherwise the server's msg is shown and a refused
					// photo's preview hidden. A missing field is handled as a failed request.
					if (response.getInt("state") == 1) {
						if (currentMode == commitMode) {
							IToastUtils.showMsg(SettingValidatePersionalActivity.this, "申请提交成功");
							((BangApplication)getApplication()).myPreference.setValidateStatus(2);
							finish();
						}else if (currentMode == frontMode) {
							IToastUtils.showMsg(SettingValidatePersionalActivity.this, "正面上传成功");
						}else if(currentMode == backMode) {
							IToastUtils.showMsg(SettingValidatePersionalActivity.this, "反面上传成功");
						}
					}else {
						if (currentMode == frontMode) {
							photoImage.setVisibility(View.INVISIBLE);
						}else if(currentMode == backMode) {
							photo2Image.setVisibility(View.INVISIBLE);
						}
						IToastUtils.showMsg(SettingValidatePersionalActivity.this, response.getString("msg"));
					}
				}catch (Exception e) {
					// A JSON error in the body, such as a missing state or msg, goes through the
					// failure path.
					onFailureProxy(statusCode, headers, e, response);
				}
			};
			
			@Override
			public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// This path can run after onSuccessProxy has already dismissed the dialog, when a
				// field read throws there.
				Utils.dismissDialog(loadingDialog);
				// A failed commit keeps both previews so the user can retry; a failed side upload
				// hides its preview, so commit is refused until that side is picked again.
				if (currentMode == commitMode) {
					IToastUtils.showMsg(SettingValidatePersionalActivity.this, "提交审核失败，请稍后重试");
				}else if (currentMode == frontMode) {
					photoImage.setVisibility(View.INVISIBLE);
					IToastUtils.showMsg(SettingValidatePersionalActivity.this, "正面上传失败，请稍后重试");
				}else if(currentMode == backMode) {
					photo2Image.setVisibility(View.INVISIBLE);
					IToastUtils.showMsg(SettingValidatePersionalActivity.this, "反面上传失败，请稍后重试");
				}
			}
	};
}
