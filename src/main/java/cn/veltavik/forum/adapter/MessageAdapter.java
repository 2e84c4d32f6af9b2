/*
 * Binds conversation rows through MapAdapter, then loads the avatar with the app's ImageLoader and
 * sets two flag views.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.ImageLoader;

/**
 * Conversation rows: the avatar from "url", the unread dot when "read" is "1", and the delete
 * button R.id.del shown when "del" is "1".
 */
public class MessageAdapter extends MapAdapter {

	public MessageAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String, ?> map = data.get(position);
		ImageLoader.getInstance(context).DisplayImage((String) map.get("url"),
				(ImageView) view.findViewById(R.id.avatar), false);
		// Both flags match only the string "1", so an Integer 1 or a missing key hides the view;
		// visibility is set on every bind so a recycled row never keeps the previous row's state.
		view.findViewById(R.id.dot).setVisibility("1".equals(map.get("read")) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.del).setVisibility("1".equals(map.get("del")) ? View.VISIBLE : View.GONE);
		return view;
	}
}
