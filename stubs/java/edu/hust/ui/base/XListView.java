/**
 * Stand-in for the outside widget library's XListView: a ListView with a header row that a drag down
 * at the top of the list pulls open to refresh, and a footer row ("load more") that loads the next page
 * when tapped or when a scroll stops at the end of the list.
 */
package edu.hust.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanomex.wqh.R;

public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** A drag moves the header by its distance divided by this. */
    private static final float DRAG_RATE = 1.8f;

    private IXListViewListener mListener;
    private final View mHeaderContent;
    private final TextView mHeaderHint;
    /** The header's full height: pulled past it, a release refreshes. */
    private final int mHeaderHeight;
    private final View mFooterContent;
    private final TextView mFooterHint;
    private boolean mPullRefreshEnable;
    private boolean mPullLoadEnable;
    private boolean mRefreshing;
    private boolean mLoading;
    private float mLastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        setHeaderHeight(0);
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
        mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterContent.setVisibility(View.GONE);
        mFooterContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);

        setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        // The header closes at once here, while the library's XListView scrolls it shut with an
        // animation.
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mLastY == -1) {
                mLastY = ev.getRawY();
            }
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            int height = mHeaderContent.getLayoutParams().height;
            if (mPullRefreshEnable && getFirstVisiblePosition() == 0 && (deltaY > 0 || height > 0)) {
                setHeaderHeight(height + (int) (deltaY / DRAG_RATE));
            }
            break;
        // Only the header follows a drag here; the library's XListView also lets a pull up at the
        // end of the list stretch the footer, and it loads more when that is released far enough.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            if (mPullRefreshEnable && !mRefreshing && mHeaderContent.getLayoutParams().height > mHeaderHeight
                    && mListener != null) {
                mRefreshing = true;
                mListener.onRefresh();
            }
            setHeaderHeight(mRefreshing ? mHeaderHeight : 0);
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        if (mPullLoadEnable && !mLoading && mListener != null) {
            mLoading = true;
            mFooterHint.setText(R.string.xlistview_header_hint_loading);
            mListener.onLoadMore();
        }
    }

    /** Opens the header row to the given height and shows what a release would do. */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        lp.height = Math.max(height, 0);
        mHeaderContent.setLayoutParams(lp);
        mHeaderHint.setText(mRefreshing ? R.string.xlistview_header_hint_loading
                : lp.height > mHeaderHeight ? R.string.xlistview_header_hint_ready
                : R.string.xlistview_header_hint_normal);
    }
}
