/*
 * Stand-in for the Xiaomi statistics SDK's URL recorder, which no registry serves: the statistics service is
 * not rebuilt, so this does nothing.
 */
package com.xiaomi.mistatistic.sdk;

public class URLStatsRecorder {
    public static void enableAutoRecord() {
    }
}
