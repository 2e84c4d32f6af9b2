/*
 * Drives the My tab under Robolectric against the local test server. Each test seeds data through
 * server calls, logs a fresh user in, opens the tab with my() and taps a menu row with open(),
 * then waits until the shown fragment's list or web view reflects what the server holds. The
 * checks cover the menu's notification dots and how opening a row clears them, the feed page's
 * custom link schemes, paging in the favourites, own-threads, reply and notification lists, and
 * the screens those rows start. Helpers poll with waitFor instead of sleeping, since loads finish
 * after the tap returns.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.veltavik.forum.ui.activity.ChatActivity;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.MyNotificationActivity;
import cn.veltavik.forum.ui.activity.PicshowActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.ui.activity.UserInfoActivity;
import cn.veltavik.forum.ui.fragment.MyCollectFragment;
import cn.veltavik.forum.ui.fragment.MyDongTaiFragment;
import cn.veltavik.forum.ui.fragment.MyNotificationFragment;
import cn.veltavik.forum.ui.fragment.MyPostFragment;
import cn.veltavik.forum.ui.fragment.MyReplyFragment;
import cn.veltavik.forum.utils.NetUtil;
import de.greenrobot.event.EventBus;

public class MyTest extends SignedInTest {

    /** Opens the My tab; the server (locked meanwhile) answers my-notify after the menu is up, as a phone's network would. */
    private static MyActivity my(U u) {
        login(u);
        Main2 main2 = main2();
        synchronized (server) {
            // Tab index 2 is the My tab.
            return openTab(main2, 2, MyActivity.class);
        }
    }

    /** Taps a menu row and returns the fragment that it shows. */
    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F open(final MyActivity act, int row, final Class<F> cls) throws Exception {
        // open clicks the row, then polls the fragment manager: the lambda returns null until a
        // visible fragment of the requested class is attached, and that fragment becomes the
        // result, so the unchecked cast holds because only instances of cls pass the isInstance
        // test.
        act.findViewById(row).performClick();
        return (F) waitFor(() -> {
            for (Fragment f : act.getSupportFragmentManager().getFragments())
                if (cls.isInstance(f) && f.isVisible())
                    return f;
            return null;
        });
    }

    /**
     * Reads the user's per-kind dot counts straight from the server, not through the app, so tests
     * can check that clear-notify reached it; the keys are at, reply, notify and feed.
     */
    private static JSONObject dots(U u) throws Exception {
        return new JSONObject(api("my-notify?uid=" + u.uid)).getJSONObject("mydot");
    }

    /**
     * Consumes the next intent the activity started and renders it as the simple class name plus
     * one extra: the greedy regex strips everything through the last dot, so
     * cn.veltavik.forum.ui.activity.PostActivity with tid 42 gives "PostActivity 42".
     */
    private static String started(MyActivity act, String extra) {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getExtras().get(extra);
    }

    /** A pull on a handmark list: a first drag scrolls it to that end, the second pulls. */
    private static void pull(PullToRefreshListView ptr, boolean up) throws Exception {
        // A pull-up uses negative distances and a pull-down positive ones; waitFor(() -> true)
        // lets pending main-thread work run between the two drags.
        drag(ptr, up ? -1500 : 1500);
        waitFor(() -> true);
        drag(ptr, up ? -600 : 600);
    }

    @Test
    public void menuDotsComeFromTheServerAndOpeningARowClearsIt() throws Exception {
        final U me = newUser(), b = newUser();
        // Another user's reply with an @-mention in one of me's threads must leave all four of
        // me's counts nonzero, which the waits below require.
        reply(b, thread(me, "dots " + me.name, false), "@" + me.name + " hi");
        final MyActivity act = my(me);
        // The three arrays are parallel: index i pairs a menu row with its dot view and the server
        // key that opening the row zeroes.
        final int[] rows = { R.id.shei, R.id.sheihuifu, R.id.tongzhi, R.id.dongtai };
        final int[] dots = { R.id.sheidot, R.id.replydot, R.id.tongzhidot, R.id.dongtaidot };
        final String[] keys = { "at", "reply", "notify", "feed" };
        // All four dots turn visible only once the server's my-notify answer has reached the menu.
        for (final int dot : dots)
            waitFor(() -> act.findViewById(dot).getVisibility() == View.VISIBLE);
        // app().mydot is the dot on the My tab itself.
        assertEquals(View.VISIBLE, app().mydot.getVisibility());
        // Counts every PushRecv.Dot posted on the default bus, so each row tap can be seen
        // producing its two posts.
        final DotCounter posted = new DotCounter();
        EventBus.getDefault().register(posted);
        for (int i = 0; i < rows.length; i++) {
            // before snapshots the counter, so the wait needs two new events for this row rather
            // than two in total.
            final int k = i, before = posted.n;
            act.findViewById(rows[i]).performClick();
            waitFor(() -> posted.n >= before + 2); // the zeroed dot, then the server's after clear-notify
            assertEquals(0, dots(me).getInt(keys[k]));
            act.onBackPressed();
            // Back on the menu the row's dot is hidden with INVISIBLE, so it keeps its space in
            // the row.
            waitFor(() -> act.findViewById(dots[k]).getVisibility() == View.INVISIBLE);
        }
        // Once every kind is zero, the tab dot is removed entirely (GONE).
        assertEquals(View.GONE, app().mydot.getVisibility());
    }

    /**
     * The de.greenrobot EventBus calls onEventMainThread on the main thread for each posted
     * PushRecv.Dot; n is read by the test's waits.
     */
    public static class DotCounter {
        int n;

        public void onEventMainThread(PushRecv.Dot dot) {
            n++;
        }
    }

    @Test
    public void feedPageWithPagePickerAndLinks() throws Exception {
        U me = newUser(), b = newUser();
        // The true flag gives the thread a picture (own0 in the own-threads test shows pic "1" for
        // it), which the feed needs for a showpics link.
        long tid = thread(b, "feed " + b.name, true);
        MyActivity act = my(me);
        // The menu fragment is captured before the row opens, so the check below can show it was
        // unregistered from the bus.
        Fragment menu = act.getSupportFragmentManager().getFragments().get(0);
        MyDongTaiFragment feed = open(act, R.id.dongtai, MyDongTaiFragment.class);
        assertFalse(EventBus.getDefault().isRegistered(menu)); // the feed removes the menu
        PullToRefreshWebView ptr = (PullToRefreshWebView) feed.getView().findViewById(R.id.web);
        final WebView web = ptr.getRefreshableView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The feed page URL names the signed-in uid and carries a token.
        assertTrue(url.contains("/bbs-app/statuses?logined_uid=" + me.uid + "&token="));
        // The same URL is fetched directly so the test can read the HTML the web view would
        // render.
        String page = NetUtil.getJson(url, 0);
        assertTrue(page.contains("feed " + b.name));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling onPageFinished by hand is what makes the web view visible.
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());

        // The page's script declares its page count; for example var page=1,count=3 gives three
        // picker rows, and tapping the last loads page 3.
        Matcher m = Pattern.compile("var page=1,count=(\\d+)").matcher(page);
        assertTrue(m.find());
        int count = Integer.parseInt(m.group(1));
        // A selectpage:current:count link asks the app for its page picker popup.
        client.shouldOverrideUrlLoading(web, "selectpage:1:" + count);
        final PopupWindow picker = waitFor(() -> shadowOf(app()).getLatestPopupWindow());
        waitFor(() -> picker.isShowing());
        ListView pages = (ListView) picker.getContentView().findViewById(R.id.pagelist);
        assertEquals(count, pages.getAdapter().getCount());
        // Tapping the last row runs javascript:loadPage(count) in the page and closes the popup.
        shadowOf(pages).performItemClick(count - 1);
        assertEquals("javascript:loadPage(" + count + ")", shadowOf(web).getLastLoadedUrl());
        assertTrue(!picker.isShowing());

        // A viewthead link is the tid, an underscore and a forum id: it starts PostActivity with
        // the tid and stores the forum id, here 11, in app().fid.
        assertTrue(page.contains("viewthead:" + tid + "_11"));
        client.shouldOverrideUrlLoading(web, "viewthead:" + tid + "_11");
        assertEquals("PostActivity " + tid, started(act, "tid"));
        assertEquals(11, app().fid);
        assertTrue(page.contains("userinfo:" + b.uid));
        client.shouldOverrideUrlLoading(web, "userinfo:" + b.uid);
        assertEquals("UserInfoActivity " + b.uid, started(act, "userid"));
        // A showpics link runs up to the next single quote of its HTML attribute; its URLs open in
        // PicshowActivity, the first served by the image endpoint.
        Matcher pics = Pattern.compile("showpics:[^']+").matcher(page);
        assertTrue(pics.find());
        client.shouldOverrideUrlLoading(web, pics.group());
        Intent pic = shadowOf(act).getNextStartedActivity();
        assertEquals(PicshowActivity.class.getName(), pic.getComponent().getClassName());
        assertTrue(pic.getStringArrayListExtra("url").get(0).contains("/bbs-app/image?id="));

        // A WebView has no size under Robolectric, so the release is given to the listener as the library gives it.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<WebView>>getField(ptr, "mOnRefreshListener").onRefresh(ptr);
        // A refresh does not reload the URL; it asks the page to report its current page through
        // an alert prefixed reload:.
        waitFor(() -> "javascript:alert('reload:'+page)".equals(shadowOf(web).getLastLoadedUrl()));
        // Answering that alert with reload:2 makes the app load page 2 through loadPage; the
        // JsResult gets a receiver that does nothing.
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "reload:2", new JsResult(r -> { }));
        assertEquals("javascript:loadPage(2)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void favouritesListPullsUpShowsANewFavouriteAndOpensTheThread() throws Exception {
        U me = newUser();
        // Twelve threads, of which only the first eleven are favourited; the twelfth is favourited
        // later to test the update broadcast.
        long[] t = new long[12];
        for (int i = 0; i < t.length; i++) {
            t[i] = thread(me, "fav" + i + " " + me.name, false);
            if (i < 11)
                post("set-favorite", "logined_uid", "" + me.uid, "tid", "" + t[i]);
        }
        MyActivity act = my(me);
        MyCollectFragment favs = open(act, R.id.tiezi, MyCollectFragment.class);
        PullToRefreshListView ptr = (PullToRefreshListView) favs.getView().findViewById(R.id.list);
        final ListView list = ptr.getRefreshableView();
        // The first page holds ten rows, newest favourite first, and the wait also needs laid-out
        // children so the drags have something to scroll.
        waitFor(() -> count(list) == 10 && list.getChildCount() > 1);
        assertEquals(" fav10 " + me.name, row(list, 0).get("subject"));
        // Pulling up fetches the second page, whose only row is the oldest favourite, fav0, at
        // index 10.
        pull(ptr, true);
        waitFor(() -> count(list) == 11);
        assertEquals(" fav0 " + me.name, row(list, 10).get("subject"));

        post("set-favorite", "logined_uid", "" + me.uid, "tid", "" + t[11]);
        // UPDATE_ACTION tells the favourites screen to reload; waitFor(() -> true) lets the
        // broadcast be handled before leaving.
        app().sendBroadcast(new Intent(MyCollectFragment.UPDATE_ACTION));
        waitFor(() -> true);
        act.onBackPressed();
        open(act, R.id.tiezi, MyCollectFragment.class);
        // The ListView from the first opening is checked again, so the reshown screen reuses it;
        // the reload resets it to one page of ten with fav11 on top.
        waitFor(() -> count(list) == 10 && (" fav11 " + me.name).equals(row(list, 0).get("subject")));
        // This list reports one position before row 0, so position 1 is row 0; the started thread
        // is therefore t[11], and forum id 11 is stored.
        shadowOf(list).performItemClick(1);
        assertEquals("PostActivity " + t[11], started(act, "tid"));
        assertEquals(11, app().fid);
    }

    @Test
    public void myThreadsPullUpAndDownAfterComingBack() throws Exception {
        U me = newUser();
        // Eleven threads, one more than a page, with only own0 made with the true flag.
        for (int i = 0; i < 11; i++)
            thread(me, "own" + i + " " + me.name, i == 0);
        MyActivity act = my(me);
        MyPostFragment own = open(act, R.id.zhuti, MyPostFragment.class);
        assertEquals("我的主题", ((TextView) own.getView().findViewById(R.id.toptext)).getText().toString());
        PullToRefreshListView ptr = (PullToRefreshListView) own.getView().findViewById(R.id.list);
        final ListView list = ptr.getRefreshableView();
        waitFor(() -> count(list) == 10 && list.getChildCount() > 1);
        pull(ptr, true);
        waitFor(() -> count(list) == 11);
        assertEquals(" own0 " + me.name, row(list, 10).get("subject"));
        // own0, the oldest, sits last after the pull-up and keeps its picture flag "1".
        assertEquals("1", row(list, 10).get("pic"));

        // After leaving with the screen's back button, own11 is posted; on reopening, a pull-down
        // replaces the list with the first page of ten with own11 on top, and a pull-up brings the
        // total to all twelve threads.
        own.getView().findViewById(R.id.back).performClick();
        thread(me, "own11 " + me.name, false);
        open(act, R.id.zhuti, MyPostFragment.class);
        pull(ptr, false);
        waitFor(() -> count(list) == 10 && (" own11 " + me.name).equals(row(list, 0).get("subject")));
        pull(ptr, true);
        waitFor(() -> count(list) == 12);
    }

    @Test
    public void replyListsLoadMoreAndOpenTheReplyInItsThread() throws Exception {
        U me = newUser(), b = newUser();
        long tid = thread(me, "replies " + me.name, false);
        // Eleven own replies, one over a page, then one mention from b that only the @ and
        // reply-to-me lists should show.
        for (int i = 0; i < 11; i++)
            reply(me, tid, "mine " + i);
        reply(b, tid, "@" + me.name + " look");
        MyActivity act = my(me);
        MyReplyFragment mine = open(act, R.id.huifu, MyReplyFragment.class);
        // This screen uses the app's own PullToRefreshListView widget and pages with more()
        // instead of drags.
        final ListView list = ((cn.veltavik.forum.widget.PullToRefreshListView) mine.getView().findViewById(R.id.list))
                .getRefreshableView();
        waitFor(() -> count(list) == 10);
        assertEquals("mine 10", row(list, 0).get("message"));
        more(list);
        waitFor(() -> count(list) == 11);
        assertEquals("mine 0", row(list, 10).get("message"));
        // Here position 0 is row 0, unlike the handmark list; the intent carries the tid, the page
        // as a string and the reply's pid from the row.
        shadowOf(list).performItemClick(0);
        Intent post = shadowOf(act).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(tid, post.getLongExtra("tid", 0));
        assertEquals("2", post.getStringExtra("page"));
        assertEquals(Long.parseLong(row(list, 0).get("pid").toString()), post.getLongExtra("pid", 0));

        // Pairs of title text and row id; the ids are stored as strings so one array can hold
        // both, and are parsed back below.
        String[][] others = { { "谁@了我", "" + R.id.shei }, { "谁回复了我", "" + R.id.sheihuifu } };
        for (String[] o : others) {
            act.onBackPressed();
            MyReplyFragment f = open(act, Integer.parseInt(o[1]), MyReplyFragment.class);
            assertEquals(o[0], ((TextView) f.getView().findViewById(R.id.toptext)).getText().toString());
            final ListView l = ((cn.veltavik.forum.widget.PullToRefreshListView) f.getView().findViewById(R.id.list))
                    .getRefreshableView();
            // Both lists show only b's mention, even though me wrote eleven replies.
            waitFor(() -> count(l) == 1 && ("@" + me.name + " look").equals(row(l, 0).get("message")));
            assertTrue(row(l, 0).get("time").toString().startsWith(b.name + "发布于"));
        }
    }

    @Test
    public void replyListRefreshedBeforeItsFirstLoadShowsThePageOnce() throws Exception {
        U me = newUser();
        // One reply by me, so the correct list holds exactly one row.
        reply(me, thread(me, "early " + me.name, false), "early reply");
        MyActivity act = my(me);
        act.findViewById(R.id.tiezi).performClick(); // the favourites' first load keeps the task queue 1.5 s
        // idle runs the tap's queued work, which starts the favourites load that then occupies the
        // task queue.
        shadowOf(Looper.getMainLooper()).idle();
        act.onBackPressed();
        // Opening and closing the reply screen once starts its first load, which waits behind the
        // favourites task.
        act.findViewById(R.id.huifu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        act.onBackPressed();
        MyReplyFragment mine = open(act, R.id.huifu, MyReplyFragment.class); // refreshes before its first load ends
        final ListView list = ((cn.veltavik.forum.widget.PullToRefreshListView) mine.getView().findViewById(R.id.list))
                .getRefreshableView();
        // Exactly one row: the refresh and the pending first load must not both add the page.
        waitFor(() -> count(list) == 1);
        assertEquals("early reply", row(list, 0).get("message"));
    }

    @Test
    public void notificationsWithIconsNextPagesDetailAndChatLink() throws Exception {
        U me = newUser(), b = newUser();
        // Ten password resets, each verified by SMS code and setting a new password, give me a run
        // of notices; b's set-favorite below adds one of another kind.
        for (int i = 0; i < 10; i++) {
            api("find-password?step=1&username=" + me.name + "&mobile=" + me.mobile);
            api("find-password?step=3&username=" + me.name + "&mobile=" + me.mobile + "&code="
                    + server.lastSms(me.mobile) + "&password=new" + i);
        }
        post("set-favorite", "logined_uid", "" + b.uid, "tid", "" + thread(me, "note " + me.name, false));
        MyActivity act = my(me);
        MyNotificationFragment notes = open(act, R.id.tongzhi, MyNotificationFragment.class);
        final cn.veltavik.forum.widget.PullToRefreshListView ptr =
                (cn.veltavik.forum.widget.PullToRefreshListView) notes.getView().findViewById(R.id.list);
        final ListView list = ptr.getRefreshableView();
        // The first page holds ten, and at least one row must be laid out so its icon view can be
        // read.
        waitFor(() -> count(list) == 10 && list.getChildCount() > 0);
        // Row 0, the newest, is b's favourite and shows icon_notify_2; the row map's type holds
        // the drawable id itself.
        assertEquals(R.drawable.icon_notify_2, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.notify_pic))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_notify_3, row(list, 1).get("type"));
        // The first more() loads the last two notices and the second finds nothing new; both times
        // the count is 12 once the footer, child 2 of the widget, is gone.
        for (int i = 0; i < 2; i++) {
            more(list);
            waitFor(() -> ptr.getChildAt(2).getVisibility() == View.GONE);
            assertEquals(12, count(list));
        }
        // Twelve distinct urls show that paging added no duplicates.
        Set<Object> urls = new HashSet<Object>();
        for (int i = 0; i < 12; i++)
            urls.add(row(list, i).get("url"));
        assertEquals(12, urls.size());
        assertEquals(R.drawable.icon_notify_1, row(list, 11).get("type"));

        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(act).getNextStartedActivity();
        String url = detail.getStringExtra("url");
        // The detail screen is built from the started intent itself, so its extras arrive as the
        // app would send them.
        MyNotificationActivity page = Robolectric.buildActivity(MyNotificationActivity.class, detail).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The page loads with a token query appended and the user's cookie sent as the Cookie
        // header.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url + "?token="));
        assertEquals(me.cookie, shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
        String html = NetUtil.getLogin(url, 0, me.cookie);
        // A message:uid:name link in the detail page opens ChatActivity with the name and a
        // message-detail URL for that pair of users.
        String link = "message:" + b.uid + ":" + b.name;
        assertTrue(html.contains("收藏了你的帖子") && html.contains(link));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(b.name, chat.getStringExtra("username"));
        assertTrue(chat.getStringExtra("url").contains("message-detail?target_uid=" + b.uid + "&logined_uid=" + me.uid));
    }
}
