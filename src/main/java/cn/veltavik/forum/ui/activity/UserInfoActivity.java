/*
 * Shows a forum thread, a user profile or a message detail in a WebView, chosen by the Intent
 * extras, and builds the signed request URL in onCreate. The page talks to the activity in two
 * ways: it navigates to custom pseudo-URLs, handled in shouldOverrideUrlLoading, and it raises
 * JavaScript alerts with prefixed text, handled in onJsAlert. Native actions call back into page
 * functions such as loadPage and setThreadFavorite. Network calls run on plain worker threads and
 * post their JSON results to the handler, which updates the views on the UI thread. The loading
 * mask and the page-select popup are shared by all of these paths.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.bean.Common;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshWebView;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {
	
	/**
	 * Values of the "flag" extra: FLAG_POST shows the bottom action bar after each page load,
	 * while FLAG_USERINFO hides it and the reply button.
	 */
	public static final int FLAG_POST = 0;
	public static final int FLAG_USERINFO = 1;
	
	private WebView webView;
	private WebSettings settings;
	private RelativeLayout loading;
	private TextView textView;
	private TextView replay;
	private TextView zan;
	private TextView share;
	private TextView shoucang;
	
	private PopupWindow zanyige;
	private PopupWindow pageSelect;
	private View pageView;
	private ListView pageListView;
	private View share_view;
	private View bottom;
	
	/**
	 * Built once in onCreate from the Intent extras and loaded at the end of onCreate.
	 */
	private String url = "";
	
	private long tid;
	private long userid;
	private long messageid;
	private long pid;
	private FrameLayout root;
	
	private String postTitle = "";
	private int from = 0;
	private SSSCApplication application;
	private ArrayAdapter<String> pageAdapter;
	private ArrayAdapter<String> zanadapter;
	private String msgToShare = "";

	/**
	 * Set when the reply composer is opened, so that onResume reloads the page once on return.
	 */
	private boolean refresh = false;
	
	/**
	 * Read from the "flag" extra and compared with FLAG_POST and FLAG_USERINFO.
	 */
	private int flag;
	
	private FinalDb db;
	/**
	 * 0 or 1, mirroring the page's isThreadFavorite() result; it decides between act=add and
	 * act=del and which label the shoucang button shows.
	 */
	private int shoucang_flag = 0;
	
	/**
	 * The what codes for the handler: SHARE, MSG_ZAN, MSG_SHOUCANG, and the literal 10 used for
	 * page selection.
	 */
	private static final int SHARE = 1;
	
	private static final int MSG_ZAN = 2;
	private static final int MSG_SHOUCANG = 3;
	private String clientID = "YOUR_CLIENT_ID";
	private int screen_weidth;
	private int screen_height;
	
	/**
	 * Created while the activity is constructed on the main thread, so worker threads can post
	 * here to touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// arg1 carries is_succeed from the quick-post reply, and obj carries the server's
			// message or error text.
			case MSG_ZAN:
				setVisible(loading, false);
				// On success the page jumps to page 999 through its own loadPage function, which
				// brings the new reply into view.
				if (msg.arg1 == 1) {
					webView.loadUrl("javascript:loadPage(999)");
				}
				Toast.makeText(UserInfoActivity.this, msg.obj.toString(), 2000).show();
				break;
			case MSG_SHOUCANG:
				// shoucang_flag still holds the state from before the request, so a successful
				// call flips the page and the label the other way: 0 becomes favorited and 1
				// becomes unfavorited.
				if (msg.arg1 == 1 && shoucang_flag == 0) {
					webView.loadUrl("javascript:setThreadFavorite(1)");
					shoucang.setText("取消收藏");
				}else if (msg.arg1 == 1) {
					webView.loadUrl("javascript:setThreadFavorite(0)");
					shoucang.setText("收藏");
				}
				Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				setVisible(loading, false);
				break;
			case SHARE:
				page_share_box_style();
				break;
			// obj is the "selectpage" URL split on ':', so "selectpage:3:12" gives split[2] = "12"
			// and a list of the labels "1" through "12".
			case 10:
				// A second selectpage request while the popup is open closes it, so the page
				// button works as a toggle.
				if (pageSelect.isShowing()) {
					pageSelect.dismiss();
                    return;
				}
				String[] split = ((String[]) msg.obj);
				Integer.parseInt(split[1]);
				final int countPage = Integer.parseInt(split[2]);
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < countPage; i++) {
					list.add(""+(1+i));
				}
				UserInfoActivity.this.pageAdapter = new ArrayAdapter<String>(UserInfoActivity.this, R.layout.page_select_item,R.id.pagenum, list);
				pageListView.setAdapter(pageAdapter);
				pageListView.requestFocus();
				pageSelect.setFocusable(true);
                // Anchored to the bottom of root and raised by a sixth of the screen height.
                pageSelect.showAtLocation(root, Gravity.BOTTOM, 0, screen_height/6);
				break;

			default:
				break;
			}
		};
	};
	
	public void page_share_box_style() {
	}
	
	public void back(View v){
		onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		db = FinalDb.create(this);
		setContentView(R.layout.post_show);
		application = (SSSCApplication) getApplication();
		
		// Screen size in pixels, used to size both popups (for example, half the width and a third
		// of the height for the page list).
		screen_weidth = getWindowManager().getDefaultDisplay().getWidth();
		screen_height = getWindowManager().getDefaultDisplay().getHeight();
		
		//分享view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		share_view = inflater.inflate(R.layout.share, null);

		//页面选择
		pageSelect = new PopupWindow(UserInfoActivity.this);
		pageView = inflater.inflate(R.layout.page_selecet, null);
		// Only filled with page numbers by handler case 10; the first/end buttons and the list all
		// load the page through JavaScript and raise the mask until hideloading or onPageFinished
		// hides it.
		pageSelect.setContentView(pageView);
		pageSelect.setWidth(screen_weidth/2);
		pageSelect.setHeight(screen_height/3);
		pageSelect.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_bg)));
		pageSelect.setOutsideTouchable(true);
		TextView first = (TextView) pageView.findViewById(R.id.first);
        TextView end = (TextView) pageView.findViewById(R.id.end);
        first.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl("javascript:loadPage(1)");
				pageSelect.dismiss();
	    		loading.setVisibility(View.VISIBLE);
			}
		});
        // Uses the adapter's count as the last page number; the popup only becomes visible after
        // case 10 has set pageAdapter, so the adapter exists by the time this is clicked.
        end.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String index = String.valueOf(pageAdapter.getCount());
				webView.loadUrl("javascript:loadPage(" + index + ")");
				pageSelect.dismiss();
	    		loading.setVisibility(View.VISIBLE);
			}
		});
		pageListView = (ListView) pageView.findViewById(R.id.pagelist);
		pageListView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		pageListView.setDividerHeight(1);
		pageListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String index = pageAdapter.getItem(position);
				webView.loadUrl("javascript:loadPage(" + index + ")");
				pageSelect.dismiss();
	    		loading.setVisibility(View.VISIBLE);
			} 
		});
		
		//页面绑定
		root = (FrameLayout) findViewById(R.id.root);
		zan = (TextView) findViewById(R.id.zan);
		share = (TextView) findViewById(R.id.share);
		shoucang = (TextView) findViewById(R.id.shoucang);
		// zanyige is built by initPop at the end of onCreate, and bottom only becomes visible
		// after a page finishes, so both are ready when this is clicked.
		zan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				zanyige.setFocusable(true);
				zanyige.showAtLocation(bottom, Gravity.BOTTOM, 0, bottom.getHeight());
			}
		});
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The page answers through onJsAlert with a "share:"-prefixed alert carrying the
				// thread content.
				webView.loadUrl("javascript:alert('share:'+getThreadContent())");
			}
		});
		shoucang.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The alert comes back as "favorite:<0|1>:<title>" and starts the toggle request
				// in onJsAlert.
				webView.loadUrl("javascript:alert('favorite:'+isThreadFavorite()+':'+getThreadTitle())");
				
			}
		});
		loading = (RelativeLayout) findViewById(R.id.mask);
		// Swallow clicks so the page below the mask stays untouched while loading
		loading.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
			}
		});
		textView = (TextView) findViewById(R.id.toptext);
		replay = (TextView) findViewById(R.id.textview_right);
		replay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Marks the page for a reload in onResume, so the new reply shows when the
				// composer closes.
				refresh = true;
				Intent i = new Intent(UserInfoActivity.this, NewPostActivity.class);
				i.putExtra("fid", application.fid);
				i.putExtra("tid", tid);
				i.putExtra("isreplay", true);
				startActivity(i);
				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
			}
		});
		bottom = findViewById(R.id.bottom);
		// Hidden until onPageFinished decides from flag whether to show it.
		bottom.setVisibility(View.GONE);
		PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webview);
		// Refreshing is handled by the page through loadPage, so the pull gesture is switched off.
		pullToRefreshWebView.setPullToRefreshEnabled(false);
		webView = pullToRefreshWebView.getRefreshableView();
		webView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		// Only the low, medium and high densities map to a zoom level; any other density keeps the
		// WebView default.
		if(mDensity == DisplayMetrics.DENSITY_LOW){
			settings.setDefaultZoom(ZoomDensity.CLOSE);
		}else if(mDensity == DisplayMetrics.DENSITY_MEDIUM){
			settings.setDefaultZoom(ZoomDensity.MEDIUM);
		}else if(mDensity == DisplayMetrics.DENSITY_HIGH){
			settings.setDefaultZoom(ZoomDensity.FAR);
		}
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		
		// Missing extras default to -1, which is what the branches below test for.
		flag = getIntent().getIntExtra("flag", FLAG_POST);
		tid= getIntent().getLongExtra("tid", -1);
		userid = getIntent().getLongExtra("userid", -1);
		messageid = getIntent().getLongExtra("messageid", -1);
	    pid = getIntent().getLongExtra("pid", -1);
		String[] parames = new String[3];
		// Precedence is tid, then userid, then messageid; only the first present id builds the
		// signed URL.
		if (tid != -1) {
			//帖子id不待于时
			parames[0] = "tid="+tid;
			parames[1] = "page=1";
			parames[2] = "logined_uid="+application.user.uid;
			url = URLUtil.getMD5Url("http://api.forum.example/bbs-app/view-thread", parames);
		} else if (userid != -1) {
			// With "logout" true an extra profile=1 parameter is added, so the array has three
			// entries instead of two.
			if (getIntent().getBooleanExtra("logout", false)) {
				parames = new String[3];
				parames[0] = "target_uid="+userid;
				parames[1] = "logined_uid="+application.user.uid;
				parames[2] = "profile=1";
			}else {
				parames = new String[2];
				parames[0] = "target_uid="+userid;
				parames[1] = "logined_uid="+application.user.uid;
			}
			url = URLUtil.getMD5Url("http://api.forum.example/bbs-app/user-info", parames);
		}else if(messageid != -1){
			//加密
			String urlwithoutparams = "http://api.forum.example/bbs-app/message-detail";
			parames = new String[2];
			parames[0] = "target_uid="+messageid;
			parames[1] = "logined_uid="+application.user.uid;
			url = URLUtil.getMD5Url(urlwithoutparams, parames);
		}
		// A pid replaces whatever URL was built above with an unsigned query that jumps to a given
		// post; for example, tid 5, uid 7, page "2" and pid 9 give
		// ...view-thread?tid=5&logined_uid=7&page=2&pid=9.
		if (pid != -1) {
			url = "http://api.forum.example/bbs-app/view-thread"+"?tid="+tid+"&logined_uid="+application.user.uid+"&page="+getIntent().getStringExtra("page")+"&pid="+pid;
		}
		if (flag == FLAG_USERINFO) {
			textView.setText("用户信息");
			replay.setVisibility(View.GONE);
		}
		
		
		// Alerts from the page are used as a message channel, and none of them is shown as a
		// dialog.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// substring(5) removes only "share", so "share:abc" leaves ":abc" in msgToShare.
				if (message.startsWith("share")) {
					msgToShare = message.substring(5);
					handler.sendEmptyMessage(SHARE);
					result.confirm();
				}else {
					// "startfavorite:1:Title" splits into res[1] = "1" and res[2] = "Title"; only
					// the part before a second colon in the title is kept. This branch only syncs
					// the label after a page load and sends no request.
					if (message.startsWith("startfavorite")) {
						String[] res = message.split(":");
						// Replies with fewer than three parts are confirmed and ignored, so the
						// page's alert call still returns.
						if (res.length < 3) {
							result.confirm();
							return true;
						}
						String favorite_result = res[1];
						postTitle = res[2];
						if (favorite_result.equals("0")) {
							shoucang_flag = 0;
						}else {
							shoucang_flag = 1;
						}
						if (shoucang_flag == 0) {
							shoucang.setText("收藏");
						}else {
							shoucang.setText("取消收藏");
						}
					}
					// Reached from the shoucang button: it refreshes the state like startfavorite,
					// then sends the toggle request.
					if (message.startsWith("favorite")) {
						String[] res = message.split(":");
						if (res.length < 3) {
							result.confirm();
							return true;
						}
						String favorite_result = res[1];
						postTitle = res[2];
						if (favorite_result.equals("0")) {
							shoucang_flag = 0;
						}else {
							shoucang_flag = 1;
						}
						if (shoucang_flag == 0) {
							shoucang.setText("收藏");
						}else {
							shoucang.setText("取消收藏");
						}
						// A uid of 0 means no login, so the login screen opens instead of the
						// request.
						if (application.user.uid == 0) {//uid为0则强制登录
							Intent i = new Intent(UserInfoActivity.this,LoginActivity.class);
							startActivityForResult(i, 1);
	        				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
						}else {
							// The mask stays up until MSG_SHOUCANG hides it, on both success and
							// failure.
							setVisible(loading, true);
							new Thread(new Runnable() {
								public void run() {
									String urlwithout = "http://api.forum.example/bbs-app/set-favorite";
									String[] params = new String[4];
						            params[0] = "logined_uid=" + application.user.uid;  
						            params[1] = "tid=" + tid;  
						            params[2] = "title=" + postTitle;
						            // The state read from the page decides the action: 0 adds the
						            // favorite and 1 removes it.
						            params[3] = shoucang_flag==0 ? "act=add" : "act=del"; 
									String res = NetUtil.getJson(URLUtil.getMD5Url(urlwithout, params),0);
									try {
										JSONObject object = new JSONObject(res);
										String str_msg;
										int state = object.getInt("is_succeed");
										// is_succeed 0 carries an "error" text and any other value
										// a "message" text; the state is passed on in arg1.
										if (state == 0) {
											str_msg = object.getString("error");
										}else {
											str_msg = object.getString("message");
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
					// Confirming releases the page's blocked alert() call, and returning true
					// stops the WebView from showing its own dialog.
					result.confirm();
					return true;
				}
				return true;
			}
		});
		
		// The page signals actions by navigating to pseudo-URLs; each handled case returns true so
		// the WebView does not try to load them.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both loading signals must match exactly, including the ":1".
				if (url.equals("showloading:1")) {//开始加载
					loading.setVisibility(View.VISIBLE);
					pageSelect.dismiss();
					return true;
				} else if(url.equals("logout:1")){//退出
					Iterator<String> iterator = MiPushClient.getAllAlias(UserInfoActivity.this).iterator();
		            while (iterator.hasNext()) {
		                MiPushClient.unsetAlias(UserInfoActivity.this, iterator.next(), null);
		            }
					MiPushClient.setUserAccount(UserInfoActivity.this, "", null);
					application.user.uid = 0;
					application.user.username = "";
					application.property.setLongProperty(Constant.USER_UID, 0L);
					application.property.setStringProperty(Constant.USER_NAME, "");
					Intent i = new Intent(UserInfoActivity.this, LoginActivity.class);
    				startActivityForResult(i, 1);
    				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
    				finish();
					return true;
				} else if(url.equals("hideloading:1")){//加载结束
					loading.setVisibility(View.GONE);
					return true;
				} else if (url.startsWith("userinfo")) {//用户信息
					if (application.user.uid != 0) {
	    				long userid = Long.parseLong(url.split(":")[1]);
						Intent intent = new Intent(UserInfoActivity.this,PostActivity.class);
						intent.putExtra("userid", userid);
						intent.putExtra("flag", PostActivity.FLAG_USERINFO);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
	    			} else {
	    				Intent i = new Intent(UserInfoActivity.this, LoginActivity.class);
	    				startActivityForResult(i, 1);
	    				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
	    			}
					return true;
				} else if(url.startsWith("quote")){//回复
					if (application.user.uid != 0) {
						refresh = true;
						Intent i = new Intent(UserInfoActivity.this, NewPostActivity.class);
						i.putExtra("fid", application.fid);
						i.putExtra("tid", tid);
						i.putExtra("isreplay", true);
						i.putExtra("pid", url.split(":")[1]);
						startActivity(i);
						overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
					}else {
	    				Intent i = new Intent(UserInfoActivity.this, LoginActivity.class);
	    				startActivityForResult(i, 1);
	    				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
	    			}
					return true;
				} else if (url.contains("selectpage")) {
					Message msg = handler.obtainMessage();
					msg.obj = url.split(":");
					msg.what = 10;
					handler.sendMessage(msg);
					return true;
				} else if (url.startsWith("message")) {
					if (application.user.uid != 0) {
						System.out.println(url);
						long uid  = Long.parseLong(url.split(":")[1]);
						Intent intent = new Intent(UserInfoActivity.this,ChatActivity.class);
						String urlChat = "http://api.forum.example/bbs-app/message-detail";
						String[] params = new String[2];
						params[0] = "target_uid="+uid;
						params[1] = "logined_uid="+application.user.uid;
						urlChat = URLUtil.getMD5Url(urlChat, params);
						intent.putExtra("url", urlChat);
						intent.putExtra("uid", uid+"");
						intent.putExtra("from", 3);
						intent.putExtra("username", URLDecoder.decode(url.split(":")[2]));
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
					}else {
	    				Intent i = new Intent(UserInfoActivity.this, LoginActivity.class);
	    				startActivityForResult(i, 1);
	    				overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
	    			}
					return true;
				} else if (url.contains("showmessage")) {
					loading.setVisibility(View.VISIBLE);
					// Builds a signed message-detail URL for the chat screen from
					// "message:<uid>:<encoded name>", decoding the name from its third segment.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if (isFinishing())
								return;
							String msg = url.split(":")[1];
							new AlertDialog.Builder(UserInfoActivity.this).setMessage(URLDecoder.decode(msg)).
							setPositiveButton("确定", null).create().show();
		                	loading.setVisibility(View.GONE);
						}
					}, 1000);
					return true;
				} else if (url.startsWith("share")) {
					webView.loadUrl("javascript:alert('share:'+getThreadContent())");
					return true;
				}else if (url.startsWith("showpics")) {
					String[] results = url.split(":", 3);
					int current = Integer.parseInt(results[1]);
					String[] urls = results[2].split(",");
					ArrayList<String> url_list = new ArrayList<String>();
					for(String str:urls){
						url_list.add(str);
					}
					Intent intent = new Intent(UserInfoActivity.this, PicshowActivity.class);
					intent.putStringArrayListExtra("url", url_list);
					intent.putExtra("current", current);
					intent.putExtra("from", 1);
					startActivity(intent);
					return true;
				}else if (url.startsWith("http")){
					webView.loadUrl(url);
		            return super.shouldOverrideUrlLoading(view, url);
				}
				// Any other scheme is swallowed.
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loading.setVisibility(View.GONE);
				pageSelect.dismiss();
				setVisible(bottom,flag==FLAG_POST);
				webView.loadUrl("javascript:alert('startfavorite:'+isThreadFavorite()+':'+getThreadTitle())");
			}
		});
		System.out.println(url);
		initPop();//初始化
		// initPop must run before this load, since page actions can open the zanyige popup.
		webView.loadUrl(url);
	}
	
	/**
	 * Builds the quick-reply popup; picking an item posts that text as a reply on a worker thread,
	 * with the result handled by MSG_ZAN.
	 */
	private void initPop(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.zan_layout, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		
		zanyige = new PopupWindow(UserInfoActivity.this);
		zanyige.setContentView(view);
		zanyige.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.page_bg)));
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		listView.setDividerHeight(1);
		listView.requestFocus();
		// Six fixed phrases come first and the stored Common titles follow; the click handler
		// reads the text back by position from zanadapter.
		List<String> list = new ArrayList<String>();
		list.add("顶一下");
		list.add("小手一抖，栗米到手...");
		list.add("楼主美文欣赏了!");
		list.add("留名，带帖子养肥再看！");
		list.add("图文并茂，嬉笑怒骂，领教了！");
		list.add("美文，欣赏了！");
		// Reads every stored Common row; a null result leaves only the fixed phrases.
		List<Common> commons = db.findAll(Common.class);
		if (commons != null) {
			for (Common common : commons) {
				list.add(common.getTitile());
			}
		}
		zanyige.setOutsideTouchable(true);
		zanadapter = new ArrayAdapter<String>(this, R.layout.page_select_item,R.id.pagenum, list);
		listView.setAdapter(zanadapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, final int position,
					long id) {
				// The network call runs off the UI thread; the mask and dismiss below happen at
				// once, and the mask stays up until MSG_ZAN hides it.
				new Thread(new Runnable() {
					public void run() {
						String url = "http://api.forum.example/bbs-app/quick-post";
						String[] params = new String[4];
						params[0] = "tid="+tid;
						params[1]="fid="+application.fid;
						params[2]="message="+zanadapter.getItem(position);
						params[3]="logined_uid="+application.user.uid;
						url = URLUtil.getMD5Url(url, params);
						String json = NetUtil.getJson(url,0);
						try {
							JSONObject object = new JSONObject(json);
							String str_msg;
							int state = object.getInt("is_succeed");
							if (state == 0) {
								str_msg = object.getString("error");
							}else {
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
				setVisible(loading,true);
				zanyige.dismiss();
			} 
		});
		// Nearly full width, a third of the screen high.
		zanyige.setWidth(screen_weidth-10);
		zanyige.setHeight(screen_height/3);
	}
	/**
	 * Resumes WebView timers and performs the one pending reload that refresh requested, then
	 * clears the flag so later resumes do not reload.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "userinfo");
		webView.resumeTimers();
		if (refresh) {
			webView.loadUrl("javascript:loadPage(999)");
			refresh = !refresh;
		}
	}
	/**
	 * Closes the page popup first, then steps back through WebView history, and only then leaves.
	 */
	@Override
	public void onBackPressed() {
		if (pageSelect.isShowing()) {
			pageSelect.dismiss();
		} else if(webView.canGoBack()){
    		webView.goBack();
    	} else {
    		from = getIntent().getIntExtra("from", 0);
    		// A "from" of 0 or a missing extra returns to Main2; any other value returns to
    		// PostActivity, with CLEAR_TOP in both cases.
    		if (from == 0) {
    			Intent intent = new Intent(UserInfoActivity.this, Main2.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
			}else {
				Intent intent = new Intent(UserInfoActivity.this,PostActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("refresh", false);
				startActivity(intent);
			}
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
			finish();
    	}
	}

	/**
	 * Hides with GONE, so a hidden view takes up no layout space.
	 */
	private void setVisible(View v,boolean visible){
		v.setVisibility(visible?View.VISIBLE:View.GONE);
	}

}
