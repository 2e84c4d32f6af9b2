/*
 * Stand-in for the Xiaomi statistics SDK, which no registry serves: the statistics service is not rebuilt,
 * so these calls do nothing.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void enableLog() {
    }

    public static void enableExceptionCatcher(boolean enable) {
    }

    public static void recordPageStart(Context context, String pageName) {
    }

    public static void recordPageEnd() {
    }
}
