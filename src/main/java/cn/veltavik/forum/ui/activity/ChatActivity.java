/*
 * Runs a one-to-one chat screen: a WebView shows the conversation page from the intent's url, and
 * an input bar below it takes text, emoticons and photos. Send builds a form from the text and the
 * uploaded image ids, posts it on a background thread, and the thread hands the reply to handler
 * on the UI thread. The page talks back by loading pseudo-URLs ("sid:", "showpics:", "loadsuccess"
 * and others), which the WebViewClient catches to update sid, end pull-to-refresh or open the
 * picture viewer. The photo strip in photoData ends with an add button once initPhoto has run, and
 * imageids fills through mHandler, which is handed to PhotoAdapter. A camera shot is written to a
 * file named by the timestamp in cur, which is saved across recreation so onActivityResult can
 * find it.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PhotoAdapter;
import cn.veltavik.forum.loadphoto.LoadPhotoActivity;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.HorizontalListView;
import cn.veltavik.forum.widget.PullToRefreshBase.OnRefreshListener;
import cn.veltavik.forum.widget.PullToRefreshWebView;
import cn.veltavik.forum.widget.XButton;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen; every listener is attached in onCreate and the panels, WebView scroll and send
 * state are all driven from here.
 */
public class ChatActivity extends Activity {

