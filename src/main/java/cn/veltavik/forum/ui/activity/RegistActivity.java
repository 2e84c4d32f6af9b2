/*
 * Registration screen that checks username, password, email and phone locally, requests a
 * verification code, and then submits the registration. Network calls run on background threads
 * and report back through handler messages. Codes 0–4 show a toast next to the failing field, 5
 * opens Main2, 6 shows a server or fallback error, and 11 and 12 drive the resend countdown on the
 * getver button. On success the returned cookie, avatar, username and uid are stored in the
 * application user and property store, and MiPushClient aliases are rebound to the new uid. The
 * volatile run flag stops the countdown thread once the screen is left.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.InputVerify;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class RegistActivity extends Activity {
	private EditText username, pwd,email,phone;
	/**
	 * These constants are Message.what codes for the handler, alongside the literal 11 and 12 used
	 * for the countdown.
	 */
	public static final int USERNAME = 0;
	public static final int USERPWD = 1;
	public static final int PHONE = 2;
	public static final int EMAIL = 3;
	public static final int Ver = 4;
	public static final int SUCCESS = 5;
	public static final int FAIL = 6;
	/**
	 * Read by the countdown thread. It is cleared in onBackPressed and on SUCCESS, and set again
	 * in onResume.
	 */
	private volatile boolean run  =true;
	private View btn,yiyou;
	private EditText verify;
	
	
	private Button getVer;
	/**
	 * One toast is reused for all field errors, so each new message replaces the previous one
	 * instead of stacking.
	 */
	Toast toast=null;
	private SSSCApplication application;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every non-countdown message re-enables the register button, which a click disables
			// while its request runs; getver is re-enabled only by code 12.
			if (msg.what != 11 && msg.what != 12)
				btn.setEnabled(true);
			switch (msg.what) {
			case USERNAME:
				// location[1] is the field's screen y and rect.top is the top of the visible
				// frame, captured in the click handler before validation. A field at y=400 with
				// rect.top=75 gives an offset of 330 px.
				username.getLocationOnScreen(location);
				toast.setText("用户名格式不正确");
				toast.setGravity(Gravity.TOP, 0, location[1] - rect.top + 5);
				toast.setDuration(2000);
				toast.show();
				break;
			case USERPWD:
				pwd.getLocationOnScreen(location);
				toast.setText("密码格式不正确");
				toast.setGravity(Gravity.TOP, 0, location[1] - rect.top + 5);
				toast.setDuration(2000);
				toast.show();
				break;
			case PHONE:
				phone.getLocationOnScreen(location);
				toast.setText("电话格式不正确");
				toast.setGravity(Gravity.TOP, 0, location[1] - rect.top + 5);
				toast.setDuration(2000);
				toast.show();
				break;
			case EMAIL:
				email.getLocationOnScreen(location);
				toast.setText("邮箱格式不正确");
				toast.setGravity(Gravity.TOP, 0, location[1] - rect.top + 5);
				toast.setDuration(2000);
				toast.show();
				break;
			case Ver:
				verify.getLocationOnScreen(location);
				toast.setText("验证码未填写");
				toast.setGravity(Gravity.TOP, 0, location[1] - rect.top);
				toast.setDuration(2000);
				toast.show();
				break;
				
			case SUCCESS:
				Intent intent = new Intent(RegistActivity.this,
						Main2.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_top,
						R.anim.out_from_bottom);
				// Cleared before finish so a running countdown thread returns at its next check.
				run = false;
				finish();
				break;
			case FAIL:
				Toast.makeText(RegistActivity.this, msg.obj
						.toString(), 2000).show();
				break;
			case 11:
				// arg1 carries the seconds left, e.g. 120 on the first tick.
				getVer.setText("获取验证码("+msg.arg1+")");
				getVer.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
				break;
			case 12:
				getVer.setText("获取验证码");
				getVer.setTextColor(getResources().getColor(android.R.color.white));

				getVer.setEnabled(true);
				break;

			default:
				break;
			}

		}
	};
	
	/**
	 * Reused buffers: rect is filled per click, and location per toast.
	 */
	private Rect rect = new Rect();
	private int[] location = new int[2];

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regist);
		application  = (SSSCApplication) getApplication();
		yiyou= findViewById(R.id.yiyou);
		yiyou.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back(v);
			}
		});
		toast = Toast.makeText(this, "", 3000);
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);
		email  = (EditText) findViewById(R.id.email);
		phone = (EditText) findViewById(R.id.phone);
		verify = (EditText) findViewById(R.id.ver);
		btn = findViewById(R.id.reg_btn);
		 View shoubudao = findViewById(R.id.shoubudao);
		shoubudao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ver(v);
			}
		});
		 getVer = (Button)  findViewById(R.id.getver);
		getVer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The frame is captured before validation so the handler's toast offset uses the
				// current window inset.
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

				final String name = username.getText().toString();

				final String password = pwd.getText().toString();

				final String emailText = email.getText().toString();

				final String phoneText = phone.getText().toString();


				// Usernames must be 3 to 15 characters; the empty check is already covered by
				// length < 3.
				if (name.equals("") || name.length() < 3 || name.length() > 15) {

					handler.sendEmptyMessage(USERNAME);
				} else if (!InputVerify.pwd(password, 5, 12, true, true)) {
					handler.sendEmptyMessage(USERPWD);
				} else if (!InputVerify.email(emailText)) {
					handler.sendEmptyMessage(EMAIL);
				} else if (!InputVerify.phone(phoneText)) {
					handler.sendEmptyMessage(PHONE);
				} else {
					// Stays disabled until message 12 arrives after the countdown or a failure.
					getVer.setEnabled(false);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// This message is only sent on the failure paths; the countdown
							// obtains a fresh message per tick because a sent Message cannot be
							// sent again.
							Message msg = handler.obtainMessage();
							String json;
							String url = "https://api.forum.example/bbs-app/mobile-verify";
							String[] params = new String[] { "username=" + name, "mobile="+phoneText  };
							json = NetUtil.getJson(URLUtil.getMD5Url(url, params),
									0);
							System.out.println(json);
							try {
								JSONObject object = new JSONObject(json);
								int code = object.getInt("is_succeed");
								// Any nonzero is_succeed counts as sent here, whereas registration
								// below requires exactly 1.
								if (code != 0) {
									runOnUiThread(new Runnable() {

										public void run() {
										}
									});

									// countdown before the code can be requested again
									int time = 120;
									// Sends 120, 119, and so on down to 1, one per second, then
									// breaks. If run is cleared it returns early and skips the
									// final 12, since the activity is finishing.
									while (true) {
										System.out.println("run=="+run);
										if(!run){
											return;
										}
										msg = handler.obtainMessage();
										msg.what = 11;
										msg.arg1 = time;
										handler.sendMessage(msg);
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										time--;
										if(time<=0){
											break;
										}
									
									}
								} else {
									msg.obj = object.getString("error");
									msg.what = FAIL;
									handler.sendMessage(msg);
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
								msg.what = FAIL;
								msg.obj = "获取验证码失败";
								handler.sendMessage(msg);
							}
							// Reached after the countdown or after a failure message; it restores
							// the label and colour and enables getver.
							handler.sendEmptyMessage(12);

						}
					}).start();
				}
			
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-enabled by the handler on any non-countdown message, including the validation
				// toasts below.
				btn.setEnabled(false);
				getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

				final String name = username.getText().toString();

				final String password = pwd.getText().toString();

				final String emailText = email.getText().toString();

				final String phoneText = phone.getText().toString();

				final String verifyText = verify.getText().toString();


				if (name.equals("") || name.length() < 3 || name.length() > 15) {

					handler.sendEmptyMessage(USERNAME);
				} else if (!InputVerify.pwd(password, 5, 12, true, true)) {
					handler.sendEmptyMessage(USERPWD);
				} else if (!InputVerify.email(emailText)) {
					handler.sendEmptyMessage(EMAIL);
				} else if (!InputVerify.phone(phoneText)) {
					handler.sendEmptyMessage(PHONE);
				} else if (verifyText.equals("")){
					handler.sendEmptyMessage(Ver);
				}else {
				
					new Thread(new Runnable() {

						@Override
						public void run() {
							String json;
							String url = "https://api.forum.example/bbs-app/register";
							String[] params = new String[] { "username=" + name, "password=" + password,"mobile="+phoneText,
									"email="+emailText,"regcode="+verifyText };
							json = NetUtil.getJson(URLUtil.getMD5Url(url, params),
									0);
							
							Message msg = handler.obtainMessage();
							// Responses of 10 characters or fewer count as failure. Otherwise text
							// before the first '{' is dropped; if there is no '{', indexOf gives
							// -1 and max keeps the whole string.
							if(json.length()>10){
								json = json.substring(Math.max(0, json.indexOf("{")));
								
								try {
									JSONObject object  = new JSONObject(json);
									int code = object.getInt("is_succeed");
									if(code==1){
										application.user.cookie = object.getString("cookie");
										application.user.avatar = object.getString("avatar");
										// The "user" field holds a JSON string, which is parsed a
										// second time for username and uid.
										application.user.username = new JSONObject(object.getString("user")).getString("username");

										// Every alias on this device is removed before the uid
										// alias is set, and the user account is blanked before it
										// is set to the uid, so pushes bound to an earlier account
										// stop.
										List<String> allAlia = MiPushClient.getAllAlias(RegistActivity.this);
										for(String a : allAlia){
											MiPushClient.unsetAlias(RegistActivity.this,a,null);
										}

										MiPushClient.setUserAccount(RegistActivity.this,"",null);
										application.user.uid = new JSONObject(object.getString("user")).getInt("uid");
										MiPushClient.setAlias(RegistActivity.this, Long.toString(application.user.uid), null);
										MiPushClient.setUserAccount(RegistActivity.this, Long.toString(application.user.uid), null);

										// The setters chain, storing name, uid, cookie and avatar
										// so the session persists past this screen.
										application.property.setStringProperty(Constant.USER_NAME, application.user.username)
										.setLongProperty(Constant.USER_UID, application.user.uid)
										.setStringProperty(Constant.USER_COOKIE, application.user.cookie)
										.setStringProperty(Constant.USER_AVATAR, application.user.avatar);
										// SUCCESS is sent only after the user data and push
										// bindings are in place.
										handler.sendEmptyMessage(SUCCESS);
									}else {
										msg.obj = object.getString("error");
										msg.what = FAIL;
										handler.sendMessage(msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									msg.obj = "注册失败";
									msg.what = FAIL;
									handler.sendMessage(msg);
								}
							}else {
								msg.obj = "注册失败";
								msg.what = FAIL;
								handler.sendMessage(msg);
							}
							
							

						}
					}).start();
			
				}
			}
		});

	}

	@Override
	protected void onResume() {
		// Restored on resume so a countdown started after returning to this screen keeps running.
		run = true;
		super.onResume();
		MiStatInterface.recordPageStart(this,"regist");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	public void onBackPressed() {
		// Back always opens LoginActivity and finishes this screen rather than returning to
		// whatever was beneath it.
		Intent intent = new Intent(RegistActivity.this,
				LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		run = false;
		finish();

	}
	
	public void back(View v) {
		onBackPressed();
	}
	/**
	 * Opens VerfiyActivity without finishing this screen, so registration stays underneath it on
	 * the back stack.
	 */
	public void ver(View v){
		Intent intent = new Intent(RegistActivity.this,
				VerfiyActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_bottom, 0);

	}
}
