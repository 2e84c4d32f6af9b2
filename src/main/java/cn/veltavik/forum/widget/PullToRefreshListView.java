/*
 * Adds two gestures to the base pull-down: loading more when the list comes to rest on its last
 * item, and a leftward swipe across a row. onRefreshComplete clears loadingMore and the footer as
 * well as the header, so it ends top refreshes and bottom loads alike.
 */
package cn.veltavik.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.veltavik.forum.R;

/**
 * Pull-to-refresh ListView. Header and load-more footer are siblings of the list, not list header
 * or footer views, so adapter positions stay as they are.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private View footer;
    private boolean loadingMore;
    private float downX, downY;
    private OnBottomRefreshListener onBottomRefreshListener;
    private OnSwipListener onSwipListener;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_load_more, this, false);
        footer.setVisibility(GONE);
        // Added after the list in this vertical layout, so the footer shows below the list.
        addView(footer);
        refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolled to the last item: load more once, until onRefreshComplete().
                if (scrollState == SCROLL_STATE_IDLE && !loadingMore && onBottomRefreshListener != null
                        && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadingMore = true;
                    footer.setVisibility(VISIBLE);
                    onBottomRefreshListener.onRefresh();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The attrs given to this widget are passed on to the list as well.
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView l = refreshableView;
        // An empty list counts as ready. Otherwise the first item must be showing with its top not
        // above the list's top padding; getChildAt(0) is reached only when there are children.
        return l.getChildCount() == 0
                || l.getFirstVisiblePosition() == 0 && l.getChildAt(0).getTop() >= l.getPaddingTop();
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        onBottomRefreshListener = listener;
    }

    public void setOnSwipListener(OnSwipListener listener) {
        onSwipListener = listener;
    }

    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
        loadingMore = false;
        footer.setVisibility(GONE);
    }

    /** A leftward swipe over a row ends as a cancel for the list and calls onSwip(visible index). */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && onSwipListener != null
                && downX - ev.getX() > 60 && Math.abs(ev.getY() - downY) < 60) {
            // The cancel goes through normal dispatch, so the list drops its pressed row and no
            // item click fires.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            ListView l = refreshableView;
            // downX and downY are in this layout's coordinates; subtracting the list's left and
            // top converts them into list coordinates.
            int position = l.pointToPosition((int) downX - l.getLeft(), (int) downY - l.getTop());
            if (position != ListView.INVALID_POSITION)
                onSwipListener.onSwip(position - l.getFirstVisiblePosition());
            // The UP event itself is never passed on.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
