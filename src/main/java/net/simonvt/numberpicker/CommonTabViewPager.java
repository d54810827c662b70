package net.simonvt.numberpicker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quanomex.wqh.R;

import java.util.List;

/**
 * A row of tab titles over a ViewPager (R.id.common_viewpager) that the caller fills. A line under
 * the titles follows the pages; tapping a title turns to its page, and the current page's title is
 * selected.
 */
public class CommonTabViewPager extends LinearLayout {
	private LinearLayout mTitleBar;
	private View mSliderLine;
	private ViewPager mViewPager;
	private List<View> mTitleViews;

	public CommonTabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.widget_tab_viewpagger, this);
		mTitleBar = (LinearLayout) findViewById(R.id.common_slider_bar);
		mSliderLine = findViewById(R.id.common_slider_line);
		mViewPager = (ViewPager) findViewById(R.id.common_viewpager);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The line is one title's share wide. Example: halfway from page 1 to page 2
				// (position 1, offset 0.5), it moves 1.5 widths.
				mSliderLine.setTranslationX((position + positionOffset) * mSliderLine.getWidth());
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the selected title in step with swipes as well as with taps.
				selectTitle(position);
			}
		});
	}

	/** One title per page, in page order; each takes an equal share of the row. */
	public void setTitleViews(List<View> titleViews) {
		// selectTitle reads this list, so titles must be set before the pager can change pages.
		mTitleViews = titleViews;
		// Old titles are cleared, so a second call replaces the row instead of adding to it.
		mTitleBar.removeAllViews();
		for (int i = 0; i < titleViews.size(); i++) {
			// A final copy of i for the listener; each title turns to its own page.
			final int page = i;
			View title = titleViews.get(i);
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(page);
				}
			});
			// Width 0 with weight 1 gives every title an equal share of the row.
			mTitleBar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// The line sits in a row that divides into as many parts as there are titles.
		((LinearLayout) mSliderLine.getParent()).setWeightSum(titleViews.size());
		// onPageSelected fires only on a change, so the current page's title is marked here.
		selectTitle(mViewPager.getCurrentItem());
	}

	private void selectTitle(int position) {
		for (int i = 0; i < mTitleViews.size(); i++) {
			mTitleViews.get(i).setSelected(i == position);
		}
	}
}
