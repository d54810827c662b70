/*
 * Runs a three-page first-use guide: a ViewPager pages through three prebuilt views while three
 * indicator dots track the selected page. The last page's button records that the guide has been
 * seen and moves on either to an intent passed in through obtainRedirectIntent or to
 * LoginActivity. SplashActivity reads the same preference to decide whether to show this screen.
 */
package com.quanomex.wqh.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanomex.wqh.R;
import com.quanomex.wqh.login.LoginActivity;
import com.quanomex.wqh.ui.widget.BaseActivity;
import com.quanomex.wqh.utils.PreferenceUtil;

import java.util.ArrayList;

public class PromptActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    //用户使用应用的首选项参数，记录是否是首次使用该应用
    public static final String PREFERENCE_PROMPT_SHOW = "preference_prompt_show";
    /**
     * Default when the key has never been written, so a new install sees the guide until the
     * button on the last page stores false.
     */
    public static final boolean PREFERENCE_PROMPT_SHOW_DEFAULT = true;
 
    private ViewPager mViewPager;
    
    private LinearLayout breakpointGroup;
    private ImageView breakpoint0, breakpoint1, breakpoint2;
    
    private PromptPagerAdapter mPromptPagerAdapter;
    
    private LayoutInflater mInflater;
    
    private View mFirstView;
    private View mSecondView;
    private View mThirdView;
    private ArrayList<View> mViewList;
    
    private Button btnExperience;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState , "PromptActivity");
        mInflater = LayoutInflater.from(this);
        setContentView(R.layout.guide_first_time_view);
        mViewPager = (ViewPager) findViewById(R.id.guide_container);
        breakpointGroup = (LinearLayout) findViewById(R.id.guide_indicator);
        breakpoint0 = (ImageView) findViewById(R.id.guide_index1);
        breakpoint1 = (ImageView) findViewById(R.id.guide_index2);
        breakpoint2 = (ImageView) findViewById(R.id.guide_index3);
        
        //初始化三个引导页面
        mViewList = new ArrayList<View>();
        // Inflated without a parent because the adapter adds and removes them from the ViewPager
        // itself.
        mFirstView = mInflater.inflate(R.layout.guide_first_time_view_content_one, null);
        mSecondView = mInflater.inflate(R.layout.guide_first_time_view_content_two, null);
        mThirdView = mInflater.inflate(R.layout.guide_first_time_view_content_three, null);
        
        // The button exists only on the third page, so the guide is left only by paging to the end
        // or pressing back.
        btnExperience = (Button) mThirdView.findViewById(R.id.experience);
        btnExperience.setOnClickListener(this);
        
        mViewList.add(mFirstView);
        mViewList.add(mSecondView);
        mViewList.add(mThirdView);
        
        breakpointGroup.setVisibility(View.VISIBLE);

        mPromptPagerAdapter = new PromptPagerAdapter();
        mViewPager.setAdapter(mPromptPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
        // The first dot is selected by hand to match page 0.
        breakpoint0.setSelected(true);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Serves the same three view objects from mViewList instead of creating new ones, so pages
     * keep their state and the button listener for the activity's lifetime.
     */
    private class PromptPagerAdapter extends PagerAdapter {
        public PromptPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = null;
            // Out-of-range positions yield null and add nothing.
            if (position < mViewList.size()) {
                view = mViewList.get(position);
            }
            if (view != null) {
                ((ViewPager) container).addView(view);
            }
            return view;
        }

        /**
         * Removing the view is required: the same object is added again when the page comes back,
         * and addView throws IllegalStateException for a view that still has a parent.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so an identity check is enough.
            return (object instanceof View) && (object == view);
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; the pages are rebuilt in onCreate.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }
    
    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of returning to an earlier screen.
        System.exit(0);
    }
    
    /**
     * Wraps the target intent under the "goto" extra; onClick starts it instead of LoginActivity
     * once the guide is done.
     */
    public static Intent obtainRedirectIntent(Context c, Intent redirectIntent) {
        Intent intent = new Intent(c, PromptActivity.class);
        intent.putExtra("goto", redirectIntent);
        return intent;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.experience:
                // Stored before leaving so the next SplashActivity run for a user who is not
                // logged in goes to LoginActivity instead of back here.
                PreferenceUtil.getInstance("default").putBool(PREFERENCE_PROMPT_SHOW, false);
                Intent redirect = getIntent().getParcelableExtra("goto");
                startActivity(redirect != null ? redirect : new Intent(this, LoginActivity.class));
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        
    }

    @Override
    public void onPageSelected(int position) {
        // Positions beyond 2 leave the dots unchanged; the adapter only ever has three pages.
        if (position == 0) {
            breakpoint0.setSelected(true);
            breakpoint1.setSelected(false);
            breakpoint2.setSelected(false);
        } else if (position == 1) {
            breakpoint0.setSelected(false);
            breakpoint1.setSelected(true);
            breakpoint2.setSelected(false);
        } else if (position == 2) {
            breakpoint0.setSelected(false);
            breakpoint1.setSelected(false);
            breakpoint2.setSelected(true);
        }
    }

}
