/*
 * A vertical, centred loading indicator made of a spinning icon, a caption and an optional
 * trailing run of dots. The constructor inflates the layout, then reads styled attributes to set
 * the two icon drawables, choose which icon rotates, and set the caption text and colour.
 * onWindowVisibilityChanged starts the rotation and the dot cycle when the window is shown and
 * stops both when it is hidden. The dot cycle is driven by a Handler that reposts its own message
 * every 300 ms.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class LoadingAnimView extends LinearLayout {
	private static final int MSG_WHAT_LOADING_SYMBOL = 1;
	private static final int LOADING_SYMBOL_DELAY = 300;

	private ImageView mLoadingIconInside;
	private ImageView mLoadingIconOutside;
	private ImageView mLoadingIcon;
	private TextView mLoadingText;
	private TextView mLoadingSymbol;
	private boolean mShowLoaingSymbol = true;
	private Context mContext;

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_LOADING_SYMBOL:
				// arg1 counts ticks, so count runs 0, 1, 2 and the text cycles ".", "..", "...";
				// for example arg1 = 4 gives count 1 and "..".
				int count = msg.arg1%3;
				StringBuilder sb = new StringBuilder();
				sb.append(".");
				for(int i=0; i<count; i++) {
					sb.append(".");
				}
				mLoadingSymbol.setText(sb);
				// Reposts itself with arg1 + 1, so the cycle keeps running until removeMessages
				// clears the pending tick when the window is hidden.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						MSG_WHAT_LOADING_SYMBOL, msg.arg1+1, 0), LOADING_SYMBOL_DELAY);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public LoadingAnimView(Context context) {
		this(context, null);
	}

	public LoadingAnimView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context,attrs);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		// Read by initView and by the animation loading, so it has to be set before initView runs.
		mContext = context.getApplicationContext();
		initView();

		TypedArray arrays = context.obtainStyledAttributes(
				attrs, 
				R.styleable.LoadingAnim_View,
				defStyleAttr,
				R.style.LoadingAnimViewStyle);

		Drawable drawable = arrays.getDrawable(R.styleable.LoadingAnim_View_loadingIconInside);
		if(drawable != null){
			mLoadingIconInside.setImageDrawable(drawable);
		}

		drawable = arrays.getDrawable(R.styleable.LoadingAnim_View_loadingIconOutside);
		if(drawable != null){
			mLoadingIconOutside.setImageDrawable(drawable);
		}

		boolean showOutSide = arrays.getBoolean(R.styleable.LoadingAnim_View_animationOutside, true);
		// Defaults to the outer icon when animationOutside is absent; only the chosen icon is
		// rotated.
		mLoadingIcon = showOutSide?mLoadingIconOutside:mLoadingIconInside;

		int textColor = arrays.getColor(R.styleable.LoadingAnim_View_loadingTextColor, R.color.textcolor_white);
		String title = arrays.getString(R.styleable.LoadingAnim_View_loadingText);

		if(title != null){
			mLoadingText.setText(title);
		}
		mLoadingText.setTextColor(textColor);

		mShowLoaingSymbol = arrays.getBoolean(R.styleable.LoadingAnim_View_showLoadingSymbol, true);
		// With the symbol hidden, onWindowVisibilityChanged also never posts or removes dot ticks.
		if(!mShowLoaingSymbol){
			mLoadingSymbol.setVisibility(View.GONE);	
		}
		mLoadingSymbol.setTextColor(textColor);
		// All attribute reads have to come before recycle, which hands the TypedArray back for
		// reuse.
		arrays.recycle();
	}

	private void initView() {
		inflate(mContext, R.layout.qihoo_loading_anim_view, this);
		mLoadingIconOutside = (ImageView)findViewById(R.id.loading_icon);
		mLoadingText = (TextView) findViewById(R.id.loading_text);
		mLoadingSymbol = (TextView) findViewById(R.id.loading_symbol);
		mLoadingIconInside = (ImageView) findViewById(R.id.loading_icon_inside);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE){
			mLoadingIcon.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.common_data_loading_rotate));
			if(mShowLoaingSymbol){
				mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_LOADING_SYMBOL, 0, 0));	
			}
		}else{
			mLoadingIcon.clearAnimation();
			if(mShowLoaingSymbol){
				mHandler.removeMessages(MSG_WHAT_LOADING_SYMBOL);
			}
		}

	}

	public void setText(int resId){
		mLoadingText.setText(resId);
	}

	public void setText(String text) {
		mLoadingText.setText(text);
	}
}
