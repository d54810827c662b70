/*
 * Shows and edits the user's profile. Each time the screen resumes, refreshData copies the stored
 * name, phone, sex, city, title, company and industry from the application's preferences into the
 * row summaries, and loads the stored head image through the shared ImageLoader. Tapping a row
 * opens a separate activity for that field. The head row instead opens a bottom dialog offering
 * the camera, the image gallery or cancel. Camera and gallery both come back through
 * onActivityResult, which turns the result into a file path and passes it to
 * SettingClipPictureActivity. Because the rows are refilled in onResume, changes saved in the
 * editing activities appear on return.
 */
package com.quanomex.wqh.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.ui.widget.RoundImageView;
import com.quanomex.wqh.ui.widget.TitleBar;
import com.quanomex.wqh.utils.IBitmapUtils;

import java.io.File;

/**
 * Each profile row is wired to this activity's onClick, while the back icon in the title bar
 * simply finishes the screen.
 */
public class SettingInfoActivity extends BaseActivity implements View.OnClickListener {
	private TitleBar titleBar;
	private LinearLayout headItem;
	private SettinginfoItemLayout nameItem;
	private SettinginfoItemLayout telItem;
	private SettinginfoItemLayout sexItem;
	private SettinginfoItemLayout cityItem;
	private SettinginfoItemLayout titleItem;
	private SettinginfoItemLayout companyItem;
	private SettinginfoItemLayout industryItem;
	private RoundImageView headImage;
	
	private ImageLoader imageLoader;
	
