/*
 * Shows the "url" extra in a WebView under the "title" extra.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.AnimationUtil;

public class InfoActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
		((TextView) findViewById(R.id.toptext)).setText(getIntent().getStringExtra("title"));
		webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps link navigation inside this WebView, so back can walk its
		// history first.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back steps through page history and finishes, with the back transition, only once there
		// is no page left to return to.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		finish();
		AnimationUtil.back(this);
	}
}
