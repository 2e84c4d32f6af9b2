/*
 * Shows a full-screen start image for about three seconds, then opens either the welcome screen or
 * the main screen depending on the stored WELCOME property. It also registers a listener for
 * update checks. The listener records the newest version name in the "ver" preferences and posts a
 * sticky event, so screens that subscribe later still receive the update response.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.Properties;
import cn.veltavik.forum.utils.SSSCApplication;

import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import de.greenrobot.event.EventBus;

public class LoadActivity extends Activity {

	private SSSCApplication application;
	private int welcome;

	static class UpdateLstn implements XiaomiUpdateListener {

		@Override
		public void onUpdateReturned(int result, UpdateResponse updateResponse) {
			// result：0 发现新版本，1 没有新版本
			if (result == 0) {

				// Result 1 overwrites the value with an empty string, so new_ver always holds the
				// outcome of the latest check that returned 0 or 1.
				SSSCApplication.sApp.getSharedPreferences("ver", MODE_PRIVATE).edit().putString("new_ver", updateResponse.versionName).commit();
				EventBus.getDefault().postSticky(updateResponse);

			} else if (result == 1) {

				SSSCApplication.sApp.getSharedPreferences("ver", MODE_PRIVATE).edit().putString("new_ver", "").commit();

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XiaomiUpdateAgent.setUpdateListener(new UpdateLstn());

		welcome = Properties.getInstance(this).getIntProperty(Properties.WELCOME);
		this.application = (SSSCApplication) getApplication();
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.start);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(imageView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "load");

		// Each resume starts a new timer thread. The isFinishing check lets only the first timer
		// to fire navigate; later ones return once finish() has run.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isFinishing())
							return;
						Intent i = new Intent();
						// A stored value below 1, such as 0, opens WelcomeActivity; a value of 1
						// or more goes straight to Main2.
						if (welcome < 1)
							i.setClass(LoadActivity.this, WelcomeActivity.class);
						else
							i.setClass(LoadActivity.this, Main2.class);
						startActivity(i);

						overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);

						finish();

					}
				});
			}
		}).start();
	}
}