	/**
	 * Built once in onCreate and reused; showHeadChoiceDialog only resizes and shows it.
	 */
	private HeadChoiceDialog headChoiceDialog;
	
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Zero matches Activity.RESULT_CANCELED, so onActivityResult treats a cancelled camera or
	 * picker as nothing to do.
	 */
	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;// 拍照
	private static final int PHOTO_ZOOM = 2; // 相册

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "SettingInfoActivity");
		setContentView(R.layout.setting_info_activity);
		titleBar = (TitleBar)findViewById(R.id.titlebar);
		titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headItem = (LinearLayout)findViewById(R.id.setting_info_item0);
		nameItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item1);
		telItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item2);
		sexItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item3);
		cityItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item4);
		titleItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item5);
		companyItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item6);
		industryItem = (SettinginfoItemLayout)findViewById(R.id.setting_info_item7);
		headImage = (RoundImageView)findViewById(R.id.head_image);
		imageLoader = ImageLoader.getInstance();
		headItem.setOnClickListener(this);
		nameItem.setOnClickListener(this);
		telItem.setOnClickListener(this);
		sexItem.setOnClickListener(this);
		cityItem.setOnClickListener(this);
		titleItem.setOnClickListener(this);
		companyItem.setOnClickListener(this);
		industryItem.setOnClickListener(this);
		headChoiceDialog = new HeadChoiceDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so a value saved by one of the editing activities
		// shows as soon as that activity finishes.
		refreshData();
	}
	
	private void refreshData() {
		MyPreference dataPreference = ((BangApplication)this.getApplication()).myPreference;
		// Each row shows the stored text when it is non-empty and a placeholder otherwise; these
		// getters are called with length() directly, so they are expected never to return null,
		// unlike the head path checked below.
		nameItem.setSummaryText((dataPreference.getUserName().length() > 0) ? dataPreference.getUserName() : "未设置姓名");
		telItem.setSummaryText((dataPreference.getTelNumber().length() > 0) ? dataPreference.getTelNumber() : "未设置");
		// The stored sex must be numeric text: "1" shows the first label, any other number such as
		// "2" shows the second, and an empty value shows the placeholder.
		sexItem.setSummaryText((dataPreference.getUserSex().length() > 0) ? ((Integer.valueOf(dataPreference.getUserSex()) == 1) ? "男" : "女") : "未设置");
		cityItem.setSummaryText((dataPreference.getCity().length() > 0) ? dataPreference.getCity() : "未设置");
		titleItem.setSummaryText((dataPreference.getUserTitle().length() > 0) ? dataPreference.getUserTitle() : "未设置");
		companyItem.setSummaryText((dataPreference.getUserCompany().length() > 0) ? dataPreference.getUserCompany() : "未设置");
		industryItem.setSummaryText((dataPreference.getIndustry().length() > 0) ? dataPreference.getIndustry() : "未设置");
		String headPath = dataPreference.getHeadImgPath();
		// With no stored path, the view keeps whatever image it already has.
		if (headPath != null && headPath.length() > 0) { 
			imageLoader.displayImage(headPath, headImage);
		}
	}

	@Override
	public void onClick(View v) {
		// Rows without a case here, such as setting_info_item2, fall to default and do nothing
		// when tapped.
		switch (v.getId()) {
			case R.id.setting_info_item0:
				showHeadChoiceDialog();
				break;
			case R.id.setting_info_item1: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingNameActivity.class);
				startActivity(intent);
				}
				break;
			case R.id.setting_info_item3: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingSexActivity.class);
				startActivity(intent);
				}
				break;
			case R.id.setting_info_item4: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingLocationActivity.class);
				startActivity(intent);
				}
				break;
			case R.id.setting_info_item5: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingTitleActivity.class);
				startActivity(intent);
				}
				break;
			case R.id.setting_info_item6: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingCompanyActivity.class);
				startActivity(intent);
				}
				break;
			case R.id.setting_info_item7: {
				Intent intent = new Intent (SettingInfoActivity.this, SettingIndustryActivity.class);
				startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	
	private void showHeadChoiceDialog() {
		Window win = headChoiceDialog.getWindow();
		// The window is stretched to full screen and its content pinned to the bottom before every
		// show, and setCanceledOnTouchOutside lets a touch outside the dialog cancel it.
		win.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		win.setGravity(Gravity.BOTTOM);
		headChoiceDialog.setCanceledOnTouchOutside(true);
		headChoiceDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == NONE) {
			return;
		}
		// The camera request is handled before the null check on data because, with EXTRA_OUTPUT
		// set, the camera may return no Intent; the path is rebuilt from the same external storage
		// file that the dialog passed as output.
		if (requestCode == PHOTO_GRAPH) { // 拍照的照片
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/temp.jpg");
			String picturePath = picture.getPath();
			clipPic(picturePath);
		}
		if (data == null)
			return;
		if (requestCode == PHOTO_ZOOM) { // 相册的照片
			// For a gallery pick, IBitmapUtils turns the content Uri into a file path, and a null
			// Uri is skipped.
			Uri uri = data.getData();
			if (uri != null) {
				String albumPath = IBitmapUtils.getPathFromUri(this, uri);
				clipPic(albumPath);
			}
		}
	}
	
	/**
	 * Cropping is handed to SettingClipPictureActivity through the "path" extra; it is started
	 * with startActivity, so no result comes back to onActivityResult.
	 */
	private void clipPic(String path) {
		Intent intent = new Intent();
		intent.setClass(this, SettingClipPictureActivity.class);
		intent.putExtra("path", path);
		startActivity(intent);
	}

	/**
	 * As an inner class, its startActivityForResult calls go to the enclosing activity, so both
	 * results arrive in onActivityResult with the PHOTO_GRAPH or PHOTO_ZOOM request code.
	 */
	private class HeadChoiceDialog extends Dialog implements View.OnClickListener {
		
		public HeadChoiceDialog(Context context) {
			super(context, R.style.Dialog_FullScreen);
			this.setContentView(R.layout.setting_info_headchoice_dialog);
			this.findViewById(R.id.button_photo).setOnClickListener(this);
			this.findViewById(R.id.button_album).setOnClickListener(this);
			this.findViewById(R.id.button_cancel).setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.button_photo: {
					// Each choice dismisses the dialog first, so it is not left open over the
					// camera or picker.
					this.dismiss();
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The photo is written to temp.jpg in external storage, the same file that
					// onActivityResult reads back.
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, PHOTO_GRAPH);
					}
					break;
				case R.id.button_album: {
					this.dismiss();
					// Asks the picker for items from the external images collection with any image
					// MIME type.
					Intent intent2 = new Intent("android.intent.action.PICK",
							null);
					intent2.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);
					startActivityForResult(intent2, PHOTO_ZOOM);
					}
					break;
				case R.id.button_cancel:
					this.dismiss();
					break;
			}
		}
		
	}

}