	private PullToRefreshWebView pullToRefreshWebView;
	private WebView web;
	private String url;
	/**
	 * Session id, first from the "sid" extra and replaced whenever the page loads a "sid:<value>"
	 * URL; sent as session_id and used by the notify-clearing request.
	 */
	private String sid = "";
	/**
	 * Chooses the back path in onBackPressed: 1 returns to Main2, 3 just finishes, anything else
	 * returns to PostActivity.
	 */
	private int from = 0;
	private TextView username;
	private String name;
	private SSSCApplication application;
	private XButton smile, photo, send;
	private EditText editText;
	private View smile_content, loading;
	private GridView gridView;
	private int uploadnum;
	private InputMethodManager imm;
	private int editPostionHeight;
	private View pic_content;
	/**
	 * Extra scroll applied when a panel opens or the input is touched; 0 until measured, set to
	 * the 700 placeholder by onWindowFocusChanged, then replaced by a panel's measured height.
	 */
	private int height;
	/**
	 * Maps each emoticon code such as "[/qiang]" to its drawable id; filled by initFaceMap.
	 */
	private Map<String, Integer> faceMap = new HashMap<String, Integer>();
	/**
	 * Server ids of uploaded photos, in the order they arrive; the send request numbers them
	 * image[0], image[1] and so on.
	 */
	private List<String> imageids = new ArrayList<String>();
	private PhotoAdapter photoAdapter;
	/**
	 * Rows for the photo strip, each holding an "image" value (drawable id or file path); the add
	 * button row is kept last so position getCount()-1 always means "add".
	 */
	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> photoData = new ArrayList<Map<String, Object>>();
	/**
	 * Runs on the thread that created the activity, so the send thread posts its result here.
	 * Every message hides the spinner and re-enables send. 2 shows the server's error text, or a
	 * failure text when the reply can't be read; 3 means sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			loading.setVisibility(View.GONE);
			send.setEnabled(true);
			if (msg.what == 2) {
				AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).setTitle("提示").setMessage(msg.obj.toString()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
			} else if (msg.what == 3) {
				// Lets the page reload so the sent message shows up.
				web.loadUrl("javascript:newMessage()");
				editText.setText("");
				// Resets the strip to a single add button, so getCount() is 1 again and the
				// empty-message check in send works on the next message.
				imageids.clear();
				photoData.clear();
				Map<String, Object> addItem = new HashMap<String, Object>();
				addItem.put("image", R.drawable.btn_add);
				addItem.put("isupload", "0");
				photoData.add(addItem);
				photoAdapter.notifyDataSetChanged();
				pic_content.setVisibility(View.GONE);
				smile_content.setVisibility(View.GONE);
			} else if (msg.what == 0) {

			} else {

			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are recorded as a pair in onResume and onPause.
		MiStatInterface.recordPageStart(this, "chat");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera timestamp so a result that arrives after the activity was recreated
		// still finds the captured file.
		if (savedInstanceState != null)
			cur = savedInstanceState.getLong("cur");
		setContentView(R.layout.msg_detail);
		gridView = (GridView) findViewById(R.id.simle_gridview);
		application = (SSSCApplication) getApplication();
		editText = (EditText) findViewById(R.id.msg_content);
		loading = findViewById(R.id.loading);
		send = (XButton) findViewById(R.id.send);
		send.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(android.R.color.transparent)));
		smile = (XButton) findViewById(R.id.simle);
		photo = (XButton) findViewById(R.id.pic);
		smile_content = findViewById(R.id.smile_content);
		pic_content = findViewById(R.id.pic_content);
		from = getIntent().getIntExtra("from", 0);
		username = (TextView) findViewById(R.id.toptext);
		pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.web);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		name = intent.getStringExtra("username");
		username.setText(name);
		// The actual WebView lives inside the pull-to-refresh wrapper; all page loads and
		// scrolling go through it.
		web = pullToRefreshWebView.getRefreshableView();
		smile.setOnClickListener(new View.OnClickListener() { // 表情按钮
					@Override
					public void onClick(View v) {
						pic_content.setVisibility(View.GONE);
						if (smile_content.isShown()) {// 如果表情面板正在显示
							smile_content.setVisibility(View.GONE);
							web.scrollTo(0, web.getScrollY());
						} else { // 让表情面板显示出来
							smile_content.setVisibility(View.VISIBLE);
							// A height of 0 or 700 means no real panel height is known yet, so the
							// emoticon panel's current height replaces it.
							if (height == 0 || height == 700) {
								height = smile_content.getHeight();
							}
							editText.clearFocus();
							if (imm.isActive()) {
								imm.hideSoftInputFromWindow(
										editText.getWindowToken(), 0);
							}
							// Moves the conversation up by height so its end is not hidden behind
							// the opened panel.
							web.scrollTo(0, web.getScrollY() + height);
						}
					}
				});

		photo.setOnClickListener(new View.OnClickListener() { // 图片按钮
					@Override
					public void onClick(View v) {
						if (pic_content.isShown()) {// 如果图片面板正在显示
							smile_content.setVisibility(View.GONE);
							pic_content.setVisibility(View.GONE);
							web.scrollTo(0, web.getScrollY());
						} else { // 让图片面板显示出来
							pic_content.setVisibility(View.VISIBLE);
							smile_content.setVisibility(View.GONE);
							if (height == 0 || height == 700) {
								// Same measuring rule as the emoticon button, but using the photo
								// panel's height.
								height = pic_content.getHeight();
							}
							editText.clearFocus();
							if (imm.isActive()) {
								imm.hideSoftInputFromWindow(
										editText.getWindowToken(), 0);
							}
							web.scrollTo(0, web.getScrollY() + height);
						}
					}
				});

		sid = getIntent().getStringExtra("sid");
		send.setOnClickListener(new View.OnClickListener() { // 发送按钮
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						// If the target uid equals the logged-in uid the user is messaging
						// themselves, and only a dialog is shown.
						if (getIntent()
								.getStringExtra("uid")
								.equals(application.user.uid + "")) {
							AlertDialog dialog = new AlertDialog.Builder(
									ChatActivity.this).setTitle("提示")
									.setMessage("对不起，本系统暂不支持自言自语！")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create();
							dialog.show();
						} else {
							final String msgstr = editText.getText().toString();
							// Refuses when the text is blank and the strip holds only the add
							// button (count 1), i.e. nothing to send.
							if (msgstr.trim().equals("")&&photoAdapter.getCount()<=1) {
								AlertDialog dialog = new AlertDialog.Builder(
										ChatActivity.this).setTitle("提示")
										.setMessage("请输入聊天内容！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create();
								dialog.show();
								return;
							}
							// Every photo except the add button needs an id first; e.g. 3 photos
							// plus add gives count 4, so imageids must hold at least 3, otherwise
							// a "still uploading" toast is shown.
							if(imageids.size()>=photoAdapter.getCount()-1){
								final Map<String,String> map = new HashMap<String, String>();
								map.put("logined_uid", application.user.uid+"");
								map.put("target_uid", getIntent().getStringExtra("uid"));
								map.put("session_id", sid);
								// A full-width space is appended to the text only when images are
								// attached.
								map.put("message", msgstr+(imageids.size()>0?"\u3000":""));
								for(int i = 0;i<imageids.size();i++){
									map.put("image["+i+"]", imageids.get(i));
								}
								// The spinner shows and send stays disabled until handler gets the
								// reply and reverses both.
								loading.setVisibility(View.VISIBLE);
								send.setEnabled(false);
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										String url = "http://newapi.forum.example/bbs-app/send-message";
										// The URL is built through URLUtil.getMD5Url with no extra
										// parameters, and the whole form goes in the POST body.
										String res = NetUtil.Post(URLUtil.getMD5Url(url, new ArrayList<String>()), map);
										try {
											JSONObject obj = new JSONObject(res);
											String success = obj.getString("is_succeed");
											Message message = new Message();
											// An is_succeed of "0" carries the server's error text
											// as message 2; any other value counts as sent
											// (message 3).
											if(success.equals("0")){
												message.obj = obj.getString("error");
												message.what = 2;
											}else{
												message.what = 3;
											}
											handler.sendMessage(message);
										} catch (JSONException e) {
											e.printStackTrace();
											Message message = new Message();
											message.what = 2;
											message.obj = "发送失败，请稍后重试";
											handler.sendMessage(message);
										}
									}
								}).start();
								
							}else{
								Toast.makeText(ChatActivity.this, "图片上传中，请稍候...", 2000).show();
							}
							
						}
					}
				});
		pullToRefreshWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				web.setFocusable(true);
				// Returning false lets the wrapper still handle the touch for pulling.
				return false;
			}
		});
		pullToRefreshWebView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull asks the page for older messages; the page ends the refresh by loading
				// one of the "loadsuccess", "nomore" or "requestfailed:1" URLs caught below.
				web.loadUrl("javascript:loadMore()");
			}
		});
		web.loadUrl(url);
		web.getSettings().setJavaScriptEnabled(true);
		web.setBackgroundColor(getResources().getColor(R.color.web_bg));
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("getURL:" + url);
				boolean result = false;
				// Conversation detail links are loaded in this same WebView rather than sent to a
				// browser.
				if (url.contains("http://newapi.forum.example/bbs-app/message-detail")) {
					web.loadUrl(url);
					result = false;
				} else if (url.startsWith("loading:1")) {
					result = true;
				} else if (url.startsWith("loadsuccess")
						|| url.startsWith("nomore")
						|| url.startsWith("requestfailed:1")) {
					// Ends the pull-to-refresh animation for a successful, empty or failed load.
					pullToRefreshWebView.onRefreshComplete();
					result = true;
				} else if (url.startsWith("sid")) {
					try {
						// "sid:abc" gives "abc"; a URL with nothing after the colon throws, is
						// caught, and leaves sid unchanged.
						sid = url.split(":")[1];
					} catch (Exception e) {
						e.printStackTrace();
					}
					result = true;
				} else if(url.startsWith("showpics")){
					// Limit 3 keeps any colons inside the URLs in the last part;
					// "showpics:1:a.jpg,b.jpg" gives current 1 and the list [a.jpg, b.jpg].
					String[] results = url.split(":", 3);
					int current = Integer.parseInt(results[1]);
					String[] urls = results[2].split(",");
					ArrayList<String> url_list = new ArrayList<String>();
					for(String str:urls){
						url_list.add(str);
					}
					Intent intent = new Intent(ChatActivity.this,PicshowActivity.class);
					intent.putStringArrayListExtra("url", url_list);
					intent.putExtra("current", current);
					intent.putExtra("from",2);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,R.anim.out_from_left);
					result = true;
				}else if (url.startsWith("http")) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		});
		web.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the conversation closes both panels; returning false keeps normal
				// scrolling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					smile_content.setVisibility(View.GONE);
					pic_content.setVisibility(View.GONE);
					web.requestFocus();
				}
				return false;
			}
		});

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					smile_content.setVisibility(View.GONE);
					pic_content.setVisibility(View.GONE);
					// Opening the keyboard shifts the view by height plus 50 and asks the page to
					// jump to its last message.
					web.scrollTo(0, web.getScrollY() + height + 50);
					web.loadUrl("javascript:scrollToBottom()");
				}
			}
		});

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching the input applies the same shift even when it already has focus.
					web.scrollTo(0, web.getScrollY() + height);
					web.loadUrl("javascript:scrollToBottom()");
				}
				return false;
			}
		});
		initFaceMap();
		// Clears the unread notice for this uid and sid in the background; the response is
		// ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://newapi.forum.example/bbs-app/clear-msg-notify";
				String[] params = {"uid="+application.user.uid,"sid="+sid};
				url = URLUtil.getMD5Url(url, params);
				NetUtil.getJson(url, 0);
			}
		}).start();
	}

	/**
	 * Registers every emoticon code and fills the grid; the grid order follows HashMap iteration,
	 * not the order of the put calls.
	 */
	private void initFaceMap(){
		faceMap.put("[/qiang]", R.drawable.qiang); 
		faceMap.put("[/ruo]", R.drawable.ruo); 
		faceMap.put("[/shl]", R.drawable.shl); 
		faceMap.put("[/bq]", R.drawable.bq); 
		faceMap.put("[/gy]", R.drawable.gy); 
		faceMap.put("[/qt]", R.drawable.qt); 
		faceMap.put("[/cj]", R.drawable.cj); 
		faceMap.put("[/aini]", R.drawable.aini); 
		faceMap.put("[/bu]", R.drawable.bu); 
		faceMap.put("[/hd]", R.drawable.hd); 
		faceMap.put("[/wx]", R.drawable.wx); 
		faceMap.put("[/pz]", R.drawable.pz); 
		faceMap.put("[/se]", R.drawable.se); 
		faceMap.put("[/dy]", R.drawable.dy); 
		faceMap.put("[/ll]", R.drawable.ll); 
		faceMap.put("[/hx]", R.drawable.hx); 
		faceMap.put("[/shui]", R.drawable.shui); 
		faceMap.put("[/gg]", R.drawable.gg); 
		faceMap.put("[/fn]", R.drawable.fn); 
		faceMap.put("[/tp]", R.drawable.tp); 
		faceMap.put("[/cy]", R.drawable.cy); 
		faceMap.put("[/jy]", R.drawable.jy); 
		faceMap.put("[/ng]", R.drawable.ng); 
		faceMap.put("[/kuk]", R.drawable.kuk); 
		faceMap.put("[/lengh]", R.drawable.lengh); 
		faceMap.put("[/zk]", R.drawable.zk); 
		faceMap.put("[/tuu]", R.drawable.tuu); 
		faceMap.put("[/tx]", R.drawable.tx); 
		faceMap.put("[/ka]", R.drawable.ka); 
		faceMap.put("[/baiy]", R.drawable.baiy); 
		faceMap.put("[/am]", R.drawable.am); 
		faceMap.put("[/jie]", R.drawable.jie); 
		faceMap.put("[/kun]", R.drawable.kun); 
		faceMap.put("[/jk]", R.drawable.jk); 
		faceMap.put("[/lh]", R.drawable.lh); 
		faceMap.put("[/hanx]", R.drawable.hanx); 
		faceMap.put("[/db]", R.drawable.db); 
		faceMap.put("[/fendou]", R.drawable.fendou); 
		faceMap.put("[/zhm]", R.drawable.zhem); 
		faceMap.put("[/yiw]", R.drawable.yiw); 
		faceMap.put("[/xu]", R.drawable.xu); 
		faceMap.put("[/yun]", R.drawable.yun); 
		faceMap.put("[/zhem]", R.drawable.zhem); 
		faceMap.put("[/shuai]", R.drawable.shuai); 
		faceMap.put("[/kl]", R.drawable.kl); 
		faceMap.put("[/qiao]", R.drawable.qiao); 
		faceMap.put("[/zj]", R.drawable.zj); 
		faceMap.put("[/ch]", R.drawable.ch); 
		faceMap.put("[/kb]", R.drawable.kb); 
		faceMap.put("[/gz]", R.drawable.gz); 
		faceMap.put("[/zhh]", R.drawable.zhh); 
		faceMap.put("[/yhh]", R.drawable.yhh); 
		faceMap.put("[/hq]", R.drawable.hq); 
		faceMap.put("[/bs]", R.drawable.bs); 
		faceMap.put("[/wq]", R.drawable.wq); 
		faceMap.put("[/kk]", R.drawable.kk); 
		faceMap.put("[/yx]", R.drawable.yx); 
		faceMap.put("[/qq]", R.drawable.qq); 
		faceMap.put("[/xia]", R.drawable.xia); 
		faceMap.put("[/kel]", R.drawable.kel); 
		faceMap.put("[/cd]", R.drawable.cd); 
		faceMap.put("[/dao]", R.drawable.dao); 
		faceMap.put("[/mg]", R.drawable.mg); 
		faceMap.put("[/dx]", R.drawable.dx); 
		faceMap.put("[/xig]", R.drawable.xig); 
		faceMap.put("[/pj]", R.drawable.pj); 
		faceMap.put("[/dg]", R.drawable.dg); 
		faceMap.put("[/kf]", R.drawable.kf); 
		faceMap.put("[/fan]", R.drawable.fan); 
		faceMap.put("[/sa]", R.drawable.sa); 
		faceMap.put("[/xin]", R.drawable.xin); 
		faceMap.put("[/xs]", R.drawable.xs); 
		faceMap.put("[/shd]", R.drawable.shd); 
		faceMap.put("[/zhd]", R.drawable.zhd); 
		faceMap.put("[/zt]", R.drawable.zt); 
		faceMap.put("[/pch]", R.drawable.pch); 
		faceMap.put("[/bb]", R.drawable.bb); 
		faceMap.put("[/ty]", R.drawable.ty); 
		faceMap.put("[/yl]", R.drawable.yl); 
		faceMap.put("[/lw]", R.drawable.lw); 
		faceMap.put("[/yb]", R.drawable.yb); 
		faceMap.put("[/zq]", R.drawable.zq); 
		faceMap.put("[/lq]", R.drawable.lq); 
		faceMap.put("[/pp]", R.drawable.pp); 
		Iterator<Entry<String, Integer>> i = faceMap.entrySet().iterator();
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		while(i.hasNext()){
			Entry<String, Integer> entry = i.next();
			Map<String, String> map = new HashMap<String, String>();
			// The drawable id is stored as a string; SimpleAdapter turns a numeric string into an
			// image resource for the ImageView.
			map.put("image", String.valueOf(entry.getValue()));
			map.put("text", entry.getKey());
			data.add(map);
		}
		final SimpleAdapter adapter = new SimpleAdapter(this,
						data, R.layout.face_item,
						new String[] { "image" },
						new int[] { R.id.image });
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the row back and parses the drawable id stored as text.
				Map<String,String> map = (Map<String,String>) adapter.getItem(position);
				int res = Integer.parseInt(map.get("image"));
				String msg = map.get("text");
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
				// 设置表情图片的显示大小
				Drawable d = getResources().getDrawable(res);
				// Emoticons are drawn 80 by 80 pixels inside the text.
				d.setBounds(0, 0, 80, 80);
				if (bitmap != null) {
					// 创建一个 ImageSpan..
					ImageSpan imageSpan = new ImageSpan(d);
					// 用这个 ImageSpan 替换当前的 "face"
					SpannableString spannableString = new SpannableString(msg);
					// The span covers the whole code, so the field shows the image while its text,
					// and so the sent message, still holds the code.
					spannableString.setSpan(imageSpan, 0, msg.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 编辑框设置数据
					editText.append(spannableString);
				}
			}
		});
		initPhoto();
	}


	/**
	 * Wires the photo panel: cancel closes the panels, the add button and "album" open the picker
	 * (request 300), and "camera" starts a capture (request 400).
	 */
	private void initPhoto(){
		HorizontalListView photoGridView = (HorizontalListView) findViewById(R.id.photolist);
		XButton cancel = (XButton) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smile_content.setVisibility(View.GONE);
				pic_content.setVisibility(View.GONE);
			}
		});
		photoGridView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the last row, the add button, opens the picker; taps on photos do nothing
				// here.
				if (position == photoAdapter.getCount() - 1) {
					Intent picture = new Intent(ChatActivity.this,
							LoadPhotoActivity.class);
					startActivityForResult(picture, 300);
				}
			}
		});

		TextView btn_camera = (TextView) findViewById(R.id.btn_camare);
		TextView btn_pic = (TextView) findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent picture = new Intent(ChatActivity.this,
						LoadPhotoActivity.class);
				startActivityForResult(picture, 300);
			}
		});
		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent camera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				
				// The timestamp names the capture file in the external storage root, and
				// onActivityResult rebuilds the same path from it.
				cur = System.currentTimeMillis();
				
				// Without mounted external storage the camera is not started at all.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					camera.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+cur)));
							startActivityForResult(camera, 400);
				}
			}
		});
		// Seeds the strip with the add button, which later code keeps as the last row.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("image", R.drawable.btn_add);
		photoData.add(map);
		photoAdapter = new PhotoAdapter(this, photoData,
				R.layout.photo_item, new String[] { "image" },
				new int[] { R.id.image }, mHandler, 1);
		photoGridView.setAdapter(photoAdapter);
	}
	
	/**
	 * Timestamp naming the pending camera file; saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private long cur;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("cur", cur);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo panel is reopened for any result, including a cancelled one.
		pic_content.setVisibility(View.VISIBLE);
		if(requestCode==400){
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding at a quarter scale only serves to check that the file exists and is an
			// image; nothing is added when it is not.
			options.inSampleSize = 4; 
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/"+cur;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if(bitmap==null){
				return;
			}
			// The add button is removed, the photo appended, and a new add button appended, so
			// [add] becomes [photo, add].
			photoData.remove(photoData.size()-1);
			Map<String, Object> o = new HashMap<String, Object>();
			o.put("image", path);
			o.put("isupload", "0");
			photoData.add(o);
			Map<String, Object> addItem = new HashMap<String, Object>();
			addItem.put("image", R.drawable.btn_add);
			addItem.put("isupload", "0");
			photoData.add(addItem);
			photoAdapter.notifyDataSetChanged();
		}else{
			// A picker result without data, for example after cancelling, leaves the strip as it
			// was.
			if (data == null) {
				return;
			}
			Bundle extra = data.getExtras();
			ArrayList<String> photos = extra.getStringArrayList("photos");
			// The same remove, append and re-append pattern as the camera branch, for each picked
			// path in order.
			if (photoData.size() > 0) {
				photoData.remove(photoData.size() - 1);
			}

			for (String path : photos) {
				Map<String, Object> o = new HashMap<String, Object>();
				o.put("image", path);
				o.put("isupload", "0");
				photoData.add(o);
			}
			Map<String, Object> addItem = new HashMap<String, Object>();
			addItem.put("image", R.drawable.btn_add);
			addItem.put("isupload", "0");
			photoData.add(addItem);
			photoAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * Message codes handled by mHandler.
	 */
	public static final int UPLOAD_IMAGE = 0;
	public static final int DELETE_IMAGE = 1;
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case UPLOAD_IMAGE:
				String imageID = msg.obj.toString();
				// Ids are appended in arrival order, which fixes their image[i] numbering on send.
				imageids.add(imageID);
				break;
			case DELETE_IMAGE:
				imageID = msg.obj.toString();
				// Only the first matching id is removed, so one DELETE_IMAGE drops one entry.
				for(int i=0;i<imageids.size();i++){
					if(imageids.get(i).equals(imageID)){
						imageids.remove(i);
						break;
					}
				}
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history, and only then leaves the screen.
		if (web.canGoBack()) {
			web.goBack();
		} else {
			if (from == 1) {
				Intent intent = new Intent(ChatActivity.this, Main2.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
			} else if (from == 3) {
				finish();
				this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
				// After finishing, the default back handling still runs.
				super.onBackPressed();
			} else {
				Intent intent = new Intent(ChatActivity.this, PostActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("refresh", false);
				startActivity(intent);
				finish();
				this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
			}
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it behaves exactly like the back key.
	 */
	public void back(View v) {
		this.onBackPressed();
	}

	/**
	 * Scrolls in 10-pixel steps until the scaled content height fits; content 1000 at scale 1.5 is
	 * 1500, so with view height 800 it stops once scrollY reaches 700, after 70 steps.
	 */
	public void toBottom() {
		while (web.getContentHeight() * web.getScale() > web.getHeight()
				+ web.getScrollY()) {
			web.scrollTo(0, web.getScrollY() + 10);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gives height its 700 placeholder at the first focus change when no panel height has been
		// measured yet.
		if(height == 0){
			height =700;
		}
	}

}
