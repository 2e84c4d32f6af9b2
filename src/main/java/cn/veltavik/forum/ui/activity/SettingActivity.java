/*
 * Builds the settings tab. It loads five integer flags from the application property store into
 * fields and checkboxes, writes each toggle back to the store and sends all flags to the server on
 * a background thread. It also routes row clicks to other screens, to cache clearing or to the
 * update check. A sticky UpdateResponse registration made in onCreate refreshes the version label
 * and is removed in onDestroy. The activity runs inside a parent tab host, which receives back
 * presses, transition animations and the tab switch after login. A download path writes an APK
 * under the save directory on a worker thread, updates notification id 0 with progress, and hands
 * success or failure to a main-thread Handler.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.bean.PostCache;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.FileManager;
import cn.veltavik.forum.utils.ImageLoader;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;

import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.FinalDb;

/**
 * Acts as the shared click listener for most rows and as the change listener for all five
 * checkboxes, dispatching on the view id.
 */
public class SettingActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	private View function, mianze, aboutus, clear, newver, weixin;
	private View root;
	private View welcome;

	private View userinfo, changyongyu, pushstate;
	private View sinaweibo, txweibo;

	private PopupWindow popupWindow;
	private WebView web;
	private File file;
	private TextView name, sinatext, txtext, weixintext;
	/**
	 * Each checkbox mirrors one of the int flags below and is checked only when its flag equals 1.
	 */
	private CheckBox pic_btn, sys_btn, dongtai_btn, at_btn, sort;
	private View more;
	/**
	 * Cached copies of the stored settings. All five are sent together in every save request, so
	 * each must stay in step with its stored value.
	 */
	private int order_type = 0;
	private int notify_sys_message = 0;
	private int notify_new_status = 0;
	private int notify_at_me = 0;
	private int enable_3g_image = 0;
	private ImageView avatar;
	private SSSCApplication application;

	private ImageLoader imageLoader;

	/**
	 * The event bus calls this on the main thread. Because registration is sticky, a response
	 * posted before this activity existed is also delivered right after registering.
	 */
	public void onEventMainThread(UpdateResponse ur) {
		updateVer();
	}

	/**
	 * Compares the installed versionName with the "new_ver" preference. When the name ends with
	 * the stored string, the label reads as up to date; otherwise it shows the stored version. For
	 * example, installed "2.1" and stored "2.2" show the new-version text with "2.2".
	 */
	private void updateVer() {
		TextView tv = (TextView) findViewById(R.id.version);
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String versionName = pi.versionName;

			SharedPreferences sharedPref = getSharedPreferences("ver",
					Context.MODE_PRIVATE);
			String ver = sharedPref.getString("new_ver", "");

			if (!versionName.endsWith(ver)) {
				tv.setText("发现新版本 " + ver);
			} else {
				tv.setText("已是最新版本");
			}
		} catch (Exception e) {

			// Any failure, such as the package lookup or a missing label, falls back to the
			// up-to-date text. The inner catch swallows the case where even setting the text
			// fails.
			try {
				tv.setText("已是最新版本");
			} catch (Exception e2) {

			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops update events from reaching the destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SSSCApplication) this.getApplication();
		// Flags are read before the layout is built so the checkboxes can be initialised from them
		// below.
		order_type = application.property.getIntProperty("order_type");

		notify_at_me = application.property.getIntProperty("notify_at_me");
		notify_sys_message = application.property
				.getIntProperty("notify_sys_message");
		notify_new_status = application.property
				.getIntProperty("notify_new_status");

		enable_3g_image = application.property
				.getIntProperty("enable_3g_image");

		setContentView(R.layout.tabsetting);

		// Done after setContentView because a sticky event may be delivered during registration,
		// and its handler looks up the version label.
		EventBus.getDefault().registerSticky(this, UpdateResponse.class);
		updateVer();

		root = findViewById(R.id.root);
		name = (TextView) findViewById(R.id.name);
		avatar = (ImageView) findViewById(R.id.avatar);
		userinfo = findViewById(R.id.userinfo);
		changyongyu = findViewById(R.id.changyongyu);

		sinatext = (TextView) findViewById(R.id.sinatext);
		txtext = (TextView) findViewById(R.id.txtext);
		weixintext = (TextView) findViewById(R.id.weixintext);

		weixin = findViewById(R.id.weixin);
		txweibo = findViewById(R.id.tencent);
		pushstate = findViewById(R.id.pushstate);
		sinaweibo = findViewById(R.id.sina);

		more = findViewById(R.id.more);
		// This listener is separate from the shared onClick, so it opens the app list even while
		// the popup is showing.
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this,
						ApplistActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_from_left);
			}
		});

		sort = (CheckBox) findViewById(R.id.sort);

		pic_btn = (CheckBox) findViewById(R.id.pic_btn);
		if (enable_3g_image == 1)
			pic_btn.setChecked(true);
		else
			pic_btn.setChecked(false);

		sys_btn = (CheckBox) findViewById(R.id.sys_btn);
		if (notify_sys_message == 1)
			sys_btn.setChecked(true);
		else
			sys_btn.setChecked(false);

		dongtai_btn = (CheckBox) findViewById(R.id.dongtai_btn);
		dongtai_btn.setChecked(notify_new_status == 1);

		at_btn = (CheckBox) findViewById(R.id.at_btn);
		at_btn.setChecked(notify_at_me == 1);

		// Initial states are set before any listener is attached, so startup neither triggers
		// onCheckedChanged nor sends a save request.
		sort.setChecked(order_type == 1);
		sort.setOnCheckedChangeListener(this);

		pic_btn.setOnCheckedChangeListener(this);
		sys_btn.setOnCheckedChangeListener(this);
		dongtai_btn.setOnCheckedChangeListener(this);
		at_btn.setOnCheckedChangeListener(this);

		clear = findViewById(R.id.clear);
		clear.setOnClickListener(this);

		newver = findViewById(R.id.newver);
		newver.setOnClickListener(this);

		welcome = findViewById(R.id.welcome);

		function = findViewById(R.id.function);
		mianze = findViewById(R.id.mianze);
		aboutus = findViewById(R.id.aboutus);

		imageLoader = ImageLoader.getInstance(this);

		pushstate.setOnClickListener(this);
		userinfo.setOnClickListener(this);
		changyongyu.setOnClickListener(this);
		txweibo.setOnClickListener(this);
		sinaweibo.setOnClickListener(this);
		welcome.setOnClickListener(this);
		function.setOnClickListener(this);
		mianze.setOnClickListener(this);
		aboutus.setOnClickListener(this);

		// The screen size in pixels sizes the popup. For example, 720x1280 gives 720/5*4 = 576
		// wide and 1280/5*3 = 768 high, with integer division done first.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();

		// The popup hosts a WebView and closes on outside touches. onClick and onBackPressed
		// dismiss it first whenever it is showing.
		popupWindow = new PopupWindow(this);
		web = new WebView(this);
		web.getSettings().setDefaultTextEncodingName("utf-8");
		popupWindow.setContentView(web);

		popupWindow.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(android.R.color.white)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setHeight(height / 5 * 3);
		popupWindow.setWidth(width / 5 * 4);

		imageLoader.DisplayImage(
				application.property.getStringProperty(Constant.USER_AVATAR),
				avatar, false);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with recordPageEnd in onPause so the statistics SDK measures time on the
		// "setting" page.
		MiStatInterface.recordPageStart(this, "setting");

		String namestr;
		// A non-zero uid means logged in: the label shows the stored user name with a suffix, and
		// the avatar is shown. Otherwise the label gets the login prompt, whose exact text onClick
		// compares against to choose between login and the user page.
		if (application.user.uid != 0) {
			namestr = application.property.getStringProperty(Constant.USER_NAME)
					+ " 已登录";
			avatar.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(application.property
					.getStringProperty(Constant.USER_AVATAR), avatar, false);
		} else {
			namestr = "立即登录";
			avatar.setVisibility(View.GONE);
		}
		name.setText(namestr);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the changed flag is updated and stored; the other four keep their cached values.
		switch (buttonView.getId()) {
		case R.id.sort:
			if (isChecked)
				order_type = 1;
			else
				order_type = 0;
			application.property.setIntProperty("order_type", order_type);
			break;
		case R.id.pic_btn:
			if (isChecked)
				enable_3g_image = 1;
			else
				enable_3g_image = 0;
			application.property.setIntProperty("enable_3g_image",
					enable_3g_image);
			break;
		case R.id.sys_btn:
			if (isChecked)
				notify_sys_message = 1;
			else
				notify_sys_message = 0;
			application.property.setIntProperty("notify_sys_message",
					notify_sys_message);
			break;
		case R.id.dongtai_btn:
			if (isChecked)
				notify_new_status = 1;
			else
				notify_new_status = 0;
			application.property.setIntProperty("notify_new_status",
					notify_new_status);
			break;
		case R.id.at_btn:
			if (isChecked)
				notify_at_me = 1;
			else
				notify_at_me = 0;
			application.property.setIntProperty("notify_at_me", notify_at_me);
			break;
		default:
			break;
		}

		// Every change sends all five flags plus fixed all-day notification hours. For example,
		// checking the sort box with the rest off sends order_type=1 and zeros for the other four.
		final String url = "http://newapi.forum.example/bbs-app/save-settings?logined_uid="
				+ application.user.uid
				+ "&order_type="
				+ order_type
				+ "&enable_3g_image="
				+ enable_3g_image
				+ "&notify_sys_message="
				+ notify_sys_message
				+ "&notify_new_status="
				+ notify_new_status
				+ "&notify_at_me="
				+ notify_at_me
				+ "&notify_allday=1&notify_starttime=08:00:00&notify_endtime=22:00:00";
		// The request runs off the main thread, and its return value is not used here. The local
		// store has already been written by this point.
		new Thread(new Runnable() {
			public void run() {
				NetUtil.getJson(url, 0);
			}
		}).start();

	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {

		// While the popup is showing, any click only dismisses it, and the clicked row's action
		// does not run.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		else {
			// Shared by the three info pages, which differ only in their title and url extras.
			Intent intentinfo = new Intent(SettingActivity.this,
					InfoActivity.class);
			switch (v.getId()) {
			case R.id.userinfo: {
				// Login state is read back from the label text set in onResume, not from the uid.
				if (name.getText().toString().equals("立即登录")) {
					Intent i = new Intent(this, LoginActivity.class);
					// Uses request code 1. onActivityResult switches the parent tab host to tab 0
					// for any result code other than 200.
					startActivityForResult(i, 1);
					// Animations go through the parent because this activity runs inside the Main2
					// tab container.
					this.getParent().overridePendingTransition(
							R.anim.in_from_bottom, R.anim.out_from_top);

				} else {
					// Opens the current user's page with the stored uid and the logout extra set.
					long userid = application.property
							.getLongProperty(Constant.USER_UID);

					Intent intent = new Intent(this,PostActivity.class);
					intent.putExtra("userid", userid);
					intent.putExtra("flag", PostActivity.FLAG_USERINFO);
					intent.putExtra("logout", true);
					startActivity(intent);
					this.getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_from_left);
				}
			}
				break;
			case R.id.changyongyu: {
				Intent intent = new Intent(SettingActivity.this,
						CommonActivity.class);
				startActivity(intent);
				this.getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
			}
				break;
			case R.id.clear: {
				// Only the positive button clears anything; the negative button just closes the
				// dialog.
				AlertDialog dialog = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("提示")
						.setMessage("确定要清除图片以及信息缓存？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Clears, in order, the universal image loader's disk and
										// memory caches, the app's own ImageLoader cache, and
										// every PostCache row (the "1=1" condition matches all
										// rows). Last, it removes the save directory with its
										// contents when that path is a directory. All of this runs
										// on the main thread.
										String path = FileManager
												.getSaveFilePath();
										File file = new File(path);
										com.nostra13.universalimageloader.core.ImageLoader
												.getInstance()
												.clearDiscCache();
										com.nostra13.universalimageloader.core.ImageLoader
												.getInstance()
												.clearMemoryCache();
										ImageLoader
												.getInstance(
														SettingActivity.this)
												.clearCache();
										FinalDb db = FinalDb
												.create(SettingActivity.this);
										db.deleteByWhere(PostCache.class,
												"1=1");
										// deleteDirectory also removes the directory itself, and
										// the toast below is shown whatever it returns.
										if (file.exists() && file.isDirectory())
											deleteDirectory(path);
										Toast toast = Toast.makeText(
												SettingActivity.this,
												"缓存已删除", Toast.LENGTH_LONG);
										toast.show();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();

			}

				break;
			case R.id.pushstate: {
				Intent intent = new Intent(this, PushStateActivity.class);
				startActivity(intent);
				this.getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
			}
				break;
			case R.id.newver:
				XiaomiUpdateAgent.update(this);
				break;
			case R.id.welcome:
				Intent i = new Intent();
				i.putExtra("set", 1);
				i.setClass(this, WelcomeActivity.class);
				startActivity(i);
				// Uses this activity's own transition rather than the parent's, unlike the other
				// rows.
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_from_left);

				break;
			case R.id.function:
				intentinfo.putExtra("title", "功能介绍");
				intentinfo
						.putExtra("url",
								"http://www.forum.example/a/20140108/1389161175108214.shtml");

				startActivity(intentinfo);
				this.getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
				break;
			case R.id.mianze:
				intentinfo.putExtra("title", "免责声明");
				intentinfo
						.putExtra("url",
								"http://www.forum.example/a/20140108/1389161613108220.shtml");

				startActivity(intentinfo);
				this.getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
				break;
			case R.id.aboutus:
				intentinfo.putExtra("title", "关于我们");
				intentinfo
						.putExtra("url",
								"http://www.forum.example/a/20140108/1389161741108222.shtml");

				startActivity(intentinfo);
				this.getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Result flag shared by DeleteFolder and deleteDirectory. Each step overwrites it, so it
	 * reflects only the most recent delete.
	 */
	private boolean flag;

	/**
	 * 删除一个文件夹 Function to delete folder
	 * 
	 * @param sPath
	 *            被删除文件夹的文件路径
	 * @return 文件夹删除成功返回 true,否则返回 false
	 */
	public boolean DeleteFolder(String sPath) {
		// Returns false for a missing path, the delete result for a plain file, and the recursive
		// result for a directory.
		flag = false;
		file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return file.delete();
			} else { // 为目录时调用删除目录方法
				return this.deleteDirectory(sPath);
			}
		}
	}

	// 删除指定文件夹下所有文件
	// param sPath 文件夹完整绝对路径

	public boolean deleteDirectory(String sPath) {
		// Deletes depth first in listFiles order. Files are deleted directly and subdirectories
		// through a recursive call, and the walk stops at the first failure, leaving the remaining
		// entries and this directory in place. For example, a tree a/{x, b/{y}} deletes x, then y
		// and b, then a.
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Starts as true so that an empty directory skips the loop and goes straight to deleting
		// itself.
		flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = files[i].delete();
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the popup; otherwise the press is forwarded to the parent, so this
		// activity never finishes itself here.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		else
			this.getParent().onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than 200 moves the parent tab host back to its first tab; a code
		// of 200 keeps the current tab.
		if (resultCode != 200)
			((Main2) this.getParent()).mTabHost.setCurrentTab(0);

	}

	/**
	 * Download state shared by startNotification, DownloadThread and updateHandler: the target
	 * file, plus one notification that is updated in place under id 0.
	 */
	private File newapk;
	private NotificationManager mNotificationManager;
	private Notification notification;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	/**
	 * Names the target file by the current time in milliseconds under the save directory, but
	 * newapk is assigned only when external storage is mounted. It then posts a 0% notification
	 * and starts the download thread. updatePendingIntent is still null here, so that first
	 * notification carries no click action.
	 */
	private void startNotification(String url) {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String updateDir = FileManager.getSaveFilePath();
			newapk = new File(updateDir + System.currentTimeMillis() + ".apk");
		}

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();

		notification.icon = R.drawable.logo_set;// 通知栏显示所用到的图标
		notification.tickerText = "开始下载";

		notification.setLatestEventInfo(SettingActivity.this, "论坛助手", "0%",
				updatePendingIntent);
		mNotificationManager.notify(0, notification);

		DownloadThread dt = new DownloadThread(url);
		dt.start();
	}

	/**
	 * Created during construction on the main thread, so messages posted by the download thread
	 * run here. What 0 builds an install intent for newapk, attaches it and re-notifies id 0 with
	 * sound; what 1 shows a failure toast.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Uri uri = Uri.fromFile(newapk);

				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(
						SettingActivity.this, 0, installIntent, 0);
				notification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				notification.setLatestEventInfo(SettingActivity.this, "论坛助手",
						"下载完成,点击安装。", updatePendingIntent);
				mNotificationManager.notify(0, notification);
				break;
			case 1:
				Toast.makeText(SettingActivity.this, "下载失败", 2000).show();
				break;
			}
		}
	};

	/**
	 * Downloads url into newapk. Only a positive byte count sends message 0, and any exception,
	 * including a 404, sends message 1. A zero-byte download sends nothing.
	 */
	class DownloadThread extends Thread {
		String url = "";

		public DownloadThread(String url) {
			this.url = url;
		}

		public void run() {
			super.run();

			try {
				long downFileSize = downloadUpdateFile(url, newapk);
				if (downFileSize > 0) {
					updateHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				updateHandler.sendEmptyMessage(1);
			}
		}

		public long downloadUpdateFile(String down_url, File file)
				throws Exception {
			// updateCount holds the last reported progress threshold and advances by down_step,
			// which is 10 percentage points.
			int down_step = 10;
			int downloadCount = 0;
			int updateCount = 0;

			long fileSize = 0;
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(down_url);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				// downloadCount is still 0 at this point, so the Range header is skipped and the
				// file is fetched from byte 0.
				if (downloadCount > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes="
							+ downloadCount + "-");
				}
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				// Content length taken from the response headers; the progress percentage below
				// divides by it.
				final int updateTotalSize = httpConnection.getContentLength();
				// Only a 404 fails before reading starts; any other status code goes on to
				// getInputStream.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				// false opens the file for overwrite rather than append.
				fos = new FileOutputStream(file, false);

				byte[] buffer = new byte[4096];
				int readsize = 0;

				while ((readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					fileSize += readsize;
					// The first chunk always notifies (updateCount goes from 0 to 10). After that,
					// a notification goes out when percent minus 10 exceeds updateCount. For
					// example, 210,000 of 1,000,000 bytes is 21%, and 21-10 = 11 > 10, so
					// updateCount becomes 20 and 21% is shown; the next update comes at 31%.
					if (updateCount == 0
							|| (int) (fileSize * 100 / updateTotalSize) - down_step > updateCount) {
						updateCount += down_step;
						notification.setLatestEventInfo(
								SettingActivity.this,
								"正在下载",
								(int) (fileSize * 100 / updateTotalSize)
										+ "%", updatePendingIntent);
						mNotificationManager.notify(0, notification);
					}

				}
			} finally {
				// Runs in finally so the connection and both streams are released on success or on
				// exception. An exception still propagates to run, which turns it into message 1.
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			// Total bytes written; run treats only a positive count as success.
			return fileSize;
		}

	}

}
