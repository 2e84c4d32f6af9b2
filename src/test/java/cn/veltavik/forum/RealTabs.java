/*
 * Keeps the tab host's child activities alive between switches. Manager holds one
 * ActivityController per tab id and remembers the current id. startActivity pauses the tab being
 * left, then either runs the full start-up lifecycle for a tab seen for the first time or resumes
 * one seen before. The getters answer from the same map.
 */
package cn.veltavik.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own shadows fake TabHost, ActivityGroup and TabActivity, so no tab content starts; these
 * let the real tab code run, and start each tab's activity as LocalActivityManager would (parent = the host).
 * AppTest puts them in every test's @Config.
 */
public class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class Spec { }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity { }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity { }

    @Implements(LocalActivityManager.class)
    public static class Manager {
        @RealObject LocalActivityManager real;
        /**
         * Controllers keyed by tab id; they are never removed, so a tab's activity lives as long
         * as this manager.
         */
        private final Map<String, ActivityController<? extends Activity>> kids = new HashMap<>();
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> c = kids.get(id);
            // Only a real switch pauses the previous tab; current is set only after its controller
            // is stored, so this lookup always finds one.
            if (current != null && !current.equals(id))
                kids.get(current).pause();
            if (c == null) {
                c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // The parent is set before create, so getParent already returns the host during
                // the child's onCreate.
                shadowOf(c.get()).setParent(ReflectionHelpers.<Activity>getField(real, "mParent"));
                kids.put(id, c.create().start().postCreate(null).resume());
            } else if (!id.equals(current))
                c.resume();
            current = id;
            // TabHost takes the child's window to place its content.
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return kids.containsKey(id) ? kids.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : kids.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }
    }
}
