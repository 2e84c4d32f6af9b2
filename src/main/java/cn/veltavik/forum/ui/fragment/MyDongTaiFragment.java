/*
 * Shows the user's status feed in a WebView loaded from a signed URL. The page talks back to the
 * app through JavaScript alerts and custom URL strings. shouldOverrideUrlLoading handles those
 * strings: it shows or hides the loading mask, shows messages, and opens user info, threads, the
 * image viewer or the page picker. The page picker is a PopupWindow built by initPageSelect and
 * toggled through handler, and choosing a page calls the page's loadPage function. onReceivedError
 * records an error code that onPageFinished reads to choose between the web view and the error
 * panel, then resets.
 */
package cn.veltavik.forum.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.activity.LoginActivity;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.PicshowActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.ui.activity.UserInfoActivity;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MyDongTaiFragment extends Fragment {
	private MyActivity context;
	private String url;
	private PullToRefreshWebView pullToRefreshWebView;
	private WebView webView;
	private View loading;
	private View back;
	private SSSCApplication application;
	private PopupWindow pageSelect;
	private View pageView;
	private ListView pageListView;
	private ArrayAdapter<String> pageAdapter;
	private View view;
	private View refresh;
	private View pageerror;
	/**
	 * A value of 200 means no error has been seen since the last page finished. onReceivedError
	 * stores the WebView code, and onPageFinished reads it and resets it.
	 */
	private int errorcode = 200;
	private int screen_height;
	private int screen_weidth;
	private String currentPage = "1";
	/**
	 * The message carries the URL split on ':', with index 2 as the page count. For
	 * "selectpage:3:12" the list shows 1 to 12. Going through the handler shows the popup after
	 * shouldOverrideUrlLoading has returned. A second message while the popup is open closes it.
	 */
	private Handler handler = new Handler() {
		// 显示或关闭页码选择弹窗
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!pageSelect.isShowing()) {
				final String[] data = (String[]) msg.obj;
				final int current = Integer.parseInt(data[1]);
				final int count = Integer.parseInt(data[2]);

				final List<String> pages = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					pages.add("" + (i + 1));
				}
				pageAdapter = new ArrayAdapter<String>(getActivity(),
						R.layout.page_select_item, R.id.pagenum, pages);
				pageListView.setAdapter(pageAdapter);
				pageListView.requestFocus();
				pageSelect.setFocusable(true);
				// Anchored to the bottom and raised by a fifth of the screen height, for example
				// 256 px on a screen 1280 px high.
				pageSelect.showAtLocation(view, Gravity.BOTTOM, 0,
						screen_height / 5);
			} else {
				pageSelect.dismiss();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = (MyActivity) getActivity();
		application = (SSSCApplication) getActivity().getApplication();
		url = "http://newapi.bbs.example/bbs-app/statuses";
		String[] params = new String[] { "logined_uid=" + application.user.uid };
		// Signed once with the user id. refresh reuses the same URL.
		url = URLUtil.getMD5Url(url, params);
		view = inflater.inflate(R.layout.my_dongtai, null);
		pageerror = view.findViewById(R.id.pageerror);
		pageerror.setVisibility(View.GONE);
		back = view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.showMain();

			}
		});
		refresh = view.findViewById(R.id.dongtai_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh(v);

			}
		});
		pullToRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.web);
		webView = pullToRefreshWebView.getRefreshableView();
		
		pullToRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// Instead of reloading the document, this asks the script for its current page
				// through an alert. onJsAlert turns that reply into a loadPage call.
				loading.setVisibility(View.VISIBLE);
				webView.post(new Runnable() {		
					@Override
					public void run() {
						webView.loadUrl("javascript:alert('reload:'+page)");
					}
				});
				
			}
		});

		// Assigned after the listener is set, which is fine because the listener only runs on a
		// later pull.
		loading = view.findViewById(R.id.loading);
		// 设置wenview，支持中文显示
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manger = getActivity().getWindowManager();
		// Screen size must be known before initPageSelect, which sizes the popup from it.
		screen_height = manger.getDefaultDisplay().getHeight();
		screen_weidth = manger.getDefaultDisplay().getWidth();
		manger.getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		// Other densities keep the default zoom.
		if (mDensity == DisplayMetrics.DENSITY_LOW) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress > 50) {
					if (!pullToRefreshWebView.isShown()) {
						pullToRefreshWebView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Takes the text after the first colon, trims it and parses it, so "reload: 4"
				// runs loadPage(4). Non-numbers are ignored. confirm plus returning true closes
				// the alert without a native dialog.
				if (message.contains("reload")) {
					String p=message.split(":")[1];
					try {
						int pageNum = Integer.parseInt(p.trim());
						webView.loadUrl("javascript:loadPage("+pageNum+")");
					} catch (NumberFormatException e) {
					}
					result.confirm();
					return true;
				}
				return super.onJsAlert(view, url, message, result);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only records the code here. onPageFinished, which still runs afterwards, uses it
				// to keep the page hidden.
				pullToRefreshWebView.setVisibility(View.GONE);
				pageerror.setVisibility(View.VISIBLE);
				errorcode = errorCode;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Branches are tested in order, and most use contains, so the first keyword found
				// in the URL wins. Returning true keeps the WebView from navigating.
				if (url.equals("showloading:1")) {
					loading.setVisibility(View.VISIBLE);
					pageSelect.dismiss();
					return true;
				}

				else if (url.equals("hideloading:1")) {
					loading.setVisibility(View.GONE);
					pullToRefreshWebView.onRefreshComplete();
					if(application.isConnected){
						webView.setVisibility(View.VISIBLE);
						pullToRefreshWebView.setVisibility(View.VISIBLE);
					}
					else{
						webView.setVisibility(View.GONE);
						pullToRefreshWebView.setVisibility(View.GONE);
					}
					return true;
				}

				else if (url.contains("showmessage")) {
					// Only the part between the first and second colon is URL-decoded and shown,
					// so "showmessage:Saved%20ok" shows "Saved ok".
					String message = url.split(":")[1];
					AlertDialog alertDialog = new AlertDialog.Builder(
							getActivity())
							.setMessage(URLDecoder.decode(message))
							.setPositiveButton("确定", null).create();
					alertDialog.show();
					loading.setVisibility(View.GONE);
					return true;
				}

				else if (url.contains("userinfo")) {
					// A uid of 0 means not signed in, so the login screen opens with request code
					// 1. A user id that fails to parse is silently ignored.
					if (application.user.uid != 0) {
						try {
							long userid = Long.parseLong(url.split(":")[1]);
							Intent intent = new Intent(getActivity(),
									UserInfoActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("flag", UserInfoActivity.FLAG_USERINFO);
							startActivity(intent);
							// The transition is applied through the parent activity that hosts
							// this one.
							getActivity().getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_from_left);
						} catch (Exception e) {
						}

					} else {
						Intent i = new Intent(getActivity(), LoginActivity.class);
						startActivityForResult(i, 1);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_bottom,
						R.anim.out_from_top);
					}
					return true;
				}



				else if (url.contains("selectpage")) {//激发选择页码
					Message message = new Message();
					message.obj = url.split(":");
					message.what = 10;
					handler.sendMessage(message);
					return true;
				}

				else if (url.contains("viewthead")) {
					Intent i = new Intent(getActivity(), PostActivity.class);					
					// Expects "viewthead:tid_fid", so "viewthead:123_45" opens thread 123 in forum
					// 45.
					long fid = Long.parseLong(url.split(":")[1].split("_")[1]);				
					i.putExtra("tid", Long.parseLong(url.split(":")[1].split("_")[0]));
					i.putExtra("fid", fid);
					application.fid = fid;	
					startActivity(i);	
					getActivity().getParent().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_from_left);
					return true;
				}

				else if (url.startsWith("showpics")) {
					// The limit of 3 keeps any colons inside the comma-separated image list, so
					// "showpics:1:u1,u2" gives current 1 and two URLs.
					String[] items = url.split(":", 3);
					int current = Integer.parseInt(items[1]);
					String[] pics = items[2].split(",");
					ArrayList<String> url_list = new ArrayList<String>();
					for (String u : pics) {
						url_list.add(u);
					}
					Intent i = new Intent(getActivity(), PicshowActivity.class);
					i.putStringArrayListExtra("url", url_list);
					i.putExtra("current", current);
					startActivity(i);
					getActivity().getParent().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_from_left);
					return true;
				}

				else {
					return super.shouldOverrideUrlLoading(view, url);

				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);			
				// Every finished load closes the picker and the mask. errorcode is reset so the
				// next load starts clean.
				pageSelect.dismiss();
				loading.setVisibility(View.GONE);
				if (errorcode == 200) {
					webView.setVisibility(View.VISIBLE);
					pullToRefreshWebView.setVisibility(View.VISIBLE);
					pullToRefreshWebView.onRefreshComplete();
				} else {
					webView.setVisibility(View.GONE);
					pullToRefreshWebView.setVisibility(View.GONE);
				}
				errorcode = 200;

			}
		});

		webView.loadUrl(url);
		webView.setVisibility(View.GONE);
		initPageSelect();
		return view;
	}

	// 初始化PopupWindow
	private void initPageSelect() {
		pageSelect = new PopupWindow(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pageView = inflater.inflate(R.layout.page_selecet, null);
		pageSelect.setContentView(pageView);
		// Half the screen wide and a third high. Touching outside it closes it.
		pageSelect.setWidth((screen_weidth / 2));
		pageSelect.setHeight(screen_height / 3);
		pageSelect.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_bg)));
		pageSelect.setOutsideTouchable(true);
		TextView first, last;
		first = (TextView) pageView.findViewById(R.id.first);
		last = (TextView) pageView.findViewById(R.id.end);

		first.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.loadUrl("javascript:loadPage(1)");
				currentPage = "1";
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);

			}
		});
		last.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last page equals the count from the latest selectpage message, since the
				// adapter lists 1 to count.
				String page = pageAdapter.getCount() + "";
				currentPage = page;
				webView.loadUrl("javascript:loadPage(" + page + ")");
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);

			}
		});
		pageListView = (ListView) pageView.findViewById(R.id.pagelist);
		pageListView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		pageListView.setDividerHeight(1);
		pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				String page = pageAdapter.getItem(position);
				currentPage = page;
				webView.loadUrl("javascript:loadPage(" + page + ")");
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Reloads the whole signed URL, unlike pull-to-refresh, and hides the error panel before the
	 * new load.
	 */
	public void refresh(View v) {
		webView.loadUrl(url);
		loading.setVisibility(View.VISIBLE);
		pageerror.setVisibility(View.GONE);
	}	

}
