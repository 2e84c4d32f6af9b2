/*
 * The state goes from PULL to RELEASE while the finger drags past the header's height, back to
 * PULL if the pull shrinks, and to REFRESHING on release past that height or on setRefreshing.
 * Only onRefreshComplete leaves REFRESHING. The top padding alone positions the header:
 * -headerHeight hides it, 0 shows it whole, and values in between follow the finger.
 * onInterceptTouchEvent decides when a downward pull starts, and onTouchEvent drives the padding
 * and state from there.
 */
package cn.veltavik.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.veltavik.forum.R;

/**
 * A vertical LinearLayout holding a header (pull_to_refresh_head) above the refreshable view. The
 * header is hidden by a negative top padding; pulling down while the view is at its top reveals it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public static interface OnRefreshListener {
        void onRefresh();
    }

    public static interface OnBottomRefreshListener {
        void onRefresh();
    }

    /**
     * Only declared here; this class never calls it.
     */
    public static interface OnSwipListener {
        void onSwip(int position);
    }

    /**
     * The tip text and progress bar follow the state through setState.
     */
    private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

    protected final T refreshableView;
    private final View header, progress;
    private final TextView tips;
    private final int headerHeight, touchSlop;
    private int state = PULL;
    private float startY;
    private boolean dragging, pullEnabled = true, disableScrolling;
    private OnRefreshListener onRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
        tips = (TextView) header.findViewById(R.id.head_tipsTextView);
        progress = header.findViewById(R.id.head_progressBar);
        addView(header);
        // Called from this constructor, before the subclass's own field initialisers have run, so
        // an override must not rely on them.
        refreshableView = createRefreshableView(context, attrs);
        // Zero height with weight 1 makes the view fill whatever space remains below the header.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured unspecified so the header's natural height is known before any layout. A 60 px
        // header gives a top padding of -60, which hides it above the top edge.
        header.measure(unspecified, unspecified);
        headerHeight = header.getMeasuredHeight();
        setPadding(0, -headerHeight, 0, 0);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so a pull down may start. */
    protected boolean isReadyForPull() {
        // Fits views that scroll their own content; PullToRefreshListView overrides it, since a
        // ListView scrolls by moving children.
        return refreshableView.getScrollY() == 0;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public View getHeader() {
        return header;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    public void setDisableScrollingWhileRefreshing(boolean disable) {
        disableScrolling = disable;
    }

    /** Shows the refreshing header and calls the listener (nothing when already refreshing). */
    public void setRefreshing() {
        // Stops the listener being called twice while one refresh is running.
        if (state == REFRESHING)
            return;
        setState(REFRESHING);
        setPadding(0, 0, 0, 0);
        if (onRefreshListener != null)
            onRefreshListener.onRefresh();
    }

    public void doRefreshing() {
        setRefreshing();
    }

    public void onRefreshComplete() {
        resetHeader();
    }

    private void resetHeader() {
        setState(PULL);
        setPadding(0, -headerHeight, 0, 0);
    }

    private void setState(int s) {
        state = s;
        tips.setText(s == PULL ? "下拉刷新" : s == RELEASE ? "松开刷新" : "正在刷新...");
        progress.setVisibility(s == REFRESHING ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing with disableScrolling set, every event is consumed here, so the
        // refreshable view gets no touches.
        if (state == REFRESHING && disableScrolling)
            return true;
        // Without a listener, pulling never starts.
        if (!pullEnabled || onRefreshListener == null || state == REFRESHING)
            return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !dragging
                && ev.getY() - startY > touchSlop && isReadyForPull()) {
            startY = ev.getY();
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == REFRESHING && disableScrolling)
            return true;
        if (!dragging)
            return false;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Half the finger distance, so the header follows with some resistance.
            int pull = (int) Math.max(0, ev.getY() - startY) / 2;
            setPadding(0, pull - headerHeight, 0, 0);
            // For example, with a 60 px header, a finger 150 px below startY gives pull 75,
            // padding 15 and RELEASE; 80 px gives pull 40, padding -20 and PULL.
            int s = pull >= headerHeight ? RELEASE : PULL;
            if (s != state)
                setState(s);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            // A release past the header's height starts a refresh; anything shorter hides the
            // header again.
            if (state == RELEASE)
                setRefreshing();
            else
                resetHeader();
            break;
        }
        return true;
    }
}
