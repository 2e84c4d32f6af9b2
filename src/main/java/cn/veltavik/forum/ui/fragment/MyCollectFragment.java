/*
 * Shows the signed-in user's favourited threads, or the user's own threads when which is 1, in a
 * pull-to-refresh list that can be pulled at both ends. A full reload runs through the PageLoad
 * task. It fetches page 1, turns each Collect into a row map, then replaces the shared data list
 * and builds a new adapter. Pulling up fetches the next page on a plain thread and appends its
 * rows on the UI thread. A broadcast of UPDATE_ACTION only sets a flag, so the reload waits until
 * onResume or onSelfResume. Both loaders stretch their work to at least 1500 ms.
 */
package cn.veltavik.forum.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PostListAdapter;
import cn.veltavik.forum.bean.Collect;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollectFragment extends Fragment {
	private MyActivity context;
	private PageLoad pageLoad;
	private PullToRefreshListView pullToRefreshListView;
	private ListView list;
	/**
	 * The one list the adapter shows. Both loaders change it only on the UI thread, in
	 * onPostExecute and inside runOnUiThread.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private PostListAdapter adapter;
	private SSSCApplication application;
	private View root;
	/**
	 * Last page number requested. PageLoad resets it to 1, and pull-up increments it before each
	 * request.
	 */
	private int page = 1;
	public View loading;
	public static final String UPDATE_ACTION = "cn.veltavik.forum.COLLECT_UPDATE_ACTION";
	/**
	 * Picks both the endpoint and the title text, and is read in onCreateView, so it must be set
	 * before the view is created.
	 */
	public int which = 0;// 0:收藏
	/**
	 * Registered in onCreateView and unregistered in onDestroy. It only marks the data stale, so
	 * the reload runs when the fragment resumes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh = true;
		}
		
	};
	private boolean refresh = false;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = (MyActivity) getActivity();
		application = (SSSCApplication) context.getApplication();
		root = inflater.inflate(R.layout.my_shoucang, null);
		pullToRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.list);
		list = pullToRefreshListView.getRefreshableView();
		View back = root.findViewById(R.id.back);
		loading = root.findViewById(R.id.mask);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.showMain();
				pageLoad.cancel(true);
			}
		});

		// BOTH enables pull-down for a full reload and pull-up for the next page.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The -1 argument makes PageLoad return "top", so its onPostExecute ends
						// this refresh animation.
						new PageLoad().execute(-1);
					}

					@Override
					public void onPullUpToRefresh(
							final PullToRefreshBase<ListView> refreshView) {
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								long start = System.currentTimeMillis();
								String[] urlparams = new String[] {
										"logined_uid=" + application.user.uid,
										"page=" + ++page };
								String url = "http://newapi.bbs.example/bbs-app/my-favor-threads";
								if(which == 1){
									url = "http://newapi.bbs.example/bbs-app/my-threads";
								}
								String result = NetUtil
										.getJson(
												URLUtil.getMD5Url(
														url,
														urlparams), 0);
								// A reply shorter than 10 characters counts as no more data. The
								// page is stepped back, so if page 3 comes back short, page
								// returns to 2 and the next pull asks for 3 again.
								if (result.length() < 10) {
									--page;
								}
								List<Collect> mydata = JSONUtil
										.getCollectList(result);
								final List<Map<String, String>> more = new ArrayList<Map<String, String>>();
								for (Collect userPost : mydata) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("forumid", userPost.forum_id);
									map.put("forumname", userPost.forum_name);
									map.put("subject", " " + userPost.subject);
									map.put("lasttime", userPost.dateline + "");
									map.put("author", userPost.author);
									map.put(
											"time",
											" 发布于"
													+ new SimpleDateFormat(
															"yyyy-MM-dd")
													.format(new Date(
															userPost.dateline * 1000L)));
									map.put("postid", userPost.tid + "");

									map.put("reply", "");
									map.put("pic", userPost.cover + "");
									more.add(map);
								}
								long cost = System.currentTimeMillis() - start;
								// Pads the work to 1500 ms: a 400 ms fetch sleeps 1100 ms, so the
								// indicator stays visible for a steady time.
								if (cost < 1500) {
									try {
										Thread.sleep(1500 - cost);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// A fragment detached meanwhile has no activity, and nothing to show.
								Activity activity = getActivity();
								if (activity != null)
									activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// If the first PageLoad has not finished, adapter is still
										// null. These rows are then replaced when that task clears
										// data.
										data.addAll(more);
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}

										// Called even when no rows arrived, so the pull-up
										// indicator always stops.
										pullToRefreshListView
												.onRefreshComplete();
									}
								});
							}
						});
						t.start();
					}
				});
		IntentFilter filter = new IntentFilter(UPDATE_ACTION);
		getActivity().registerReceiver(receiver, filter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is shifted by one because the refreshable list counts a header row
				// at position 0.
				Map<String, Object> map = (Map<String, Object>) adapter
						.getItem(position - 1);
				// Rows hold only strings, so the ids written by the loaders are parsed back to
				// long here.
				long tid = Long.valueOf(map.get("postid").toString());
				String subject = map.get("subject").toString();
				long fid = Long.valueOf(map.get("forumid").toString());
				application.fid = fid;
				context.startPostActivity(tid, subject, fid);
			}
		});
		
		if(which == 1){
			TextView topText = (TextView) root.findViewById(R.id.toptext);
			topText.setText("我的主题");
		}
		list.setDivider(getResources().getDrawable(R.drawable.item_line));
		pageLoad = new PageLoad();
		// Started with no argument, so it returns "" and skips onRefreshComplete. The mask is
		// still hidden when it finishes.
		pageLoad.execute();
		return root;
	}
	
	/**
	 * Same pending-reload check as onResume, but callable directly. Clearing refresh makes one
	 * broadcast cause one reload.
	 */
	public void onSelfResume() {
		if (pullToRefreshListView != null && refresh) {
			pullToRefreshListView.setRefreshing();
			new PageLoad().execute(-1);// setRefreshing of pull-to-refresh 2.1.1 calls no listener
			this.refresh = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pullToRefreshListView != null && refresh) {
			pullToRefreshListView.setRefreshing();
			new PageLoad().execute(-1);
			this.refresh = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
	
	/**
	 * Loads page 1 and replaces the whole list. Rows are built in the background and swapped into
	 * data only in onPostExecute.
	 */
	private class PageLoad extends AsyncTask<Integer, Void, String> {
		private List<Collect> mydata = new ArrayList<Collect>();
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		@Override
		protected String doInBackground(Integer... params) {
			// Reset here so the next pull-up requests page 2.
			page = 1;
			long start = System.currentTimeMillis();
			String[] urlparams = new String[] {
					"logined_uid=" + application.user.uid, "page=" + 1 };
			String url = "http://newapi.bbs.example/bbs-app/my-favor-threads";
			if(which == 1){
				url = "http://newapi.bbs.example/bbs-app/my-threads";
			}
			String result = NetUtil.getJson(URLUtil.getMD5Url(url, urlparams),
					0);
			mydata = JSONUtil.getCollectList(result);

			for (Collect userPost : mydata) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("forumid", userPost.forum_id);
				map.put("forumname", userPost.forum_name);
				map.put("subject", " " + userPost.subject);
				map.put("lasttime", userPost.dateline + "");
				map.put("author", userPost.author);
				map.put("time",
						" 发布于"
								+ new SimpleDateFormat("yyyy-MM-dd")
										.format(new Date(
												userPost.dateline * 1000L)));
				map.put("postid", userPost.tid + "");
				map.put("reply", "");
				map.put("pic", userPost.cover + "");
				rows.add(map);
			}
			long cost = System.currentTimeMillis() - start;
			if (cost < 1500) {
				try {
					Thread.sleep(1500 - cost);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return params.length > 0 && params[0] == -1 ? "top" : "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A detached fragment has no activity to build the adapter with, so its results are
			// dropped.
			if (getActivity() == null)
				return;
			data.clear();
			data.addAll(rows);
			// The key and id arrays pair up by index, for example "subject" with R.id.text. The
			// "pic" and "lasttime" keys are not bound here.
			adapter = new PostListAdapter(getActivity(), data,
					R.layout.my_post_list_item, new String[] { "subject",
							"author", "time", "postid", "reply", "forumname" },
					new int[] { R.id.text, R.id.post_name, R.id.time,
							R.id.postid, R.id.reply, R.id.forum_name }, 1);
			list.setAdapter(adapter);
			if (result.equals("top")) {
				pullToRefreshListView.onRefreshComplete();
			}
			loading.setVisibility(View.GONE);
		}
	}
	
	

}
