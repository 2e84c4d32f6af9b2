/*
 * Exercises the Setting tab, the screens it opens and push-message handling under Robolectric
 * against the local test server. settingTab builds Main2 and switches to tab 3. open follows a row
 * click into the activity it started. login registers a fresh user and stores it where the app
 * reads it. Assertions read shared preferences, FinalDb tables, the server's saved settings and
 * the shadows of dialogs, toasts and web views, while pushes arrive as broadcasts to the app's own
 * package.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.veltavik.forum.bean.Common;
import cn.veltavik.forum.bean.PostCache;
import cn.veltavik.forum.ui.activity.ApplistActivity;
import cn.veltavik.forum.ui.activity.CommonActivity;
import cn.veltavik.forum.ui.activity.InfoActivity;
import cn.veltavik.forum.ui.activity.LoadActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.ui.activity.PushStateActivity;
import cn.veltavik.forum.ui.activity.SettingActivity;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.FileManager;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.widget.PullToRefreshListView;
import de.greenrobot.event.EventBus;

/** Jobs 24-31: the Setting tab, its screens and the push receiver. */
public class SettingsTest extends AppTest {
    /**
     * Built-in quick-reply phrases in stored order; the phrase list shows them plus one trailing
     * add row, seven items in all.
     */
    private static final List<String> DEFAULTS = Arrays.asList("顶一下", "小手一抖，栗米到手...", "楼主美文欣赏了!",
            "留名，带帖子养肥再看！", "图文并茂，嬉笑怒骂，领教了！", "美文，欣赏了！");
    /**
     * Appended to names so two logins in one run never share a name, even if the nanoTime slices
     * match.
     */
    private static int users;
    /**
     * Set by settingTab; tests use it to switch tabs and reach the tab widget's dots.
     */
    private Main2 main;

    private static SSSCApplication app() {
        return (SSSCApplication) RuntimeEnvironment.getApplication();
    }

    private static String api() {
        return "http://127.0.0.1:" + server.port() + "/bbs-app/";
    }

    /** Registers a new user on the server and logs in as LoginActivity does: prefs and the Application's user. */
    private static long login() throws Exception {
        // The name is set, then the last eight digits of nanoTime, then the counter; the mobile is
        // 137 plus up to eight digits, so 12345678 gives 13712345678.
        String name = "set" + System.nanoTime() % 100000000 + users++, mobile = "137" + System.nanoTime() % 100000000;
        // Registering needs the SMS code the server generated for mobile-verify, read back through
        // lastSms.
        NetUtil.getJson(api() + "mobile-verify?username=" + name + "&mobile=" + mobile, 0);
        JSONObject json = new JSONObject(NetUtil.getJson(api() + "register?username=" + name
                + "&password=pw123456&mobile=" + mobile + "&regcode=" + server.lastSms(mobile), 0));
        SSSCApplication app = app();
        // The server's uid, cookie and avatar go first into the Application's user, then into the
        // property store, so both match.
        app.user.uid = json.getJSONObject("user").getLong("uid");
        app.user.username = name;
        app.user.cookie = json.getString("cookie");
        app.user.avatar = json.getString("avatar");
        app.property.setStringProperty(Constant.USER_NAME, name).setLongProperty(Constant.USER_UID, app.user.uid)
                .setStringProperty(Constant.USER_COOKIE, app.user.cookie)
                .setStringProperty(Constant.USER_AVATAR, app.user.avatar);
        return app.user.uid;
    }

