/*
 * Stand-in for the Xiaomi push SDK's client, which no registry serves: registration answers the app's
 * own PushMessageReceiver by broadcast; aliases, user account and accept time are kept in the
 * SharedPreferences "mipush" (keys "alias" (string set), "account", "accept_time" "HH:mm-HH:mm").
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /**
     * Unlike the real SDK, no push service is contacted: success is broadcast at once with an
     * appId-UUID argument, and appKey is ignored.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Intent i = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        i.putExtra("type", "command");
        i.putExtra("command", COMMAND_REGISTER);
        i.putExtra("result_code", 0L);
        i.putStringArrayListExtra("args", new ArrayList<String>(Arrays.asList(appId + "-" + UUID.randomUUID())));
        context.sendBroadcast(i);
    }

    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<String>(prefs(context).getStringSet("alias", new HashSet<String>()));
    }

    /**
     * Here and below category is ignored; values stay in local preferences, unsent to any push
     * service.
     */
    public static void setAlias(Context context, String alias, String category) {
        editAlias(context, alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        editAlias(context, alias, false);
    }

    private static synchronized void editAlias(Context context, String alias, boolean add) {
        Set<String> set = new HashSet<String>(getAllAlias(context));
        if (add)
            set.add(alias);
        else
            set.remove(alias);
        prefs(context).edit().putStringSet("alias", set).commit();
    }

    public static void setUserAccount(Context context, String account, String category) {
        prefs(context).edit().putString("account", account).commit();
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin,
            String category) {
        prefs(context).edit().putString("accept_time",
                String.format("%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin)).commit();
    }
}
