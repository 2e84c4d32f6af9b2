/*
 * Signs a forum user in. On creation it removes every push alias and the account binding, then
 * fetches a captcha image on a background thread and keeps the cookie that comes with it. A login
 * click checks the captcha and switches the button label to mark a request in flight. A worker
 * thread then reads the fields, builds a token-signed URL with URLUtil.getMD5Url and sends it with
 * the captcha cookie, mapping the outcome to a STATE_ code for the handler. The handler restores
 * the label and shows a toast; on success it sets result 200 and returns to Main2, after the user
 * has been written to the application's user object and property store.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.Properties;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private TextView btn_login;
	private TextView btn_zhuce;
	private TextView btn_zhaohui;

	private EditText pwd_edittext;
	private EditText username_edittext;

	private String username;
	private String pwd;

	/**
	 * Cookie paired with the latest captcha image; it is null until the first fetch succeeds, and
	 * while it is null the captcha format check at login is skipped. It is passed to
	 * NetUtil.getLogin with the request.
	 */
	protected String imgcookie;

	ImageView checkimg;
	EditText checkpn;

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "login");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		application = (SSSCApplication) getApplication();

		btn_login = (TextView) this.findViewById(R.id.login_btn);
		btn_zhuce = (TextView) this.findViewById(R.id.zhuceyonghu);
		btn_zhaohui = (TextView) this.findViewById(R.id.zhaohuimima);
		btn_login.setOnClickListener(listener);
		btn_zhuce.setOnClickListener(listener);
		btn_zhaohui.setOnClickListener(listener);
		username_edittext = (EditText) this.findViewById(R.id.username);
		// Emptying the username field also empties the password field.
		username_edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().equals("")) {
					pwd_edittext.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		pwd_edittext = (EditText) this.findViewById(R.id.pwd);

		
		// Caps the captcha input at 4 characters, the same length the login check demands.
		checkpn = (EditText)findViewById(R.id.checkpn);
		checkpn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		checkimg = (ImageView)findViewById(R.id.checkimg);
		
		// Unbinds push aliases and the account so no earlier user stays attached; a successful
		// login binds them to the new uid.
		List<String> allAlias = MiPushClient.getAllAlias(this);
		for (String alias : allAlias) {
			MiPushClient.unsetAlias(this, alias, null);
		}
		MiPushClient.setUserAccount(this, "", null);
		
		checkimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadCheckimg();
			}
		});
		
		// First captcha fetch; each tap on the image fetches a new one.
		loadCheckimg();
	}
	
	/**
	 * Fetches on a new thread and applies only a non-null result, on the UI thread, so image and
	 * cookie always change together; a failed fetch keeps the previous pair. Overlapping taps
	 * start separate threads and the last one to finish wins.
	 */
	private void loadCheckimg(){
		
		new Thread(){
			@Override
			public void run() {
				final Pair<Bitmap, String> res = NetUtil.getCheckPN("http://api.forum.example/seccode/login");
				if(res!=null){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							checkimg.setImageBitmap(res.first);
							imgcookie = res.second;
						}
					});
				}
			}
		}.start();
		
	}


	public void regist(View v) {

	}

	public void back(View v) {
		onBackPressed();

	}

	/**
	 * Always starts Main2 and finishes, rather than popping back to the caller; back(View) and the
	 * success path both come through here.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Main2.class);
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.in_from_top,
				R.anim.out_from_bottom);
		this.finish();
	}

	/**
	 * Values of Message.what posted from the login worker; each maps to one toast text in the
	 * handler.
	 */
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_FAILE = 2;
	private static final int STATE_USERNAME = 3;
	private static final int STATE_PWD = 4;
	private static final int STATE_PWDORUSERNAME = 5;
	/**
	 * Created in a field initializer on the main thread, so messages are handled there. Every
	 * message resets the button to its idle label, which re-enables login.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String showmsg = "default";
			switch (msg.what) {
			case STATE_SUCCESS:
				showmsg = "登录成功";
				// Set before leaving so a caller that used startActivityForResult sees 200 as
				// success.
				setResult(200);
				onBackPressed();
				finish();
				overridePendingTransition(0, R.anim.out_from_bottom);
				break;
			case STATE_FAILE:
				showmsg = "登录失败";
				break;
			case STATE_USERNAME:
				showmsg = "用户名不能为空";
				break;
			case STATE_PWD:
				showmsg = "密码不能为空";
				break;
			case STATE_PWDORUSERNAME:
				showmsg = "用户名或密码错误";
				break;

			default:
				break;
			}
			btn_login.setText("登  录");
			Toast.makeText(LoginActivity.this, showmsg, 2000).show();
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent;
			switch (id) {
			case R.id.login_btn:
				// The label doubles as a busy flag: while it shows the in-progress text, clicks do
				// nothing until the handler restores it.
				if (btn_login.getText().toString().equals("登  录")) {
					
					final String pn = checkpn.getText().toString();
					// matches() must cover the whole input, so the captcha must be exactly four
					// letters, digits or underscores, e.g. "a1B2" passes and "a1B" fails.
					if (imgcookie != null
							&& !pn.matches("^[\\w]{4}")) {
						Toast.makeText(LoginActivity.this, "请输入正确的验证码", Toast.LENGTH_LONG)
								.show();
						return;
					}

					btn_login.setText("登 录 中...");
					new Thread(new Runnable() {

						@Override
						public void run() {
							String urlwithoutparams = "https://newapi.forum.example/bbs-app/login";
							// Order is password, username, seccode; the same array is signed twice
							// below.
							String[] params = new String[3];
							username = username_edittext.getText().toString();
							pwd = pwd_edittext.getText().toString();
							if (username.equals("")) {
								handler.sendEmptyMessage(STATE_USERNAME);
								return;
							}
							if (pwd.equals("")) {
								handler.sendEmptyMessage(STATE_PWD);
								return;
							}
							params[0] = "password=" + pwd.trim();
							params[1] = "username=" + username.trim();
							params[2] = "seccode=" + pn;
							String md5Url = URLUtil.getMD5Url(urlwithoutparams,
									params);
							// Token is the text after the last "token=" in the signed URL, e.g.
							// "...&token=ab12" gives "ab12".
							String token = md5Url.substring(md5Url
									.lastIndexOf("token=")
									+ "token=".length());
							List<Pair<String, String>> pa = new ArrayList<Pair<String, String>>();
							pa.add(Pair.create("password", pwd.trim()));
							pa.add(Pair.create("username", username.trim()));
							pa.add(Pair.create("seccode", pn));
							pa.add(Pair.create("token", token));

							try {
								// The request uses a freshly signed URL plus the captcha cookie; a
								// reply of 10 characters or fewer counts as failure without
								// parsing.
								String res = NetUtil.getLogin(URLUtil.getMD5Url(urlwithoutparams, params), 0,imgcookie);
								if (res.length() > 10) {
									JSONObject json = new JSONObject(res);
									int is_succeed = json.getInt("is_succeed");
									if (1 == is_succeed) {

										application.user.cookie = json
												.getString("cookie");
										application.user.avatar = json
												.getString("avatar");
										// The "user" field holds a JSON string that is parsed
										// again for username and uid.
										application.user.username = new JSONObject(
												json.getString("user"))
												.getString("username");
										application.user.uid = new JSONObject(
												json.getString("user"))
												.getInt("uid");
									
										
										application.property.setStringProperty(Constant.USER_NAME, application.user.username)
										.setLongProperty(Constant.USER_UID, application.user.uid)
										.setStringProperty(Constant.USER_COOKIE, application.user.cookie)
										.setStringProperty(Constant.USER_AVATAR, application.user.avatar);
										
										//判断是否已经注册了小米推送
										
										String reg = Properties.getInstance(LoginActivity.this).getStringProperty("device_reg_id");
										
										// The uid is bound as push alias and account only when a
										// device registration id has been stored.
										if(reg!=null){
											MiPushClient.setAlias(LoginActivity.this, Long.toString(application.user.uid),null);
											MiPushClient.setUserAccount(LoginActivity.this, Long.toString(application.user.uid),null);
										}
									

										handler.sendEmptyMessage(STATE_SUCCESS);
									} else {
										String errormsg = json
												.getString("error");
										// Only an error containing this phrase gives the
										// credentials message; other errors, a missing key or
										// unparsable JSON all end in STATE_FAILE.
										if (errormsg
												.contains("username or password error")) {
											handler.sendEmptyMessage(STATE_PWDORUSERNAME);
											return;
										}
										handler.sendEmptyMessage(STATE_FAILE);
									}
								} else {

									handler.sendEmptyMessage(STATE_FAILE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(STATE_FAILE);
							}
						}
					}).start();
				}
				break;
			// Register replaces this activity, while forgot password (below) leaves it on the
			// stack.
			case R.id.zhuceyonghu:// 创建并跳转到一个注册用户的页面
				intent = new Intent(LoginActivity.this, RegistActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
				finish();
				break;

			case R.id.zhaohuimima:
				intent = new Intent(LoginActivity.this,
						ForgetPwd1Activity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_from_left);
				break;

			default:
				break;

			}

		}
	};
	private SSSCApplication application;

}
