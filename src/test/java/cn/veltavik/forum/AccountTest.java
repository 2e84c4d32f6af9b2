/*
 * Drives the account screens against the test server: captcha login, registration with an SMS
 * code, input rules, three-step password recovery and logout from the user's own page. Small
 * helpers open activities through Robolectric, type into views by id, click, and then wait with
 * AppTest.waitFor for a given toast or started activity. Outcomes are read from the app's
 * Properties, the Application's user object and the push client's alias and account. The server
 * keeps its data between tests, so tests that create users draw random names and numbers.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mipush.sdk.MiPushClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import cn.veltavik.forum.ui.activity.ForgetPwd1Activity;
import cn.veltavik.forum.ui.activity.ForgetPwd2Activity;
import cn.veltavik.forum.ui.activity.ForgetPwd3Activity;
import cn.veltavik.forum.ui.activity.LoginActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.ui.activity.RegistActivity;
import cn.veltavik.forum.ui.activity.SettingActivity;
import cn.veltavik.forum.ui.activity.VerfiyActivity;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.InputVerify;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.Properties;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.widget.PullToRefreshWebView;

public class AccountTest extends AppTest {

    private static SSSCApplication app() {
        return (SSSCApplication) RuntimeEnvironment.getApplication();
    }

    private static Properties prefs() {
        return Properties.getInstance(app());
    }

    /**
     * Reads the push account from the "mipush" preferences file; null until something stores one,
     * and logout is expected to leave an empty string there.
     */
    private static String account() {
        return app().getSharedPreferences("mipush", 0).getString("account", null);
    }

    /**
     * setup() runs create, start and resume, so views exist and their click handlers are wired
     * before the test types or clicks.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Loops until the shadow has recorded a started activity; getNextStartedActivity removes it
     * from the queue, so the next call sees only later starts.
     */
    private static Intent next(Activity a, Class<?> expected) throws Exception {
        Intent i = waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Only the latest toast is compared, so this returns at once if the same text is already
     * showing from an earlier step.
     */
    private static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Draws a number below 10^digits and zero-pads it: unique("139", 8) with a draw of 4217 gives
     * "13900004217", which has the eleven digits the phone rule asks for.
     */
    private static String unique(String prefix, int digits) {
        return prefix + String.format("%0" + digits + "d", ThreadLocalRandom.current().nextLong((long) Math.pow(10, digits)));
    }

    /** A user made straight on the server: {name, mobile, password}. */
    private static String[] newUser() {
        // The name is "u" plus nine digits, and the mobile is eleven digits starting with 139.
        String name = unique("u", 9), mobile = unique("139", 8), base = Constant.HOST + "/bbs-app/";
        // Asks the server to send a code to the mobile number; the register call below reads that
        // code back with server.lastSms.
        NetUtil.getJson(base + "mobile-verify?username=" + name + "&mobile=" + mobile, 0);
        // Every user made here has the password "pass123"; the register reply is not checked.
        NetUtil.getJson(base + "register?username=" + name + "&password=pass123&mobile=" + mobile + "&regcode=" + server.lastSms(mobile), 0);
        return new String[]{name, mobile, "pass123"};
    }

    /** Waits for the captcha picture and gives the code the server drew for the cookie the app got. */
    private static String captcha(LoginActivity a) throws Exception {
        // The private imgcookie field becomes non-null once the captcha request has come back, and
        // the server can map that cookie to the code it drew.
        String cookie = waitFor(() -> ReflectionHelpers.<String>getField(a, "imgcookie"));
        // The captcha picture must already be set on the image view by the time the cookie is
        // known.
        assertNotNull(((ImageView) a.findViewById(R.id.checkimg)).getDrawable());
        return server.captchaCode(cookie);
    }

    /**
     * Only fills and clicks; callers wait for the resulting toast or activity themselves.
     */
    private static void logIn(LoginActivity a, String name, String pw, String code) {
        type(a, R.id.username, name);
        type(a, R.id.pwd, pw);
        type(a, R.id.checkpn, code);
        click(a, R.id.login_btn);
    }

    @Test
    public void logInSavesUserAndReturns200() throws Exception {
        // A stale alias is set first, so the singleton check below proves that login replaced it
        // instead of adding to it.
        MiPushClient.setAlias(app(), "99", null);
        LoginActivity a = open(LoginActivity.class, null);
        logIn(a, "alice", "alice123", captcha(a));
        toast("登录成功");
        // On success LoginActivity finishes with result code 200 rather than RESULT_OK.
        assertEquals(200, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("alice", prefs().getStringProperty(Constant.USER_NAME));
        assertEquals(1, prefs().getLongProperty(Constant.USER_UID));
        assertTrue(prefs().getStringProperty(Constant.USER_COOKIE).startsWith("auth="));
        // The stored avatar URL is built from the uid, here 1 for the seeded user alice.
        assertTrue(prefs().getStringProperty(Constant.USER_AVATAR).endsWith("/bbs-app/avatar/1.png"));
        assertEquals(1, app().user.uid);
        assertEquals("alice", app().user.username);
        assertEquals(prefs().getStringProperty(Constant.USER_COOKIE), app().user.cookie);
        assertEquals(Collections.singletonList("1"), MiPushClient.getAllAlias(app()));
        assertEquals("1", account());
        // The device registration id stored by login begins with the application's APP_ID and a
        // dash.
        assertTrue(prefs().getStringProperty("device_reg_id").startsWith(SSSCApplication.APP_ID + "-"));
    }

    @Test
    public void logInErrorToasts() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so the login request
        // fails and the generic failure toast follows.
        Constant.HOST = "http://127.0.0.1:1";
        LoginActivity offline = open(LoginActivity.class, null);
        // no captcha picture came, so the code may stay empty; the request still goes and fails
        logIn(offline, "alice", "alice123", "");
        toast("登录失败");
        // HOST is restored by hand because the second half of the test needs the real server
        // within the same test.
        Constant.HOST = "http://127.0.0.1:" + server.port();
        LoginActivity a = open(LoginActivity.class, null);
        String code = captcha(a);
        // Dropping the first character gives a wrong code; the toast is read without waiting, so
        // this check runs synchronously inside the click.
        logIn(a, "alice", "alice123", code.substring(1));
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        // The same captcha code is reused for the next attempts, which check the empty-field and
        // wrong-password cases.
        logIn(a, "", "", code);
        toast("用户名不能为空");
        logIn(a, "alice", "", code);
        toast("密码不能为空");
        logIn(a, "alice", "wrong1", code);
        toast("用户名或密码错误");
        // Picks a four-letter code that always differs from the real one: if the drawn code is
        // AAAA it sends BBBB, so the captcha is rejected and the generic failure toast shows.
        logIn(a, "alice", "alice123", code.equals("AAAA") ? "BBBB" : "AAAA");
        toast("登录失败");
        // After every failed attempt the activity keeps RESULT_CANCELED and no uid is stored.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(0, prefs().getLongProperty(Constant.USER_UID));
    }

    @Test
    public void registerWithSmsCodeLogsIn() throws Exception {
        String name = unique("r", 9), phone = unique("137", 8);
        RegistActivity r = open(RegistActivity.class, null);
        type(r, R.id.username, name);
        type(r, R.id.pwd, "abc123");
        type(r, R.id.email, name + "@mail.example.com");
        type(r, R.id.phone, phone);
        // The getver button asks the server for an SMS code, which the test reads straight from
        // the server.
        click(r, R.id.getver);
        String sms = waitFor(() -> server.lastSms(phone));
        TextView getVer = (TextView) r.findViewById(R.id.getver);
        // While the countdown runs the button label starts with the countdown prefix and the
        // button stays disabled.
        waitFor(() -> getVer.getText().toString().startsWith("获取验证码("));
        assertFalse(getVer.isEnabled());
        type(r, R.id.ver, sms);
        click(r, R.id.reg_btn);
        // A successful registration starts Main2 and logs the new user in, storing the uid, name,
        // cookie and push alias.
        next(r, Main2.class);
        long uid = prefs().getLongProperty(Constant.USER_UID);
        // Users made by registration are expected to get uids of at least 1000, unlike the seeded
        // users such as alice with uid 1.
        assertTrue(uid >= 1000);
        assertEquals(uid, app().user.uid);
        assertEquals(name, prefs().getStringProperty(Constant.USER_NAME));
        assertTrue(prefs().getStringProperty(Constant.USER_COOKIE).startsWith("auth="));
        assertEquals(Collections.singletonList("" + uid), MiPushClient.getAllAlias(app()));
        assertEquals("" + uid, account());
    }

    @Test
    public void registerFieldChecksAndServerErrors() throws Exception {
        // The first three checks fire on getver: username, then password, then email, each showing
        // its own toast and stopping there.
        RegistActivity r = open(RegistActivity.class, null);
        type(r, R.id.username, "ab");
        click(r, R.id.getver);
        toast("用户名格式不正确");
        type(r, R.id.username, "alice");
        type(r, R.id.pwd, "abc12!");
        click(r, R.id.getver);
        toast("密码格式不正确");
        type(r, R.id.pwd, "abc123");
        type(r, R.id.email, "alice@mail");
        click(r, R.id.getver);
        toast("邮箱格式不正确");
        type(r, R.id.email, "alice@mail.example.com");
        // Ten digits starting with 2 breaks the phone rule, which is checked when reg_btn is
        // pressed.
        type(r, R.id.phone, "2380000000");
        click(r, R.id.reg_btn);
        toast("电话格式不正确");
        type(r, R.id.phone, unique("136", 8));
        click(r, R.id.reg_btn);
        // With every field valid but the code empty, registration stops before calling the server.
        toast("验证码未填写");
        // "alice" already exists on the server, so the code request is refused with a user-exists
        // toast.
        click(r, R.id.getver);
        toast("用户名已存在");
        type(r, R.id.username, unique("v", 9));
        // A fresh name and a code the server never sent give the wrong-code reply.
        type(r, R.id.ver, "000000");
        click(r, R.id.reg_btn);
        toast("验证码错误");
        // The shoubudao link starts VerfiyActivity, and opening that intent checks the screen can
        // be set up.
        click(r, R.id.shoubudao);
        open(VerfiyActivity.class, next(r, VerfiyActivity.class));
        // HOST now points at a server that answers /register with HTML, so the reply cannot be
        // read and registration reports failure.
        HttpServer down = canned("/register", new String[] { "<html>502 Bad Gateway</html>" });
        click(r, R.id.reg_btn);
        toast("注册失败");
        // The canned server is stopped but HOST is left pointing at it; the next test's @Before
        // sets HOST again.
        down.stop(0);
    }

    @Test
    public void inputRules() {
        // Password length bounds in this call are inclusive: five and twelve characters pass, four
        // and thirteen fail, and a space fails at any length.
        assertTrue(InputVerify.pwd("abc12", 5, 12, true, true));
        assertTrue(InputVerify.pwd("ABCdef123456", 5, 12, true, true));
        assertFalse(InputVerify.pwd("abc1", 5, 12, true, true));
        assertFalse(InputVerify.pwd("abcdef1234567", 5, 12, true, true));
        assertFalse(InputVerify.pwd("abc 123", 5, 12, true, true));
        assertTrue(InputVerify.email("a.b+c@mail.example.com"));
        // An address whose domain has no dot, or whose local part has a space, is rejected.
        assertFalse(InputVerify.email("a@b"));
        assertFalse(InputVerify.email("a b@mail.com"));
        // Phone numbers must have exactly eleven digits and start with 1; ten, twelve or a leading
        // 2 all fail.
        assertTrue(InputVerify.phone("13800000009"));
        assertFalse(InputVerify.phone("1380000000"));
        assertFalse(InputVerify.phone("138000000091"));
        assertFalse(InputVerify.phone("23800000009"));
    }

    @Test
    public void recoverPasswordInThreeSteps() throws Exception {
        // A fresh user keeps the password change from affecting the seeded accounts that other
        // tests log in with.
        String[] u = newUser();
        ForgetPwd1Activity p1 = open(ForgetPwd1Activity.class, null);
        click(p1, R.id.btn_next);
        // The empty-name check runs synchronously in the click, so the toast is read without
        // waiting.
        assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
        type(p1, R.id.name, u[0]);
        // A phone number that belongs to no user of that name is refused by the server.
        type(p1, R.id.phone, "13800000001");
        click(p1, R.id.btn_next);
        toast("用户名与手机号不匹配");
        type(p1, R.id.phone, u[1]);
        click(p1, R.id.btn_next);
        // A matching name and phone move to step two, which carries the phone number on to the
        // next steps.
        ForgetPwd2Activity p2 = open(ForgetPwd2Activity.class, next(p1, ForgetPwd2Activity.class));
        type(p2, R.id.code, server.lastSms(u[1]));
        click(p2, R.id.btn_next);
        // The step-three intent is kept so the same screen can be opened twice, once to test back
        // and once to finish.
        Intent step3 = next(p2, ForgetPwd3Activity.class);
        ForgetPwd3Activity back = open(ForgetPwd3Activity.class, step3);
        // Back on step three starts step two again, passing the phone number along.
        back.onBackPressed();
        assertEquals(u[1], next(back, ForgetPwd2Activity.class).getStringExtra("phone"));
        ForgetPwd3Activity p3 = open(ForgetPwd3Activity.class, step3);
        type(p3, R.id.pwd, "fresh99");
        // Mismatched passwords are caught before any request, so the toast is read without
        // waiting.
        type(p3, R.id.repwd, "fresh98");
        click(p3, R.id.btn_next);
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        type(p3, R.id.repwd, "fresh99");
        click(p3, R.id.btn_next);
        AlertDialog d = (AlertDialog) waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("密码修改成功！", shadowOf(d).getMessage().toString());
        // The negative button of the success dialog starts LoginActivity and finishes step three.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoginActivity a = open(LoginActivity.class, next(p3, LoginActivity.class));
        assertTrue(p3.isFinishing());
        // Logging in with the new password proves the server stored it.
        logIn(a, u[0], "fresh99", captcha(a));
        toast("登录成功");
        assertEquals(u[0], prefs().getStringProperty(Constant.USER_NAME));
    }

    @Test
    public void recoverPasswordStepsTellAnUnreadableReply() throws Exception {
        // Every request in this test fails to connect, so both recovery steps get no readable
        // reply.
        Constant.HOST = "http://127.0.0.1:1";
        Intent i = new Intent(app(), ForgetPwd2Activity.class).putExtra("name", "alice").putExtra("phone", "13800000001");
        ForgetPwd2Activity p2 = open(ForgetPwd2Activity.class, i);
        type(p2, R.id.code, "123456");
        click(p2, R.id.btn_next);
        toast("请求错误,请稍候再试...");
        // The next button is disabled while a request runs and is enabled again after the failure.
        waitFor(() -> p2.findViewById(R.id.btn_next).isEnabled());
        // Step three is given the same name and phone plus a code, as if step two had passed.
        ForgetPwd3Activity p3 = open(ForgetPwd3Activity.class, i.putExtra("code", "123456"));
        type(p3, R.id.pwd, "fresh99");
        type(p3, R.id.repwd, "fresh99");
        // Step two left the same error text as the latest toast, so without a reset toast() would
        // match before step three answered.
        ShadowToast.reset();
        click(p3, R.id.btn_next);
        toast("请求错误,请稍候再试...");
        waitFor(() -> p3.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void logOutFromOwnUserPage() throws Exception {
        // The logged-in user is set directly instead of logging in through the screen.
        app().user.uid = 2;
        app().user.username = "bob";
        prefs().setStringProperty(Constant.USER_NAME, "bob").setLongProperty(Constant.USER_UID, 2);
        MiPushClient.setAlias(app(), "2", null);
        MiPushClient.setUserAccount(app(), "2", null);
        Main2 main = open(Main2.class, null);
        // Tab index 3 of Main2 holds SettingActivity, whose header shows the stored name.
        main.mTabHost.setCurrentTab(3);
        SettingActivity s = (SettingActivity) main.getCurrentActivity();
        assertEquals("bob 已登录", ((TextView) s.findViewById(R.id.name)).getText().toString());
        click(s, R.id.userinfo);
        // The userinfo row starts PostActivity with the current uid, which loads the user-info
        // page as the user's own profile.
        Intent i = next(s, PostActivity.class);
        assertEquals(2, i.getLongExtra("userid", 0));
        PostActivity post = open(PostActivity.class, i);
        WebView web = ((PullToRefreshWebView) post.findViewById(R.id.webview)).getRefreshableView();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/bbs-app/user-info?") && url.contains("target_uid=2") && url.contains("profile=1"));
        // The page's logout link is handled by the app, not loaded, and clears the stored uid, the
        // user object, the push alias and the account.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "logout:1"));
        assertEquals(0, prefs().getLongProperty(Constant.USER_UID));
        assertEquals(0, app().user.uid);
        assertEquals(Arrays.asList(), MiPushClient.getAllAlias(app()));
        assertEquals("", account());
        // After logout the app starts LoginActivity and finishes the user page.
        next(post, LoginActivity.class);
        assertTrue(post.isFinishing());
    }
}
