/*
 * Stand-in for the Xiaomi app-store update SDK, which no registry serves: there is no app store behind it,
 * so update() always answers the listener "no new version" (result 1) on the main thread.
 */
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {
    private static XiaomiUpdateListener listener;

    public static void setUpdateListener(XiaomiUpdateListener l) {
        listener = l;
    }

    public static void update(Context context) {
        final XiaomiUpdateListener l = listener;
        if (l == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onUpdateReturned(1, null);
            }
        });
    }
}
