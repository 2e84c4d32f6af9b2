/*
 * Exercises the private-message screens under Robolectric: the conversation list in
 * MessageActivity, the contact picker and ChatActivity. The first tests create real users through
 * inherited helpers and check both the UI and what the server returns through conversations(). The
 * later tests serve fixed replies from a local HttpServer whose body is held in a one-element
 * array, so a test can change the reply between pulls. Every test signs in before opening tab 1 of
 * Main2, except the one that checks the signed-out path.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.veltavik.forum.ui.activity.ChatActivity;
import cn.veltavik.forum.ui.activity.LoginActivity;
import cn.veltavik.forum.ui.activity.MessageActivity;
import cn.veltavik.forum.ui.fragment.ContactSelectFragment;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.widget.PullToRefreshListView;

public class MessageTest extends SignedInTest {

    /**
     * The conversation list lives on tab index 1; the signed-out test expects a cancelled login to
     * switch back to tab 0.
     */
    private static MessageActivity messages(Main2 main2) {
        return openTab(main2, 1, MessageActivity.class);
    }

    private static PullToRefreshListView ptr(Activity a) {
        return (PullToRefreshListView) a.findViewById(R.id.postlist);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns page 1 of the server's conversation list as raw JSON text, so tests assert on
     * substrings such as "status":"1".
     */
    private static String conversations(U u) {
        return api("messages?logined_uid=" + u.uid + "&page=1");
    }

    @Test
    public void conversationListShowsRowsLoadsMoreAndRefreshes() throws Exception {
        U me = newUser();
        List<U> senders = new ArrayList<U>();
        // Eleven senders fill one page of 10 and leave one row for load-more; sender 10 messages
        // last and is expected on top.
        for (int i = 0; i < 11; i++) {
            senders.add(newUser());
            send(senders.get(i), me, "hi " + i);
        }
        login(me);
        MessageActivity act = messages(main2());
        final ListView list = ptr(act).getRefreshableView();
        // Both conditions are needed because getChildAt(0) only returns a row once the list has
        // been laid out, not just filled.
        waitFor(() -> count(list) == 10 && list.getChildCount() > 0);
        assertEquals(View.GONE, act.findViewById(R.id.loding).getVisibility());
        final View row = list.getChildAt(0);
        assertEquals(senders.get(10).name, text(row, R.id.username));
        assertEquals("hi 10", text(row, R.id.msg_text));
        // A message from today shows two spaces and HH:mm with no day label, like "  09:05".
        assertTrue(text(row, R.id.time).matches(" {2}\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dot).getVisibility());
        assertEquals(View.VISIBLE, app().msgdot.getVisibility());
        // The avatar is loaded in the background, so the test polls until the ImageView gets a
        // drawable.
        waitFor(() -> ((ImageView) row.findViewById(R.id.avatar)).getDrawable() != null);

        more(list);
        waitFor(() -> count(list) == 11);
        // After the second page the oldest sender, senders.get(0), becomes the 11th row at index
        // 10.
        assertEquals(senders.get(0).name, row(list, 10).get("username"));

        final U last = newUser();
        send(last, me, "newest");
        ptr(act).setRefreshing();
        // A pull-to-refresh replaces the rows instead of appending: the count drops back to 10 and
        // the newest sender is on top.
        waitFor(() -> count(list) == 10 && last.name.equals(row(list, 0).get("username")));
    }

    @Test
    public void editMarksAllReadAndSwipeDeletesOnTheServer() throws Exception {
        U me = newUser(), b = newUser(), c = newUser();
        send(b, me, "from b");
        send(c, me, "from c");
        login(me);
        MessageActivity act = messages(main2());
        final PullToRefreshListView ptr = ptr(act);
        final ListView list = ptr.getRefreshableView();
        waitFor(() -> count(list) == 2 && list.getChildCount() == 2);
        assertEquals(View.VISIBLE, app().msgdot.getVisibility());

        // The edit button marks everything read on the server; the test polls until no
        // conversation still reports status "1", which the later tests pair with the unread dot.
        act.findViewById(R.id.edit).performClick();
        waitFor(() -> !conversations(me).contains("\"status\":\"1\""));
        waitFor(() -> list.getChildAt(0).findViewById(R.id.dot).getVisibility() == View.GONE);
        assertEquals(View.GONE, app().msgdot.getVisibility());

        View first = list.getChildAt(0);
        // Touch point is 20 px inside the first row's right edge and halfway down it, shifted by
        // the list's offset inside the pull-to-refresh container.
        float x = list.getLeft() + first.getRight() - 20, y = list.getTop() + first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event followed 100 ms later by an up event 200 px to the left, with no move
        // events between, counts as a left swipe that reveals the row's delete button.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        View del = list.getChildAt(0).findViewById(R.id.del);
        assertTrue(del.isShown());
        del.performClick();
        // c sent last and so was row 0; deleting it must leave b as the only row, both on screen
        // and on the server.
        waitFor(() -> count(list) == 1 && b.name.equals(row(list, 0).get("username")));
        waitFor(() -> !conversations(me).contains(c.name) && conversations(me).contains(b.name));
    }

    @Test
    public void notLoggedInOpensLoginAndCancelGoesToFirstTab() throws Exception {
        Main2 main2 = main2();
        MessageActivity act = messages(main2);
        // Without a session the activity starts LoginActivity for a result, and a cancelled result
        // moves Main2 to the first tab.
        Intent login = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(act).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(0, main2.mTabHost.getCurrentTab());
    }

    @Test
    public void newConversationPicksAContactAndOpensChat() throws Exception {
        U me = newUser(), b = newUser();
        send(b, me, "hello");
        login(me);
        MessageActivity act = messages(main2());
        final ListView list = ptr(act).getRefreshableView();
        waitFor(() -> count(list) == 1);
        act.findViewById(R.id.send).performClick();
        // The contact picker is expected as the second fragment in the support fragment manager.
        final ContactSelectFragment select = (ContactSelectFragment) act.getSupportFragmentManager().getFragments().get(1);
        waitFor(() -> select.isVisible());
        ListView contacts = (ListView) select.getView().findViewById(R.id.list);
        // b is the only user who has talked to me, so the picker lists exactly one contact.
        waitFor(() -> contacts.getChildCount() == 1);
        assertEquals(b.name, text(contacts.getChildAt(0), R.id.username));
        shadowOf(contacts).performItemClick(0);
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The uid extra is passed as a String, so the int uid is concatenated onto an empty string
        // before comparing.
        assertEquals("" + b.uid, chat.getStringExtra("uid"));
        assertEquals(b.name, chat.getStringExtra("username"));
        assertTrue(chat.getStringExtra("url").contains("message-detail?target_uid=" + b.uid + "&logined_uid=" + me.uid));
    }

    @Test
    public void chatOpensFromTheListAndSendsTextToTheOtherUser() throws Exception {
        final U me = newUser(), b = newUser();
        send(b, me, "ping from b");
        login(me);
        MessageActivity act = messages(main2());
        final ListView list = ptr(act).getRefreshableView();
        waitFor(() -> list.getChildCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(act).getNextStartedActivity();
        // Robolectric only records the started intent, so the chat activity is built from it by
        // hand.
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals(b.name, ((TextView) chat.findViewById(R.id.toptext)).getText().toString());
        final android.webkit.WebView web = (android.webkit.WebView) chat.findViewById(R.id.webview);
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // Fetching the chat URL directly must return b's earlier message.
        assertTrue(NetUtil.getJson(intent.getStringExtra("url"), 0).contains("ping from b"));

        String text = "pong " + me.name;
        ((EditText) chat.findViewById(R.id.msg_content)).setText(text);
        chat.findViewById(R.id.send).performClick();
        // A successful send makes the WebView load javascript:newMessage(); the input is then
        // cleared and the send button enabled again.
        waitFor(() -> "javascript:newMessage()".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("", ((EditText) chat.findViewById(R.id.msg_content)).getText().toString());
        assertTrue(chat.findViewById(R.id.send).isEnabled());
        String theirs = conversations(b);
        // On b's side the conversation shows my text as last_message with status "1", matching an
        // unread message.
        assertTrue(theirs.contains("\"last_message\":\"" + text + "\"") && theirs.contains("\"status\":\"1\""));
        assertTrue(api("message-detail?target_uid=" + me.uid + "&logined_uid=" + b.uid).contains(text));
    }

    @Test
    public void chatRefusesTalkingToOneselfEmptyTextAndShowsServerErrors() throws Exception {
        U me = newUser();
        login(me);
        // Sending to one's own uid shows a refusal dialog; the empty input is never checked first.
        ChatActivity self = chat("" + me.uid);
        self.findViewById(R.id.send).performClick();
        assertEquals("对不起，本系统暂不支持自言自语！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Uid 999999 is expected to match no user, so the send reaches the server and comes back
        // with an error shown in a dialog.
        final ChatActivity other = chat("999999");
        other.findViewById(R.id.send).performClick();
        assertEquals("请输入聊天内容！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) other.findViewById(R.id.msg_content)).setText("anyone?");
        other.findViewById(R.id.send).performClick();
        // The send button stays disabled while a request runs, so waiting for it to be enabled
        // again waits for the reply.
        waitFor(() -> other.findViewById(R.id.send).isEnabled());
        assertEquals("对方用户不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, other.findViewById(R.id.loading).getVisibility());
        // Port 1 on loopback refuses the connection, which must lead to the generic send-failure
        // dialog and a hidden loading view.
        Constant.HOST = "http://127.0.0.1:1";
        other.findViewById(R.id.send).performClick();
        waitFor(() -> other.findViewById(R.id.send).isEnabled());
        assertEquals("发送失败，请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.GONE, other.findViewById(R.id.loading).getVisibility());
    }

    /**
     * Builds a chat intent with every extra the activity reads, including from set to 1, and runs
     * it through setup().
     */
    private static ChatActivity chat(String uid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("uid", uid)
                .putExtra("username", "x").putExtra("url", "http://newapi.forum.example/bbs-app/message-detail")
                .putExtra("from", 1);
        return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
    }

    /**
     * Gives a "yyyy-MM-dd HH:mm:00" timestamp N days back, so substring(5, 16) yields "MM-dd
     * HH:mm".
     */
    private static String at(int daysAgo, String hhmm) {
        return java.time.LocalDate.now().minusDays(daysAgo) + " " + hhmm + ":00";
    }

    /**
     * One conversation object: msg(2, "1", t) gives sid "2", uid "52", username "u2", last_message
     * "m2" and status "1".
     */
    private static String msg(int sid, String status, String time) {
        return "{\"sid\":\"" + sid + "\",\"uid\":\"" + (sid + 50) + "\",\"username\":\"u" + sid + "\",\"avatar\":\"\","
                + "\"last_message\":\"m" + sid + "\",\"status\":\"" + status + "\",\"last_sent_time\":\"" + time + "\"}";
    }

    /** Signs in as a user that only the canned stand-in knows. */
    private static void loginSeven() {
        U me = new U();
        me.uid = 7;
        me.name = "seven";
        me.cookie = "";
        login(me);
    }

    @Test
    public void emptyListThenRowsWithDayLabelsAndUnreadMark() throws Exception {
        // The reply sits in a one-element array so the test can change answer[0] while the server
        // keeps reading the same array.
        String[] answer = { "[]" };
        HttpServer s = canned("/messages", answer);
        try {
            loginSeven();
            MessageActivity act = messages(main2());
            final ListView list = ptr(act).getRefreshableView();
            // The loading view hides once the first reply arrives; an empty JSON array must leave
            // no rows.
            waitFor(() -> act.findViewById(R.id.loding).getVisibility() == View.GONE);
            assertEquals(0, count(list));

            // Rows dated 0, 1, 2 and 9 days back cover every time-label case: time only, two day
            // labels and, for older rows, month-day plus time.
            answer[0] = "[" + msg(1, "0", at(0, "09:05")) + "," + msg(2, "1", at(1, "08:00")) + ","
                    + msg(3, "0", at(2, "07:00")) + "," + msg(4, "0", at(9, "06:00")) + "]";
            ptr(act).setRefreshing();
            waitFor(() -> count(list) == 4);
            assertEquals("  09:05", row(list, 0).get("time"));
            assertEquals(" 昨天 08:00", row(list, 1).get("time"));
            assertEquals(" 前天 07:00", row(list, 2).get("time"));
            assertEquals(" " + at(9, "06:00").substring(5, 16), row(list, 3).get("time"));
            assertEquals("m2", row(list, 1).get("text"));
            assertEquals(View.VISIBLE, app().msgdot.getVisibility());
            // Once the refresh ends the header's progress bar must no longer be shown.
            assertFalse(ptr(act).getHeader().findViewById(R.id.head_progressBar).isShown());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            s.stop(0);
        }
    }

    @Test
    public void errorRepliesAndAListHiddenMeanwhileStillEndThePull() throws Exception {
        String[] answer = { "[" + msg(1, "0", at(0, "09:05")) + "]" };
        HttpServer s = canned("/messages", answer);
        try {
            loginSeven();
            MessageActivity act = messages(main2());
            final PullToRefreshListView ptr = ptr(act);
            final ListView list = ptr.getRefreshableView();
            final View progress = ptr.getHeader().findViewById(R.id.head_progressBar);
            waitFor(() -> count(list) == 1);
            // An error object instead of an array must end a load-more or a refresh without
            // leaving it stuck.
            answer[0] = "{\"is_succeed\":0,\"error\":\"请先登录\"}";
            more(list);
            // The container's third child is expected to hide once the failed load-more returns.
            waitFor(() -> ptr.getChildAt(2).getVisibility() == View.GONE);
            ptr.setRefreshing();
            // A refresh answered with an error empties the list and hides the header spinner.
            waitFor(() -> progress.getVisibility() == View.GONE && count(list) == 0);

            answer[0] = "[" + msg(1, "0", at(0, "09:05")) + "]";
            // The send button opens the picker while the refresh is still running; the pull must
            // still end while the list is hidden.
            ptr.setRefreshing();
            act.findViewById(R.id.send).performClick();
            waitFor(() -> progress.getVisibility() == View.GONE);
            // Back closes the picker, and a further refresh must show the row again and stop the
            // spinner.
            act.onBackPressed();
            ptr.setRefreshing();
            waitFor(() -> count(list) == 1 && progress.getVisibility() == View.GONE);
        } finally {
            s.stop(0);
        }
    }
}
