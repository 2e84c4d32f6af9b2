/*
 * Final step of password recovery. It checks that the new password is filled in twice and matches,
 * then sends the name, the phone, the verification code from step two and the password with step=3
 * to the find-password endpoint on a worker thread. A main-thread Handler shows the server's error
 * when is_succeed is 0. Otherwise it shows a dialog that closes only through its button, which
 * opens the login screen. Back returns to step two with name and phone.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class ForgetPwd3Activity extends Activity {

	private EditText pwd, repwd;
	private String code, name, phone, str_pwd;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(ForgetPwd3Activity.this, msg.obj.toString(), 2000).show();
			} else {
				// With setCancelable(false) below, back presses and outside taps cannot dismiss
				// the dialog. The only way on is the button, which opens LoginActivity and
				// finishes this screen.
				AlertDialog dialog = new AlertDialog.Builder(ForgetPwd3Activity.this).setTitle("提示").setMessage("密码修改成功！")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(ForgetPwd3Activity.this, LoginActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
								finish();
							}
						}).create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "forgetpwd3");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd3);

		pwd = (EditText) findViewById(R.id.pwd);
		repwd = (EditText) findViewById(R.id.repwd);
		code = getIntent().getStringExtra("code");
		name = getIntent().getStringExtra("name");
		phone = getIntent().getStringExtra("phone");
	}

	public void back(View v) {
		onBackPressed();
	}

	/**
	 * Checks run in order: empty password, empty confirmation, then mismatch. For example, "abc"
	 * and "abd" pass the first two checks and stop at the third, which re-enables the button.
	 */
	public void btn_next(final View v) {
		v.setEnabled(false);
		str_pwd = pwd.getText().toString();
		String str_repwd = repwd.getText().toString();

		if (str_pwd.equals("")) {
			Toast.makeText(ForgetPwd3Activity.this, "请填写密码", 2000).show();
			v.setEnabled(true);
		} else if (str_repwd.equals("")) {
			Toast.makeText(ForgetPwd3Activity.this, "请确认密码", 2000).show();
			v.setEnabled(true);
		} else if (!str_repwd.equals(str_pwd)) {
			Toast.makeText(ForgetPwd3Activity.this, "两次输入密码不一致", 2000).show();
			v.setEnabled(true);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url = "https://newapi.forum.example/bbs-app/find-password";
					// Here code is still the verification-code field; the int code declared below
					// shadows it only from that line on.
					String[] params = { "step=3", "username=" + name, "mobile=" + phone, "code=" + code, "password=" + str_pwd };
					String res = NetUtil.getJson(URLUtil.getMD5Url(url, params), 0);
					try {
						JSONObject object = new JSONObject(res);
						int code = object.getInt("is_succeed");
						Message msg = handler.obtainMessage();
						msg.what = code;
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
						// This runs whether parsing succeeded or failed, so the button comes back
						// even after a bad response.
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

	// 重写返回键：保持动画同步
	@Override
	public void onBackPressed() {

		Intent i = new Intent(ForgetPwd3Activity.this, ForgetPwd2Activity.class);
		// The code is not passed back; step two clears its input on create anyway.
		i.putExtra("name", name).putExtra("phone", phone);
		startActivity(i);
		AnimationUtil.back(this);
		finish();
	}
}
