/*
 * Exercises the forum screens against the test server: the board tree and recent boards, thread
 * lists with tabs and paging, thread and user pages, favourites, quick replies, sharing, the
 * composer with its pickers and photo uploads, the picture viewer, and the JSON and cache rules.
 * The page side is played by the test: link() hands a URL to the WebViewClient and alert() a
 * message to the WebChromeClient, and what the app sends back is read as the WebView's last loaded
 * URL. login() sets the user directly, and because server data persists between tests, new threads
 * get random subjects.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.veltavik.forum.adapter.ForumListAdapter;
import cn.veltavik.forum.bean.Common;
import cn.veltavik.forum.bean.Forum;
import cn.veltavik.forum.bean.History;
import cn.veltavik.forum.bean.Post;
import cn.veltavik.forum.bean.PostCache;
import cn.veltavik.forum.loadphoto.LoadPhotoActivity;
import cn.veltavik.forum.ui.activity.ChatActivity;
import cn.veltavik.forum.ui.activity.ForumActivity;
import cn.veltavik.forum.ui.activity.LoginActivity;
import cn.veltavik.forum.ui.activity.NewPostActivity;
import cn.veltavik.forum.ui.activity.PicshowActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.ui.activity.SelectActivity;
import cn.veltavik.forum.ui.activity.SelectCatgoryActivity;
import cn.veltavik.forum.ui.activity.SelectPropertyActivity;
import cn.veltavik.forum.ui.activity.UserInfoActivity;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.FileManager;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.widget.PullToRefreshListView;
import cn.veltavik.forum.widget.PullToRefreshScrollView;
import cn.veltavik.forum.widget.PullToRefreshWebView;
import net.tsz.afinal.FinalDb;

/** Jobs 8-15: boards, threads, thread and user pages, favourite, quick reply, share, composer, pictures. */
public class ForumTest extends AppTest {
    /**
     * Nothing is expected to listen on port 1 of loopback, so requests sent there fail to connect.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    // job 8
    @Test
    public void forumTabListsBoardsAndRecentOnes() throws Exception {
        // The history rows are saved before the tab opens, so its first load shows them.
        SSSCApplication app = login(1, "alice");
        FinalDb db = FinalDb.create(app);
        db.save(history(21, "美食", 2));
        db.save(history(12, "电脑", 5));
        ForumActivity fa = forumTab();
        ExpandableListView tree = fa.findViewById(R.id.allforum_list);
        // The tree is filled asynchronously from the server; three groups mean the server list,
        // not an older cache, has arrived.
        waitFor(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("数码", ((Map<?, ?>) tree.getExpandableListAdapter().getGroup(0)).get("name"));
        assertEquals("电脑", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(0, 1)).get("name"));
        // Group 1 has no boards, and the adapter must still report it with zero children.
        assertEquals(0, tree.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("美食", ((Map<?, ?>) tree.getExpandableListAdapter().getChild(2, 0)).get("name"));
        // The raw forums reply is stored unchanged as the forum cache.
        assertEquals(get("/bbs-app/forums"), app.property.getStringProperty(Constant.FORUM_CACHE));
        ListView recent = fa.findViewById(R.id.commonforum_list);
        assertEquals(View.VISIBLE, fa.findViewById(R.id.commonforum).getVisibility());
        // The board with count 5 comes before the one with count 2.
        assertEquals("电脑", ((Map<?, ?>) recent.getAdapter().getItem(0)).get("name"));
        assertEquals("美食", ((Map<?, ?>) recent.getAdapter().getItem(1)).get("name"));
    }

    // job 9
    @Test
    public void boardShowsThreadsByTabMoreAndEmptyText() throws Exception {
        login(1, "alice");
        // Makes sure board 12 has a second page of its type-2 tab: if that page is empty, eleven
        // threads with cid 2 are posted, which is more than the ten rows a page holds.
        if (get("/bbs-app/threads?fid=12&page=2&type=2").equals("[]"))
            for (int i = 0; i < 11; i++)
                post("logined_uid", "3", "fid", "12", "subject", "分页" + i, "message", "分页" + i, "cid", "2");
        ForumActivity fa = forumTab();
        // Group 0, child 0 is the 手机 board, which the title checks.
        openBoard(fa, 0, 0);
        View pf = postFragment(fa);
        ListView list = threads(fa);
        assertEquals("手机", ((TextView) pf.findViewById(R.id.toptext)).getText().toString());
        // The all tab shows threads of both kinds; the two tabs below each keep only one of them.
        waitFor(() -> subjects(list).contains("新手机上手体验") && subjects(list).contains("出一台旧手机"));
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(subjects(list).indexOf("出一台旧手机"));
        assertEquals("bob", row.get("author"));
        assertTrue(row.get("time").toString().startsWith("发布于"));
        pf.findViewById(R.id.heighlight).performClick();
        waitFor(() -> !subjects(list).contains("出一台旧手机") && subjects(list).contains("新手机上手体验"));
        pf.findViewById(R.id.product).performClick();
        waitFor(() -> subjects(list).contains("出一台旧手机") && !subjects(list).contains("新手机上手体验"));
        shadowOf(list).performItemClick(subjects(list).indexOf("出一台旧手机"));
        // A row click starts PostActivity with the thread's tid as a long extra.
        Intent open = shadowOf(fa).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1004L, open.getLongExtra("tid", 0));

        // Back closes the thread list and shows the board tree again.
        pf.findViewById(R.id.back).performClick();
        openBoard(fa, 0, 1);
        // Board 12 gets a second page on the all tab.
        loadMore(threads(fa));
        // the product tab, reached after a load more on "all", starts again at page 1 and loads its page 2
        postFragment(fa).findViewById(R.id.product).performClick();
        // The second loadMore proves the product tab also pages: it starts again from ten rows and
        // grows past ten.
        loadMore(threads(fa));

        postFragment(fa).findViewById(R.id.back).performClick();
        // Group 2, child 0 is board 21, which has threads but none on its heighlight tab.
        openBoard(fa, 2, 0);
        waitFor(() -> !subjects(threads(fa)).isEmpty());
        View empty = postFragment(fa);
        empty.findViewById(R.id.heighlight).performClick();
        // With no threads the root_refresh view shows the empty text and the loding view is
        // hidden.
        waitFor(() -> empty.findViewById(R.id.root_refresh).getVisibility() == View.VISIBLE);
        assertEquals("没有发现帖子！", ((TextView) empty.findViewById(R.id.empty)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.loding).getVisibility());
    }

    // job 10
    @Test
    public void threadPageLoadsAndItsLinksOpenTheirScreens() throws Exception {
        login(1, "alice");
        PostActivity pa = thread(1000);
        // The thread page URL carries the tid, page 1, the logged-in uid and a token.
        assertTrue(loaded(pa).startsWith("http://newapi.forum.example/bbs-app/view-thread?tid=1000&page=1&logined_uid=1&token="));
        // The selectpage link opens a popup with one row per page; picking row 2 loads page 3
        // through JavaScript.
        link(pa, "selectpage:1:3");
        ListView pages = popup().getContentView().findViewById(R.id.pagelist);
        assertEquals(3, pages.getAdapter().getCount());
        shadowOf(pages).performItemClick(2);
        assertEquals("javascript:loadPage(3)", loaded(pa));

        // A userinfo link on the thread page starts UserInfoActivity; from there another userinfo
        // link opens a PostActivity titled with the user-info text.
        link(pa, "userinfo:2");
        Intent user = next(pa, UserInfoActivity.class);
        UserInfoActivity ua = Robolectric.buildActivity(UserInfoActivity.class, user).setup().get();
        assertTrue(loaded(ua).startsWith("http://api.forum.example/bbs-app/user-info?target_uid=2&logined_uid=1&token="));
        link(ua, "userinfo:3");
        PostActivity page = Robolectric.buildActivity(PostActivity.class, next(ua, PostActivity.class)).setup().get();
        assertTrue(loaded(page).startsWith("http://newapi.forum.example/bbs-app/user-info?target_uid=3&logined_uid=1&token="));
        assertEquals("用户信息", ((TextView) page.findViewById(R.id.toptext)).getText().toString());
        // A plain web link on the user page starts no activity, while on the thread page it is
        // loaded in the WebView.
        link(ua, "http://www.forum.example/userinfo/help.html");
        assertNull(shadowOf(ua).getNextStartedActivity());

        link(pa, "http://www.forum.example/userinfo/help.html");
        assertEquals("http://www.forum.example/userinfo/help.html", loaded(pa));
        pa.findViewById(R.id.textview_right).performClick();
        // The reply button opens the composer without a pid, so nothing is quoted.
        assertNull(next(pa, NewPostActivity.class).getStringExtra("pid"));

        // A quote link passes the post id as a string extra and the thread id as a long.
        link(pa, "quote:1002");
        Intent quote = next(pa, NewPostActivity.class);
        assertEquals("1002", quote.getStringExtra("pid"));
        assertEquals(1000L, quote.getLongExtra("tid", 0));
        // A message link starts the chat with the user's name and a message-detail URL for the
        // target uid.
        link(pa, "message:2:bob");
        Intent chat = next(pa, ChatActivity.class);
        assertEquals("bob", chat.getStringExtra("username"));
        assertTrue(chat.getStringExtra("url").contains("/bbs-app/message-detail?target_uid=2&logined_uid=1&token="));
        // The showpics link gives the start index, then the picture URLs separated by commas,
        // which arrive as a list.
        link(pa, "showpics:1:http://a.example/1.png,http://a.example/2.png");
        Intent pics = next(pa, PicshowActivity.class);
        assertEquals(Arrays.asList("http://a.example/1.png", "http://a.example/2.png"), pics.getStringArrayListExtra("url"));
        assertEquals(1, pics.getIntExtra("current", 0));
    }

    // job 11
    @Test
    public void favouriteAddsAndRemovesOnServer() throws Exception {
        // The thread is made by uid 1 and favourited by carol, uid 3.
        SSSCApplication app = login(3, "carol");
        String subject = "收藏" + UUID.randomUUID();
        long tid = newThread(1, 21, subject);
        PostActivity pa = thread(tid);
        // The page first reports the thread as not a favourite, with its title, as it does when it
        // loads.
        alert(pa, "startfavorite:0:" + subject);
        // Older broadcasts are cleared so the collect-update broadcast is at index 0 below.
        shadowOf(app).clearBroadcastIntents();
        pa.findViewById(R.id.shoucang).performClick();
        // The star button does not act at once; it asks the page for the current state through an
        // alert.
        assertEquals("javascript:alert('favorite:'+isThreadFavorite()+':'+getThreadTitle())", loaded(pa));
        // Answering "not a favourite" makes the app add the thread and then tell the page it is
        // now a favourite.
        alert(pa, "favorite:0:" + subject);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("取消", ((TextView) pa.findViewById(R.id.shoucang)).getText().toString());
        // The star image is start2 while the thread is a favourite and start1 after it is removed.
        assertEquals(R.drawable.start2, star(pa));
        assertEquals("javascript:setThreadFavorite(1)", loaded(pa));
        // The trailing comma stops a match on a longer tid: without it, tid 12 would also match
        // 123.
        assertTrue(get("/bbs-app/my-favor-threads?logined_uid=3").contains("\"tid\":" + tid + ","));
        assertEquals("cn.veltavik.forum.COLLECT_UPDATE_ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());

        alert(pa, "favorite:1:" + subject);
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("收藏", ((TextView) pa.findViewById(R.id.shoucang)).getText().toString());
        assertEquals(R.drawable.start1, star(pa));
        assertTrue(!get("/bbs-app/my-favor-threads?logined_uid=3").contains("\"tid\":" + tid + ","));

        // With uid 0 the user counts as logged out, so a favourite request starts LoginActivity.
        app.user.uid = 0;
        alert(pa, "favorite:0:" + subject);
        next(pa, LoginActivity.class);
    }

    // job 12
    @Test
    public void quickReplyPostsAPhrase() throws Exception {
        SSSCApplication app = login(2, "bob");
        long tid = newThread(1, 21, "快速回复" + UUID.randomUUID());
        PostActivity pa = thread(tid);
        pa.findViewById(R.id.zan).performClick();
        ListView phrases = popup().getContentView().findViewById(R.id.list);
        // With no phrases of the user's own, the popup lists the six built-in phrases.
        assertEquals(6, phrases.getAdapter().getCount());
        assertEquals("小手一抖，栗米到手...", phrases.getAdapter().getItem(1));
        shadowOf(phrases).performItemClick(1);
        waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a reply the page is told to load page 999, which shows the last page.
        assertEquals("javascript:loadPage(999)", loaded(pa));
        assertTrue(get("/bbs-app/view-thread?part=1&tid=" + tid).contains("小手一抖，栗米到手..."));

        // Once a phrase of the user's own is saved, the popup lists only that phrase.
        Common mine = new Common();
        mine.setTitile("我的常用语:1+1=2");
        FinalDb.create(app).save(mine);
        PostActivity again = thread(tid);
        again.findViewById(R.id.zan).performClick();
        ListView own = popup().getContentView().findViewById(R.id.list);
        assertEquals(1, own.getAdapter().getCount());
        assertEquals("我的常用语:1+1=2", own.getAdapter().getItem(0));
        // The earlier reply left the same toast text, so the reset keeps the wait from passing
        // early.
        ShadowToast.reset();
        shadowOf(own).performItemClick(0);
        waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get("/bbs-app/view-thread?part=1&tid=" + tid).contains("我的常用语:1+1=2"));
    }

    // job 13
    @Test
    public void shareShowsTheChooserWithTitleAndLink() throws Exception {
        login(1, "alice");
        PostActivity pa = thread(1000);
        alert(pa, "startfavorite:0:新手机上手体验");
        pa.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(pa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("新手机上手体验", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://bbs.forum.example/thread-1000-1-1.html"));
    }

    // job 14: a new thread with board, category, property, emoji and a picked photo
    @Test
    public void composerMakesANewThread() throws Exception {
        SSSCApplication app = login(1, "alice");
        ForumActivity fa = forumTab();
        fa.findViewById(R.id.forum_post).performClick();
        NewPostActivity np = Robolectric.buildActivity(NewPostActivity.class, next(fa, NewPostActivity.class)).setup().get();
        // waitFor returns the first non-null loaded URL, which is the composer form.
        assertTrue(waitFor(() -> loaded(np)).startsWith("http://newapi.forum.example/bbs-app/post?logined_uid=1&token="));

        // selectforum starts SelectActivity for a result; confirming with no board picked shows a
        // dialog, and picking group 2, child 0 returns board 21.
        link(np, "selectforum:1");
        ShadowActivity.IntentForResult pick = shadowOf(np).getNextStartedActivityForResult();
        SelectActivity sa = Robolectric.buildActivity(SelectActivity.class, pick.intent).setup().get();
        ExpandableListView tree = sa.findViewById(R.id.allforum_list);
        waitFor(() -> tree.getExpandableListAdapter() != null);
        sa.findViewById(R.id.forum_post).performClick();
        assertEquals("请选择版块分类", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((ForumListAdapter) tree.getExpandableListAdapter()).getChildView(2, 0, false, null, tree).performClick();
        sa.findViewById(R.id.forum_post).performClick();
        result(np, pick, sa);
        assertEquals("javascript:setSelectedForum(21, \"美食\")", loaded(np));

        // The category picker returns its first row, cid 1, to the page.
        link(np, "selectcatgory:1");
        pick = shadowOf(np).getNextStartedActivityForResult();
        SelectCatgoryActivity sc = Robolectric.buildActivity(SelectCatgoryActivity.class, pick.intent).setup().get();
        ListView cats = sc.findViewById(R.id.catgoryList);
        waitFor(() -> cats.getAdapter() != null);
        cats.getAdapter().getView(0, null, cats).performClick();
        sc.ok(null);
        result(np, pick, sc);
        assertEquals("javascript:setSelectedCategory(1, \"手机\")", loaded(np));

        // The filter link makes the app ask the page for its filters; the test answers with the
        // filters JSON cut from the server form.
        link(np, "selectfilter:101");
        assertEquals("javascript:alert('filter:'+JSON.stringify(filters))", loaded(np));
        String form = get("/bbs-app/post?logined_uid=1");
        // The added 12 is the length of "var filters=", so the cut starts right after it and ends
        // before ",uid=".
        alert(np, "filter:" + form.substring(form.indexOf("var filters=") + 12, form.indexOf(",uid=")));
        pick = shadowOf(np).getNextStartedActivityForResult();
        SelectPropertyActivity sp = Robolectric.buildActivity(SelectPropertyActivity.class, pick.intent).setup().get();
        ListView props = sp.findViewById(R.id.catgoryList);
        // Row 1 of the property picker gives value 1012 for filter 101.
        props.getAdapter().getView(1, null, props).performClick();
        sp.ok(null);
        result(np, pick, sp);
        assertEquals("javascript:setSelectedFilter(101, [1012],[\"小米\"])", loaded(np));

        // Picking smiley index 2 inserts the code [ssem03] into the page.
        link(np, "selectsmily:1");
        AdapterView<?> smilies = popup().getContentView().findViewById(R.id.expressionList);
        shadowOf(smilies).performItemClick(2);
        assertEquals("javascript:addSmily('[ssem03]')", loaded(np));

        // The photo button starts LoadPhotoActivity; its result, code 500 with a "photos" list,
        // starts the upload.
        link(np, "uploadimage:1");
        popup().getContentView().findViewById(R.id.btn_pic).performClick();
        pick = shadowOf(np).getNextStartedActivityForResult();
        assertEquals(LoadPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = photo(new File(app.getCacheDir(), "p1.png"));
        ArrayList<String> photos = new ArrayList<>(Arrays.asList(photo.getPath()));
        shadowOf(np).receiveResult(pick.intent, 500, new Intent().putStringArrayListExtra("photos", photos));
        // Send while an upload is still running only shows the wait toast; once the upload has
        // finished, send asks the page to submit its form.
        np.findViewById(R.id.textview_right).performClick();
        assertEquals("图片上传中，请稍候...", ShadowToast.getTextOfLatestToast());
        String image = uploaded(np);
        // The server keeps the uploaded bytes unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), bytes("/bbs-app/image?id=" + image)));
        np.findViewById(R.id.textview_right).performClick();
        assertEquals("javascript:sendRequest();", loaded(np));

        String subject = "新帖" + UUID.randomUUID();
        // The page's own form submission does not run here, so the test posts the thread itself
        // with the uploaded image id.
        JSONObject made = new JSONObject(post("logined_uid", "1", "fid", "21", "tid", "0", "pid", "0", "is_reply", "0", "cid", "1",
                "images", image, "subject", subject, "message", "你好[ssem03]", "prop_101", "1012"));
        // The success link is tid, fid and the percent-encoded board name joined by underscores;
        // it opens the new thread and finishes the composer.
        link(np, "post:succeed:" + made.getLong("tid") + "_21_%E7%BE%8E%E9%A3%9F");
        Intent open = next(np, PostActivity.class);
        assertEquals(made.getLong("tid"), open.getLongExtra("tid", 0));
        assertTrue(np.isFinishing());
        assertTrue(get("/bbs-app/threads?fid=21").contains(subject));
    }

    // job 14: a reply quoting a post, with a photo from the camera; the thread page reloads
    @Test
    public void composerRepliesAndThreadReloads() throws Exception {
        login(2, "bob");
        long tid = newThread(1, 21, "回复" + UUID.randomUUID());
        PostActivity pa = thread(tid);
        // The thread's post id is taken as tid + 1, and that post is quoted.
        link(pa, "quote:" + (tid + 1));
        // The composer is started for a result, so the thread page can reload when it ends.
        NewPostActivity np = Robolectric.buildActivity(NewPostActivity.class, shadowOf(pa).getNextStartedActivityForResult().intent).setup().get();
        String url = waitFor(() -> loaded(np));
        assertTrue(url, url.contains("is_reply=1&tid=" + tid + "&logined_uid=2&pid=" + (tid + 1) + "&token="));

        // Registers MediaScan under the media authority, so the scan call for the camera's file
        // output gets an answer.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        link(np, "uploadimage:1");
        popup().getContentView().findViewById(R.id.btn_camare).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(np).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Writes a picture where the camera intent's output URI points, then reports RESULT_OK
        // with no data.
        photo(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(np).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String image = uploaded(np);

        // The test posts the reply itself; the reply:succeed link then shows the toast, finishes
        // the composer and reloads the thread page at its last page.
        post("logined_uid", "2", "fid", "0", "tid", "" + tid, "pid", "" + (tid + 1), "is_reply", "1", "images", image, "message", "我的回复");
        link(np, "reply:succeed:" + tid);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertTrue(np.isFinishing());
        assertEquals("javascript:loadPage(999)", loaded(pa));
        assertTrue(get("/bbs-app/view-thread?part=1&tid=" + tid).contains("我的回复"));
    }

    // job 15
    @Test
    public void picturesPageAndSave() throws Exception {
        PostActivity pa = thread(1000);
        String a = Constant.HOST + "/bbs-app/avatar/1.png", b = Constant.HOST + "/bbs-app/avatar/2.png";
        link(pa, "showpics:1:" + a + "," + b);
        PicshowActivity ps = Robolectric.buildActivity(PicshowActivity.class, next(pa, PicshowActivity.class)).setup().get();
        TextView top = ps.findViewById(R.id.toptext);
        // The viewer opens at index 1 of two, so the counter shows 2/2; moving to index 0 shows
        // 1/2.
        assertEquals("2/2", top.getText().toString());
        ViewPager pager = ps.findViewById(R.id.pics);
        pager.setCurrentItem(0);
        assertEquals("1/2", top.getText().toString());
        View photo = null;
        // ViewPager children are not in page order, so the photo for position 0 is found by the
        // tag on each page's second child.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = ((ViewGroup) pager.getChildAt(i)).getChildAt(1);
            if (Integer.valueOf(0).equals(v.getTag(184549376)))
                photo = v;
        }
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN, followed by waiting, brings up the save dialog.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AlertDialog save = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "图片已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture gets a .jpg name under FileManager's save path and keeps the
        // downloaded bytes.
        File[] saved = new File(FileManager.getSaveFilePath()).listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertTrue(Arrays.equals(bytes("/bbs-app/avatar/1.png"), Files.readAllBytes(saved[0].toPath())));
    }

    // rules

    @Test
    public void jsonListsParseTheFirstArray() throws Exception {
        // getPosts reads the first JSON array in the text and ignores the rest; "[]" gives an
        // empty list, while no array or a cut-off array gives null.
        List<Post> posts = JSONUtil.getPosts("ok [{\"tid\":7,\"subject\":\"标题\",\"dateline\":1400000000,\"replies\":2,\"cover\":1}] tail");
        assertEquals(7, posts.get(0).tid);
        assertEquals(2, posts.get(0).replies);
        assertTrue(JSONUtil.getPosts("[]").isEmpty());
        assertNull(JSONUtil.getPosts("no list here"));
        assertNull(JSONUtil.getPosts("[{\"tid\":"));
        List<Forum> forums = JSONUtil.getForums(get("/bbs-app/forums"), null);
        assertEquals("手机", forums.get(0).forums[0].name);
        // An empty forums reply gives an empty list, not null.
        assertTrue(JSONUtil.getForums("", null).isEmpty());
        assertEquals("1", JSONUtil.getCatgories(get("/bbs-app/categories")).get(0).cid);
    }

    @Test
    public void historyCountsVisitsFromBothLists() throws Exception {
        FinalDb db = FinalDb.create(login(2, "bob"));
        ForumActivity fa = forumTab();
        openBoard(fa, 2, 0);
        // Opening a board from the tree writes one history row with count 1.
        waitFor(() -> db.findAllByWhere(History.class, "fid=21").size() == 1);
        assertEquals(1, db.findAllByWhere(History.class, "fid=21").get(0).count);
        postFragment(fa).findViewById(R.id.back).performClick();
        ((PullToRefreshScrollView) fa.findViewById(R.id.scrollview)).setRefreshing();
        ListView recent = fa.findViewById(R.id.commonforum_list);
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
        shadowOf(recent).performItemClick(0);
        // Opening the same board from the recent list adds one to its count instead of making a
        // second row.
        waitFor(() -> db.findAllByWhere(History.class, "fid=21").get(0).count == 2);
        assertEquals("美食", ((TextView) postFragment(fa).findViewById(R.id.toptext)).getText().toString());
    }

    @Test
    public void forumListCacheShownOfflineAndReplacedOnline() throws Exception {
        SSSCApplication app = (SSSCApplication) RuntimeEnvironment.getApplication();
        // The stale cache has one group, so a count of 1 means the cache is showing, and 3 means
        // the server list is.
        String stale = "[{\"fid\":10,\"name\":\"旧分组\",\"forums\":[{\"fid\":11,\"name\":\"手机\",\"forums\":[]}]}]";
        app.property.setStringProperty(Constant.FORUM_CACHE, stale);
        String host = Constant.HOST;
        Constant.HOST = DEAD;
        ExpandableListView offline = forumTab().findViewById(R.id.allforum_list);
        waitFor(() -> offline.getExpandableListAdapter() != null);
        // The pause and idle give the failed request time to finish; afterwards the cache is still
        // shown and left unchanged.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, offline.getExpandableListAdapter().getGroupCount());
        assertEquals(stale, app.property.getStringProperty(Constant.FORUM_CACHE));
        Constant.HOST = host;
        ExpandableListView online = forumTab().findViewById(R.id.allforum_list);
        waitFor(() -> online.getExpandableListAdapter() != null && online.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals(get("/bbs-app/forums"), app.property.getStringProperty(Constant.FORUM_CACHE));
    }

    @Test
    public void threadListCachedAndShownOffline() throws Exception {
        SSSCApplication app = (SSSCApplication) RuntimeEnvironment.getApplication();
        ForumActivity fa = forumTab();
        openBoard(fa, 0, 0);
        waitFor(() -> subjects(threads(fa)).contains("新手机上手体验"));
        // The all tab's reply is cached per board as the raw JSON array.
        List<PostCache> cache = FinalDb.create(app).findAllByWhere(PostCache.class, "fid=11");
        assertEquals(1, cache.size());
        assertTrue(cache.get(0).getValue().startsWith("[") && cache.get(0).getValue().contains("新手机上手体验"));

        Constant.HOST = DEAD;
        postFragment(fa).findViewById(R.id.back).performClick();
        openBoard(fa, 0, 0);
        View pf = postFragment(fa);
        // Offline, once the loding view is hidden, the list shows the cached rows.
        waitFor(() -> pf.findViewById(R.id.loding).getVisibility() == View.GONE);
        assertTrue(subjects(threads(fa)).contains("新手机上手体验"));
    }

    @Test
    public void threadPageShowsServerAndNetworkErrors() throws Exception {
        // uid 0 counts as logged out, so a quick reply is refused with the login toast.
        login(0, "");
        PostActivity pa = thread(1000);
        pa.findViewById(R.id.zan).performClick();
        shadowOf((ListView) popup().getContentView().findViewById(R.id.list)).performItemClick(0);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        login(1, "alice");
        // Offline, a favourite fails with its own toast, and the board picker ends with an empty
        // tree.
        Constant.HOST = DEAD;
        alert(pa, "favorite:0:新手机上手体验");
        waitFor(() -> "收藏失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView boards = Robolectric.buildActivity(SelectActivity.class).setup().get().findViewById(R.id.allforum_list);
        waitFor(() -> boards.getExpandableListAdapter() != null);
        assertEquals(0, boards.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void boardAnsweredWithAnErrorShowsTheEmptyView() throws Exception {
        // /threads answers with an error object instead of an array, and every other path with
        // "{}".
        HttpServer s = canned("/threads", new String[] { "{\"is_succeed\":0,\"error\":\"版块不存在\"}" });
        try {
            ForumActivity fa = forumTab();
            fa.showPost(11, "手机");
            // top_select exists only once the thread-list fragment is shown, so the wait returns
            // null until then.
            View pf = waitFor(() -> fa.findViewById(R.id.top_select) == null ? null : postFragment(fa));
            waitFor(() -> pf.findViewById(R.id.root_refresh).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, pf.findViewById(R.id.loding).getVisibility());
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void composerWaitsForUploadsAfterADeletedPhoto() throws Exception {
        SSSCApplication app = login(1, "alice");
        // The composer is opened with fid and uid extras, as another screen would start it.
        Intent intent = new Intent(app, NewPostActivity.class).putExtra("fid", 21L).putExtra("logined_uid", 1L);
        NewPostActivity np = Robolectric.buildActivity(NewPostActivity.class, intent).setup().get();
        waitFor(() -> loaded(np));
        link(np, "uploadimage:1");
        View pop = popup().getContentView();
        pop.findViewById(R.id.btn_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(np).getNextStartedActivityForResult();
        ArrayList<String> one = new ArrayList<>(Arrays.asList(photo(new File(app.getCacheDir(), "a.png")).getPath()));
        shadowOf(np).receiveResult(pick.intent, 500, new Intent().putStringArrayListExtra("photos", one));
        String image = uploaded(np);
        AdapterView<?> strip = pop.findViewById(R.id.photolist);
        // A long press on the strip's first photo tells the page to delete that uploaded image by
        // its id.
        strip.getAdapter().getView(0, null, strip).performLongClick();
        idle();
        assertEquals("javascript:deleteUploadedImage(" + image + ")", loaded(np));
        pop.findViewById(R.id.btn_pic).performClick();
        pick = shadowOf(np).getNextStartedActivityForResult();
        ArrayList<String> two = new ArrayList<>(Arrays.asList(photo(new File(app.getCacheDir(), "b.png")).getPath()));
        shadowOf(np).receiveResult(pick.intent, 500, new Intent().putStringArrayListExtra("photos", two));
        // A second photo is still uploading, so send must keep waiting even though the deleted one
        // had already finished.
        np.findViewById(R.id.textview_right).performClick();
        assertEquals("图片上传中，请稍候...", ShadowToast.getTextOfLatestToast());
    }

    // helpers

    /** The media provider's scan_file call, which Android makes for a camera intent's file:// output. */
    public static class MediaScan extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Logs in as LoginActivity does: prefs and the Application's user. */
    private static SSSCApplication login(long uid, String name) {
        SSSCApplication app = (SSSCApplication) RuntimeEnvironment.getApplication();
        app.property.setStringProperty(Constant.USER_NAME, name).setLongProperty(Constant.USER_UID, uid);
        app.user.username = name;
        app.user.uid = uid;
        return app;
    }

