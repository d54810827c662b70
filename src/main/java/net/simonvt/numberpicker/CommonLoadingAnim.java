package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.quanomex.wqh.R;

/**
 * The loading indicator that screens and LoadingDialog place in their layouts: a LoadingAnimView
 * (turning icon, text and running dots) centred in the space it is given.
 */
public class CommonLoadingAnim extends LinearLayout {
	private LoadingAnimView mLoadingAnimView;

	/**
	 * There is only the XML constructor, so this view is made from layouts.
	 */
	public CommonLoadingAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		// The layout's content is added as children of this view. It must hold a LoadingAnimView
		// with id ll_loading, or the cast and setText fail.
		inflate(context, R.layout.commnon_loading_anim, this);
		mLoadingAnimView = (LoadingAnimView) findViewById(R.id.ll_loading);
	}

	public void setText(int resId) {
		mLoadingAnimView.setText(resId);
	}

	public void setText(String text) {
		mLoadingAnimView.setText(text);
	}
}
