/*
 * A dialog that touches outside it do not dismiss, showing the layout's loading view and letting
 * callers set its message by text or string resource.
 */
package net.simonvt.numberpicker;

import android.app.Dialog;
import android.content.Context;

import com.quanomex.wqh.R;

/********************************************************************
 * 显示loading状态的dialog
 *
 ********************************************************************/
public class LoadingDialog extends Dialog {

	private CommonLoadingAnim mCommonLoadingAnim;
    
    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        setContentView(R.layout.loading_dialog);
        mCommonLoadingAnim = (CommonLoadingAnim) findViewById(R.id.loading);
        setCanceledOnTouchOutside(false);
    }
    
    public void setMsg(CharSequence message) {
    	// message must not be null, since it is converted with toString.
    	mCommonLoadingAnim.setText(message.toString());
    }
    
    public void setMsg(int msg){
    	mCommonLoadingAnim.setText(msg);
    }
}
