package cn.veltavik.forum.ui.fragment;

import android.content.Intent;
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

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.NotificationAdapter;
import cn.veltavik.forum.bean.MyNotification;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.MyNotificationActivity;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyNotificationFragment extends Fragment
{
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView pullToRefreshListView;
	private ListView list;
	private NotificationAdapter adapter;
	private List<MyNotification> lists = new ArrayList<MyNotification>();
	private int page = 1;
	private SSSCApplication application;
	private View loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		application = (SSSCApplication) getActivity().getApplication();
		View view = inflater.inflate(R.layout.my_notification, null);
		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		list = pullToRefreshListView.getRefreshableView();
		loading = view.findViewById(R.id.mask);
		View back = view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				((MyActivity) getActivity()).showMain();
			}
		});
		loading.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent = new Intent(getActivity(), MyNotificationActivity.class);
				intent.putExtra("url", ((Map<String, Object>) adapter
						.getItem(position)).get("url").toString());
				getActivity().startActivity(intent);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right,
								R.anim.out_from_left);
			}
		});
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								lists = new ArrayList<MyNotification>();
								page = 1;
								long t = System.currentTimeMillis();

								String url = "http://newapi.veltavik.cn/bbs-app/notifications";
								String[] params = { "logined_uid="
										+ application.user.uid, "page=1" };
								String json = NetUtil.getJson(
										URLUtil.getMD5Url(url, params), 0);
								lists = JSONUtil.getNotificationList(json);
								long cost = System.currentTimeMillis() - t;
								if (cost < 1500)
								{
									try
									{
										Thread.sleep(1500 - cost);
										System.out.println("sleep");
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								handler.sendEmptyMessage(1);
							}
						}).start();

					}
				});
		pullToRefreshListView
				.setOnBottomRefreshListener(new PullToRefreshBase.OnBottomRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								lists = new ArrayList<MyNotification>();
								if (page >= 10)
								{
									try
									{
										Thread.sleep(1500);
										handler.sendEmptyMessage(0);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								long t = System.currentTimeMillis();
								String url = "http://newapi.veltavik.cn/bbs-app/notifications";
								String[] params = { "logined_uid="
										+ application.user.uid, "page="
										+ (++page) };
								String json = NetUtil.getJson(
										URLUtil.getMD5Url(url, params), 0);
								lists = JSONUtil.getNotificationList(json);
								long cost = System.currentTimeMillis() - t;
								if (cost < 1000)
								{
									try
									{
										Thread.sleep(1000 - cost);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								handler.sendEmptyMessage(0);
							}
						}).start();
					}
				});
		new PageLoad().execute();
		return view;
	}

	class PageLoad extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String url = "http://newapi.veltavik.cn/bbs-app/notifications";
			String[] urlparams = { "logined_uid=" + application.user.uid,
					"page=1" };
			String orgjson = NetUtil.getJson(URLUtil.getMD5Url(url, urlparams), 0);
			lists = JSONUtil.getNotificationList(orgjson);
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			for (MyNotification notification : lists)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", notification.message);
				map.put("time", notification.created_time);
				map.put("type", getDrawable(notification.type));
				map.put("image", notification.img_url);
				map.put("url", notification.url);
				data.add(map);
			}
			adapter = new NotificationAdapter(getActivity(), data,
					R.layout.my_notification_item, new String[] { "message",
							"time", "type" }, new int[]
					{ R.id.message, R.id.time, R.id.notify_pic });
			list.setAdapter(adapter);
			loading.setVisibility(View.GONE);
		}
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			pullToRefreshListView.onRefreshComplete();
			if (msg.what == 1)
			{
				data.clear();
			}
			for (MyNotification notification : lists)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", notification.message);
				map.put("time", notification.created_time);
				map.put("type", getDrawable(notification.type));
				map.put("image", notification.img_url);
				map.put("url", notification.url);
				data.add(map);
			}
			adapter.notifyDataSetChanged();
		}
	};

	private int getDrawable(String type)
	{
		int res = R.drawable.icon_notify_127;
		try
		{
			switch (Integer.parseInt(type))
			{
			case -1:
				res = R.drawable.icon_notify_1;
				break;
			case -2:
				res = R.drawable.icon_notify_2;
				break;
			case -3:
				res = R.drawable.icon_notify_3;
				break;
			case -4:
				res = R.drawable.icon_notify_4;
				break;
			case -5:
				res = R.drawable.icon_notify_5;
				break;
			case -127:
				res = R.drawable.icon_notify_127;
				break;
			default:
				res = R.drawable.icon_notify_127;
				break;
			}
		}
		catch (Exception e)
		{

		}
		return res;
	}
}
