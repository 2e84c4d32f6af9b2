/*
 * Maps a list of maps onto row views. getView inflates resource only when no convertView is
 * supplied, then bind copies each from[i] value into the view to[i]. Subclasses call super.getView
 * first and adjust the returned row, and ForumListAdapter reuses the static bind for both of its
 * levels.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * SimpleAdapter-style base of the list adapters: one row per map, from[i] bound to the view to[i].
 * getItem returns the row map.
 */
class MapAdapter extends BaseAdapter {
	protected Context context;
	protected List<? extends Map<String, ?>> data;
	protected int resource;
	protected String[] from;
	protected int[] to;
	protected LayoutInflater inflater;

	MapAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
		bind(view, data.get(position), from, to);
		return view;
	}

	/** An Integer bound to an ImageView is a drawable id; anything else is shown as text. */
	static void bind(View row, Map<String, ?> map, String[] from, int[] to) {
		// Stops at the shorter of from and to, so extra keys or extra view ids are ignored.
		for (int i = 0; i < from.length && i < to.length; i++) {
			View v = row.findViewById(to[i]);
			Object value = map.get(from[i]);
			// A view id that is not found, or an ImageView given a non-Integer value, is left
			// unchanged. A TextView shows "" for null and toString otherwise, so an Integer 5
			// shows "5".
			if (v instanceof ImageView && value instanceof Integer) {
				((ImageView) v).setImageResource((Integer) value);
			} else if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value.toString());
			}
		}
	}
}
