/*
 * Base for the Robolectric tests. Before each test it starts the forum server once for the whole
 * JVM, points Constant.HOST at it, and sends AsyncTask work to one background thread while
 * counting the tasks still in flight. waitFor uses that count so that a condition is only checked
 * when no task is pending. After each test the app's static singletons are cleared because every
 * test gets a new Application. canned swaps HOST to a throwaway HTTP server, which the caller must
 * stop.
 */
package cn.veltavik.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.ImageLoader;
import cn.veltavik.forum.utils.Properties;
import de.greenrobot.event.EventBus;
import server.ForumServer;

/** Runs the app under Robolectric against the stand-in forum server, started once for the whole run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = {RealTabs.Host.class, RealTabs.Spec.class,
        RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Manager.class})
public abstract class AppTest {
    // Null until the first test runs, then shared, so records written by earlier tests stay
    // visible to later ones.
    protected static ForumServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null)
            server = ForumServer.start(0, "stubs/server/seed.txt");
        // Set on every test because some tests point HOST at a dead port or at a canned server.
        Constant.HOST = "http://127.0.0.1:" + server.port();
    }

    private static final AtomicInteger tasks = new AtomicInteger();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();

    /** AsyncTasks run one after another, as AsyncTask.execute runs them, and are counted until they end. */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // The count goes up before the task is queued, so waitFor treats it as busy from
            // submission, not just from when it starts.
            tasks.incrementAndGet();
            serial.execute(() -> {
                try {
                    r.run();
                } finally {
                    // Decrementing in finally keeps a task that throws from leaving waitFor busy
                    // for good.
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** The app keeps singletons in statics; each test gets a new Application, so they are dropped after it. */
    @After
    public void dropStatics() throws Exception {
        reset(Properties.class, "prSharedPreferences");
        reset(EventBus.class, "defaultInstance");
        reset(ImageLoader.class, "instance");
    }

    // Sets a private static field to null through reflection, so the next access builds a new
    // instance bound to the new Application.
    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A stand-in answering calls to path with answer[0] and every other call with "{}", for rules that need exact server data. */
    protected static HttpServer canned(final String path, final String[] answer) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(0), 0);
        s.createContext("/", ex -> {
            // Paths are matched by suffix, so "/threads" answers "/bbs-app/threads"; the query
            // string is not part of getPath.
            byte[] b = (ex.getRequestURI().getPath().endsWith(path) ? answer[0] : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // Every later request in the test goes to this server until HOST is set again.
        Constant.HOST = "http://127.0.0.1:" + s.getAddress().getPort();
        return s;
    }

    /**
     * Runs the main looper (and its clock) until the condition gives a non-null, non-false value, looked at only
     * when no AsyncTask is running or queued, so that a late load cannot land after the test has gone on.
     */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        // 300 rounds, each advancing the looper clock by 50 ms and sleeping 50 ms of real time,
        // give up after about 15 seconds.
        for (int i = 0; i < 300; i++) {
            // Busy is read before idling: if a task was pending, this round's result is thrown
            // away even if the task ends meanwhile, since its posted result may not have run yet.
            boolean busy = tasks.get() > 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = busy ? null : condition.call();
            // Boolean.FALSE counts as not met, so boolean conditions work; any other non-null
            // value is returned as it is.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
