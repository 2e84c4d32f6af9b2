/*
 * Adds a set of checked row positions to MapAdapter. A tap toggles a position and redraws, checked
 * rows get the select colour, and getNames and getFids return the chosen values in list order.
 */
package cn.veltavik.forum.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.veltavik.forum.R;

/** Multi-choice list over rows with "fid" and "name"; a tap toggles the row. */
public class PropertyListAdapter extends MapAdapter {
	/**
	 * Holds positions, not fids, so the marks stay on the same positions when data changes.
	 */
	private Set<Integer> checked = new HashSet<Integer>();

	public PropertyListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public ArrayList<String> getNames() {
		return checkedValues("name");
	}

	public ArrayList<String> getFids() {
		return checkedValues("fid");
	}

	private ArrayList<String> checkedValues(String key) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			if (checked.contains(i)) {
				list.add(String.valueOf(data.get(i).get(key)));
			}
		}
		return list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setBackgroundResource(checked.contains(position) ? R.color.forum_select_bg : 0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove returns false when the position is absent, so this one call both unchecks
				// a row and decides whether to add it.
				if (!checked.remove(position)) {
					checked.add(position);
				}
				notifyDataSetChanged();
			}
		});
		return view;
	}
}
