/*
 * Shows a forum thread, a user profile or a message page in a pull-to-refresh WebView and links
 * the page's JavaScript to native actions. onCreate builds the popups and the WebView, then picks
 * a URL from the intent extras and loads it; onNewIntent repeats the same choice for a new intent.
 * The page talks back in two ways: alert messages starting with "share", "reload", "startfavorite"
 * or "favorite" are caught in onJsAlert, and pseudo-URLs such as "showloading:1" or "quote:..."
 * are caught in shouldOverrideUrlLoading. Network requests run on plain threads and post Message
 * codes to the handler, which updates views on the main thread. The loading mask, the bottom bar
 * and the favorite label are shared by all of these paths.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.veltavik.forum.R;
import cn.veltavik.forum.bean.Common;
import cn.veltavik.forum.ui.fragment.MyCollectFragment;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.FileManager;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshWebView;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends FragmentActivity {

	private WebView webView;

	private SSSCApplication application;
	public static final String RESULT_ACTION = "cn.veltavik.forum.action.result";
	private TextView textView;
	private TextView replay;
	private RelativeLayout loading;
	/**
	 * Written by onReceivedError. onProgressChanged hides the mask early only while it is still
	 * 200. onPageFinished hides the WebView when it is not 200 and then resets it to 200, so each
	 * load starts out as a success.
	 */
	private int errorcode = 200;// 用来获取网络状态，加载出错时记录错误码，正常为200
	private int screen_weidth, screen_height;
	/**
	 * FLAG_POST or FLAG_USERINFO, read from the intent. It decides whether the bottom action bar
	 * is shown and whether the title is replaced and the reply button hidden.
	 */
	private int flag;
	public static final int FLAG_POST = 0;
	public static final int FLAG_USERINFO = 1;
	/**
	 * userid, messageid, pid and tid use -1 to mean the extra was absent; the URL choice in
	 * onCreate and onNewIntent tests them against -1.
	 */
	private long userid;
	private long messageid;
	private FinalDb db;
	private long pid;
	private long tid;
	private TextView zan;
	private TextView share;
	private TextView shoucang;
	private PopupWindow zanyige;
	private FrameLayout root;
	private ArrayAdapter<String> zanadapter;
	/**
	 * Message.what codes for the handler. Code 10, used for the page selector, is written as a
	 * literal.
	 */
	private static final int SHARE = 1;
	private static final int MSG_ZAN = 2;
	private static final int MSG_SHOUCANG = 3;
	private String url="";// 链接数据
	private PopupWindow pageSelect;
	private View pageView;
	private ListView pageListView;
	private ArrayAdapter<String> pageAdapter;
	private boolean webrun = true;
	private boolean refresh = false;
	private ImageView shoucangimage;
	/**
	 * 0 when the thread is not a favorite, so the next favorite click sends act=add; 1 when it is,
	 * so the click sends act=del. Any reply value other than "0" counts as 1.
	 */
	private int shoucang_flag = 0;
	private PullToRefreshWebView pullToRefreshWebView;
	private WebSettings settings;
	private String postTitle = "";
	private String msgToShare = "";
	/**
	 * Kept as a string because it is pasted straight into the loadPage(...) JavaScript call.
	 */
	private String currentPage = "1";
	private View bottom;

	/**
	 * Reached through the handler's SHARE case after the page answers a share request. Only opens
	 * the share dialog.
	 */
	public void page_share_box_style() {

		showDialog();
	}

	/**
	 * Has the single View parameter that layout onClick attributes require. It goes through
	 * onBackPressed, so the popup and history rules there still apply.
	 */
	public void back(View v) {
		onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initPop, which reads the stored Common rows through db.
		db = FinalDb.create(this);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_show);
		application = (SSSCApplication) getApplication();

		// The screen size is stored because both popups, and the handler's page selector
		// placement, size themselves from it. initPop runs later and depends on these values being
		// set.
		screen_weidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screen_height = this.getWindowManager().getDefaultDisplay().getHeight();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Page selector: half the screen wide and a third high. Its list stays empty until handler
		// case 10 fills it from a "selectpage" URL.
		pageSelect = new PopupWindow(this);
		pageView = inflater.inflate(R.layout.page_selecet, null);
		pageSelect.setContentView(pageView);
		pageSelect.setWidth(screen_weidth / 2);
		pageSelect.setHeight(screen_height / 3);
		pageSelect.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_bg)));
		pageSelect.setOutsideTouchable(true);

		TextView first = (TextView) pageView.findViewById(R.id.first);
		TextView end = (TextView) pageView.findViewById(R.id.end);
		first.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// loadPage is a function defined by the loaded page; native code only passes it a
				// page number.
				webView.loadUrl("javascript:loadPage(1)");
				currentPage = "1";
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);
			}
		});
		end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter holds "1".."countPage", so its count is the last page number; with 7
				// pages this loads page 7. pageAdapter is created in handler case 10 before the
				// popup is first shown.
				String index = pageAdapter.getCount() + "";
				currentPage = index;
				webView.loadUrl("javascript:loadPage(" + index + ")");
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);
			}
		});
		pageListView = (ListView) pageView.findViewById(R.id.pagelist);
		pageListView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		pageListView.setDividerHeight(1);
		pageListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item text is the page number itself, so it is passed to loadPage unchanged.
				String index = pageAdapter.getItem(position);
				currentPage = index;
				webView.loadUrl("javascript:loadPage(" + index + ")");
				pageSelect.dismiss();
				loading.setVisibility(View.VISIBLE);
			}
		});

		this.root = (FrameLayout) findViewById(R.id.root);
		this.zan = (TextView) findViewById(R.id.zan);
		this.share = (TextView) findViewById(R.id.share);
		this.shoucang = (TextView) findViewById(R.id.shoucang);
		this.shoucangimage = (ImageView) findViewById(R.id.shoucangimage);

		zan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Focusable so that a tap outside or back dismisses it. It is placed at the
				// bottom, raised by the bottom bar's height so it sits above the bar.
				zanyige.setFocusable(true);
				zanyige.showAtLocation(bottom, Gravity.BOTTOM, 0,
						bottom.getHeight());
			}
		});
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		shoucang.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the page for the current favorite state and title through an alert. The
				// "favorite" branch of onJsAlert reads the reply and sends the add or delete
				// request.
				webView.loadUrl("javascript:alert('favorite:'+isThreadFavorite()+':'+getThreadTitle())");
			}
		});
		loading = (RelativeLayout) findViewById(R.id.mask);
		// The empty listener consumes taps on the loading mask, so views under it cannot be
		// clicked while a load is running.
		loading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		textView = (TextView) findViewById(R.id.toptext);
		// 回复
		replay = (TextView) findViewById(R.id.textview_right);
		replay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A uid of 0 means no one is logged in, so the user is sent to login (request code
				// 1) instead of the reply screen (request code 2).
				if (application.user.uid != 0) {
					refresh = true;
					Intent i = new Intent(PostActivity.this,
							NewPostActivity.class);
					i.putExtra("fid", application.fid);
					i.putExtra("tid", tid);
					i.putExtra("isreplay", true);
					// A null pid means the reply quotes no floor; the "quote" URL branch passes a
					// real pid here instead.
					i.putExtra("pid", (String) null);// 回复帖子，不引用楼层
					startActivityForResult(i, 2);
					overridePendingTransition(R.anim.in_from_bottom,
							R.anim.out_from_top);
				} else {
					Intent i = new Intent(PostActivity.this,
							LoginActivity.class);
					startActivityForResult(i, 1);
					overridePendingTransition(R.anim.in_from_bottom,
							R.anim.out_from_top);
				}
			}
		});

		bottom = findViewById(R.id.bottom);
		bottom.setVisibility(View.GONE);

		initPop();

		initWebView();

		// Precedence: tid picks a thread, otherwise userid picks a profile, otherwise messageid
		// picks a message page. A pid then replaces the URL with an unsigned thread URL aimed at
		// that post's page.
		flag = getIntent().getIntExtra("flag", FLAG_POST);
		tid = getIntent().getLongExtra("tid", -1);
		userid = getIntent().getLongExtra("userid", -1);
		messageid = getIntent().getLongExtra("messageid", -1);
		pid = getIntent().getLongExtra("pid", -1);
		// The three-slot array fits the thread case; the other cases allocate their own arrays.
		String params[] = new String[3];
		if (tid != -1) {
			// 帖子
			params[0] = "tid=" + tid;
			params[1] = "page=1";
			params[2] = "logined_uid=" + application.user.uid;
			url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/view-thread", params);
		} else {
			if (userid != -1) {
				// 用户主页
				if (getIntent().getBooleanExtra("logout", false)) {
					String[] paramsuser = {"target_uid=" + userid,
							"logined_uid=" + application.user.uid, "profile=1" };
					url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/user-info", paramsuser);
				} else {
					params = new String[2];
					params[0] = "target_uid=" + userid;
					params[1] = "logined_uid=" + application.user.uid;
					url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/user-info", params);
				}
			} else {
				if (messageid != -1) {
					String urlwithoutparams = "http://newapi.forum.example/bbs-app/message-detail";
					params = new String[2];
					params[0] = "target_uid=" + messageid;
					params[1] = "logined_uid=" + application.user.uid;
					url = URLUtil.getMD5Url(urlwithoutparams, params);
				}
			}
		}
		if (pid != -1) {
			url = "http://newapi.forum.example/bbs-app/view-thread?tid=" + tid
					+ "&logined_uid=" + application.user.uid + "&page="
					+ getIntent().getStringExtra("page") + "&pid=" + pid;
		}

		if (flag == FLAG_USERINFO) {
			textView.setText("用户信息");
			replay.setVisibility(View.GONE);
		}
		// The bar is shown and the mask hidden before loading; onProgressChanged and
		// onPageFinished then set both again from flag and errorcode.
		bottom.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		webView.loadUrl(url);
	}

	/**
	 * Wires the WebView's JavaScript bridge. Pull-to-refresh sends an alert 'reload:'+page, which
	 * onJsAlert parses before calling loadPage; for example "reload:3" reloads page 3.
	 */
	private void initWebView() {
		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webview);
		webView = pullToRefreshWebView.getRefreshableView();
		webView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.loadUrl("javascript:alert('reload:'+page)");
			}
		});
		settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		// Maps low, medium and high screen density to CLOSE, MEDIUM and FAR zoom. Other densities
		// keep the WebView default.
		if (mDensity == DisplayMetrics.DENSITY_LOW) {
			settings.setDefaultZoom(ZoomDensity.CLOSE);
		} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
			settings.setDefaultZoom(ZoomDensity.MEDIUM);
		} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
			settings.setDefaultZoom(ZoomDensity.FAR);
		}

		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// The message format is "share:<content>", and everything after the prefix is
				// kept. Calling confirm() answers the alert, and returning true stops the WebView
				// from showing its own dialog.
				if (message.startsWith("share")) {
					msgToShare = message.substring("share:".length());
					handler.sendEmptyMessage(SHARE);
					result.confirm();// 确认alert，不弹出对话框

				} else if (message.startsWith("reload")) {
					int page;
					try {
						// Takes the text after the first colon, so "reload:3" gives 3. A
						// non-numeric value just confirms and returns without reloading.
						page = Integer.parseInt(message.split(":")[1].trim());
					} catch (NumberFormatException e) {
						result.confirm();
						return true;
					}
					webView.loadUrl("javascript:loadPage(" + page + ")");
					result.confirm();
				} else {

					// Passive sync sent after each load: "startfavorite:<state>:<title>" updates
					// only the label and title, with no request. For example,
					// "startfavorite:0:Hello" sets shoucang_flag to 0 and shows the not-favorite
					// star. "startfavorite" does not start with "favorite", so only one of the two
					// branches runs.
					if (message.startsWith("startfavorite")) {
						String[] res = message.split(":");
						// Fewer than three parts means the title is missing, so the message is
						// dropped. A title containing ':' keeps only the text up to its first
						// colon.
						if (res.length < 3) {
							result.confirm();// 确认alert，不弹出对话框
							return true;
						}
						String favorite_result = res[1];
						postTitle = res[2];
						shoucang_flag = favorite_result.equals("0") ? 0 : 1;// 默认为0,是收藏

						if (shoucang_flag == 0) {
							shoucang.setText("收藏");
							shoucang.setTextColor(getResources().getColor(
									android.R.color.white));
							shoucangimage.setImageResource(R.drawable.start1);
							Intent intent = new Intent(
									MyCollectFragment.UPDATE_ACTION);
							sendBroadcast(intent);
						} else {
							shoucang.setText("取消");
							shoucang.setTextColor(getResources().getColor(
									R.color.yellow_text));
							shoucangimage.setImageResource(R.drawable.start2);
							Intent intent = new Intent(
									MyCollectFragment.UPDATE_ACTION);
							sendBroadcast(intent);
						}
					}
					//点击收藏
					if (message.startsWith("favorite")) {
						String[] res = message.split(":");
						if (res.length < 3) {
							result.confirm();// 确认alert，不弹出对话框
							return true;
						}
						String favorite_result = res[1];
						postTitle = res[2];
						shoucang_flag = favorite_result.equals("0") ? 0 : 1;// 默认为0,是收藏

						if (shoucang_flag == 0) {
							shoucang.setText("收藏");
							shoucang.setTextColor(getResources().getColor(
									android.R.color.white));
							shoucangimage.setImageResource(R.drawable.start1);
							Intent intent = new Intent(
									MyCollectFragment.UPDATE_ACTION);
							sendBroadcast(intent);
						} else {
							shoucang.setText("取消");
							shoucang.setTextColor(getResources().getColor(
									R.color.yellow_text));
							shoucangimage.setImageResource(R.drawable.start2);
							Intent intent = new Intent(
									MyCollectFragment.UPDATE_ACTION);
							sendBroadcast(intent);
						}
						// A uid of 0 opens login instead of sending the request.
						if (application.user.uid == 0) {
							Intent i = new Intent(PostActivity.this,
									LoginActivity.class);
							startActivityForResult(i, 1);
							overridePendingTransition(R.anim.in_from_bottom,
									R.anim.out_from_top);
						} else {
							// The mask stays up until the handler's MSG_SHOUCANG case hides it.
							setVisible(loading, true);
							new Thread(new Runnable() {
								@Override
								public void run() {
									String urlwithout = "http://newapi.forum.example/bbs-app/set-favorite";
									String[] params = new String[4];
									params[0] = "logined_uid="
											+ application.user.uid;
									params[1] = "tid=" + tid;
									params[2] = "title=" + postTitle;
									params[3] = (shoucang_flag == 0 ? "act=add"
											: "act=del");
									String res = NetUtil.getJson(URLUtil.getMD5Url(urlwithout, params),0);
									try {
										JSONObject object = new JSONObject(res);
										String str_msg;
										// is_succeed 0 reports the "error" field; any other value
										// reports "message". Any JSON failure, including a
										// non-JSON reply, becomes arg1 0 with a fixed failure
										// text.
										int state = object.getInt("is_succeed");
										if (state == 0) {
											str_msg = object.getString("error");
										} else {
											str_msg = object
													.getString("message");
										}
										Message msg = new Message();
										msg.what = MSG_SHOUCANG;
										msg.arg1 = state;
										msg.obj = str_msg;
										handler.sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
										Message msg = new Message();
										msg.what = MSG_SHOUCANG;
										msg.arg1 = 0;
										msg.obj = "收藏失败，请稍后重试";
										handler.sendMessage(msg);
									}
								}
							}).start();
						}
					}
					// Every other alert text is confirmed silently, so the page never shows a
					// native alert dialog.
					result.confirm();
				}
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 加载进度超过60%时隐藏加载遮罩
				if (newProgress > 60
						&& loading.isShown() && errorcode == 200) {
					loading.setVisibility(View.GONE);
					PostActivity.this.setVisible(bottom, flag == FLAG_POST);
					webView.requestFocus();
					webView.loadUrl("javascript:alert('startfavorite:'+isThreadFavorite()+':'+getThreadTitle())");
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			// 接收错误
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Stored for onPageFinished. The views are hidden here at once rather than waiting
				// for the page to finish.
				errorcode = errorCode;
				if (errorCode != 200) {
					pullToRefreshWebView.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
				} else {
					pullToRefreshWebView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.VISIBLE);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true means the WebView does not load the URL itself. The pseudo-URLs
				// below are commands from the page, with parts separated by colons.
				boolean result = false;

				if (url.equals("showloading:1")) {
					loading.setVisibility(View.VISIBLE);
					pageSelect.dismiss();
					result = true;
				} else if (url.equals("logout:1")) {
					//小米推送
					List<String> allalias = MiPushClient
							.getAllAlias(PostActivity.this);
					for (String ali : allalias) {
						MiPushClient.unsetAlias(PostActivity.this,
								ali, null);
					}
					MiPushClient.setUserAccount(PostActivity.this,
							"", null);

					application.user.uid = 0;
					application.property.setLongProperty(Constant.USER_UID,
							application.user.uid);
					Intent i = new Intent(PostActivity.this,
							LoginActivity.class);
					startActivityForResult(i, 1);
					overridePendingTransition(R.anim.in_from_bottom,
							R.anim.out_from_top);
					finish();
					result = true;
				} else if (url.equals("hideloading:1")) {
					loading.setVisibility(View.GONE);
					pullToRefreshWebView.onRefreshComplete();
					result = true;
				} else if (url.startsWith("userinfo")) {
					if (application.user.uid != 0) {
						// Format "userinfo:<uid>"; the uid is parsed as a long for the profile
						// screen.
						long userid = Long.parseLong(url.split(":")[1]);
						Intent intent = new Intent(PostActivity.this,
								UserInfoActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("flag", UserInfoActivity.FLAG_USERINFO);
						intent.putExtra("from", 1);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_from_left);
					} else {
						Intent i = new Intent(PostActivity.this,
								LoginActivity.class);
						startActivityForResult(i, 1);
						overridePendingTransition(R.anim.in_from_bottom,
								R.anim.out_from_top);
					}
					result = true;
				} else if (url.startsWith("quote")) {
					if (application.user.uid != 0) {
						refresh = true;
						Intent i = new Intent(PostActivity.this,
								NewPostActivity.class);
						i.putExtra("fid", application.fid);
						i.putExtra("tid", tid);
						i.putExtra("isreplay", true);
						// Format "quote:<pid>"; the pid is passed as a string, unlike the null the
						// reply button sends.
						i.putExtra("pid", url.split(":")[1]);
						startActivityForResult(i, 2);
						overridePendingTransition(R.anim.in_from_bottom,
								R.anim.out_from_top);
					} else {
						Intent i = new Intent(PostActivity.this,
								LoginActivity.class);
						startActivityForResult(i, 1);
						overridePendingTransition(R.anim.in_from_bottom,
								R.anim.out_from_top);
					}
					result = true;
				} else if (url.contains("selectpage")) {
					Message msg = new Message();
					msg.obj = url.split(":");
					msg.what = 10;
					handler.sendMessage(msg);
					result = true;
				} else if (url.startsWith("message")) {
					if (application.user.uid != 0) {
						// Format "message:<uid>:<url-encoded name>". A signed message-detail URL
						// is built here and handed to the chat screen along with the decoded name.
						long uid = Long.parseLong(url.split(":")[1]);
						Intent intent = new Intent(PostActivity.this,
								ChatActivity.class);
						String urlChat = "http://newapi.forum.example/bbs-app/message-detail";
						String[] params = {
								"target_uid=" + uid,
								"logined_uid=" + application.user.uid};
						urlChat = URLUtil.getMD5Url(urlChat, params);
						intent.putExtra("url", urlChat);
						intent.putExtra("uid", uid + "");
						intent.putExtra("username", URLDecoder.decode(url.split(":")[2]));
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_from_left);
					} else {
						Intent i = new Intent(PostActivity.this,
								LoginActivity.class);
						startActivityForResult(i, 1);
						overridePendingTransition(R.anim.in_from_bottom,
								R.anim.out_from_top);
					}
					result = true;
				} else if (url.contains("showmessage")) {
					// Shows the mask, then after one second shows the URL-decoded text after the
					// colon in a dialog and hides the mask. Exceptions from building the dialog
					// are ignored.
					loading.setVisibility(View.VISIBLE);
					pullToRefreshWebView.onRefreshComplete();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							String msg = url.split(":")[1];
							try {
								new AlertDialog.Builder(PostActivity.this)
										.setMessage(URLDecoder.decode(msg))
										.setPositiveButton("确定", null).create()
										.show();
							} catch (Exception e) {
							}
							loading.setVisibility(View.GONE);
						}
					}, 1000);
					result = true;
				} else if (url.startsWith("share")) {
					// Asks the page for its content through an alert; the "share" branch of
					// onJsAlert receives it and triggers the share dialog.
					webView.loadUrl("javascript:alert('share:'+getThreadContent())");
					result = true;
				} else if (url.startsWith("showpics")) {
					String[] results = url.split(":", 3);
					int current = Integer.parseInt(results[1]);
					String[] urls = results[2].split(",");
					ArrayList<String> url_list = new ArrayList<String>();
					for (String str : urls) {
						url_list.add(str);
					}
					Intent intent = new Intent(PostActivity.this,
							PicshowActivity.class);
					intent.putStringArrayListExtra("url", url_list);
					intent.putExtra("current", current);
					intent.putExtra("from", 1);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_from_left);
					return true;
				} else {
					// Web URLs are loaded in this same WebView. Any other scheme is swallowed.
					if (url.startsWith("http")) {
						webView.loadUrl(url);
						result = super.shouldOverrideUrlLoading(view, url);
					} else {
						result = true;
					}
				}
				return result;
			}

			// Runs at the end of each load: hides the mask and page selector, shows the bar for
			// posts, asks for the favorite sync, ends the pull refresh, and then hides everything
			// if an error was recorded.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loading.setVisibility(View.GONE);
				pageSelect.dismiss();
				setVisible(bottom, flag == FLAG_POST);
				webView.loadUrl("javascript:alert('startfavorite:'+isThreadFavorite()+':'+getThreadTitle())");
				pullToRefreshWebView.onRefreshComplete();
				if (errorcode != 200) {
					pullToRefreshWebView.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
					bottom.setVisibility(View.GONE);
				} else {
					pullToRefreshWebView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.VISIBLE);
				}
				// Reset so that a later successful load is not treated as failed.
				errorcode = 200;
			}
		});
	}

	/**
	 * The shared link is built from tid on the web forum site. postTitle is filled by the favorite
	 * alerts, so it is empty until the page has answered one.
	 */
	private void showDialog() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		String shareurl = "http://bbs.forum.example/thread-" + tid + "-1-1.html";
		oks.setNotification(R.drawable.ssscicon, getString(R.string.app_name1));
		oks.setTitle(postTitle);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(shareurl);
		// text是分享文本
		oks.setText(postTitle+";"+shareurl);
		// imagePath是图片的本地路径

		oks.setImagePath(FileManager.getSaveFilePath()+"appicon1.png");
		// url是分享的链接
		oks.setUrl(shareurl);
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name1));
		oks.setSiteUrl("http://bbs.forum.example/");
		oks.show(this);
	}

	/**
	 * Quick-reply popup: lists stored Common titles, or six built-in phrases when there are none.
	 * Picking one posts it to quick-post on a background thread, and the result comes back as
	 * MSG_ZAN. It also registers the RESULT_ACTION receiver.
	 */
	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.zan_layout, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		zanyige = new PopupWindow(this);
		zanyige.setContentView(view);
		zanyige.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_bg)));
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		listView.setDividerHeight(1);
		listView.requestFocus();
		ArrayList<String> list = new ArrayList<String>();
		List<Common> commons = db.findAll(Common.class);
		if (commons != null) {
			for (Common common : commons) {
				list.add(common.getTitile());
			}
		}
		if (list.size() == 0) {
			list.add("顶一下");
			list.add("小手一抖，栗米到手...");
			list.add("楼主美文欣赏了!");
			list.add("留名，带帖子养肥再看！");
			list.add("图文并茂，嬉笑怒骂，领教了！");
			list.add("美文，欣赏了！");
		}
		zanyige.setOutsideTouchable(true);
		zanadapter = new ArrayAdapter<String>(PostActivity.this,
				R.layout.page_select_item, R.id.pagenum, list);
		listView.setAdapter(zanadapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String url = "http://newapi.forum.example/bbs-app/quick-post";
						String[] params = {
								"tid=" + tid,
								"fid=" + application.fid,
								"message=" + zanadapter.getItem(position),
								"logined_uid=" + application.user.uid };
						String json = NetUtil
								.getJson(URLUtil.getMD5Url(url, params),0);
						try {
							JSONObject object = new JSONObject(json);
							String str_msg;
							int state = object.getInt("is_succeed");
							if (state == 0) {
								str_msg = object.getString("error");
							} else {
								str_msg = object.getString("message");
							}
							Message msg = new Message();
							msg.what = MSG_ZAN;
							msg.arg1 = state;
							msg.obj = str_msg;
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = MSG_ZAN;
							msg.arg1 = 0;
							msg.obj = "发布失败 ,请稍候重试";
							handler.sendMessage(msg);
						}
					}
				}).start();
				// The mask is shown and the popup closed right away; the handler's MSG_ZAN case
				// hides the mask when the request ends.
				setVisible(loading,true);
				zanyige.dismiss();
			}
		});

		// Depends on the screen width and height set in onCreate before initPop is called.
		zanyige.setWidth(screen_weidth - 10);
		zanyige.setHeight(screen_height / 3);
		IntentFilter filter = new IntentFilter();
		filter.addAction(RESULT_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);// 注册receiver
	}

	/**
	 * Any RESULT_ACTION broadcast makes the page call loadPage(999), the same call made after a
	 * successful quick post.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			webView.loadUrl("javascript:loadPage(999)");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with recordPageEnd in onPause so each visible period is recorded.
		MiStatInterface.recordPageStart(this, "mynotify");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		// Back closes the page selector first, then steps back through WebView history. Only then
		// does it finish and bring the main screen forward through its custom action.
		if (pageSelect.isShowing()) {
			pageSelect.dismiss();
		} else {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				Intent intent = new Intent(
						"android.intent.action.SINGLE_INSTANCE_SSSSCMAIN");
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
				System.gc();
			}
		}
	}

	/**
	 * Maps a boolean to VISIBLE or GONE; GONE means the hidden view also gives up its layout
	 * space.
	 */
	private void setVisible(View v, boolean visible) {
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent() return the new extras, which the code below reads.
		setIntent(intent);

		// The "refresh" extra defaults to true, so only an explicit false keeps the current page.
		// Unlike onCreate, this path shows the mask before loading.
		if (intent.getBooleanExtra("refresh", true)) {
			// 刷新
			flag = getIntent().getIntExtra("flag", FLAG_POST);
			tid = getIntent().getLongExtra("tid", -1);
			userid = getIntent().getLongExtra("userid", -1);
			messageid = getIntent().getLongExtra("messageid", -1);
			pid = getIntent().getLongExtra("pid", -1);
			String params[] = new String[3];
			if (tid != -1) {
				// 帖子
				params[0] = "tid=" + tid;
				params[1] = "page=1";
				params[2] = "logined_uid=" + application.user.uid;
				url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/view-thread", params);
			} else {
				if (userid != -1) {
					// 用户主页
					if (getIntent().getBooleanExtra("logout", false)) {
						String[] paramsuser = {
								"target_uid=" + userid,
								"logined_uid=" + application.user.uid, "profile=1" };
						url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/user-info", paramsuser);
					} else {
						params = new String[2];
						params[0] = "target_uid=" + userid;
						params[1] = "logined_uid=" + application.user.uid;
						url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/user-info", params);
					}
				} else {
					if (messageid != -1) {
						String urlwithoutparams = "http://newapi.forum.example/bbs-app/message-detail";
						params = new String[2];
						params[0] = "target_uid=" + messageid;
						params[1] = "logined_uid=" + application.user.uid;
						url = URLUtil.getMD5Url(urlwithoutparams, params);
					}
				}
			}
			if (pid != -1) {
				url = "http://newapi.forum.example/bbs-app/view-thread?tid=" + tid
						+ "&logined_uid=" + application.user.uid + "&page="
						+ getIntent().getStringExtra("page") + "&pid=" + pid;
			}

			if (flag == FLAG_USERINFO) {
				textView.setText("用户信息");
				replay.setVisibility(View.GONE);
			}
			loading.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}

	}

	/**
	 * Created during activity construction on the main thread, so it runs there. Worker threads
	 * and the WebView callbacks send it messages to change views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHARE:
				page_share_box_style();
				break;
			case MSG_ZAN:
				setVisible(loading,false);
				// arg1 1 means the post succeeded, so the page reloads through loadPage(999). The
				// server text is shown in every case.
				if (msg.arg1 == 1) {
					webView.loadUrl("javascript:loadPage(999)");
				}
				Toast.makeText(PostActivity.this, msg.obj.toString(),
						2000).show();
				break;
			case MSG_SHOUCANG:
				// Flips the label using the state from before the toggle and calls
				// setThreadFavorite so the page agrees. shoucang_flag itself is not changed here;
				// the next click reads the state from the page again.
				if (msg.arg1 == 1 && shoucang_flag == 0) {
					webView.loadUrl("javascript:setThreadFavorite(1)");
					shoucang.setText("取消");
					shoucang.setTextColor(getResources().getColor(
							R.color.yellow_text));
					shoucangimage.setImageResource(R.drawable.start2);
				} else if (msg.arg1 == 1) {
					webView.loadUrl("javascript:setThreadFavorite(0)");
					shoucang.setText("收藏");
					shoucang.setTextColor(getResources().getColor(
							android.R.color.white));
					shoucangimage.setImageResource(R.drawable.start1);
				}
				Toast.makeText(PostActivity.this, msg.obj.toString(),
						Toast.LENGTH_LONG).show();
				setVisible(loading,false);
				break;
			case 10:
				// A second "selectpage" while the popup is open just closes it.
				if (pageSelect.isShowing()) {
					pageSelect.dismiss();
				} else {
					String[] result = (String[]) msg.obj;
					int page = Integer.parseInt(result[1]);
					int countPage = Integer.parseInt(result[2]);
					List<String> list = new ArrayList<String>();
					// Builds page labels "1".."countPage"; a count of 0 gives an empty list.
					for (int i = 0; i < countPage; i++) {
						list.add(i + 1 + "");
					}
					pageAdapter = new ArrayAdapter<String>(PostActivity.this,
							R.layout.page_select_item, R.id.pagenum, list);
					// Fewer than three pages makes the popup shorter: a quarter of the screen
					// height minus 10.
					if (countPage < 3) {
						pageSelect.setHeight(screen_height / 4 - 10);
					}
					pageListView.setAdapter(pageAdapter);
					pageListView.requestFocus();
					pageSelect.setFocusable(true);
					pageSelect.showAtLocation(root, Gravity.BOTTOM, 0,
							screen_height / 6);
				}
				break;
			}
		}
	};
	/**
	 * Has the View-parameter signature for a layout onClick. It reloads the current URL with the
	 * mask shown, and onPageFinished hides the mask again.
	 */
	public void refresh(View v) {
		loading.setVisibility(View.VISIBLE);
		webView.reload();
	}
}
