/*
 * Adds nothing to MapAdapter: Integer icon values reach ImageViews through MapAdapter.bind, and
 * everything else is shown as text.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;

/** Notification rows: message and time as text, the type icon (an Integer drawable id) in notify_pic. */
public class NotificationAdapter extends MapAdapter {

	public NotificationAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
