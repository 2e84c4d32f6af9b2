/*
 * Hosts the "my" tab's screens as fragments in one content container and switches between them by
 * hiding every other fragment and showing one, with a fresh transaction per switch. onCreate adds
 * only the main fragment and starts a background fetch of the user's notification dots, which is
 * posted on EventBus and comes back through onEventMainThread to the main fragment. The feed, at,
 * reply and notify screens first zero their counter on the shared application notify object and
 * call clear, which posts the zeroed dots at once, then asks the server to clear that index and
 * re-fetches the real dots. ismain decides what back does: return to main from any sub-screen, or
 * hand back to the parent activity from main.
 */
package cn.veltavik.forum.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.PushRecv;
import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.fragment.MyCollectFragment;
import cn.veltavik.forum.ui.fragment.MyDongTaiFragment;
import cn.veltavik.forum.ui.fragment.MyMainFragment;
import cn.veltavik.forum.ui.fragment.MyNotificationFragment;
import cn.veltavik.forum.ui.fragment.MyPostFragment;
import cn.veltavik.forum.ui.fragment.MyReplyFragment;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyActivity extends FragmentActivity {

	/**
	 * Set to each new instance in onCreate; nothing in this class resets it, so it keeps referring
	 * to the latest instance even after that instance is destroyed.
	 */
	public static MyActivity inst;
	/**
	 * Screen code written by each show method: 0 main, 1 feed, 2 collect, 3 notify, 4 post, 5
	 * reply, 6 at, 7 who replied. These values differ from the indices sel accepts, e.g. sel(2)
	 * sets current to 3.
	 */
	private int current;
	private MyCollectFragment collectFragment;
	private MyDongTaiFragment dongTaiFragment;
	private MyMainFragment mainFragment;
	private MyPostFragment postFragment;
	private MyReplyFragment replayFragment;
	/**
	 * atFragment and whoReplayFragment are separate instances of the same MyReplyFragment class,
	 * told apart only by the which value onCreate gives them (1 and 2).
	 */
	private MyReplyFragment atFragment;
	private MyReplyFragment whoReplayFragment;
	private int first = 0;
	private SSSCApplication application;
	private MyNotificationFragment notificationFragment;
	private FragmentManager fragmentManager;
	/**
	 * Reassigned by every show method, because a FragmentTransaction can be committed only once.
	 */
	private FragmentTransaction transaction;
	private RelativeLayout content;
	/**
	 * True only while the main fragment is the visible screen; showMain sets it and every other
	 * show method clears it.
	 */
	private boolean ismain = true;

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		application = (SSSCApplication) getApplication();
		fragmentManager = getSupportFragmentManager();
		setContentView(R.layout.my_main);
		mainFragment = new MyMainFragment();
		dongTaiFragment = new MyDongTaiFragment();
		collectFragment = new MyCollectFragment();
		replayFragment = new MyReplyFragment();

		collectFragment.which = 0;
		postFragment = new MyPostFragment();
		postFragment.which = 1;
		atFragment = new MyReplyFragment();
		atFragment.which = 1;
		whoReplayFragment = new MyReplyFragment();
		whoReplayFragment.which = 2;
		notificationFragment = new MyNotificationFragment();
		transaction = fragmentManager.beginTransaction();

		// After re-creation the FragmentManager can already hold fragments restored from saved
		// state. The back stack is popped and each of them is removed in the same transaction that
		// adds the new main fragment, so old and new instances do not stack up in R.id.content.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null && fragments.size() > 0) {
			fragmentManager.popBackStackImmediate();
			for (Fragment f : fragments) {
				transaction.remove(f);
			}
		}
		transaction.add(R.id.content, mainFragment);
		// commitAllowingStateLoss lets the commit go through even if state was already saved, at
		// the cost of the change not surviving a state restore.
		transaction.commitAllowingStateLoss();
		// The fetch runs on a worker thread so the UI is not blocked; its result reaches the UI
		// only through EventBus.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://api.forum.example/bbs-app/my-notify";
				// application.user.uid is 0 when nobody is logged in (see onResume), and the
				// request is still sent with uid=0 in that case.
				String[] params = { "uid=" + application.user.uid };
				url = URLUtil.getMD5Url(url, params);
				String res = NetUtil.getJson(url, 0);
				try {
					Gson g = new Gson();
					JsonElement dic = g.fromJson(res, JsonElement.class);
					// The response must be a JSON object with an object member "mydot". A null
					// response, a non-object or a missing member throws inside this try, the empty
					// catch drops the error, and the dots simply stay as they were.
					JsonObject obj = dic.getAsJsonObject().getAsJsonObject(
							"mydot");
					PushRecv.Dot dot = g.fromJson(obj, PushRecv.Dot.class);
					// The post comes from the worker thread; EventBus delivers it to registered
					// onEventMainThread(PushRecv.Dot) subscribers on the main thread.
					EventBus.getDefault().post(dot);
				} catch (Exception e) {

				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Receives both the locally zeroed dots posted by clear and the server's dots from the
	 * fetches, in arrival order, so the last one delivered wins.
	 */
	public void onEventMainThread(PushRecv.Dot d) {
		mainFragment.setDot(d);
	}

	public void showDongtai() {

		// The counter is zeroed locally before the switch so the badge clears at once, without
		// waiting for the server round trip in clear.
		SSSCApplication.sApp.notify.dot.feed = 0;
		clear("feed");

		current = 1;
		transaction = fragmentManager.beginTransaction();
		if (!dongTaiFragment.isAdded()) {
			transaction.add(R.id.content, dongTaiFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);
		transaction.hide(whoReplayFragment).hide(mainFragment)
				.hide(collectFragment).hide(postFragment).hide(replayFragment)
				.hide(atFragment).hide(notificationFragment)
				.show(dongTaiFragment);
		// Unlike the other screens, this one also removes the main fragment in the same
		// transaction, not just hides it. showMain then finds it not added and adds it again.
		transaction.remove(mainFragment);
		try {
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {

		}
		ismain = false;
	}

	/**
	 * Runs both from onBackPressed and from callers. The add goes through only when the main
	 * fragment is not attached, which is the case after showDongtai removed it.
	 */
	public void showMain() {
		current = 0;
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.in_from_left,
				R.anim.out_from_right);

		if (!mainFragment.isAdded()) {
			transaction.add(R.id.content, mainFragment);
		}
		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(collectFragment).hide(postFragment).hide(replayFragment)
				.hide(atFragment).hide(notificationFragment).show(mainFragment);
		if (dongTaiFragment.isVisible())
			transaction.hide(dongTaiFragment);

		transaction.commitAllowingStateLoss();
		ismain = true;
	}

	public void showCollect() {
		current = 2;
		transaction = fragmentManager.beginTransaction();
		if (!collectFragment.isAdded()) {
			transaction.add(R.id.content, collectFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);

		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(mainFragment).hide(postFragment).hide(replayFragment)
				.hide(atFragment).hide(notificationFragment)
				.show(collectFragment);

		transaction.commitAllowingStateLoss();
		// hide and show do not trigger a fragment's onResume, so onSelfResume is called by hand to
		// let the fragment refresh each time it is shown.
		collectFragment.onSelfResume();
		ismain = false;
	}

	public void showPost() {
		current = 4;
		transaction = fragmentManager.beginTransaction();
		if (!postFragment.isAdded()) {
			transaction.add(R.id.content, postFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);
		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(collectFragment).hide(mainFragment).hide(replayFragment)
				.hide(atFragment).hide(notificationFragment).show(postFragment);

		transaction.commitAllowingStateLoss();
		postFragment.onSelfResume();
		ismain = false;
	}

	public void showReply() {
		current = 5;
		transaction = fragmentManager.beginTransaction();
		if (!replayFragment.isAdded()) {
			transaction.add(R.id.content, replayFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);

		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(collectFragment).hide(mainFragment).hide(postFragment)
				.hide(atFragment).hide(notificationFragment)
				.show(replayFragment);
		transaction.commitAllowingStateLoss();
		replayFragment.onSelfResume();
		ismain = false;
	}

	public void showAt() {

		SSSCApplication.sApp.notify.dot.at = 0;
		clear("at");

		current = 6;
		transaction = fragmentManager.beginTransaction();
		if (!atFragment.isAdded()) {
			transaction.add(R.id.content, atFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);

		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(collectFragment).hide(mainFragment).hide(postFragment)
				.hide(replayFragment).hide(notificationFragment)
				.show(atFragment);
		transaction.commitAllowingStateLoss();
		atFragment.onSelfResume();
		ismain = false;
	}

	public void showSheiHuiFu() {

		SSSCApplication.sApp.notify.dot.reply = 0;
		clear("reply");

		current = 7;
		transaction = fragmentManager.beginTransaction();
		if (!whoReplayFragment.isAdded()) {
			transaction.add(R.id.content, whoReplayFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);

		transaction.hide(dongTaiFragment).hide(collectFragment)
				.hide(mainFragment).hide(postFragment).hide(replayFragment)
				.hide(notificationFragment).hide(atFragment)
				.show(whoReplayFragment);
		transaction.commitAllowingStateLoss();
		whoReplayFragment.onSelfResume();
		ismain = false;
	}

	/**
	 * The caller must zero the matching counter first, because the same notify.dot object is
	 * posted at once. The worker thread then sends the clear request for the tag and ignores its
	 * response. Only after that returns does it re-fetch my-notify, so the dots posted last
	 * already reflect the clear, e.g. clear("at") posts at=0 locally and then the server's counts.
	 */
	void clear(final String tag) {
		EventBus.getDefault().post(SSSCApplication.sApp.notify.dot);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = "http://api.forum.example/bbs-app/clear-notify";
				String uid = "uid=" + SSSCApplication.sApp.user.uid;
				String index = "index=" + tag;
				String[] params = { uid, index };
				url = URLUtil.getMD5Url(url, params);
				NetUtil.getJson(url, 0);

				String notifyUrl = "http://api.forum.example/bbs-app/my-notify";
				String[] notifyParams = { "uid=" + SSSCApplication.sApp.user.uid };
				notifyUrl = URLUtil.getMD5Url(notifyUrl, notifyParams);
				String res = NetUtil.getJson(notifyUrl, 0);
				try {
					Gson g = new Gson();
					JsonElement dic = g.fromJson(res, JsonElement.class);
					JsonObject obj = dic.getAsJsonObject().getAsJsonObject(
							"mydot");
					PushRecv.Dot dot = g.fromJson(obj, PushRecv.Dot.class);
					EventBus.getDefault().post(dot);
				} catch (Exception e) {

				}
			}
		}).start();

	}

	/**
	 * Maps list positions 0 to 6 onto screens, e.g. 2 opens notifications and 6 the who-replied
	 * list. Any other value does nothing.
	 */
	public void sel(int i) {
		switch (i) {
		case 0:
			showDongtai();
			break;
		case 1:
			showCollect();
			break;
		case 2:
			showNotification();
			break;
		case 3:
			showPost();
			break;
		case 4:
			showReply();
			break;
		case 5:
			showAt();
			break;
		case 6:
			showSheiHuiFu();
			break;

		default:
			break;
		}
	}

	public void showNotification() {
		SSSCApplication.sApp.notify.dot.notify = 0;
		clear("notify");

		current = 3;
		transaction = fragmentManager.beginTransaction();
		if (!notificationFragment.isAdded()) {
			transaction.add(R.id.content, notificationFragment);
		}
		transaction.setCustomAnimations(R.anim.in_from_right,
				R.anim.out_from_left);

		transaction.hide(whoReplayFragment).hide(dongTaiFragment)
				.hide(collectFragment).hide(mainFragment).hide(postFragment)
				.hide(replayFragment).hide(atFragment)
				.show(notificationFragment);
		transaction.commitAllowingStateLoss();
		ismain = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "my");
		// A uid of 0 means no user is logged in, so login starts with request code 3. getParent()
		// is used without a null check, so this activity must be embedded in a parent activity.
		if (application.user.uid == 0) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, 3);
			this.getParent().overridePendingTransition(R.anim.in_from_bottom,
					R.anim.out_from_top);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.first = 1;
		// Only resultCode 200 counts as a successful login here. Anything else, including
		// RESULT_CANCELED (0) when the user backs out of login, switches the parent Main2 tab host
		// to tab 0 and leaves this tab.
		if (resultCode != 200) {
			((Main2) this.getParent()).mTabHost.setCurrentTab(0);
		}
	}

	private static final int NOTIFICATION_NEW = 1;
	private static final int ERROR = 2;
	/**
	 * ERROR messages need a non-null obj, whose toString() becomes the dialog text. Every other
	 * what, including NOTIFICATION_NEW, is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case ERROR:
				AlertDialog dialog = new AlertDialog.Builder(MyActivity.this).setTitle("提示")
						.setMessage(msg.obj.toString()).setPositiveButton("确定", null)
						.create();
				dialog.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		if (ismain)
			this.getParent().onBackPressed();
		else
			showMain();
	}

	/**
	 * The launch and transition go through the parent activity, so the animation applies to the
	 * parent's window.
	 */
	public void startPostActivity(long tid, String name, long fid) {
		Intent intent = new Intent(this, PostActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("tid", tid);
		intent.putExtra("name", name);
		this.getParent().startActivity(intent);
		this.getParent().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_from_left);
	}

}