    private SettingActivity settingTab() {
        // setup runs the full lifecycle; switching to tab 3 starts the setting activity through
        // RealTabs, and idle runs its posted work before the lookup by tab id.
        main = Robolectric.buildActivity(Main2.class).setup().get();
        main.mTabHost.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingActivity) main.getLocalActivityManager().getActivity("setting");
    }

    /** Clicks a row of the settings and starts the screen it asks for. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        // The row must have started an intent for cls; building from that intent passes its extras
        // to the new screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // TimePickerDialog is an AlertDialog too, so this also returns the time picker.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the click lets the dialog's handler, and anything it posts, finish before
        // the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingTabShowsLoginAndSavesSwitches() throws Exception {
        SettingActivity s = settingTab();
        // Logged out, the name row shows the login prompt and the avatar is gone.
        assertEquals("立即登录", text(s, R.id.name));
        assertEquals(View.GONE, s.findViewById(R.id.avatar).getVisibility());
        final long uid = login();
        // The tab rereads the user when shown again, so switching away and back picks up the login
        // done after it was built.
        main.mTabHost.setCurrentTab(0);
        main.mTabHost.setCurrentTab(3);
        assertEquals(app().user.username + " 已登录", text(s, R.id.name));
        final ImageView avatar = (ImageView) s.findViewById(R.id.avatar);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        waitFor(() -> avatar.getDrawable() != null);
        // Parallel arrays: each switch view and the preference and server key it sets.
        int[] ids = {R.id.sort, R.id.pic_btn, R.id.sys_btn, R.id.dongtai_btn, R.id.at_btn};
        String[] keys = {"order_type", "enable_3g_image", "notify_sys_message", "notify_new_status", "notify_at_me"};
        for (int i = 0; i < ids.length; i++) {
            final String key = keys[i];
            s.findViewById(ids[i]).performClick();
            // The local preference is 1 right after the click, but the server copy arrives later,
            // hence the wait.
            assertEquals(1, app().property.getIntProperty(key));
            waitFor(() -> "1".equals(server.settings(uid).get(key)));
        }
        // A second click on sort toggles it back to 0 locally and on the server, leaving the other
        // four at 1.
        s.findViewById(R.id.sort).performClick();
        waitFor(() -> "0".equals(server.settings(uid).get("order_type")));
        Map<String, String> saved = server.settings(uid);
        for (int i = 1; i < keys.length; i++)
            assertEquals("1", saved.get(keys[i]));
        assertEquals(0, app().property.getIntProperty("order_type"));
    }

    @Test
    public void clearCacheRemovesCachesAfterConfirm() throws Exception {
        SettingActivity s = settingTab();
        final File save = new File(FileManager.getSaveFilePath());
        // The app writes appicon1.png into the save directory in the background; waiting for it
        // means the directory exists, so its removal below proves something.
        waitFor(() -> new File(save, "appicon1.png").length() > 0);
        com.nostra13.universalimageloader.core.ImageLoader uil =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // One entry each in the image disk cache, the image memory cache and the PostCache table
        // gives the clear something to remove.
        uil.getDiskCache().save("http://x/a.png", new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
        uil.getMemoryCache().put("http://x/a.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        FinalDb db = FinalDb.create(s);
        db.save(new PostCache());
        s.findViewById(R.id.clear).performClick();
        assertEquals("确定要清除图片以及信息缓存？", shadowOf(dialog()).getMessage().toString());
        // The positive button clears: all three caches and the whole save directory go, and a
        // toast confirms.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(uil.getDiskCache().get("http://x/a.png"));
        assertNull(uil.getMemoryCache().get("http://x/a.png"));
        assertTrue(db.findAll(PostCache.class).isEmpty());
        assertFalse(save.exists());
        assertEquals("缓存已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newVersionCheckAnswersUpToDate() throws Exception {
        Robolectric.buildActivity(LoadActivity.class).setup();
        final SharedPreferences ver = app().getSharedPreferences("ver", 0);
        SettingActivity s = settingTab();
        s.findViewById(R.id.newver).performClick();
        // With no update available, the check stores an empty new_ver, which the label shows as up
        // to date.
        waitFor(() -> ver.contains("new_ver"));
        assertEquals("", ver.getString("new_ver", null));
        assertEquals("已是最新版本", text(s, R.id.version));
    }

    @Test
    public void versionLabelComparesStoredVersion() {
        SharedPreferences ver = app().getSharedPreferences("ver", 0);
        // A stored 2.0 counts as newer and is shown with its number; 1.0 does not, once a sticky
        // UpdateResponse makes the tab recheck.
        ver.edit().putString("new_ver", "2.0").commit();
        SettingActivity s = settingTab();
        assertEquals("发现新版本 2.0", text(s, R.id.version));
        ver.edit().putString("new_ver", "1.0").commit();
        EventBus.getDefault().postSticky(new UpdateResponse());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已是最新版本", text(s, R.id.version));
    }

    private static void setTime(Activity a, int row, int hour, int minute) {
        // The row opens the time picker; the time is set on the dialog and confirmed, as a user
        // would.
        a.findViewById(row).performClick();
        TimePickerDialog d = (TimePickerDialog) dialog();
        d.updateTime(hour, minute);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static PushStateActivity.PushState pushState() {
        // Reads the saved state as Gson JSON under push in config_ext; a missing value gives null.
        return new Gson().fromJson(app().getSharedPreferences("config_ext", 0).getString("push", null),
                PushStateActivity.PushState.class);
    }

    @Test
    public void pushQuietHoursSavedShownAndApplied() {
        PushStateActivity p = open(settingTab(), R.id.pushstate, PushStateActivity.class);
        SharedPreferences mipush = app().getSharedPreferences("mipush", 0);
        // Without quiet hours, the push accept window is the whole day.
        assertEquals("00:00-23:59", mipush.getString("accept_time", null));
        // The click unchecks the box, turning quiet hours on and showing the time rows.
        p.findViewById(R.id.notify).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.endtime).getVisibility());
        setTime(p, R.id.start, 22, 30);
        setTime(p, R.id.endtime, 7, 5);
        assertEquals("22:30", text(p, R.id.s1_text));
        assertEquals("07:05", text(p, R.id.e1_text));
        // Times are zero-padded, so 7:05 becomes 07:05, and start-end is written to the mipush
        // prefs.
        assertEquals("22:30-07:05", mipush.getString("accept_time", null));
        PushStateActivity.PushState st = pushState();
        assertTrue(st.open);
        assertEquals(Arrays.asList(22, 30, 7, 5), Arrays.asList(st.starth, st.startm, st.endh, st.endm));
        // Checking the box again restores the whole-day window and saves open false, but keeps the
        // chosen hours, so 22 stays.
        p.findViewById(R.id.notify).performClick();
        assertEquals("00:00-23:59", mipush.getString("accept_time", null));
        assertFalse(pushState().open);
        assertEquals(22, pushState().starth);
    }

    @Test
    public void pushStateReadFromJsonOrDefaulted() {
        SharedPreferences sp = app().getSharedPreferences("config_ext", 0);
        // open true shows the saved times, an unchecked box and visible time rows.
        sp.edit().putString("push", "{\"open\":true,\"starth\":8,\"startm\":5,\"endh\":21,\"endm\":0}").commit();
        PushStateActivity p = Robolectric.buildActivity(PushStateActivity.class).setup().get();
        assertEquals("08:05", text(p, R.id.s1_text));
        assertEquals("21:00", text(p, R.id.e1_text));
        assertFalse(((android.widget.CheckBox) p.findViewById(R.id.notify)).isChecked());
        assertEquals(View.VISIBLE, p.findViewById(R.id.start).getVisibility());
        // Unparsable JSON falls back to defaults (00:00, a checked box, hidden rows), and the
        // state is saved again with open false.
        sp.edit().putString("push", "{broken").commit();
        p = Robolectric.buildActivity(PushStateActivity.class).setup().get();
        assertEquals("00:00", text(p, R.id.s1_text));
        assertTrue(((android.widget.CheckBox) p.findViewById(R.id.notify)).isChecked());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.start).getVisibility());
        assertFalse(pushState().open);
    }

    private static List<String> phrases(FinalDb db) {
        // Collects titles from the Common table in findAll order.
        List<String> l = new ArrayList<String>();
        for (Common c : db.findAll(Common.class))
            l.add(c.getTitile());
        return l;
    }

    private static void addPhrase(ListView lv, String text) {
        // The last adapter item is the add row; its dialog holds an EditText, and the positive
        // button saves the text.
        shadowOf(lv).performItemClick(lv.getAdapter().getCount() - 1);
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void swipe(View plist, ListView lv, int row) {
        // The gesture goes to the outer widget: down 10 px inside the list's right edge at the
        // row's vertical middle, up 200 px to the left 100 ms later, with y offset by the list's
        // top inside the widget.
        View child = lv.getChildAt(row);
        float y = lv.getTop() + child.getTop() + child.getHeight() / 2f, x = lv.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        plist.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        plist.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
    }

    private static void longPress(ListView lv, int position) {
        // Turns an adapter position into a child index; with first visible 4, position 7 is child
        // 3.
        lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
    }

    @Test
    public void quickReplyPhrasesAddEditDeleteRestore() {
        CommonActivity c = open(settingTab(), R.id.changyongyu, CommonActivity.class);
        FinalDb db = FinalDb.create(c);
        assertEquals(DEFAULTS, phrases(db));
        PullToRefreshListView plist = (PullToRefreshListView) c.findViewById(R.id.list);
        ListView lv = plist.getRefreshableView();
        // Six phrases, then the add row at index 6.
        assertEquals("添加一条新的", lv.getAdapter().getItem(6));
        // An empty text is not saved, so the count stays six.
        addPhrase(lv, "");
        assertEquals(6, phrases(db).size());
        addPhrase(lv, "写得好");
        longPress(lv, 0);
        // Long-pressing a phrase opens the edit dialog; here the negative button commits the edit,
        // as the expected list shows.
        assertEquals("修改", shadowOf(dialog()).getTitle().toString());
        ((EditText) shadowOf(dialog()).getView()).setText("顶！");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Swiping row 1 left reveals its delete button, which removes the second default.
        swipe(plist, lv, 1);
        assertEquals(View.VISIBLE, c.findViewById(R.id.del).getVisibility());
        c.findViewById(R.id.del).performClick();
        List<String> expected = new ArrayList<String>(DEFAULTS);
        expected.set(0, "顶！");
        expected.remove(1);
        expected.add("写得好");
        assertEquals(expected, phrases(db));
        // The adapter shows every phrase plus the add row, and the new phrase now sits at index 5.
        assertEquals(expected.size() + 1, lv.getAdapter().getCount());
        assertEquals("写得好", lv.getAdapter().getItem(5));

        Intent thread = new Intent(c, PostActivity.class).putExtra("tid", 1000L);
        // The thread screen's zan popup lists the same stored phrases, so the edit shows there
        // too.
        Robolectric.buildActivity(PostActivity.class, thread).setup().get().findViewById(R.id.zan).performClick();
        ListView zan = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list);
        assertEquals("写得好", zan.getAdapter().getItem(5));

        // defaultList asks to restore the built-in phrases; the negative button confirms, and the
        // list is back to six plus the add row.
        c.defaultList(null);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DEFAULTS, phrases(db));
        assertEquals(7, lv.getAdapter().getCount());
    }

    @Test
    public void longPressEditsThePressedRowOfAScrolledListAndNotTheAddRow() {
        FinalDb db = FinalDb.create(app());
        // With six phrases ahead of them, p0 lands at position 6, p1 at 7, and the add row at 14.
        for (int i = 0; i < 8; i++) {
            Common p = new Common();
            p.setTitile("p" + i);
            db.save(p);
        }
        CommonActivity c = Robolectric.buildActivity(CommonActivity.class).setup().get();
        ListView lv = ((PullToRefreshListView) c.findViewById(R.id.list)).getRefreshableView();
        lv.setSelection(4);
        // idleFor lets the selection take effect in layout, so position 4 is the first child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, lv.getFirstVisiblePosition());
        // Position 7 is child 3; its dialog must show p1, the pressed row, and the edit lands at
        // index 7 of the table.
        longPress(lv, 7);
        EditText text = (EditText) shadowOf(dialog()).getView();
        assertEquals("p1", text.getText().toString());
        text.setText("p1!");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("p1!", phrases(db).get(7));
        lv.setSelection(14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Long-pressing the add row opens no dialog.
        longPress(lv, 14);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void recommendedAppsWithNamesAndIcons() throws Exception {
        final ApplistActivity a = open(settingTab(), R.id.more, ApplistActivity.class);
        // The mask hides once the app list has loaded.
        waitFor(() -> a.findViewById(R.id.mask).getVisibility() == View.GONE);
        ListView lv = (ListView) a.findViewById(R.id.list);
        String[] names = {"微信", "QQ", "新浪微博", "腾讯微博"};
        int[] icons = {R.drawable.weixin, R.drawable.qqicon, R.drawable.sinaweibo, R.drawable.txweibo};
        assertEquals(4, lv.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // getView with no convertView inflates a fresh row for each check.
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.appname)).getText().toString());
            assertEquals(icons[i],
                    shadowOf(((ImageView) row.findViewById(R.id.appicon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void infoPagesShowTitleAndUrl() {
        SettingActivity s = settingTab();
        int[] rows = {R.id.function, R.id.mianze, R.id.aboutus};
        String[] titles = {"功能介绍", "免责声明", "关于我们"};
        String[] pages = {"1389161175108214", "1389161613108220", "1389161741108222"};
        for (int i = 0; i < 3; i++) {
            InfoActivity info = open(s, rows[i], InfoActivity.class);
            assertEquals(titles[i], text(info, R.id.toptext));
            String url = shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl();
            // Each page URL is a fixed prefix plus a per-page id, and the fetched page shows its
            // title in bold.
            assertEquals("http://www.forum.example/a/20140108/" + pages[i] + ".shtml", url);
            assertTrue(NetUtil.getJson(url, 0).contains("<b>" + titles[i] + "</b>"));
        }
    }

    private static void push(String content) {
        // Delivers content as a message-type push to the app's own receiver, in the form the push
        // SDK's broadcast takes.
        app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
                .putExtra("type", "message").putExtra("content", content));
    }

    @Test
    public void pushMessagesUpdateDotsAndMessageList() throws Exception {
        final SSSCApplication app = app();
        // The wait makes sure push registration has stored a device id before any push is sent.
        waitFor(() -> app.property.getStringProperty("device_reg_id").length() > 0);
        long uid = login();
        settingTab();
        // The dots on tabs 1 and 2 (messages and My) are read from the tab widget's child views.
        final View msgdot = main.mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.dot);
        final View mydot = main.mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.dot);
        assertEquals(View.GONE, mydot.getVisibility());
        main.mTabHost.setCurrentTab(1);
        final ListView list = ((PullToRefreshListView) main.getLocalActivityManager().getActivity("message")
                .findViewById(R.id.postlist)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        // A message from uid 2 waits on the server; it appears in the list only when a msg push
        // makes the tab reload.
        NetUtil.getJson(api() + "send-message?logined_uid=2&target_uid=" + uid + "&message=hello-push", 0);

        // A dot push with at 2 shows the My tab dot and is kept in Notify's stored state.
        push("{\"type\":\"dot\",\"dot\":{\"feed\":0,\"notify\":0,\"at\":2,\"reply\":0}}");
        waitFor(() -> mydot.getVisibility() == View.VISIBLE);
        assertEquals(2, PushRecv.Notify.load().dot.at);
        push("{\"type\":\"msg\",\"count\":1}");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(list.getAdapter().getItem(0).toString().contains("hello-push"));
        assertEquals(View.VISIBLE, msgdot.getVisibility());
        assertEquals(1, PushRecv.Notify.load().msg.count);

        // A non-JSON push and an unknown type change nothing, so the stored at count stays 2.
        push("not json");
        push("{\"type\":\"other\",\"dot\":{\"at\":0}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PushRecv.Notify.load().dot.at);
    }
}
