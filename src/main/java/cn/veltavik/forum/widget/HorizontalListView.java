/*
 * All items get a view at once, created anew on every data change and laid out side by side;
 * scrolling changes only the scroll offset, clamped to the content. Touch handling is split in
 * two. onInterceptTouchEvent takes the gesture away from children once a move passes the touch
 * slop. onTouchEvent scrolls during drags and turns a tap into a click on the child under the
 * finger. setAdapter and the data observer both go through reset, which rebuilds the children.
 */
package cn.veltavik.forum.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out all adapter views left to right; a horizontal drag scrolls the row, a tap calls the
 * OnItemClickListener. Views are rebuilt when the adapter's data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private final int touchSlop;
    /**
     * downX is where the gesture began and is used for the slop test; lastX is the previous move
     * position and is used for the scroll step.
     */
    private float downX, lastX;
    private boolean dragging;

    /**
     * Both a change and an invalidation rebuild every child from scratch.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so that its changes no longer rebuild this view.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the given item starts at the left edge (as far as the row allows). */
    @Override
    public void setSelection(int position) {
        // Child index equals adapter position, because reset adds one child per item in order. An
        // index out of range gives a null child and no scroll.
        View child = getChildAt(position);
        if (child != null)
            scrollToClamped(child.getLeft() - getPaddingLeft());
    }

    private void reset() {
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // No convert view is passed, so each item gets a new view on every rebuild.
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null)
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Children are added without a layout request each time; one requestLayout follows the
            // loop.
            addViewInLayout(child, -1, lp, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are measured with this view's specs. For example, children 100, 120 and 80
            // wide with 10 px padding on each side ask for 320, and resolveSize then applies any
            // exact or at-most limit.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child gets its measured size, top-aligned under the top padding.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Re-clamped because the content or the view width may have changed, for example after
        // items were removed.
        scrollToClamped(getScrollX());
    }

    private void scrollToClamped(int x) {
        int count = getChildCount();
        // max is the last child's right edge plus the right padding minus the width. For example,
        // content ending at 310 with 10 padding in a 200-wide view gives 120. Narrower content
        // gives a negative max, and Math.max keeps the scroll at 0.
        int max = count == 0 ? 0 : getChildAt(count - 1).getRight() + getPaddingRight() - getWidth();
        scrollTo(Math.max(0, Math.min(max, x)), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // DOWN is never intercepted, so children still receive taps.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            lastX = ev.getX();
            dragging = true;
            // Once dragging, stops ancestor scroll containers from taking the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and children get a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(x - downX) > touchSlop)
                dragging = true;
            if (dragging)
                scrollToClamped(getScrollX() + (int) (lastX - x));
            // Updated on every move, so the first scroll step covers only the latest movement, not
            // the whole slop distance.
            lastX = x;
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                // A tap: the item under the finger, in content coordinates.
                int cx = (int) x + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (cx >= child.getLeft() && cx < child.getRight()) {
                        // Calls the OnItemClickListener with position i and the adapter's id.
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
            }
            break;
        }
        // Every event is consumed, including DOWN, so the gesture keeps arriving here when no
        // child takes it.
        return true;
    }
}
