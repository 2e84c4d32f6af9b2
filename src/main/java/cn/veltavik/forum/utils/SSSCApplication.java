/*
 * Application entry point that, only in the app's main process, starts push and statistics
 * services, restores the logged-in user from stored preferences, configures the image loader and
 * copies a bundled icon to storage. It also listens on the EventBus for push notification events,
 * mirrors them onto two badge views that the UI registers, and persists the latest state through
 * PushRecv.Notify. Other classes reach it through the static sApp, which is set only after the
 * main-process check passes, and through its public fields.
 */
package cn.veltavik.forum.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cn.veltavik.forum.PushRecv;
import cn.veltavik.forum.bean.User;
import cn.veltavik.forum.ui.activity.MessageActivity;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SSSCApplication extends Application {
    public Properties property;
    public User user;

    public static final String TAG = "cn.veltavik.forum";
    public static SSSCApplication sApp;
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";

    public PushRecv.Notify notify;
    public View msgdot, mydot;

    public MessageActivity messageActivity;

    public long fid = 0, tid = 0;

    /**
     * Stays true unless an active network exists and reports itself unavailable; with no active
     * network at all it is left true.
     */
    public boolean isConnected = true;


    @Override
    public void onCreate() {
        super.onCreate();

        // Every process of the app creates its own Application, so returning here outside the main
        // process means sApp, notify, user and property stay null there.
        if (!shouldInit()) {
            return;
        }

        sApp = this;
        // notify has to be loaded before registering, because the event handlers and setDotView
        // write to it.
        notify = PushRecv.Notify.load();
        // Registering makes the onEventMainThread methods receive posted PushRecv.Dot and
        // PushRecv.Msg events on the main thread.
        EventBus.getDefault().register(this);

        MiPushClient.registerPush(this, APP_ID, APP_KEY);
        MiStatInterface.initialize(getApplicationContext(), APP_ID, APP_KEY, "default channel");
        MiStatInterface.enableLog();
        MiStatInterface.enableExceptionCatcher(true);
        URLStatsRecorder.enableAutoRecord();

        user = new User();
        property = Properties.getInstance(this);
        // Restores the saved login using keys from Constant; on a fresh install this gives an
        // empty name and cookie and a uid of 0.
        user.username = property.getStringProperty(Constant.USER_NAME);
        user.uid = property.getLongProperty(Constant.USER_UID);
        user.cookie = property.getStringProperty(Constant.USER_COOKIE);
        System.out.println("uid=" + user.uid);
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {

            isConnected = mNetworkInfo.isAvailable();

        }

        initImageLoader(getApplicationContext());
        // A failure here is only logged, so startup carries on.
        try {
            initShare();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void initShare() throws IOException {

        // The icon is copied only once; if the file exists from an earlier run, nothing happens.
        final File f = new File(FileManager.getSaveFilePath() + "appicon1.png");
        System.out.println("=====>" + f.exists());
        if (!f.exists()) {
            // Creates the target directory first so that the FileOutputStream can be opened.
            f.getParentFile().mkdirs();


            // The copy runs on a background thread so onCreate does not wait on asset and file
            // I/O, which means the file may not exist yet when onCreate returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = getApplicationContext().getAssets().open("appicon1.png");
                         FileOutputStream out = new FileOutputStream(f)) {
                        int b = 0;
                        for (; ; ) {

                            // Reads one byte per call until read returns -1 at the end of the
                            // stream.
                            b = in.read();
                            if (b == -1) {
                                in.close();
                                out.close();
                                System.out.println(f.exists() + "=====>");
                                break;
                            }
                            out.write(b);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }


    }

    /**
     * Encodes the bitmap as PNG in memory and returns the bytes; PNG is lossless, so the quality
     * value 100 has no effect. With needRecycle true the bitmap is recycled after compressing and
     * must not be used afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp,
                                        final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Must run before any ImageLoader use, because the loader singleton is initialised only here.
     * The memory cache is an LRU of 4 * 1024 * 1024 = 4194304 bytes, the disc cache is capped at
     * 50 MB or 200 files with MD5-named files, and LIFO order loads the most recently requested
     * images first.
     */
    public static void initImageLoader(Context context) {
        // 配置图片缓存
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                        // 配置内存缓存
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                .memoryCacheSize(4 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024).discCacheFileCount(200)
                .writeDebugLogs().build();

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
                config);
        System.out.println("===================================================================");
    }

    /**
     * Forwards a refresh to the message screen only while that screen is stored in
     * messageActivity.
     */
    public void messageRefresh() {
        if (messageActivity != null)
            messageActivity.refresh();
    }


    /**
     * Returns true only when a running process has this pid and its name equals the package name,
     * which is the default name of the main process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Shows mydot when the dot reports a notification, then saves the dot so setDotView can
     * restore the badge on a later screen.
     */
    public void onEventMainThread(PushRecv.Dot dot) {
        if (mydot != null)
            mydot.setVisibility(dot.hasNotify() ? View.VISIBLE : View.GONE);
        notify.dot = dot;
        notify.save();
    }


    /**
     * msgdot is shown when count is above zero, so a count of 3 shows it and 0 hides it; the
     * message is then saved the same way as the dot.
     */
    public void onEventMainThread(PushRecv.Msg msg) {
        if (msgdot != null)
            msgdot.setVisibility(msg.count > 0 ? View.VISIBLE : View.GONE);
        notify.msg = msg;
        notify.save();
    }

    /**
     * Applies the last saved notify state at once, so the badges are right before the next event
     * arrives; either view may be null, and that view is then skipped.
     */
    public void setDotView(View msgdot, View mydot) {
        this.msgdot = msgdot;
        this.mydot = mydot;
        if (mydot != null)
            mydot.setVisibility(notify.dot.hasNotify() ? View.VISIBLE : View.GONE);

        if (msgdot != null)
            msgdot.setVisibility(notify.msg.count > 0 ? View.VISIBLE : View.GONE);
    }
}
