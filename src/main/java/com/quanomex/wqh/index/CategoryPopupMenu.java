/*
 * Shows a drop-down popup of six category rows; tapping a row asks the hosting MainScreenActivity
 * to reload its data for the matching GoodsListing show type, then closes the popup. onCreate
 * inflates the layout and wires each row to this listener.
 */
package com.quanomex.wqh.index;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quanomex.wqh.R;
import com.quanomex.wqh.shop.GoodsListing;

import edu.hust.ui.base.AbsPopupWindow;

/**
 * 分类popupwindow菜单
 *
 */
class CategoryPopupMenu extends AbsPopupWindow implements View.OnClickListener {

    /**
     * Must be a MainScreenActivity: onClick casts it, and any other Context fails there with
     * ClassCastException.
     */
    private Context context;

    public CategoryPopupMenu(Context context, View anchor) {
        super(anchor, false, true, anchor.getResources().getDrawable(R.drawable.pop_arrow), true);
        this.context = context;
    }

    public void onClick(View v) {
    	MainScreenActivity mActivity = (MainScreenActivity) context;
        switch (v.getId()) {
            case R.id.layout_0:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_ALL);
                break;
            case R.id.layout_1:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_FINANCE);
                break;
            case R.id.layout_2:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_MANAGEMENT);
                break;
            case R.id.layout_3:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_MARKETING);
                break;
            case R.id.layout_4:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_CHINESE);
                break;
            case R.id.layout_5:
            	mActivity.requestData(GoodsListing.SHOW_TYPE_INDUSTRY);
                break;
        }
        // Reached for every click, including ids outside the switch, so handleDismiss(300L)
        // follows each tap, after any requestData call.
        handleDismiss(300L);
    }

    protected void onCreate() {
        setAnimationStyle(R.style.Animations_PopDownMenu);
        // The inflater comes from the anchor's context rather than the stored one.
        LayoutInflater inflater = (LayoutInflater)mAnchor.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; setContentView attaches it to the popup.
        View view = inflater.inflate(R.layout.class_category_main_pop_layout, null);
        view.findViewById(R.id.layout_0).setOnClickListener(this);
        view.findViewById(R.id.layout_1).setOnClickListener(this);
        view.findViewById(R.id.layout_2).setOnClickListener(this);
        view.findViewById(R.id.layout_3).setOnClickListener(this);
        view.findViewById(R.id.layout_4).setOnClickListener(this);
        view.findViewById(R.id.layout_5).setOnClickListener(this);
        setContentView(view);
    }
}
