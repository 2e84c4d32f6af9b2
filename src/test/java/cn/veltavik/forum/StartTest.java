/*
 * Robolectric tests of the app's start. LoadActivity goes to WelcomeActivity until the "welcome"
 * property is 1, then to Main2. The guide's last page saves that property unless it was opened
 * from settings. Other tests check that recreated tab activities keep one copy of each fragment,
 * and that Main2's four tabs switch activities and show dots on PushRecv events sent over
 * EventBus.
 */
package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.veltavik.forum.ui.activity.ForumActivity;
import cn.veltavik.forum.ui.activity.LoadActivity;
import cn.veltavik.forum.ui.activity.MessageActivity;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.SettingActivity;
import cn.veltavik.forum.ui.activity.WelcomeActivity;
import cn.veltavik.forum.utils.Properties;
import de.greenrobot.event.EventBus;

public class StartTest extends AppTest {

    private static String next(android.app.Activity a) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a second call gives the start
        // after it; the class name of the waited-for intent is returned.
        return waitFor(() -> shadowOf(a).getNextStartedActivity()).getComponent().getClassName();
    }

    private static Properties prefs() {
        return Properties.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherOpensWelcomeOnFirstStart() throws Exception {
        // With no "welcome" value stored, LoadActivity starts the guide and finishes itself.
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), next(load));
        assertTrue(load.isFinishing());
    }

    /** A tab whose activity is made anew (a rotation, a restore) holds one copy of each of its fragments. */
    @Test
    public void recreatedTabsHoldOneCopyOfEachFragment() throws Exception {
        ((cn.veltavik.forum.utils.SSSCApplication) RuntimeEnvironment.getApplication()).user.uid = 1;
        // Each activity is set up and then recreated as on a rotation, with uid set to 1 before.
        // It must then hold exactly two added fragments; the filter drops null entries and
        // fragments that are no longer added.
        for (Class<? extends FragmentActivity> tab : java.util.List.of(ForumActivity.class, MessageActivity.class)) {
            org.robolectric.android.controller.ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity(tab).setup();
            waitFor(() -> true);
            FragmentActivity a = c.recreate().get();
            waitFor(() -> true);
            assertEquals(2, a.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.isAdded()).count());
        }
    }

    @Test
    public void launcherOpensTabsOnceGuideSeen() throws Exception {
        // With "welcome" at 1, the same launch goes to Main2 instead.
        prefs().setIntProperty("welcome", 1);
        assertEquals(Main2.class.getName(), next(Robolectric.buildActivity(LoadActivity.class).setup().get()));
    }

    @Test
    public void guidePagesEndInTabsAndSavedPref() throws Exception {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) w.findViewById(R.id.guidePages);
        ViewGroup dots = (ViewGroup) w.findViewById(R.id.viewGroup);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // Jumping to page 2, the last of three, makes the start view present, which waitFor waits
        // for.
        pager.setCurrentItem(2);
        waitFor(() -> w.findViewById(R.id.start));
        // The dot of the current page uses the focused drawable and the others the plain one;
        // getCreatedFromResId tells which resource made each drawable.
        assertEquals(R.drawable.page_indicator_focused,
                shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator,
                shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The click saves welcome = 1, starts Main2 and finishes the guide.
        w.findViewById(R.id.start).performClick();
        assertEquals(1, prefs().getIntProperty("welcome"));
        assertEquals(Main2.class.getName(), next(w));
        assertTrue(w.isFinishing());
    }

    @Test
    public void guideFromSettingsReturns() throws Exception {
        // Extra "set" = 1 marks the guide as opened from settings: start only finishes it, starts
        // nothing and leaves "welcome" at 0.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("set", 1);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
        ((ViewPager) w.findViewById(R.id.guidePages)).setCurrentItem(2);
        waitFor(() -> w.<View>findViewById(R.id.start)).performClick();
        assertTrue(w.isFinishing());
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals(0, prefs().getIntProperty("welcome"));
    }

    @Test
    public void tabsAndTheirDots() throws Exception {
        Main2 main = Robolectric.buildActivity(Main2.class).setup().visible().get();
        // Runs the main-thread work still queued, so that tab widths are measured before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        TabWidget tabs = main.mTabHost.getTabWidget();
        assertEquals(4, tabs.getTabCount());
        Class<?>[] kinds = {ForumActivity.class, MessageActivity.class, MyActivity.class, SettingActivity.class};
        // Going from tab 3 down to 0 means each click leaves the tab chosen before it, and the
        // loop ends back on tab 0.
        for (int i = 3; i >= 0; i--) {
            View tab = tabs.getChildTabViewAt(i);
            // Each tab must be within 1 px of a quarter of the widget, since integer division
            // rounds: a 1081 px widget gives 270, and tabs of 270 or 271 pass.
            assertTrue(tabs.getWidth() > 0 && Math.abs(tab.getWidth() - tabs.getWidth() / 4) <= 1);
            assertTrue(tab.performClick());
            assertEquals(kinds[i], main.getCurrentActivity().getClass());
        }
        View msgDot = tabs.getChildTabViewAt(1).findViewById(R.id.dot);
        View myDot = tabs.getChildTabViewAt(2).findViewById(R.id.dot);
        assertEquals(View.GONE, msgDot.getVisibility());
        PushRecv.Msg msg = new PushRecv.Msg();
        msg.count = 2;
        // The checks right after each post rely on the event being handled during post(). A Msg
        // with count 2 shows the message dot; a Dot with at = 1 shows the one on the My tab and is
        // saved, as Notify.load() shows.
        EventBus.getDefault().post(msg);
        PushRecv.Dot dot = new PushRecv.Dot();
        dot.at = 1;
        EventBus.getDefault().post(dot);
        assertEquals(View.VISIBLE, msgDot.getVisibility());
        assertEquals(View.VISIBLE, myDot.getVisibility());
        assertEquals(1, PushRecv.Notify.load().dot.at);
        // A fresh Msg and Dot with their default fields hide both dots again.
        msg = new PushRecv.Msg();
        EventBus.getDefault().post(msg);
        EventBus.getDefault().post(new PushRecv.Dot());
        assertEquals(View.GONE, msgDot.getVisibility());
        assertEquals(View.GONE, myDot.getVisibility());
    }
}