    private static History history(int fid, String name, int count) {
        History h = new History();
        h.fid = fid;
        h.name = name;
        h.count = count;
        return h;
    }

    private static String get(String path) {
        return NetUtil.getJson(Constant.HOST + path, 0);
    }

    private static byte[] bytes(String path) throws Exception {
        try (InputStream in = new URL(Constant.HOST + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** What another client (or the composer page's form) sends to /bbs-app/post. */
    private static String post(String... kv) {
        // Arguments come as key, value pairs; a repeated key keeps its last value, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            form.put(kv[i], kv[i + 1]);
        return NetUtil.Post(Constant.HOST + "/bbs-app/post", form);
    }

    private static long newThread(long uid, long fid, String subject) throws Exception {
        // Posts a thread with the subject also as its message, and returns the tid from the JSON
        // reply.
        return new JSONObject(post("logined_uid", "" + uid, "fid", "" + fid, "subject", subject, "message", subject)).getLong("tid");
    }

    /**
     * Copies avatar 1's bytes into the file, creating parent directories, so it can be uploaded
     * and compared later.
     */
    private static File photo(File f) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes("/bbs-app/avatar/1.png"));
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Forum tab's activity, as Main2's tab host starts it. */
    private static ForumActivity forumTab() {
        // Builds a new Main2 each call and takes the activity its tab host registered under
        // "forum".
        Main2 main = Robolectric.buildActivity(Main2.class).setup().get();
        return (ForumActivity) main.getLocalActivityManager().getActivity("forum");
    }

    /** Taps a board in the Forum tab: its group (unless open), then the board. */
    private static void openBoard(ForumActivity fa, int group, int child) throws Exception {
        ExpandableListView tree = fa.findViewById(R.id.allforum_list);
        waitFor(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > group);
        // Tapping a group toggles it, so an open group is left alone, since a tap would collapse
        // it.
        if (!tree.isGroupExpanded(group))
            tap(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
        tap(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** Shows the last of the first page's ten rows, as a user scrolls down, and waits for the next page's rows. */
    private static void loadMore(ListView list) throws Exception {
        // A first page must hold exactly ten rows before paging is tried.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        waitFor(() -> {
            // setSelection is repeated inside the wait until layout has made row 9 the last one
            // shown.
            list.setSelection(9);
            return list.getLastVisiblePosition() == 9;
        });
        // The idle scroll state with the last row visible is what starts the next page's load.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() > 10);
    }

    private static void tap(AdapterView<?> list, int pos) {
        idle();
        // getChildAt counts only visible rows, so the child index is pos minus the first visible
        // position: pos 5 with first visible 2 is child 3.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static View postFragment(ForumActivity fa) {
        // The thread-list fragment's root is found as the parent of its top_select view.
        return (View) fa.findViewById(R.id.top_select).getParent();
    }

    private static ListView threads(ForumActivity fa) {
        return ((PullToRefreshListView) postFragment(fa).findViewById(R.id.postlist)).getRefreshableView();
    }

    private static List<String> subjects(ListView list) {
        List<String> l = new ArrayList<>();
        // A list with no adapter yet gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            l.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("subject"));
        return l;
    }

    /** The thread page as ForumActivity.startPostActivity opens it. */
    private static PostActivity thread(long tid) {
        // The name extra is empty, so the page title does not depend on a board name.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("tid", tid).putExtra("name", "");
        return Robolectric.buildActivity(PostActivity.class, i).setup().get();
    }

    /**
     * Unlike AccountTest.next, this does not wait: the activity must already have been started.
     */
    private static Intent next(Activity from, Class<?> to) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void result(Activity to, ShadowActivity.IntentForResult pick, Activity picker) {
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent to the opener, as the system would after the
        // picker finishes.
        shadowOf(to).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static PopupWindow popup() {
        // Returns the latest popup window shown anywhere in the app, not only in one activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static WebView web(Activity a) {
        return ((PullToRefreshWebView) a.findViewById(R.id.webview)).getRefreshableView();
    }

    private static String loaded(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** The page following one of the app's own links. */
    private static void link(Activity a, String url) {
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
        idle();
    }

    /** The page calling alert(message). */
    private static void alert(Activity a, String message) {
        // The JsResult is given a no-op callback, so the app's confirm or cancel on it has no
        // effect.
        shadowOf(web(a)).getWebChromeClient().onJsAlert(web(a), "", message, new JsResult(r -> { }));
        idle();
    }

    /** Waits for the page to be given an uploaded image; returns its id. */
    private static String uploaded(Activity a) throws Exception {
        String js = waitFor(() -> loaded(a).startsWith("javascript:setUploadedImage(") ? loaded(a) : null);
        // Takes the text between the first "(" and the first ")":
        // "javascript:setUploadedImage(17)" gives "17".
        return js.substring(js.indexOf('(') + 1, js.indexOf(')'));
    }

    private static int star(Activity a) {
        // Gives the resource id the star's drawable was made from, to tell start1 from start2.
        return shadowOf(((ImageView) a.findViewById(R.id.shoucangimage)).getDrawable()).getCreatedFromResId();
    }
}
