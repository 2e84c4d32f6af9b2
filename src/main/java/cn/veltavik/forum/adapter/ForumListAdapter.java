/*
 * Two-level adapter for an expandable list: groupData holds one map per group and childData one
 * list of child maps per group, indexed the same way. Both levels bind through MapAdapter.bind,
 * each with its own layout and from/to arrays. In select mode getChildView tints the child whose
 * "id" matches selectedID and installs a click listener that updates selectedID, redraws and
 * notifies the listener. Outside select mode children get no tint and no listener.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import cn.veltavik.forum.R;

/**
 * Board tree: groups and their child boards, each a map with "name" and "id". In select mode a
 * child tap marks it (single choice) and reports it to the listener.
 */
public class ForumListAdapter extends BaseExpandableListAdapter {

	/**
	 * Receives the chosen id as a string and the row's "name"; both select adapters report through
	 * this one method.
	 */
	public interface OnSelectChangeLisener {
		void OnSelectChange(String fid_selected, String name);
	}

	private List<Map<String, Object>> groupData;
	private int groupLayout;
	private String[] groupFrom;
	private int[] groupTo;
	private List<List<Map<String, Object>>> childData;
	private int childLayout;
	private String[] childFrom;
	private int[] childTo;
	private boolean selectMode;
	private LayoutInflater inflater;
	/**
	 * Matched against String.valueOf of a child's "id", so a long id 7 compares as "7".
	 */
	private String selectedID = "";
	private OnSelectChangeLisener lisener;

	public ForumListAdapter(Context context, List<Map<String, Object>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List<List<Map<String, Object>>> childData,
			int childLayout, String[] childFrom, int[] childTo, boolean selectMode) {
		this.groupData = groupData;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		this.childData = childData;
		this.childLayout = childLayout;
		this.childFrom = childFrom;
		this.childTo = childTo;
		this.selectMode = selectMode;
		this.inflater = LayoutInflater.from(context);
	}

	public void setOnSelectChangeLisener(OnSelectChangeLisener lisener) {
		this.lisener = lisener;
	}

	/** "" clears the selection. */
	public void setSelectedID(String id) {
		selectedID = id;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	// A group without a child list counts as having no children.
	@Override
	public int getChildrenCount(int groupPosition) {
		// Example: with three groups but a childData of size 2, group 2 reports 0 children instead
		// of raising an index error.
		return groupPosition < childData.size() ? childData.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds returns false, so the list does not expect an id to
	 * stay with an item when the data changes.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(groupLayout, parent, false);
		MapAdapter.bind(view, groupData.get(groupPosition), groupFrom, groupTo);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(childLayout, parent, false);
		final Map<String, Object> map = childData.get(groupPosition).get(childPosition);
		MapAdapter.bind(view, map, childFrom, childTo);
		if (selectMode) {
			final String id = String.valueOf(map.get("id"));
			// Resource 0 removes the tint left on a recycled child view.
			view.setBackgroundResource(id.equals(selectedID) ? R.color.forum_select_bg : 0);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is stored before the listener runs, so the listener sees the
					// adapter already marked with the new id.
					setSelectedID(id);
					if (lisener != null) {
						lisener.OnSelectChange(id, (String) map.get("name"));
					}
				}
			});
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
