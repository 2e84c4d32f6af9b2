/*
 * Shows a notification detail page in a WebView, loading the "url" extra with the stored user
 * cookie both placed in the CookieManager and sent as a request header. The page drives native
 * behaviour by navigating to pseudo-URLs that shouldOverrideUrlLoading intercepts. hideloading:1
 * and showloading:1 toggle the loading mask, a showmessage URL opens a dialog after one second,
 * and a message URL opens a chat, or the login screen when logged out. Back steps through web
 * history first and otherwise returns to Main2.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyNotificationActivity extends Activity {
	private WebView webView;
	private View loading;
	private SSSCApplication application;

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SSSCApplication) this.getApplication();
		setContentView(R.layout.my_notification_detail);
		loading = findViewById(R.id.mask);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		// The wide viewport together with overview mode lays the page out at the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// densityDpi is compared against exact bucket values, so xhdpi and denser screens match no
		// branch and keep the WebView's default zoom.
		int mDensity = metrics.densityDpi;

		// pick the default zoom from the screen density
		if (mDensity == DisplayMetrics.DENSITY_LOW) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; zh-CN; rv:1.9.1.2) Gecko/20090803");

		String url = this.getIntent().getStringExtra("url");
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Cookie", application.property.getStringProperty(Constant.USER_COOKIE));
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Session cookies are dropped before the stored user cookie is set for this url, so the
		// page sees that cookie rather than a leftover session.
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, application.property.getStringProperty(Constant.USER_COOKIE));
		// sync flushes the cookie store before loadUrl so the first request carries the cookie.
		CookieSyncManager.getInstance().sync();
		webView.loadUrl(URLUtil.getMD5Url(url, new ArrayList()), extraHeaders);
		// The client is attached right after loadUrl in the same main-thread turn, before any
		// navigation callback can arrive.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if (url.equals("hideloading:1")) {
					loading.setVisibility(View.GONE);
					return true;
				} else if (url.equals("showloading:1")) {
					loading.setVisibility(View.VISIBLE);
					return true;
				} else if (url.contains("showmessage")) {
					loading.setVisibility(View.VISIBLE);
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The one-second delay can outlast the activity, so the dialog is
							// skipped once finishing has begun.
							if (isFinishing())
								return;
							// Takes the text between the first and second colon and URL-decodes
							// it: "showmessage:Hello%20there" shows "Hello there". Anything after
							// a second colon is dropped.
							String msg = url.split(":")[1];
							new AlertDialog.Builder(MyNotificationActivity.this).setMessage(URLDecoder.decode(msg))
									.setPositiveButton("确定", null).create().show();
							loading.setVisibility(View.GONE);
						}
					}, 1000);
					return true;
				}
				else if(url.startsWith("message")){
					if(application.user.uid != 0){
						// Expects "message:<uid>:<encoded name>", e.g. "message:42:Tom%20B" gives
						// uid 42 and username "Tom B". A non-numeric uid makes parseLong throw.
						long uid = Long.parseLong(url.split(":")[1]);
						Intent intent = new Intent(MyNotificationActivity.this,ChatActivity.class);
						String urlChat = "http://api.forum.example/bbs-app/message-detail";
						String[] params = new String[] {"target_uid="+uid,"logined_uid="+application.user.uid};
						urlChat = URLUtil.getMD5Url(urlChat, params);
						intent.putExtra("url", urlChat);
						intent.putExtra("uid", uid+"");
						intent.putExtra("from", 1);
						intent.putExtra("username", URLDecoder.decode(url.split(":")[2]));
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
					}
					else {
						Intent i = new Intent(MyNotificationActivity.this, LoginActivity.class);
						startActivityForResult(i, 1);
						overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
					}
					return true;
				} else {
					// Other URLs go to the default, which returns false, so the WebView loads them
					// itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The mask is hidden whenever any page finishes, even one that had requested
				// showloading.
				loading.setVisibility(View.GONE);
			}
		});
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "mynotify");
		// resumeTimers is process-wide, so this also restarts timers for any other WebView that
		// paused them.
		webView.resumeTimers();
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// Main2 is started explicitly instead of returning to whatever activity was
			// underneath.
			finish();
			Intent intent = new Intent(this, Main2.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		}
	}

}
