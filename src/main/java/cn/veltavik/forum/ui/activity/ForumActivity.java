/*
 * Hosts a forum list and a post list for one forum in a single container and switches between them
 * with hide and show transactions instead of starting activities. The forum list lives for the
 * whole activity, while a new PostFragment is built each time a forum is chosen. The user's login
 * state decides what the forum list shows on every resume and whether posting opens the login
 * screen first. Some navigation goes through getParent(), so the activity expects to run inside a
 * parent activity.
 */
package cn.veltavik.forum.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.fragment.ForumFragment;
import cn.veltavik.forum.ui.fragment.PostFragment;
import cn.veltavik.forum.utils.AnimationUtil;
import cn.veltavik.forum.utils.SSSCApplication;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.List;

public class ForumActivity extends FragmentActivity {


	private Toast exitToast;
	private int exitcount = 0;

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private ForumFragment forumFragment;
	private PostFragment postFragment;
	private SSSCApplication application;

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (SSSCApplication) getApplication();
		System.out.println("oncreate");
		forumFragment = new ForumFragment();
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// Fragments the manager restored after a recreation are removed in this same transaction,
		// so only the two fresh instances added below stay in the container.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f != null)
					transaction.remove(f);
			}
		}
		postFragment = new PostFragment();
		transaction.add(R.id.content, postFragment);
		transaction.add(R.id.content, forumFragment);
		transaction.hide(postFragment);
		this.setContentView(R.layout.tabforum);
		transaction.commit();
		// the restored copies go before their views are made
		fragmentManager.executePendingTransactions();

		exitToast = new Toast(this);
	}

	public void showForum() {
		System.out.println("showForum");
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.in_from_left, R.anim.out_from_right);
		transaction.hide(postFragment).show(forumFragment);
		postFragment.onSelfPause();
		transaction.commit();
	}

	/**
	 * The post list is replaced, not reused. The old instance is removed, and a new one is added
	 * with forumid and forumname already set, so it has them when it attaches.
	 */
	public void showPost(long id, String name) {
		System.out.println("showPost");
		PostFragment old = postFragment;
		postFragment = new PostFragment();
		postFragment.forumid = id;
		postFragment.forumname = name;
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_from_left);
		transaction.hide(forumFragment).remove(old).add(R.id.content, postFragment).show(postFragment);
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "forum");
		exitcount = 0;
		// An empty username or a uid of 0 counts as logged out.
		if (application.user.username.equals("") || application.user.uid == 0) {
			forumFragment.showcommon(false);
		} else {
			forumFragment.showcommon(true);
		}
	}

	public void refresh(View v) {
		if (v.getId() == R.id.post_refresh) {
			postFragment.refresh();
		}
	}

	public void startLoginActivity() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top);
	}

	public void startPostActivity(long tid, String name) {
		Intent intent = new Intent(ForumActivity.this, PostActivity.class);
		intent.putExtra("tid", tid);
		intent.putExtra("name", name);
		getParent().startActivity(intent);
		getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
	}

	/**
	 * A uid of 0 means not logged in and opens login. Otherwise the forum_post button starts a
	 * post with fid 0, which startNewPostActivity leaves out of the intent. Any other button uses
	 * the forum shown in the post list.
	 */
	public void post(View v) {
		if (v.getId() == R.id.forum_post) {
			if (application.user.uid == 0) {
				startLoginActivity();
			} else {
				startNewPostActivity(0, application.user.uid);
			}
		} else {
			if (application.user.uid == 0) {
				startLoginActivity();
			} else {
				startNewPostActivity(postFragment.forumid, application.user.uid);
			}
		}
	}

	// 新建帖子
	private void startNewPostActivity(long fid, long uid) {
		Intent intent = new Intent(this, NewPostActivity.class);
		if (fid != 0)
			intent.putExtra("fid", fid);
		intent.putExtra("logined_uid", uid);
		AnimationUtil.setAnimations(R.anim.in_from_bottom, R.anim.out_from_top);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back from the post list returns to the forum list, and back from the forum list is
		// handed to the parent activity. The default behaviour runs only when neither fragment is
		// visible.
		if (postFragment.isVisible()) {
			showForum();
		} else if (forumFragment.isVisible()) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("ondestory");
	}

}
