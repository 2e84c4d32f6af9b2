/*
 * Stand-in for the Xiaomi push SDK's receiver base class, which no registry serves. The app's subclass is
 * declared in the manifest for ACTION; an intent with extra "type" = "command" (extras "command",
 * "result_code" long, "args" string list) goes to onCommandResult, one with "type" = "message" (extra
 * "content") goes to onReceiveMessage.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("command".equals(type)) {
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getLongExtra("result_code", -1), intent.getStringArrayListExtra("args")));
        } else if ("message".equals(type)) {
            MiPushMessage message = new MiPushMessage();
            message.setContent(intent.getStringExtra("content"));
            onReceiveMessage(context, message);
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
