package cn.veltavik.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.veltavik.forum.ui.activity.LoadActivity;
import cn.veltavik.forum.ui.activity.WelcomeActivity;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensWelcomeOnFirstStart() throws Exception {
        final LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(load).getNextStartedActivity());
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
