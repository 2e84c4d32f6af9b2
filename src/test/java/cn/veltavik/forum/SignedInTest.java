/*
 * Helpers for Robolectric tests that need real accounts on the server at Constant.HOST. newUser
 * registers a user through the bbs-app endpoints, and login writes that user into the running app,
 * so newUser must come first. The other server helpers (send, thread, reply) act as a U by passing
 * its uid as logined_uid. The rest start Main2, switch its tabs, and drive or read the app's
 * ListViews.
 */
package cn.veltavik.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;

/** Users made on the stand-in server for one test, and the app signed in as LoginActivity leaves it. */
public abstract class SignedInTest extends AppTest {
    /**
     * Static and shared by every test in the JVM; each newUser takes the next value, so two users
     * made at the same nanoTime still get different names.
     */
    private static final AtomicInteger count = new AtomicInteger();

    protected static class U {
        long uid;
        String name, cookie, mobile;
    }

    /**
     * Appends pathAndQuery as given, so query values must already be safe for a URL; returns the
     * raw response text for the caller to parse.
     */
    protected static String api(String pathAndQuery) {
        return NetUtil.getJson(Constant.HOST + "/bbs-app/" + pathAndQuery, 0);
    }

    /**
     * kv alternates key and value; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value. A reply that is not a JSON object throws JSONException.
     */
    protected static JSONObject post(String path, String... kv) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2)
            form.put(kv[i], kv[i + 1]);
        return new JSONObject(NetUtil.Post(Constant.HOST + "/bbs-app/" + path, form));
    }

    /** Registers a new user (SMS code from the server) and returns it with its login cookie. */
    protected static U newUser() throws Exception {
        // t is the low six digits of nanoTime. With t = 123456 and n = 7 the name is i8u123456x7
        // and the mobile is 16123456007: 16, then six digits of t, then n % 1000 as three digits,
        // eleven digits in all.
        int n = count.incrementAndGet();
        long t = System.nanoTime() % 1000000;
        U u = new U();
        u.name = "i8u" + t + "x" + n;
        String mobile = u.mobile = String.format("16%06d%03d", t, n % 1000);
        // Its response is ignored; it runs first so that server.lastSms(mobile) holds the code
        // that register below needs.
        api("mobile-verify?username=" + u.name + "&mobile=" + mobile);
        JSONObject o = new JSONObject(api("register?username=" + u.name + "&password=pw123456&mobile=" + mobile
                + "&regcode=" + server.lastSms(mobile)));
        // uid and cookie come from the register reply; if either key is missing, getJSONObject or
        // getString throws.
        u.uid = o.getJSONObject("user").getLong("uid");
        u.cookie = o.getString("cookie");
        return u;
    }

    /**
     * Sets both the in-memory app.user and the stored properties, so code reading either one sees
     * the same user.
     */
    protected static void login(U u) {
        SSSCApplication app = app();
        app.user.uid = u.uid;
        app.user.username = u.name;
        app.user.cookie = u.cookie;
        app.property.setStringProperty(Constant.USER_NAME, u.name).setLongProperty(Constant.USER_UID, u.uid)
                .setStringProperty(Constant.USER_COOKIE, u.cookie);
    }

    /** Opens a tab of Main2, as a tap on it would. */
    protected static <T extends Activity> T openTab(Main2 main2, int tab, Class<T> cls) {
        // cls.cast throws ClassCastException when the activity on that tab is not a cls.
        main2.mTabHost.setCurrentTab(tab);
        return cls.cast(main2.getCurrentActivity());
    }

    protected static Main2 main2() {
        // setup() runs create, start, postCreate, resume and visible, so the tab host is ready
        // when this returns.
        return Robolectric.buildActivity(Main2.class).setup().get();
    }

    protected static void send(U from, U to, String text) throws Exception {
        // The form carries only the uid as logined_uid, not the cookie; the reply is ignored.
        post("send-message", "logined_uid", "" + from.uid, "target_uid", "" + to.uid, "message", text);
    }

    /** A new thread by u in board 11; with an image when withImage. Returns its tid. */
    protected static long thread(U u, String subject, boolean withImage) throws Exception {
        // An empty images value means a thread with no image.
        String image = "";
        if (withImage) {
            File f = File.createTempFile("i8img", ".png");
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
            out.close();
            // The upload reply's id is what the post form takes as its images value.
            image = new JSONObject(NetUtil.upload(Constant.HOST + "/bbs-app/upload-image?logined_uid=" + u.uid,
                    f.getPath())).getString("id");
        }
        return post("post", "logined_uid", "" + u.uid, "fid", "11", "subject", subject, "message", subject + " text",
                "images", image).getLong("tid");
    }

    protected static void reply(U u, long tid, String text) throws Exception {
        post("quick-post", "logined_uid", "" + u.uid, "tid", "" + tid, "message", text);
    }

    /** Drags a finger over v by dy pixels (down when positive), as a pull to refresh does. */
    protected static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // The touch starts 10 px inside the edge it drags away from. Height 800 and dy = -300
        // start at y 790 and end at 490.
        float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each a further tenth of dy; all events share the down time t, and
        // the up lands at t + 220.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    protected static SSSCApplication app() {
        return (SSSCApplication) RuntimeEnvironment.getApplication();
    }

    /** Scrolls a list of the app's own pull-to-refresh widget to its end, which asks for the next page. */
    protected static void more(final ListView list) throws Exception {
        // The scroll listener is then called by hand with SCROLL_STATE_IDLE, once the last row is
        // visible.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The list's own adapter (without the pull-to-refresh header rows). */
    protected static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with header or footer views wraps its adapter in HeaderViewListAdapter;
        // unwrapping makes counts and indexes skip those rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    protected static int count(ListView list) {
        ListAdapter a = rows(list);
        // Gives -1 while no adapter is set, so a list not yet loaded differs from one loaded empty
        // (0).
        return a == null ? -1 : a.getCount();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> row(ListView list, int i) {
        // i indexes the unwrapped adapter, so header rows are not counted; an item that is not a
        // Map throws ClassCastException.
        return (Map<String, Object>) rows(list).getItem(i);
    }
}
