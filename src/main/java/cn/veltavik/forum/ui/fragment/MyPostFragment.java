package cn.veltavik.forum.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class MyPostFragment extends Fragment
{
	private List<Map<String, String>>	data	= new ArrayList<Map<String, String>>();
	private ListView				list;
	private PullToRefreshListView	pullToRefreshListView;
	private PostListAdapter			adapter;
	private int						page	= 1;
	public int						which	= 0;
	private List<Collect>			lists	= new ArrayList<Collect>();
	private SSSCApplication			application;
	public View						loading;
	private MyActivity 				context;
	private View					root;
	private PageLoad				pageLoad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState)
	{
		context = (MyActivity) getActivity();
		application = (SSSCApplication) context.getApplication();
		root = inflater.inflate(R.layout.my_shoucang, null);
		pullToRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.list);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		list = pullToRefreshListView.getRefreshableView();
		list.setDivider(getResources().getDrawable(R.drawable.item_line));
		View back = root.findViewById(R.id.back);
		loading = root.findViewById(R.id.mask);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				context.showMain();
				pageLoad.cancel(true);
			}
		});
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
				{
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						new PageLoad().execute(-1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								long t = System.currentTimeMillis();
								String[] params = { "logined_uid=" + application.user.uid,"page=" + (++page) };
								if (page <= 10)
								{   
									String url = "http://newapi.veltavik.cn/bbs-app/my-favor-threads";
									if(which ==1 ) url = "http://newapi.veltavik.cn/bbs-app/my-threads";
										String json = NetUtil.getJson(URLUtil.getMD5Url(url, params),0);
										lists = JSONUtil.getCollectList(json);
										long cost = System.currentTimeMillis() - t;
										if (cost < 1000)
										{
											try
											{
												Thread.sleep(1000 - (System.currentTimeMillis() - t));
											}
											catch (InterruptedException e)
											{
												e.printStackTrace();
											}
										}

										handler.sendEmptyMessage(0);
								}
								else
								{
									// past page 10 nothing is fetched, but the pull still ends
									lists = new ArrayList<Collect>();
									handler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Map<String, Object> item = (Map<String, Object>) adapter.getItem(position - 1);
				long postid = Long.valueOf(item.get("postid").toString());
				String name = item.get("subject").toString();
				long forumid = Long.valueOf(item.get("forumid").toString());
				application.fid = forumid;
				context.startPostActivity(postid,name,forumid);
			}
		});
		if (which == 1) ((TextView) root.findViewById(R.id.toptext)).setText("我的主题");
		pageLoad = new PageLoad();
		pageLoad.execute();
		return root;
	}

	private class PageLoad extends AsyncTask<Integer, Void, String>
	{
		@Override
		protected String doInBackground(Integer... params)
		{
				page = 1;
				long t = System.currentTimeMillis();
				String[] urlparams = { "logined_uid=" + application.user.uid, "page=1" };
				String url = "http://newapi.veltavik.cn/bbs-app/my-favor-threads";
				if(which==1) url = "http://newapi.veltavik.cn/bbs-app/my-threads";
				String json = NetUtil.getJson(URLUtil.getMD5Url(url, urlparams),0);
				lists = JSONUtil.getCollectList(json);
				long cost = System.currentTimeMillis() - t;
				if (cost < 1000)
				{
					try
					{
						Thread.sleep(1000 - (System.currentTimeMillis() - t));
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			// -1 marks a pull-down refresh that has to be completed afterwards
			return params.length > 0 && params[0] == -1 ? "top" : "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (isCancelled() || !isVisible())
			{
				// a pull-down whose list is no longer shown still ends
				if (result.equals("top"))
					pullToRefreshListView.onRefreshComplete();
				return;
			}
			data.clear();
			for (Collect collect : lists)
			{
				String t = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
						collect.dateline * 1000L));
				Map<String, String> map = new HashMap<String, String>();
				map.put("forumid", collect.forum_id);
				map.put("forumname", collect.forum_name);
				map.put("subject", " " + collect.subject);
				map.put("lasttime", collect.dateline + "");
				map.put("author", collect.author);
				map.put("time", " 发布于" + t);
				map.put("postid", collect.tid + "");
				map.put("reply", "");
				map.put("pic", collect.cover + "");
				data.add(map);
			}
			adapter = new PostListAdapter(getActivity(), data,
					R.layout.my_post_list_item, new String[]
					{ "subject", "author", "time", "postid", "reply",
							"forumname" }, new int[]
					{ R.id.text, R.id.post_name, R.id.time, R.id.postid,
							R.id.reply, R.id.forum_name }, 0);
			list.setAdapter(adapter);
			if (result.equals("top"))
				pullToRefreshListView.onRefreshComplete();
			loading.setVisibility(View.GONE);

		}
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			if (msg.what == 1)
			{
				data.clear();
			}
			for (Collect collect : lists)
			{
				String t = new SimpleDateFormat("yyyy-MM-dd").format(new Date(
						collect.dateline * 1000L));
				Map<String, String> map = new HashMap<String, String>();
				map.put("forumid", collect.forum_id);
				map.put("forumname", collect.forum_name);
				map.put("subject", " " + collect.subject);
				map.put("lasttime", collect.dateline + "");
				map.put("author", collect.author);
				map.put("time", " 发布于" + t);
				map.put("postid", collect.tid + "");
				map.put("reply", "");
				map.put("pic", collect.cover + "");
				data.add(map);
			}
			adapter.notifyDataSetChanged();
			pullToRefreshListView.onRefreshComplete();
		}
	};
	
	public void onSelfResume(){
	}
}
