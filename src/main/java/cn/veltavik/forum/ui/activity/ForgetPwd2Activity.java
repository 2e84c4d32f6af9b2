/*
 * Second step of password recovery. It reads the name and phone passed from the first step, takes
 * the verification code the user types, and sends all three with step=2 to the find-password
 * endpoint from a worker thread. The parsed is_succeed value travels as Message.what to a
 * main-thread Handler. On 0 the Handler shows the server error; otherwise it opens the third step
 * with the name, the phone and the code.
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
import cn.veltavik.forum.utils.AnimationUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwd2Activity extends Activity {

	/**
	 * str_code is written on the UI thread at click time and read later by both the worker and the
	 * Handler, which forwards it to the next step.
	 */
	private String name, phone, str_code;
	private EditText code;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(ForgetPwd2Activity.this, msg.obj.toString(), 2000).show();
			} else {
				Intent intent = new Intent(ForgetPwd2Activity.this, ForgetPwd3Activity.class);
				intent.putExtra("name", name);
				intent.putExtra("phone", phone);
				intent.putExtra("code", str_code);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
				finish();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "forgetpwd2");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd2);

		code = (EditText) findViewById(R.id.code);

		name = getIntent().getStringExtra("name");
		phone = getIntent().getStringExtra("phone");
		// The code input always starts empty, including when the third step comes back here with
		// only name and phone.
		str_code = "";
		code.setText(str_code);
	}

	public void back(View v) {
		onBackPressed();
	}

	public void btn_next(final View v) {
		v.setEnabled(false);
		str_code = code.getText().toString();
		if (str_code.equals("")) {
			Toast.makeText(ForgetPwd2Activity.this, "请填写验证码", 2000).show();
			v.setEnabled(true);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = "https://newapi.forum.example/bbs-app/find-password";
					String[] params = { "step=2", "username=" + name, "mobile=" + phone, "code=" + str_code };
					String res = NetUtil.getJson(URLUtil.getMD5Url(url, params), 0);
					try {
						JSONObject object = new JSONObject(res);
						int code = object.getInt("is_succeed");
						Message msg = handler.obtainMessage();
						msg.what = code;
						// On success obj is left unset; the Handler's success branch never reads
						// it.
						if (code == 0) {
							msg.obj = object.getString("error");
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
		}
	}

	@Override
	public void onBackPressed() {
		// No extras go along, so the first step opens with empty fields and the user must type
		// name and phone again.
		Intent i = new Intent(ForgetPwd2Activity.this, ForgetPwd1Activity.class);
		startActivity(i);
		AnimationUtil.back(this);
		finish();
	}
}
