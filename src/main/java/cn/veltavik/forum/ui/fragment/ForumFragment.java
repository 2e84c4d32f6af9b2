/*
 * Shows two forum lists: recently visited forums, read from a local History table, and an
 * expandable tree of all forums built from a cached JSON reply. PageLoad reads and sorts the
 * history and loads the forum JSON off the main thread, building its own group and child lists.
 * onPostExecute then copies those into the shared data and child lists and binds both adapters.
 * When a cached reply already exists, a worker thread fetches a fresh one and hands it to
 * update_handler, which rebuilds the shared lists only if the text changed. Clicking any forum
 * opens its posts through the activity and bumps that forum's visit count in History on a worker
 * thread.
 */
package cn.veltavik.forum.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.ForumListAdapter;
import cn.veltavik.forum.bean.Forum;
import cn.veltavik.forum.bean.History;
import cn.veltavik.forum.ui.activity.ForumActivity;
import cn.veltavik.forum.utils.Constant;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.widget.PullToRefreshBase.OnRefreshListener;
import cn.veltavik.forum.widget.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class ForumFragment extends Fragment {

	private View root;
	// pull refresh;
	private PullToRefreshScrollView pullscrollView;
	private ScrollView scrollView;
	// recent visit forum
	private View commonforum;
	private ListView commonforumList;
	private ForumListAdapter expandableListAdapter;
	private SimpleAdapter adapter;
	private ExpandableListView allListView;
	private ForumActivity context;
	private SSSCApplication application;

	private String TAG = "flow";
	/**
	 * data and child are parallel lists: child.get(i) holds the subforums of group data.get(i).
	 * ForumListAdapter is built over these exact list objects, so every refresh clears and refills
	 * them rather than replacing them.
	 */
	private List<Map<String, Object>> data = new ArrayList<>();// 分组元素
	private List<List<Map<String, Object>>> child = new ArrayList<>();// 子元素列表
	/**
	 * Runs on the main thread with the background refresh result. An empty reply, one without an
	 * array (an error answer) or one equal to the cached text leaves the lists untouched;
	 * otherwise the cache is replaced and data and child are rebuilt in place, so an adapter that
	 * holds these same lists only needs notifyDataSetChanged.
	 */
	private Handler update_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// A null msg.obj throws here and the empty catch below swallows it, leaving the
				// lists as they were.
				String res = msg.obj.toString();
				if (res.equals(application.property.getStringProperty(Constant.FORUM_CACHE))
						|| res.equals("") || res.indexOf("[") < 0) {
					return;
				} else {
					application.property.setStringProperty(Constant.FORUM_CACHE, res);
				}
				// Parsing happens before the lists are cleared, so a parse failure leaves the old
				// forums on screen.
				ArrayList<Forum> list = (ArrayList<Forum>) JSONUtil.getForums(res, null);
				child.clear();
				data.clear();
				for (int i = 0; i < list.size(); i++) {
					Forum f = list.get(i);
					Map<String, Object> map = new HashMap<>();
					map.put("name", f.name);
					map.put("id", f.fid + "");
					// Every group adds its child list, empty when it has no subforums or a null forums
					// field, so child lines up with data.
					List<Map<String, Object>> datachild = new ArrayList<>();
					if (f.forums != null) {
						for (Forum fc : f.forums) {
							Map<String, Object> mapchild = new HashMap<>();
							mapchild.put("name", fc.name);
							mapchild.put("id", fc.fid + "");
							datachild.add(mapchild);
						}
					}
					child.add(datachild);
					data.add(map);
				}
				if (expandableListAdapter != null) {
					expandableListAdapter.notifyDataSetChanged();
				}
				// Passing -1 means no group counts as being opened, so only group headers are
				// measured.
				setListViewHeightBasedOnChildren(allListView, -1);
				setListViewHeightBasedOnChildren(commonforumList);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Group index whose header is highlighted, or -1 when none is.
	 */
	private int postion = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both casts assume the host activity is a ForumActivity inside an SSSCApplication; any
		// other host throws ClassCastException here.
		application =(SSSCApplication) getActivity().getApplication();
		context = (ForumActivity) getActivity();
		root = inflater.inflate(R.layout.forum_fragment, null);

		TextView post = (TextView) root.findViewById(R.id.forum_post);
		post.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				context.post(v);
			}
		});
		commonforum = root.findViewById(R.id.commonforum);
		commonforumList = (ListView) root.findViewById(R.id.commonforum_list);
		allListView = (ExpandableListView) root.findViewById(R.id.allforum_list);
		allListView.setGroupIndicator(null);

		commonforumList.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		commonforumList.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		allListView.setSelector(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		allListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));

		pullscrollView = (PullToRefreshScrollView) root.findViewById(R.id.scrollview);
		pullscrollView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Each pull starts a new PageLoad, and its doInBackground ends the refresh
				// indicator.
				new PageLoad().execute();
			}

		});

		scrollView = pullscrollView.getRefreshableView();
		commonforumList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) adapter.getItem(position);
				// History rows keep the forum id under "fid", unlike the all-forum maps, which use
				// "id".
				final long fid = Long.valueOf(map.get("fid").toString());
				application.fid = fid;
				final String name = map.get("name").toString();
				context.showPost(fid, name);
				
				// The database work runs on a worker thread. An existing row for this fid gets
				// count + 1, and a new fid is saved with count 1. PageLoad sorts on this count, so
				// a forum opened three times ranks above one opened twice.
				new Thread(new Runnable() {
					@Override
					public void run() {
						History h = new History();
						h.fid = (int) fid;
						h.name = name;
						FinalDb db = FinalDb.create(getActivity());
						List<History> list = db.findAllByWhere(History.class, "fid=" + fid);
						if (list != null && list.size() > 0) {
							list.get(0).count++;
							db.update(list.get(0));
						} else {
							h.count = 1;
							db.save(h);
						}
					}
				}).start();

			}

		});
		
		// Move events are consumed before the list sees them, so the full-height list never
		// scrolls by itself. Down and up events still reach it, so clicks keep working.
		allListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					return true;
				}else{
					return false;
				}
			}
		});

		allListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapsing every other group keeps at most one group open, which the height
				// calculation on group click relies on.
				for (int i = 0; i < allListView.getExpandableListAdapter().getGroupCount(); i++) {
					if (groupPosition != i)
						allListView.collapseGroup(i);
				}
			}
		});
		allListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// This runs before the default handler toggles the group, so isGroupExpanded still
				// reports the old state. A closed group therefore has its children's heights
				// added.
				setListViewHeightBasedOnChildren(allListView, groupPosition);
				for (int i = 0; i < allListView.getCount(); i++) {
					// getChildAt indexes the row views currently attached to the list; their
					// highlight is reset before the clicked row may be marked.
					allListView.getChildAt(i).setBackgroundResource(android.R.color.white);
				}
				// A second click on the highlighted group clears the highlight. For example, with
				// postion 2, clicking group 2 sets it to -1, and clicking group 4 sets it to 4 and
				// highlights that row.
				if (postion == groupPosition && postion != -1) {
					postion = -1;
				} else {
					postion = groupPosition;
					v.setBackgroundResource(R.color.forum_select_bg);
				}

				// Returning false lets the list perform its normal expand or collapse.
				return false;
			}
		});
		allListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

				Map<String, Object> map = (Map<String, Object>) expandableListAdapter.getChild(
						groupPosition, childPosition);
				final long fid = Long.valueOf(map.get("id").toString());
				final String name = map.get("name").toString();
				application.fid = fid;
				context.showPost(fid, name);
				new Thread(new Runnable() {
					@Override
					public void run() {
						History h = new History();
						h.fid = (int) fid;
						h.name = name;
						FinalDb db = FinalDb.create(getActivity());
						List<History> list = db.findAllByWhere(History.class, "fid=" + fid);
						if (list != null && list.size() > 0) {
							list.get(0).count++;
							db.update(list.get(0));
						} else {
							h.count = 1;
							db.save(h);
						}

					}
				}).start();

				return false;
			}
		});

		// The first load starts as soon as the view is built; later loads come from
		// pull-to-refresh.
		new PageLoad().execute();


		Log.i(TAG, "Forum oncreate");

		return root;
	}

	/**
	 * 
	 * 重新计算comonforumList高度
	 * 
	 */

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// Only works for a list backed by a SimpleAdapter, as commonforumList is once PageLoad has
		// bound it.
		SimpleAdapter listAdapter = (SimpleAdapter) listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers between them. For example, 3 rows of 40 px with a 1 px
		// divider give 3*40 + 2*1 = 122.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	// allListview展开时 重新计算listView 高度
	private void setListViewHeightBasedOnChildren(ExpandableListView listView, int position) {
		ForumListAdapter listAdapter = expandableListAdapter;
		if (expandableListAdapter == null) {
			// pre-condition
			return;
		}
		int totalHeight = 0;
		int childheight = 0;
		int len = expandableListAdapter.getGroupCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getGroupView(i, false, null, listView);
			listItem.measure(0, 0);
			if (position == i && !listView.isGroupExpanded(i)) {
				if (position > -1 && listAdapter.getChildrenCount(position) > 0) {
					for (int j = 0; j < listAdapter.getChildrenCount(position); j++) {
						View listchild = listAdapter.getChildView(position, j, false, null, listView);
						listchild.measure(0, 0);
						childheight += listchild.getMeasuredHeight();
					}
				}
				totalHeight += childheight;
			}
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Does nothing before onCreateView has found the recent-forum section.
	 */
	public void showcommon(boolean isshow) {
		if (commonforum != null) {

			if (isshow) {
				if (!commonforum.isShown()) {
					commonforum.setVisibility(View.VISIBLE);
				}

			} else {
				commonforum.setVisibility(View.GONE);

			}
		}

	}

	/**
	 * Loads history and forums in the background and keeps the results in its own fields;
	 * onPostExecute binds them on the main thread.
	 */
	class PageLoad extends AsyncTask<Void, Void, Void> {

		/**
		 * Set when at least one History row exists; decides whether the recent section is filled
		 * or hidden.
		 */
		private boolean history = false;
		private List<History> histories = null;
		private String[] names;
		/**
		 * Built apart from data and child so the lists bound to the adapter are never changed off
		 * the main thread.
		 */
		private List<Map<String, Object>> groups = new ArrayList<>();
		private List<List<Map<String, Object>>> kids = new ArrayList<>();
		/**
		 * The JSON text groups and kids were built from, compared with the cache in onPostExecute.
		 */
		private String text;

		@Override
		protected Void doInBackground(Void... params) {
			long start = System.currentTimeMillis();

			FinalDb db = FinalDb.create(application);

			histories = db.findAll(History.class);

			// Sorts by count in descending order, so the most visited forums come first.
			Collections.sort(histories, new Comparator<History>() {

				@Override
				public int compare(History lhs, History rhs) {
					return rhs.count - lhs.count;
				}
			});

			if (histories.size() > 0)
				history = true;

			// 载入论坛列表

			String res = application.property.getStringProperty(Constant.FORUM_CACHE);
			// With no cached text, the reply is fetched synchronously and stored. Otherwise the
			// cache is shown at once and a worker thread fetches a fresh reply for update_handler.
			if (res.equals("")) {
				res = NetUtil.getJson("http://newapi.forum.example/bbs-app/forums?token=YOUR_API_TOKEN", 0);
				application.property.setStringProperty(Constant.FORUM_CACHE, res);
			} else {
				// 异步后台更新
				new Thread(new Runnable() {

					@Override
					public void run() {
						String res = NetUtil.getJson("http://newapi.forum.example/bbs-app/forums?token=YOUR_API_TOKEN", 0);

						Message msg = new Message();
						msg.obj = res;
						update_handler.sendMessage(msg);
					}
				}).start();
			}
			text = res;
			ArrayList<Forum> list;
			try {
				// A reply that fails to parse yields an empty forum tree instead of failing the
				// task.
				list = (ArrayList<Forum>) JSONUtil.getForums(res,null);
			} catch (Exception e) {
				list = new ArrayList<>();
			}
			for (int i = 0; i < list.size(); i++) {
				Forum f = list.get(i);
				Map<String, Object> map = new HashMap<>();
				map.put("name", f.name);
				map.put("id", f.fid + "");
				if (f.forums != null) {
					List<Map<String, Object>> datachild = new ArrayList<>();
					for (Forum fc : f.forums) {
						Map<String, Object> mapchild = new HashMap<>();
						mapchild.put("name", fc.name);
						mapchild.put("id", fc.fid + "");
						datachild.add(mapchild);
					}
					kids.add(datachild);
				} else {
					List<Map<String, Object>> datachild = new ArrayList<>();
					kids.add(datachild);
				}
				groups.add(map);
			}
			// expandableListAdapter is set only after a load has finished, so this branch runs for
			// pull refreshes. A refresh that took 300 ms sleeps another 700 ms before the
			// indicator closes.
			if (expandableListAdapter != null) {
				long coast = System.currentTimeMillis() - start;
				// show the refresh indicator for at least one second
				if (coast < 1000) {
					try {
						Thread.sleep(1000 - coast);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// onRefreshComplete touches views, so it is posted to the main thread; a detached
				// fragment has no activity and nothing to complete.
				Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pullscrollView.onRefreshComplete();
					}
				});

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null)
				return;
			// The lists bound to the adapter change here, on the main thread, unless update_handler
			// has already put a newer reply in place.
			if (text.equals(application.property.getStringProperty(Constant.FORUM_CACHE))) {
				data.clear();
				data.addAll(groups);
				child.clear();
				child.addAll(kids);
			}

			if (history) {
				List<HashMap<String, Object>> dateHistory = new ArrayList<HashMap<String, Object>>();
				// Only the five most visited forums are shown.
				if (histories.size() > 5) {
					histories = histories.subList(0, 5);
				}
				for (History h : histories) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", h.name);
					map.put("fid", h.fid);
					map.put("tid", h.tid);
					dateHistory.add(map);
				}
				adapter = new SimpleAdapter(getActivity(), dateHistory, R.layout.forum_list_item_common,
						new String[] { "name", "fid" }, new int[] { R.id.text, R.id.forumid });
				commonforumList.setAdapter(adapter);
				// Even when history exists, the section stays hidden for a user with an empty name
				// or a uid of 0.
				if (application.user.username.equals("") || application.user.uid == 0) {

					commonforum.setVisibility(View.GONE);										
				}else{
					commonforum.setVisibility(View.VISIBLE);
				}
				setListViewHeightBasedOnChildren(commonforumList);
			} else {
				commonforum.setVisibility(View.GONE);				
			}
			// A new adapter is built each run, always over the same data and child lists that
			// update_handler refills.
			expandableListAdapter = new ForumListAdapter(getActivity(),
					data, R.layout.forum_list_group, new String[] { "name", "id" }, new int[] { R.id.text,
							R.id.forumid }, child, R.layout.forum_list_item, new String[] { "name", "id" },
					new int[] { R.id.text, R.id.forumid }, false);
			allListView.setAdapter(expandableListAdapter);
			super.onPostExecute(result);
			// Heights are measured after the adapter is attached, because the height method reads
			// expandableListAdapter and returns early while it is null.
			setListViewHeightBasedOnChildren(allListView, -1);
		}

	}
}
