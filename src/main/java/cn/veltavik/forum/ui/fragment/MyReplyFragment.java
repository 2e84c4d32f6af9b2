/*
 * Shows the signed-in user's replies, mentions of the user, or replies to the user as a
 * pull-to-refresh list; the public `which` field picks the feed (0, 1, or any other value). On
 * creation a PageLoad task fetches page 1, builds the row maps and the adapter, then hides the
 * loading mask. A pull-down refresh refetches page 1 on a plain thread, and a bottom refresh
 * fetches the next page. Both hand their result to `handler` through the shared `list` field, and
 * `handler` replaces or extends `data` on the main thread. Tapping a row opens PostActivity at
 * that reply.
 */
package cn.veltavik.forum.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PostListAdapter;
import cn.veltavik.forum.bean.Reply;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.PostActivity;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReplyFragment extends Fragment{

	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Number of the last page requested. It is reset to 1 by a pull-down refresh and raised by
	 * each bottom refresh.
	 */
	private int page = 1;
	private SSSCApplication application;
	private ListView listview;
	/**
	 * Result of the latest fetch. A background thread writes it before posting to `handler`, and
	 * PageLoad writes it before onPostExecute, so it is only read after the write that fills it.
	 */
	private List<Reply> list;
	/**
	 * Row maps backing the adapter. They are cleared or extended in place, so the adapter keeps
	 * the same list and only needs notifyDataSetChanged.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private PostListAdapter adapter;
	/**
	 * Must be set before onCreateView runs, because the header text is chosen only there. The
	 * fetch URL, by contrast, is read again on every load.
	 */
	public int which;
	private TextView top;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		application = (SSSCApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.my_reply, null);
		top = (TextView) view.findViewById(R.id.toptext);
		if (which == 1) {
			top.setText("谁@了我");
		}else if (which == 2) {
			top.setText("谁回复了我");
		}
		back = view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Assumes the hosting activity is a MyActivity; any other host fails this cast.
				MyActivity context = (MyActivity)getActivity();
				context.showMain();
			}
		
		});
		loading = view.findViewById(R.id.mask);
		// Swallow clicks so the list underneath the loading mask can't be touched
		loading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		listview = pullToRefreshListView.getRefreshableView();
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						list = new ArrayList<Reply>();
						long start = System.currentTimeMillis();


						String nurl;
						if(which == 0){
							nurl = "http://api.forum.example/bbs-app/my-replies";
						}else {
							if (which == 1) {
								nurl = "http://api.forum.example/bbs-app/atmes";
							}else {
								nurl = "http://api.forum.example/bbs-app/replyme-list";
							}
						}
						// Resets the counter so the next bottom refresh asks for page 2.
						page = 1;
						String [] param = {"page="+1,"logined_uid="+application.user.uid};
						String url = URLUtil.getMD5Url(nurl, param);
						String res = NetUtil.getJson(url,0);
						list = JSONUtil.getReplyList(res);
						
						// Keep the refresh indicator visible for at least one second
						long coast = System.currentTimeMillis() - start;
						// For example, a request that took 300 ms sleeps 700 ms more.
						if(coast < 1000){
							try {
								Thread.sleep(1000-coast);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}	
						// `what` 1 tells `handler` to clear `data` before adding rows.
						handler.sendEmptyMessage(1);
						
					}
				}).start();
			}
		});
		
		
		pullToRefreshListView.setOnBottomRefreshListener(new PullToRefreshBase.OnBottomRefreshListener() {
			
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Starts empty, so if the page cap below is reached, `handler` adds no
						// rows.
						list = new ArrayList<Reply>();
						// Once page 10 is reached, no request is made. The thread waits a second
						// and then closes the bottom indicator with nothing appended.
						if(page >= 10){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}	
							handler.sendEmptyMessage(0);
						}else{

							long start = System.currentTimeMillis();
							String nurl;
							if(which == 0){
								nurl = "http://api.forum.example/bbs-app/my-replies";
							}else {
								if (which == 1) {
									nurl = "http://api.forum.example/bbs-app/atmes";
								}else {
									nurl = "http://api.forum.example/bbs-app/replyme-list";
								}
							}
							// `++page` raises the counter before it is concatenated. With page 1,
							// the request sends `page=2` and leaves `page` at 2.
							String [] param = {"page="+ ++page,"logined_uid="+application.user.uid};
							String url = URLUtil.getMD5Url(nurl, param);
							String res = NetUtil.getJson(url,0);
							
							list = JSONUtil.getReplyList(res);
							long coast = System.currentTimeMillis() - start;
							if(coast < 1000){
								try {
									Thread.sleep(1000-coast);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}	
							handler.sendEmptyMessage(0);
						}
						
					}
				}).start();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Map<String, Object> map = (Map<String, Object>) adapter.getItem(position);
				long tid = Long.valueOf(map.get("postid").toString());
				// Stores the row's forum id on the shared application object before the post
				// screen starts.
				application.fid = Long.valueOf(map.get("forumid").toString());
				Intent i = new Intent(getActivity(),PostActivity.class);
				i.putExtra("tid", tid);
				i.putExtra("page", map.get("page").toString());
				i.putExtra("pid", Long.parseLong(map.get("pid").toString()));
				// Starts the activity from the parent of the hosting activity, so the fragment's
				// activity must be nested inside another activity.
				getActivity().getParent().startActivity(i);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
			}
		});
		// First load of page 1; the mask stays visible until it finishes.
		new PageLoad().execute();
		return view;
	}
	/**
	 * Triggers a refresh when called from outside. The null check covers calls made before
	 * onCreateView has found the list.
	 */
	public void onSelfResume() {
		if (pullToRefreshListView != null) {
			pullToRefreshListView.doRefreshing();
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		// Refreshes the list each time the fragment becomes visible again.
		if (!hidden) {
			if (pullToRefreshListView != null) {
				pullToRefreshListView.setRefreshing();
			}
		}
	}
	private View loading,back;
	private class PageLoad extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String nurl;
			if(which == 0){
				nurl = "http://api.forum.example/bbs-app/my-replies";
			}else {
				if (which == 1) {
					nurl = "http://api.forum.example/bbs-app/atmes";
				}else {
					nurl = "http://api.forum.example/bbs-app/replyme-list";
				}
			}
			String [] param = {"page="+1,"logined_uid="+application.user.uid};
			String url = URLUtil.getMD5Url(nurl, param);
			String res = NetUtil.getJson(url,0);
			list = JSONUtil.getReplyList(res);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the fragment has been detached by the time the fetch ends, it returns without
			// touching views or building an adapter.
			if (getActivity() == null)
				return;
			// page 1 replaces what a refresh that ended first has shown
			data.clear();
			for (Reply post : list) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("forumid", post.forum_id);
				map.put("forumname", post.forum_name);
				map.put("subject"," "+post.subject);
				map.put("lasttime", post.dateline+"");
				map.put("author", post.forum_name);
				// dateline is in seconds, a long, so multiplying by 1000 gives milliseconds.
				map.put("time", post.author+"发布于"+new SimpleDateFormat("yyyy-MM-dd").format(new Date(post.dateline*1000)));
				map.put("postid", post.tid+"");
				map.put("reply", post.replies+" 回复");
				map.put("pic", post.cover);
				map.put("pid", post.pid);
				map.put("page",post.page);
				// Uses the summary as the row's message when the reply carries no message text.
				if (post.message==null) {
					map.put("message", post.summary);
				}else {
					map.put("message", post.message);
				}
				data.add(map);
			}
			// The keys map in order onto the view ids: subject to text, author to post_name, time
			// to time, postid to postid, and reply to reply.
			adapter = new PostListAdapter(getActivity(), data, R.layout.myreply_item,
					new String[] { "subject", "author", "time","postid","reply" }, new int[] { R.id.text,
							R.id.post_name, R.id.time, R.id.postid,R.id.reply },2);
			listview.setAdapter(adapter);
			// Removes the click-swallowing mask once the first page is on screen.
			loading.setVisibility(View.GONE);
			
		}

	}
	// what == 1: pull-down refresh replaces the list; otherwise the new page is appended
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 1){
				data.clear();
			}
			
			// Builds the same row map as onPostExecute. Any key added to one must be added to the
			// other, or refreshed rows will differ from the rows shown first.
			for (Reply post : list) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("forumid", post.forum_id);
				map.put("forumname", post.forum_name);
				map.put("subject"," "+post.subject);
				map.put("lasttime", post.dateline+"");
				map.put("author", post.forum_name);
				map.put("time", post.author+"发布于"+new SimpleDateFormat("yyyy-MM-dd").format(new Date(post.dateline*1000)));
				map.put("postid", post.tid+"");
				map.put("reply", post.replies+" 回复");
				map.put("pic", post.cover);
				map.put("pid", post.pid);
				map.put("page",post.page);
				if (post.message==null) {
					map.put("message", post.summary);
				}else {
					map.put("message", post.message);
				}
				data.add(map);
			}
			// A refresh may end before PageLoad has made the adapter; PageLoad then replaces these rows with page 1.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Closes whichever indicator started the load, either the top one or the bottom one.
			pullToRefreshListView.onRefreshComplete();
		}
	};
}
