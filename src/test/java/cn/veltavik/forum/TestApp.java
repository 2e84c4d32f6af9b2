/*
 * Marks external storage as mounted before super.onCreate, so whatever SSSCApplication's start
 * does with the SD card sees it mounted.
 */
package cn.veltavik.forum;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import cn.veltavik.forum.utils.SSSCApplication;

/** The app with its SD card mounted, as on a phone; everything else is SSSCApplication's own start. */
public class TestApp extends SSSCApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
