/*
 * Receives push payloads and command results. A message's content is JSON with a "type" field:
 * "dot" parses the nested "dot" object into Dot, "msg" parses the whole object into Msg, and any
 * other type or any parse failure drops the message silently. The parsed event is posted to
 * EventBus on the main thread, and a Msg also triggers messageRefresh on the application. A
 * successful register command stores its first argument as "device_reg_id", and Notify keeps a Dot
 * and a Msg as JSON in the "config_ext" preferences.
 */
package cn.veltavik.forum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.veltavik.forum.utils.Properties;
import cn.veltavik.forum.utils.SSSCApplication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PushRecv extends PushMessageReceiver {

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Final so the Runnable below can capture it; every branch that leaves it unassigned
        // returns first.
        final Object event;
        try {
            Gson g = new Gson();
            JsonObject obj = g.fromJson(message.getContent(), JsonObject.class);
            String type = obj.get("type").getAsString();
            if ("dot".equals(type))
                event = g.fromJson(obj.get("dot"), Dot.class);
            else if ("msg".equals(type))
                event = g.fromJson(obj, Msg.class);
            else
                return;
        } catch (Exception e) {
            return;
        }
        // Posting through a Handler on the main looper makes EventBus subscribers and
        // messageRefresh run on the UI thread, whichever thread this callback arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
                if (event instanceof Msg && SSSCApplication.sApp != null)
                    SSSCApplication.sApp.messageRefresh();
            }
        });
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        List<String> args = message.getCommandArguments();
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())
                && message.getResultCode() == 0 && args != null && args.size() > 0)
            Properties.getInstance(context).setStringProperty("device_reg_id", args.get(0));
    }

    public static class Notify {
        public Dot dot = new Dot();
        public Msg msg = new Msg();

        /**
         * Never returns null and never leaves dot or msg null: an empty or unreadable stored
         * string yields a fresh Notify, and fields absent from the JSON are replaced by new
         * objects.
         */
        public static Notify load() {
            Notify n = null;
            try {
                n = new Gson().fromJson(SSSCApplication.sApp.getSharedPreferences("config_ext", Context.MODE_PRIVATE)
                        .getString("notify", ""), Notify.class);
            } catch (Exception e) {
            }
            if (n == null)
                n = new Notify();
            if (n.dot == null)
                n.dot = new Dot();
            if (n.msg == null)
                n.msg = new Msg();
            return n;
        }

        public void save() {
            SSSCApplication.sApp.getSharedPreferences("config_ext", Context.MODE_PRIVATE).edit()
                    .putString("notify", new Gson().toJson(this)).commit();
        }
    }

    public static class Dot {
        public int feed, notify, at, reply;

        public boolean hasNotify() {
            return feed != 0 || notify != 0 || at != 0 || reply != 0;
        }
    }

    public static class Msg {
        public int count;
    }
}
