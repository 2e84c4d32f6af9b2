/*
 * Collects a username and phone number as the first step of password recovery and sends them with
 * step=1 to the find-password endpoint from a worker thread. The worker hands the parsed result to
 * a main-thread Handler. The Handler either shows the server's error text or opens the second step
 * with the name, the phone and the message payload as "code". The Next button stays disabled from
 * the click until the request settles, so only one request runs at a time.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwd1Activity extends Activity {

	private EditText name, phone;
	/**
	 * Created in a field initializer on the UI thread, so it is bound to the main looper and may
	 * touch views. A what of 0 means failure with the error text in obj; any other value means
	 * success.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(ForgetPwd1Activity.this, msg.obj.toString(), 2000).show();
			} else {
				Intent intent = new Intent(ForgetPwd1Activity.this, ForgetPwd2Activity.class);
				intent.putExtra("name", name.getText().toString());
				intent.putExtra("phone", phone.getText().toString());
				// On success the worker sets obj to an empty string, so this extra is always empty
				// here.
				intent.putExtra("code", msg.obj.toString());
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
				finish();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "forgetpwd1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd1);
		name = (EditText) findViewById(R.id.name);
		phone = (EditText) findViewById(R.id.phone);

	}

	public void back(View v) {
		onBackPressed();
	}

	public void btn_next(final View v) {

		// Disabling first blocks repeat taps. Every validation failure below re-enables the
		// button, and the network path re-enables it in finally.
		v.setEnabled(false);
		final String str_name = name.getText().toString();
		final String str_phone = phone.getText().toString();
		if (str_name.equals("")) {
			Toast.makeText(ForgetPwd1Activity.this, "请填写用户名", 2000).show();
			v.setEnabled(true);
		} else if (str_phone.equals("")) {
			Toast.makeText(ForgetPwd1Activity.this, "请填写手机号码", 2000).show();
			v.setEnabled(true);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = "https://newapi.forum.example/bbs-app/find-password";
					String[] params = { "step=1", "username=" + str_name, "mobile=" + str_phone };
					String res = NetUtil.getJson(URLUtil.getMD5Url(url, params), 0);
					try {
						JSONObject object = new JSONObject(res);
						// is_succeed becomes msg.what unchanged. A missing key or a non-JSON body
						// throws JSONException and ends in the generic error message instead.
						int code = object.getInt("is_succeed");
						Message msg = handler.obtainMessage();
						msg.what = code;
						if (code == 0) {
							msg.obj = object.getString("error");
						} else {
							msg.obj = "";
						}
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = "请求错误,请稍候再试...";
						handler.sendMessage(msg);
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						});
					}
				}
			}).start();

			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		}
	}

	// 重写返回键：保持动画同步
	@Override
	public void onBackPressed() {

		// Back from the first step always returns to the login screen rather than to whatever
		// screen opened this one.
		Intent i = new Intent(ForgetPwd1Activity.this, LoginActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		finish();
	}
}
