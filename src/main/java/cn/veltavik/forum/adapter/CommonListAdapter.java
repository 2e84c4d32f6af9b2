/*
 * Adds single selection by "fid" to MapAdapter. getView tints the row whose fid equals
 * fidselected, and a tap stores that fid, redraws and passes the fid and name to the listener,
 * whose type is shared with ForumListAdapter.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.veltavik.forum.R;

/** Single-choice list over rows with "fid" and "name"; a tap marks the row and reports it. */
public class CommonListAdapter extends MapAdapter {
	/**
	 * Compared with String.valueOf of each row's "fid", so a numeric fid 12 matches "12".
	 */
	private String fidselected = "";
	private ForumListAdapter.OnSelectChangeLisener lisener;

	public CommonListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, boolean single) {
		super(context, data, resource, from, to);
	}

	public void setOnSelectChangeLisener(ForumListAdapter.OnSelectChangeLisener lisener) {
		this.lisener = lisener;
	}

	/** "" clears the selection. */
	public void setFidselected(String fid) {
		fidselected = fid;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Map<String, ?> map = data.get(position);
		final String fid = String.valueOf(map.get("fid"));
		// Resource 0 clears the tint a recycled row may still carry from an earlier selection.
		view.setBackgroundResource(fid.equals(fidselected) ? R.color.forum_select_bg : 0);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFidselected(fid);
				if (lisener != null) {
					lisener.OnSelectChange(fid, (String) map.get("name"));
				}
			}
		});
		return view;
	}
}
