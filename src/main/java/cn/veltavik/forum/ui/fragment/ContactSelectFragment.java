/*
 * Shows contacts as rows of username and avatar, read from the public messages list that the
 * owning MessageActivity fills. Tapping a row builds a message-detail request URL and hands it to
 * the activity's startChatActivity, along with the contact's name, sid and uid. The back button
 * asks the activity to showList. The adapter reads messages live on every call, so after the list
 * is replaced or changed the activity must call onSelfResume to redraw it.
 */
package cn.veltavik.forum.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.ui.activity.MessageActivity;
import cn.veltavik.forum.utils.ImageLoader;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import java.util.List;
import java.util.Map;

public class ContactSelectFragment extends Fragment {

	/**
	 * Each map needs the keys "username", "url", "uid" and "sid". Null shows an empty list,
	 * because getCount treats it as zero items.
	 */
	public List<Map<String, Object>> messages;
	private BaseAdapter adapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_select, null);
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MessageActivity) getActivity()).showList();
			}
		});
		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new BaseAdapter() {
			public int getCount() {
				return messages == null ? 0 : messages.size();
			}

			public Object getItem(int position) {
				return messages.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// Rows are recycled, so a reused v keeps its layout and only the name and avatar are
			// reset. ImageLoader records the newest URL per view, so a late picture meant for an
			// earlier row is dropped.
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null)
					v = inflater.inflate(R.layout.contact_list_item, parent, false);
				Map<String, Object> map = messages.get(position);
				((TextView) v.findViewById(R.id.username)).setText(String.valueOf(map.get("username")));
				ImageLoader.getInstance(getActivity()).DisplayImage((String) map.get("url"),
						(ImageView) v.findViewById(R.id.avatar), false);
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = messages.get(position);
				String url = "http://newapi.forum.example/bbs-app/message-detail";
				// The contact's uid and the logged-in user's uid become query parameters.
				// URLUtil.getMD5Url combines them with the base into the final request URL.
				String[] params = new String[] { "target_uid=" + map.get("uid").toString(),
						"logined_uid=" + SSSCApplication.sApp.user.uid };
				url = URLUtil.getMD5Url(url, params);
				((MessageActivity) getActivity()).startChatActivity(url,
						map.get("username").toString(), map.get("sid").toString(),
						map.get("uid").toString());
			}
		});
		return view;
	}

	/**
	 * Before onCreateView has run, adapter is still null and this does nothing.
	 */
	public void onSelfResume() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
