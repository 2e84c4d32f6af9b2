/*
 * Supplies a ScrollView as the refreshable view of the pull-to-refresh base and sends every child
 * added later, such as the one inflated from the layout, into that ScrollView instead of beside
 * it. While refreshableView is still null, or the child is that view itself, adds go to the
 * wrapper.
 */
package cn.veltavik.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.veltavik.forum.R;

/** Pull-to-refresh ScrollView; a child given in XML goes into the ScrollView. */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        this(context, null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // Passing the wrapper's attrs on means layout attributes written for the widget also style
        // the inner ScrollView.
        ScrollView scrollView = new ScrollView(context, attrs);
        scrollView.setId(R.id.scrollview);
        return scrollView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The header and the ScrollView itself are added while the base constructor runs.
        if (refreshableView == null || child == refreshableView)
            super.addView(child, index, params);
        else
            refreshableView.addView(child, index, params);
    }
}
