/*
 * Supplies a WebView with the id webview as the refreshable view of the pull-to-refresh base;
 * unlike the scroll version, the layout's attributes are not passed to it.
 */
package cn.veltavik.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import cn.veltavik.forum.R;

/** Pull-to-refresh around a plain WebView. */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context) {
        this(context, null);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        WebView webView = new WebView(context);
        webView.setId(R.id.webview);
        return webView;
    }
}
