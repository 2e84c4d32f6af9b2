/*
 * Stand-in for the Xiaomi app-store update SDK's answer, which no registry serves: the new version's name.
 */
package com.xiaomi.market.sdk;

public class UpdateResponse {
    public String versionName;
}
