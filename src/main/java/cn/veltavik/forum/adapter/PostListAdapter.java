/*
 * Binds thread rows through MapAdapter, then sets the picture mark from the row's "pic" value.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.veltavik.forum.R;

/**
 * Thread rows (forum threads, my threads, favourites, my replies). The layouts differ by caller;
 * the row's "pic" ("0" = none) shows the picture mark R.id.pic when the layout has one.
 */
public class PostListAdapter extends MapAdapter {

	public PostListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int type) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View pic = view.findViewById(R.id.pic);
		if (pic != null) {
			Object value = data.get(position).get("pic");
			// Hidden for null, "0" or an empty string; any other value, such as "3" or an Integer
			// 2, shows the mark.
			boolean has = value != null && !value.toString().equals("0") && !value.toString().equals("");
			pic.setVisibility(has ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
