/*
 * Hosts the forum's compose page for a new post or a reply inside a WebView and bridges it to
 * native screens. onCreate builds the page address from intent extras and defers loading it. The
 * page then talks back by navigating to custom command URLs and by alert() calls, which the
 * WebViewClient and WebChromeClient turn into pickers, popups, toasts and dialogs. Native results
 * flow back into the page as javascript: calls from onActivityResult and from the image Handler.
 * The fields save, uploadnum and photoData hold state shared across these callbacks, and
 * submitting is blocked until uploadnum catches up with the photo list.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PhotoAdapter;
import cn.veltavik.forum.loadphoto.LoadPhotoActivity;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.HorizontalListView;
import cn.veltavik.forum.widget.PullToRefreshWebView;
import cn.veltavik.forum.widget.XButton;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPostActivity extends Activity {

	/**
	 * The first three codes are Handler message types posted by PhotoAdapter; RESULT_FORUMID and
	 * RESULT_CATGORYID are matched against resultCode, not requestCode, in onActivityResult.
	 */
	public final static int UPLOAD_IMAGE = 0;
	public final static int DELETE_IMAGE = 1;
	public final static int UPLOAD_FAILE = 2;
	public static final int RESULT_FORUMID = 100;
	public static final int RESULT_CATGORYID = 200;
	public static final int REQUEST_CAMERA = 400;
	public static final int REQUEST_PICTURE = 500;

	private WebView webView;
	private SSSCApplication application;
	private TextView commit;
	private long fid;
	private long tid;
	private String pid;
	private String name;
	private TextView toptitle;
	private View root;
	private PopupWindow mPopExpression;
	private int screen_width;
	private int screen_height;
	private PopupWindow mPopPhoto;
	private PhotoAdapter photoAdapter;
	/**
	 * Always ends with one "add" tile (btn_add) after the chosen photos, so real photos number
	 * getCount() - 1; every branch that adds photos removes that tile first and appends it again
	 * last.
	 */
	private List<Map<String, Object>> photoData = new ArrayList<Map<String, Object>>();
	private View loading;
	private InputMethodManager inputMethodManager;
	/**
	 * When true, the next back press finishes at once instead of asking; onBackPressed clears it
	 * again after every use.
	 */
	private boolean save = false;
	private boolean isReplay;
	private AlertDialog exitConfirm;
	/**
	 * catgoryid is set by the category picker result and propertyid by a "selectfilter:<id>"
	 * command; onJsAlert needs both to find the filter entry.
	 */
	private String catgoryid;
	private String propertyid;
	/**
	 * Timestamp that names the camera output file; onActivityResult rebuilds the same path from
	 * it, so it must not change between launching the camera and the result.
	 */
	private long cur;
	/**
	 * Incremented on each UPLOAD_IMAGE and decremented on each DELETE_IMAGE message; post()
	 * compares it to the photo count.
	 */
	private int uploadnum;
	private String url;

	/**
	 * Runs on the UI thread, so PhotoAdapter can report upload outcomes and the WebView calls stay
	 * on that thread; msg.obj carries the image id for the first two cases.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_IMAGE:
				String imageID = msg.obj.toString();
				// jsValue leaves a numeric id bare and quotes any other id, so the JavaScript
				// argument is always a valid literal.
				webView.loadUrl("javascript:setUploadedImage(" + jsValue(imageID) + ")");
				uploadnum++;
				break;
			case DELETE_IMAGE:
				imageID = msg.obj.toString();
				webView.loadUrl("javascript:deleteUploadedImage(" + jsValue(imageID)
						+ ")");
				uploadnum--;
				break;
			case UPLOAD_FAILE:
				AlertDialog dialog = new AlertDialog.Builder(NewPostActivity.this).setTitle("提示")
						.setMessage("图片上传失败！").setNeutralButton("确定", null).create();
				dialog.show();
				break;
			default:
				break;
			}
		}

	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		screen_width = this.getWindowManager().getDefaultDisplay().getWidth();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		screen_height = this.getWindowManager().getDefaultDisplay().getHeight();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_show);
		root = findViewById(R.id.root);
		toptitle = (TextView) findViewById(R.id.toptext);
		toptitle.setText("发帖&回复");
		commit = (TextView) findViewById(R.id.textview_right);
		commit.setText("提交");
		commit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				post(v);
			}
		});
		loading = findViewById(R.id.mask);
		application = (SSSCApplication) getApplication();
		Intent intent = getIntent();
		// An explicit "url" extra overrides the default compose address.
		url = intent.getStringExtra("url");
		if (url == null) {
			url = "http://newapi.forum.example/bbs-app/post";
		}
		// isReplay only changes the title text and which query parameters are sent.
		isReplay = intent.getBooleanExtra("isreplay", false);
		if (isReplay) {
			toptitle.setText("回复帖子");
		} else {
			toptitle.setText("发表帖子");
		}
		fid = intent.getLongExtra("fid", 0);
		tid = intent.getLongExtra("tid", 0);
		pid = intent.getStringExtra("pid");
		String[] params = null;
		if (isReplay) {
			// fid and tid default to 0 when absent, so 0 means "not given"; each branch sends only
			// the ids that are non-zero.
			if (fid == 0 && tid != 0) {
				params = new String[] { "is_replay=1", "tid=" + tid,
						"logined_uid=" + application.user.uid, "pid=" + pid };
			} else if (fid != 0 && tid == 0) {
				params = new String[] { "is_replay=1", "fid=" + fid,
						"logined_uid=" + application.user.uid, "pid=" + pid };
			} else {
				params = new String[] { "is_replay=1", "fid=" + fid,
						"tid=" + tid, "logined_uid=" + application.user.uid,
						"pid=" + pid };
			}
			// the parameters actually sent are chosen by whether pid is set
			if (pid == null) {
				params = new String[] { "fid=" + fid, "is_reply=1",
						"tid=" + tid, "logined_uid=" + application.user.uid };
			} else {
				params = new String[] { "fid=" + fid, "is_reply=1",
						"tid=" + tid, "logined_uid=" + application.user.uid,
						"pid=" + pid };
			}

		} else {
			// For a new post, a lone tid or a lone fid is sent; if both or neither are set, only
			// the user id is sent.
			if (fid == 0 && tid != 0) {
				params = new String[] { "tid=" + tid,
						"logined_uid=" + application.user.uid };
			} else if (fid != 0 && tid == 0) {
				params = new String[] { "fid=" + fid,
						"logined_uid=" + application.user.uid };
			} else {
				params = new String[] { "logined_uid=" + application.user.uid };
			}
		}
		// Its confirm button sets save before finishing; its cancel button only clears save,
		// leaving the activity open.
		exitConfirm = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("确定返回？")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save = true;
						finish();
						overridePendingTransition(R.anim.in_from_top,
								R.anim.out_from_bottom);
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save = false;
					}
				}).create();
		// The final address is produced by URLUtil.getMD5Url from the base url and the chosen
		// parameter strings.
		url = URLUtil.getMD5Url(url, params);

		PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webview);
		// Pull-to-refresh is disabled, so the wrapper serves only as a host for the WebView.
		pullToRefreshWebView.setPullToRefreshEnabled(false);
		webView = pullToRefreshWebView.getRefreshableView();

		WebSettings settings = webView.getSettings();
		// The page's scripts, the javascript: calls from native code and the command URLs all need
		// JavaScript.
		settings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

			}

			// 页面上执行alert的时候调用此方法
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Only alerts produced by the "selectfilter" command have the "filter:" prefix;
				// substring(7) drops those seven characters and leaves the JSON of the page's
				// filters.
				if (message.startsWith("filter") && message.length() > 7) {
					String s = message.substring(7, message.length());
					String res = "";
					try {
						JSONObject object = new JSONObject(s);
						// The JSON is looked up first by catgoryid and then by propertyid; if
						// parsing or either lookup fails, res stays "" and the property picker
						// still opens with an empty value.
						res = new JSONObject(object.getString(catgoryid))
								.getString(propertyid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(NewPostActivity.this,
							SelectPropertyActivity.class);
					intent.putExtra("propertyres", res);
					startActivityForResult(intent, 10);
				}
				// Confirming the JsResult lets the page's alert() return; returning true
				// suppresses the default alert dialog.
				result.confirm();// 确认结果，界面继续能点击页面的超链接
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println(url);
				// Only http: addresses are treated as navigation; every other scheme is a command
				// from the page and is consumed by returning true.
				if (url.startsWith("http:")) {
					webView.loadUrl(url);
				} else {
					if (url.equals("showloading:1")) {
						loading.setVisibility(View.VISIBLE);
					} else if (url.equals("hideloading:1")) {
						loading.setVisibility(View.GONE);
					} else if (url.startsWith("selectforum")) {
						Intent intent = new Intent(NewPostActivity.this,
								SelectActivity.class);
						startActivityForResult(intent, 10);
					} else if (url.startsWith("selectcatgory")) {
						Intent intent = new Intent(NewPostActivity.this,
								SelectCatgoryActivity.class);
						startActivityForResult(intent, 10);
					} else if (url.startsWith("selectfilter")) {
						// For "selectfilter:7", propertyid becomes "7"; the page is then asked to
						// alert its filters, which onJsAlert handles.
						propertyid = url.split(":")[1];
						webView.loadUrl("javascript:alert('filter:'+JSON.stringify(filters))");
					} else if (url.startsWith("selectsmily")) {
						// The keyboard is hidden before the popup is shown at the bottom of root,
						// so the popup is not drawn under the keyboard.
						if (inputMethodManager.isActive()) {
							inputMethodManager.hideSoftInputFromWindow(webView
									.getWindowToken(), 0);
						}
						mPopExpression.setFocusable(true);
						mPopExpression.showAtLocation(root, Gravity.BOTTOM, 0,
								0);
					} else if (url.startsWith("uploadimage")) {
						if (inputMethodManager.isActive()) {
							inputMethodManager.hideSoftInputFromWindow(webView
									.getWindowToken(), 0);
						}
						mPopPhoto.setFocusable(true);
						mPopPhoto.showAtLocation(root, Gravity.BOTTOM, 0, 0);
					} else if (url.startsWith("post:succeed")) {
						// Setting save first means the later finish is not blocked by the exit
						// confirmation.
						save = true;
						Toast toast = Toast.makeText(NewPostActivity.this,
								"发帖成功", 2000);
						toast.show();
						// Expected form is "post:succeed:<tid>_<fid>_<name>"; for
						// "post:succeed:12_3_abc", tid 12 goes to PostActivity, application.fid
						// becomes 3, the name extra is "abc" and the pid extra is "3".
						String thread = url.split(":")[2];
						Intent intent = new Intent(NewPostActivity.this,
								PostActivity.class);
						intent.putExtra("tid", Long.parseLong(thread.split("_")[0]));
						application.fid = Long.parseLong(thread.split("_")[1]);
						intent.putExtra("name", thread.split("_")[2]);
						intent.putExtra("pid", thread.split("_")[1]);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_from_left);
						finish();
					} else if (url.startsWith("showmessage")) {
						// The message after the first colon is URL-decoded before it is shown; the
						// dialog's button also hides the loading mask.
						String msg = url.split(":")[1];
						AlertDialog dialog = new AlertDialog.Builder(
								NewPostActivity.this).setTitle("提示").setMessage(
								URLDecoder.decode(msg)).setPositiveButton(
								"确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										loading.setVisibility(View.GONE);
										dialog.dismiss();
									}
								}).create();
						dialog.show();
					} else if (url.startsWith("reply")) {
						// After a reply, a broadcast with PostActivity.RESULT_ACTION is sent so
						// listeners can react, and onBackPressed finishes directly because save is
						// true.
						save = true;
						Toast toast = Toast.makeText(NewPostActivity.this,
								"回复成功", Toast.LENGTH_SHORT);
						toast.show();
						Intent intent = new Intent(
								PostActivity.RESULT_ACTION);
						sendBroadcast(intent);
						onBackPressed();
					}
					return true;// 仅解析资源路径为http开头的uri
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);
				// The loading mask is hidden when any page finishes, including after http
				// navigation.
				loading.setVisibility(View.GONE);
				final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				webView.requestFocus();
				// A background thread waits 500 ms and then shows the keyboard through
				// runOnUiThread, because the WebView and keyboard calls must run on the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								inputMethodManager.showSoftInput(webView, InputMethodManager.SHOW_FORCED);
							}
						});
					}
				}).start();
			}

		});
		// Posting the load to the view's queue runs it after the current onCreate work; url is
		// final for the Runnable only because it is read from the field when the Runnable runs.
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
		// The popups must exist before the page can send "selectsmily" or "uploadimage", which use
		// mPopExpression and mPopPhoto.
		initPop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "newpost");
		// Resumes the WebView's JavaScript timers in case they were paused.
		webView.resumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
		// On pause the keyboard is dismissed so it does not stay open over other screens.
		webView.requestFocus(View.FOCUS_DOWN);
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(),
					0);
		}
	}

	private void initPop() {
		mPopExpression = new PopupWindow(this);
		mPopExpression.setWidth(screen_width - 10);
		// On a 1920-pixel screen this gives 640 + 384 = 1024 pixels, slightly more than half the
		// height.
		mPopExpression.setHeight(screen_height / 3 + screen_height / 5);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.pop_expression, null);

		// 设置好参数之后再show
		mPopExpression.setContentView(v);
		mPopExpression.setFocusable(true);
		mPopExpression.setOutsideTouchable(false);
		mPopExpression.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.expression_bg)));
		GridView expressionGridView = (GridView) v
				.findViewById(R.id.expressionList);
		List<Map<String, Object>> exp_data = new ArrayList<Map<String, Object>>();
		ArrayList<Integer> drawablelist = new ArrayList<Integer>();
		drawablelist.add(R.drawable.scem01);
		drawablelist.add(R.drawable.scem02);
		drawablelist.add(R.drawable.scem03);
		drawablelist.add(R.drawable.scem04);
		drawablelist.add(R.drawable.scem05);
		drawablelist.add(R.drawable.scem06);
		drawablelist.add(R.drawable.scem07);
		drawablelist.add(R.drawable.scem08);
		drawablelist.add(R.drawable.scem09);
		drawablelist.add(R.drawable.scem10);
		drawablelist.add(R.drawable.scem11);
		drawablelist.add(R.drawable.scem12);
		drawablelist.add(R.drawable.scem13);
		drawablelist.add(R.drawable.scem14);
		drawablelist.add(R.drawable.scem15);
		drawablelist.add(R.drawable.scem16);
		drawablelist.add(R.drawable.scem17);
		drawablelist.add(R.drawable.scem18);
		drawablelist.add(R.drawable.scem19);
		drawablelist.add(R.drawable.scem20);
		drawablelist.add(R.drawable.scem21);
		// The bound 21 matches the 21 drawables added above; each code is two-digit, so i = 0
		// gives "[ssem01]" and i = 9 gives "[ssem10]".
		for (int i = 0; i < 21; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", drawablelist.get(i));
			map.put("id", "[ssem" + (i < 9 ? "0" : "") + (i + 1) + "]");
			exp_data.add(map);
		}
		final SimpleAdapter adapter_exp = new SimpleAdapter(this, exp_data,
				R.layout.expression_item, new String[] { "image", "id" },
				new int[] { R.id.expression_item, R.id.expression_id });
		expressionGridView.setAdapter(adapter_exp);
		expressionGridView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped item's code is taken from the adapter data, not the view, and
						// is inserted into the page by addSmily.
						String name = ((Map<?, ?>) adapter_exp.getItem(position))
								.get("id").toString();
						webView.loadUrl("javascript:addSmily('" + name + "')");
					}
				});

		XButton button = (XButton) v.findViewById(R.id.cancel);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopExpression.dismiss();
			}
		});

		mPopPhoto = new PopupWindow(this);
		mPopPhoto.setWidth(screen_width - 10);
		mPopPhoto.setHeight(screen_height / 3);
		View photo = inflater.inflate(R.layout.pop_photo, null);
		mPopPhoto.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.expression_bg)));
		HorizontalListView photoGridView = (HorizontalListView) photo
				.findViewById(R.id.photolist);
		photoGridView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only the last tile, the add button, reacts to taps and opens the photo
						// picker.
						if (position == photoAdapter.getCount() - 1) {
							Intent picture = new Intent(NewPostActivity.this,
									LoadPhotoActivity.class);
							picture.putExtra("newpost", REQUEST_PICTURE);
							startActivityForResult(picture, REQUEST_PICTURE);
						}
					}
				});
		XButton cancel = (XButton) photo.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopPhoto.dismiss();
			}
		});
		TextView btn_camera = (TextView) photo.findViewById(R.id.btn_camare);
		TextView btn_pic = (TextView) photo.findViewById(R.id.btn_pic);
		btn_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent picture = new Intent(NewPostActivity.this,
						LoadPhotoActivity.class);
				picture.putExtra("newpost", REQUEST_PICTURE);
				startActivityForResult(picture, REQUEST_PICTURE);
			}
		});
		btn_camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera is launched only when external storage is mounted; the photo is
				// written to <external storage root>/<cur>.
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cur = System.currentTimeMillis();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/" + cur)));
					startActivityForResult(camera, REQUEST_CAMERA);
				}
			}
		});

		mPopPhoto.setContentView(photo);
		mPopPhoto.setOutsideTouchable(false);

		// Seeds the list with the add tile before the adapter is created, so the list is never
		// empty.
		Map<String, Object> addItem = new HashMap<String, Object>();
		addItem.put("image", R.drawable.btn_add);
		photoData.add(addItem);

		// PhotoAdapter receives mHandler, which is how upload and delete outcomes reach the page
		// and uploadnum.
		photoAdapter = new PhotoAdapter(this, photoData, R.layout.photo_item,
				new String[] { "image" }, new int[] { R.id.image }, mHandler,
				0);
		photoGridView.setAdapter(photoAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch is on resultCode, so the picker screens signal their kind through the result
		// code they return.
		if (resultCode == RESULT_FORUMID) {
			fid = Long.parseLong(data.getStringExtra("fid"));
			name = data.getStringExtra("name");
			webView.loadUrl("javascript:setSelectedForum(" + fid + ", "
					+ JSONObject.quote(name) + ")");
		} else if (resultCode == RESULT_CATGORYID) {
			String id = data.getStringExtra("id");
			catgoryid = id;
			String name = data.getStringExtra("name");
			webView.loadUrl("javascript:setSelectedCategory(" + jsValue(id) + ", "
					+ JSONObject.quote(name) + ")");
		} else if (resultCode == 300) {
			List<String> names = data.getStringArrayListExtra("names");
			List<String> fids = data.getStringArrayListExtra("fids");
			String name = "[";
			String fid = "[";
			for (int i = 0; i < fids.size(); i++) {
				name += JSONObject.quote(names.get(i));
				fid += jsValue(fids.get(i));
				if (i != fids.size() - 1) {
					name += ",";
					fid += ",";
				}
			}
			name += "]";
			fid += "]";
			webView.loadUrl("javascript:setSelectedFilter(" + jsValue(propertyid) + ", "
					+ fid + "," + name + ")");
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				String sdState = Environment.getExternalStorageState();
				if (sdState.equals(Environment.MEDIA_MOUNTED)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoding at one quarter of the width and height keeps memory low; the bitmap
					// only has to be non-null for the path to be added.
					options.inSampleSize = 4;
					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/" + cur;
					try {
						int degree = readPictureDegree(path);
						Matrix matrix = new Matrix();
						matrix.reset();
						if (degree > 0) {
							matrix.postRotate(degree);
						}
						Bitmap bitmap = BitmapFactory.decodeFile(path, options);
						if (bitmap != null) {
							// The add tile is swapped out and appended again so it stays last
							// after the new photo.
							photoData.remove(photoData.size() - 1);
							Map<String, Object> o = new HashMap<String, Object>();
							o.put("image", path);
							o.put("isupload", "0");
							photoData.add(o);
							Map<String, Object> addItem = new HashMap<String, Object>();
							addItem.put("image", R.drawable.btn_add);
							addItem.put("isupload", "0");
							photoData.add(addItem);
							this.photoAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// A RESULT_OK for any other request is treated as a "photos" list returned by the
				// picker.
				if (data != null) {
					ArrayList<String> photos = data.getExtras()
							.getStringArrayList("photos");
					// The size check guards the removal; the add tile is appended again
					// afterwards, so the list always ends with it.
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
					this.photoAdapter.notifyDataSetChanged();
				}
			}
		} else if (resultCode == REQUEST_PICTURE) {
			if (data != null) {
				ArrayList<String> photos = data.getExtras().getStringArrayList(
						"photos");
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
				this.photoAdapter.notifyDataSetChanged();
			}
		}
	}

	public void back(View v) {
		this.onBackPressed();
	}

	/**
	 * Produces a JavaScript literal: null gives null, "42" or "-7" pass through unquoted as
	 * numbers, and "abc" becomes a quoted, escaped string.
	 */
	private static String jsValue(String value) {
		if (value == null) {
			return "null";
		}
		try {
			Long.parseLong(value);
			return value;
		} catch (NumberFormatException e) {
			return JSONObject.quote(value);
		}
	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees; normal, mirrored or missing
	 * orientations and read errors all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public void post(View v) {
		// With three photos the adapter count is 4, so submitting waits until uploadnum reaches 3;
		// sendRequest in the page does the actual submit.
		if (uploadnum < photoAdapter.getCount() - 1) {
			Toast.makeText(this, "图片上传中，请稍候...", 2000).show();
			return;
		}
		webView.loadUrl("javascript:sendRequest();");
	}

	@Override
	public void onBackPressed() {
		// Without save, only the confirmation dialog is shown, and its buttons decide whether to
		// finish.
		if (!save) {
			exitConfirm.show();
		} else {
			finish();
			overridePendingTransition(R.anim.in_from_top, R.anim.out_from_bottom);
		}
		// Clearing save here means each allowance to leave without asking covers one back press
		// only.
		save = false;
	}
}
