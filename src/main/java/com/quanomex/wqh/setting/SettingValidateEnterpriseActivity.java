/*
 * Collects what is needed to apply for enterprise verification and submits it. There are three
 * photos, and each one is uploaded as soon as it is chosen. There are five text fields, each
 * edited in another activity, stored in preferences and redisplayed in onResume. The commit button
 * checks that all are present and posts them to the auth endpoint. The field status records which
 * of these requests was last started. submitInfo uses it to build the request, and the single
 * handler httpHandlerProxy reads it when the reply arrives to decide which slot or message it
 * concerns. Each photo view's visibility doubles as a marker that its upload went through.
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
import android.view.ViewGroup;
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

public class SettingValidateEnterpriseActivity extends BaseActivity implements View.OnClickListener
{
    private TitleBar titleBar;

    private FrameLayout photoFrame1;

    private FrameLayout photoFrame2;

    private FrameLayout photoFrame3;

    private ImageView photo1;

    private ImageView photo2;

    private ImageView photo3;
    
    private SettinginfoItemLayout industryItem;
    
    private SettinginfoItemLayout telItem;

    private SettinginfoItemLayout addrItem;
    
    private SettinginfoItemLayout descItem;
    
    private SettinginfoItemLayout companyItem;
    
    private Button commitButton;

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_WITH_DATA = 1001;

    private static final int PHOTO_PICKED_WITH_DATA = 1002;

    /**
     * The file the camera app is told to write into. For a camera result the image is read back
     * from here rather than from the returned intent.
     */
    private Uri mBitmapUri;

    private HeadChoiceDialog headChoiceDialog;
    
    private LoadingDialog loadingDialog;
    
    /**
     * Tells which request is in flight: 0 means the info submit, and 1 to 3 mean photo slots
     * (submit_info and submit_photo_1..3). It starts at -1 until a frame or commit is tapped.
     */
    private int status = -1;
    
    private int submit_info = 0;
    private int submit_photo_1 = 1;
    private int submit_photo_2 = 2;
    private int submit_photo_3 = 3;
    
    /**
     * The last chosen photo after rotation and scaling. It is shown in its slot and then encoded
     * by the upload branch of submitInfo.
     */
    private Bitmap mBitmap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, "SettingValidateEnterpriseActivity");
        setContentView(R.layout.setting_validate_enterprise_acitivity);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        titleBar.setLeftIcon(R.drawable.titlebar_back_white_2);
        titleBar.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        photoFrame1 = (FrameLayout) findViewById(R.id.upload_photo_1);
        photoFrame2 = (FrameLayout) findViewById(R.id.upload_photo_2);
        photoFrame3 = (FrameLayout) findViewById(R.id.upload_photo_3);
        photo1 = (ImageView) findViewById(R.id.photo_1);
        photo2 = (ImageView) findViewById(R.id.photo_2);
        photo3 = (ImageView) findViewById(R.id.photo_3);
        industryItem = (SettinginfoItemLayout) findViewById(R.id.setting_info_item1);
        telItem = (SettinginfoItemLayout) findViewById(R.id.setting_info_item2);
        addrItem = (SettinginfoItemLayout) findViewById(R.id.setting_info_item3);
        descItem = (SettinginfoItemLayout) findViewById(R.id.setting_info_item4);
        companyItem = (SettinginfoItemLayout) findViewById(R.id.setting_info_item5);
        commitButton = (Button) findViewById(R.id.commit);
        headChoiceDialog = new HeadChoiceDialog(this);
        loadingDialog = new LoadingDialog(this);
        photoFrame1.setOnClickListener(this);
        photoFrame2.setOnClickListener(this);
        photoFrame3.setOnClickListener(this);
        industryItem.setOnClickListener(this);
        telItem.setOnClickListener(this);
        addrItem.setOnClickListener(this);
        descItem.setOnClickListener(this);
        companyItem.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        // The camera's target and the slot being picked outlive a recreation while the picker is open.
        if (savedInstanceState != null)
        {
            mBitmapUri = savedInstanceState.getParcelable("bitmap_uri");
            status = savedInstanceState.getInt("status", -1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bitmap_uri", mBitmapUri);
        outState.putInt("status", status);
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        // The editors launched from onClick write straight to preferences. Re-reading every field
        // here on each resume is how their changes reach the summaries, and a null value shows a
        // placeholder.
        String industry = BangApplication.getApplication().myPreference.getIndustry();
        industryItem.setSummaryText(industry==null?"未设置":industry);
        String tel = BangApplication.getApplication().myPreference.getEnterpriseTel();
        telItem.setSummaryText(tel==null?"未设置":tel);
        String addr = BangApplication.getApplication().myPreference.getEnterpriseAddr();
        addrItem.setSummaryText(addr==null?"未设置":addr);
        String desc = BangApplication.getApplication().myPreference.getEnterpriseDes();
        descItem.setSummaryText(desc==null?"未设置":desc);
        String company = BangApplication.getApplication().myPreference.getUserCompany();
        companyItem.setSummaryText(company==null?"未设置":company);
    }

    @Override
    public void onClick(View arg0)
    {
        switch (arg0.getId()) {
        case R.id.setting_info_item1:
            // None of these editors return a result. The phone, address, description and company
            // items share one activity, and the EXTRA value picks which field it edits.
            startActivity(new Intent(SettingValidateEnterpriseActivity.this, SettingIndustryActivity.class));
            break;
        case R.id.setting_info_item2:
            Intent intent2 = new Intent(SettingValidateEnterpriseActivity.this, SettingEnterpriseNormalActivity.class);
            intent2.putExtra(SettingEnterpriseNormalActivity.EXTRA, SettingEnterpriseNormalActivity.STATUS_TEL);
            startActivity(intent2);
            break;
        case R.id.setting_info_item3:
            Intent intent3 = new Intent(SettingValidateEnterpriseActivity.this, SettingEnterpriseNormalActivity.class);
            intent3.putExtra(SettingEnterpriseNormalActivity.EXTRA, SettingEnterpriseNormalActivity.STATUS_ADDR);
            startActivity(intent3);
            break;
        case R.id.setting_info_item4:
            Intent intent4 = new Intent(SettingValidateEnterpriseActivity.this, SettingEnterpriseNormalActivity.class);
            intent4.putExtra(SettingEnterpriseNormalActivity.EXTRA, SettingEnterpriseNormalActivity.STATUS_DES);
            startActivity(intent4);
            break;
        case R.id.setting_info_item5:
            Intent intent5 = new Intent(SettingValidateEnterpriseActivity.this, SettingEnterpriseNormalActivity.class);
            intent5.putExtra(SettingEnterpriseNormalActivity.EXTRA, SettingEnterpriseNormalActivity.STATUS_COMPANY);
            startActivity(intent5);
            break;
        case R.id.upload_photo_1:
        	// The slot is recorded before the dialog opens so that onActivityResult, and later the
        	// reply handler, know which photo view to update.
        	status = submit_photo_1;
            showHeadChoiceDialog();
            break;
        case R.id.upload_photo_2:
        	status = submit_photo_2;
            showHeadChoiceDialog();
            break;
        case R.id.upload_photo_3:
        	status = submit_photo_3;
            showHeadChoiceDialog();
            break;
        case R.id.commit:
        	// The commit path is chosen by setting status to submit_info before calling
        	// submitInfo, since both uploads and the commit go through that method.
        	status = submit_info;
        	submitInfo();
        	break;
        default:
            break;
        }

    }

    private void showHeadChoiceDialog()
    {
        // The window is stretched to fill the screen with its content anchored to the bottom, and
        // tapping outside cancels it.
        Window win = headChoiceDialog.getWindow();
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        win.setGravity(Gravity.BOTTOM);
        headChoiceDialog.setCanceledOnTouchOutside(true);
        headChoiceDialog.show();
    }

    /**
     * A bottom sheet offering camera, gallery or cancel. The two source buttons close it before
     * starting the chosen picker.
     */
    private class HeadChoiceDialog extends Dialog implements android.view.View.OnClickListener
    {
        public HeadChoiceDialog(Context context)
        {
            super(context, R.style.Dialog_FullScreen);
            setContentView(R.layout.setting_info_headchoice_dialog);
            findViewById(R.id.button_photo).setOnClickListener(this);
            findViewById(R.id.button_album).setOnClickListener(this);
            findViewById(R.id.button_cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
            case R.id.button_photo:
                dismiss();
                doTakePhoto();
                break;
            case R.id.button_album:
                dismiss();
                doSelectImageFromLoacal();
                break;
            case R.id.button_cancel:
                dismiss();
                break;
            default:
                break;
            }
        }

    }

    private void doSelectImageFromLoacal()
    {
        Intent localIntent = new Intent();
        localIntent.setType("image/*");
        localIntent.setAction("android.intent.action.GET_CONTENT");
        Intent localIntent2 = Intent.createChooser(localIntent, "选择图片");
        startActivityForResult(localIntent2, PHOTO_PICKED_WITH_DATA);
    }

    private void doTakePhoto()
    {
        try
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A new output URI is made on each capture and kept in mBitmapUri, which
            // onSaveInstanceState also persists.
            mBitmapUri = MediaUtil.getOutputMediaFileUri(MediaUtil.MEDIA_TYPE_IMAGE);
            // set the image file name
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mBitmapUri);
            startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
        }
        catch (ActivityNotFoundException e)
        {
            // With no camera app installed the exception is only printed, so the tap does nothing
            // visible.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        Uri selectedImageUri = null;
        // A cancelled or failed result falls through, leaving the slot, mBitmap and status
        // unchanged.
        if (resCode == RESULT_OK)
        {
            switch (reqCode)
            {
            case PHOTO_PICKED_WITH_DATA:
                selectedImageUri = data.getData();
                break;
            case CAMERA_WITH_DATA:
                selectedImageUri = mBitmapUri;
                break;
            default:
                break;
            }

            if (null != selectedImageUri)
            {
                Bitmap bitMap;
                try
                {
                    ContentResolver cr = getContentResolver();
                    bitMap = MediaStore.Images.Media.getBitmap(cr, selectedImageUri);
                }
                catch (Exception e)
                {
                    // An undecodable or unreadable image is dropped without a message, and nothing
                    // is uploaded.
                    return;
                }
                // Portrait images are turned a quarter turn, so every bitmap passed on is at least
                // as wide as it is tall. For example, 3000x4000 becomes 4000x3000 before it goes
                // to zoomBitmap with 1024 and 768.
                if (bitMap.getWidth() < bitMap.getHeight())
                {
                    bitMap = roll(bitMap);
                }
                mBitmap = IBitmapUtils.zoomBitmap(bitMap, 1024, 768);
                
                // Showing the view is what later lets the commit check treat this slot as filled.
                // The failure paths in the handler hide it again.
                if( status == submit_photo_1 ){
                	photo1.setImageBitmap(mBitmap);
                	photo1.setVisibility(View.VISIBLE);
                }else if( status == submit_photo_2 ){
                	photo2.setImageBitmap(mBitmap);
                	photo2.setVisibility(View.VISIBLE);
                }else if( status == submit_photo_3 ){
                	photo3.setImageBitmap(mBitmap);
                	photo3.setVisibility(View.VISIBLE);
                }
                
                // Uploads right away. status still names the photo slot here, so submitInfo takes
                // the upload branch.
                submitInfo();
            }
        }
    }
    
    /**
     * Rotates by 90 degrees around the origin. createBitmap with the matrix returns a new bitmap
     * whose width and height are swapped, with filtering on.
     */
    private Bitmap roll(Bitmap paramBit)
    {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(90);
        return Bitmap.createBitmap(paramBit, 0, 0, paramBit.getWidth(), paramBit.getHeight(), matrix, true);
    }
    
    /**
     * Builds one of two requests from status. submit_info posts the text fields after validating
     * them, and any other value posts mBitmap as a base64 photo.
     */
    private void submitInfo(){
    	RequestParams requestParams = HttpUtils_2.constructDefaultParam(this);
    	String reqUrl = "";
    	if( status == submit_info ){
    		reqUrl = InterFaceUrls.SETTINGS_COMPANY_AUTH;
    		// Only INVISIBLE counts as missing, so a photo view is treated as uploaded once its
    		// visibility has been switched. It is set back to INVISIBLE when an upload fails
    		// or is refused. This check therefore assumes the layout starts these views as
    		// INVISIBLE.
    		if( photo1.getVisibility() == View.INVISIBLE || photo2.getVisibility() == View.INVISIBLE || photo3.getVisibility() == View.INVISIBLE ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请先选择上传照片");
    			return;
    		}
    		// The comparison with "" is false for null, so only a stored empty string stops the
    		// commit at these checks.
    		if( "".equals(BangApplication.getApplication().myPreference.getIndustry()) ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请选择所属行业");
    			return;
    		}
    		if( "".equals(BangApplication.getApplication().myPreference.getUserCompany()) ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请填写企业名称");
    			return;
    		}
    		if( "".equals(BangApplication.getApplication().myPreference.getEnterpriseTel()) ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请填写企业电话");
    			return;
    		}
    		if( "".equals(BangApplication.getApplication().myPreference.getEnterpriseAddr()) ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请填写企业地址");
    			return;
    		}
    		if( "".equals(BangApplication.getApplication().myPreference.getEnterpriseDes()) ){
    			IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "请填写企业描述");
    			return;
    		}
    		requestParams.put("name", BangApplication.getApplication().myPreference.getUserCompany());
            requestParams.put("industry", BangApplication.getApplication().myPreference.getIndustry());
            requestParams.put("company_phone",BangApplication.getApplication().myPreference.getEnterpriseTel());
            requestParams.put("address", BangApplication.getApplication().myPreference.getEnterpriseAddr());
            requestParams.put("description", BangApplication.getApplication().myPreference.getEnterpriseDes());
            // auth_status 2 matches the value saved locally through setCompanyValidateStatus(2)
            // when this request succeeds.
            requestParams.put("auth_status", 2);
    	}else{
    		reqUrl = InterFaceUrls.UPLOAD_IMG;
    		// Base64.DEFAULT wraps the output with line breaks, and the whole string travels as
    		// the "pic" form field.
    		String encodedPhotoStr = Base64.encodeToString(IBitmapUtils.Bitmap2Bytes(mBitmap), Base64.DEFAULT);
    		requestParams.put("pic", encodedPhotoStr);
    		// The server learns which of the three photos this is only from "type", chosen from
    		// the current slot.
    		if( status == submit_photo_1 ){
    		    requestParams.put("type", "company_auth_front");
    		}else if( status == submit_photo_2 ){
                requestParams.put("type", "company_auth_back");
            }else if( status == submit_photo_3 ){
                requestParams.put("type", "company_auth");
            }
    	}
    	loadingDialog.setMsg("正在提交");
    	loadingDialog.show();
    	// Every request shares one handler, which relies on status still naming this request when
    	// the reply arrives.
    	HttpUtils_2.post(reqUrl, requestParams, httpHandlerProxy);
    }
    
    private JsonHttpResponseHandlerProxy httpHandlerProxy = new JsonHttpResponseHandlerProxy()
    {
        @Override
        public void onSuccessProxy(int statusCode, Header[] headers, JSONObject response)
        {
            try {
            	// The dialog is dismissed before the state is parsed, so a malformed response
            	// still closes it. The catch below handles it as a failed request.
            	loadingDialog.dismiss();
                if( response.getInt("state") == 1 ){
                	if( status == submit_info ){
                		IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "申请提交成功");
                		((BangApplication)getApplication()).myPreference.setCompanyValidateStatus(2);
                		finish();
                	}else{
                		IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "图像上传成功");
                	}
                }else{
                	// A refused photo counts as missing, as a failed upload does.
                	if( status == submit_photo_1 ){
                		photo1.setVisibility(View.INVISIBLE);
                	}else if( status == submit_photo_2 ){
                		photo2.setVisibility(View.INVISIBLE);
                	}else if( status == submit_photo_3 ){
                		photo3.setVisibility(View.INVISIBLE);
                	}
                	IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, response.getString("msg"));
                }
            } catch (Exception e) {
            	// Routes parsing errors to the failure path, which dismisses the dialog again
            	// through Utils.dismissDialog and hides the current photo slot.
            	onFailureProxy(statusCode, headers, e, response);
            }
        }

        @Override
        public void onFailureProxy(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse)
        {
        	// Only the photo cases hide a view. A failed commit leaves the photos marked, so the
        	// user can retry without uploading them again.
        	Utils.dismissDialog(loadingDialog);
        	if( status == submit_info ){
        		IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "申请提交失败，请稍后重试");
        	}else if( status == submit_photo_1 ){
        		IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "图像上传失败，请稍后重试");
        		photo1.setVisibility(View.INVISIBLE);
        	}else if( status == submit_photo_2 ){
                IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "图像上传失败，请稍后重试");
                photo2.setVisibility(View.INVISIBLE);
            }else if( status == submit_photo_3 ){
                IToastUtils.showMsg(SettingValidateEnterpriseActivity.this, "图像上传失败，请稍后重试");
                photo3.setVisibility(View.INVISIBLE);
            }
        }
    };
}
