/*
 * Stand-in for the Xiaomi app-store update SDK's listener, which no registry serves.
 * result: 0 new version (with its UpdateResponse), 1 no new version.
 */
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int result, UpdateResponse updateResponse);
}
