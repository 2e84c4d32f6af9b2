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

import cn.veltavik.forum.PushRecv;
import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.MessageAdapter;
import cn.veltavik.forum.bean.MsgBean;
import cn.veltavik.forum.ui.activity.MessageActivity;
import cn.veltavik.forum.utils.AnimationController;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListFragment extends Fragment {

	private MessageAdapter adapter;// 适配器
	private MessageActivity context;
	private SSSCApplication application;
	private View loading;// 提示
	private TextView edit;// 编辑
	private TextView send;// 发信息
	public static MessageListFragment sInst;
	private PullToRefreshListView pullToRefreshListView = null;
	private ListView listView = null;
	private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
	private List<MsgBean> messages;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		sInst = this;
		context = (MessageActivity) this.getActivity();
		application = (SSSCApplication) this.getActivity().getApplication();
		View mainView = inflater.inflate(R.layout.msg_fragment, null);
		edit = (TextView) mainView.findViewById(R.id.edit);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 参数及数据初始化
						String[] params = new String[] { "uid="
								+ application.user.uid };
						// 获得Json字符串
						NetUtil.getJson(URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/clear-msg-notify", params), 0);
					}
				}).start();
				cleardot();
			}

		});
		send = (TextView) mainView.findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (send.getText().toString().equals("发信息"))
					context.showSelect(datas);
				else {
					edit.setText("编辑");
					send.setText("发信息");
				}
			}

		});
		pullToRefreshListView = (PullToRefreshListView) mainView
				.findViewById(R.id.postlist);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								messages = new ArrayList<MsgBean>();
								// 用来计算下拉执行的时间
								long start = System.currentTimeMillis();
								// 参数及数据初始化
								String[] urlparams = new String[] {
										"logined_uid="
												+ application.user.uid,
										"page=" + 1 };
								// 获得Json字符串
								String res = NetUtil.getJson(URLUtil.getMD5Url(
										"http://newapi.forum.example/bbs-app/messages", urlparams), 0);
								// a reply without a list, such as an error object, gives no rows
								if (res.length() > 10 && res.indexOf("[") >= 0) {
									res = res.substring(res.indexOf("["),
											res.length());
									messages = JSONUtil.getMsgList(res);
								}
								// 计算下拉执行的时候
								long coast = System.currentTimeMillis() - start;
								// 至少1秒钟时间
								if (coast < 1000)
									try {
										Thread.sleep(1000l - coast);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								handler.sendEmptyMessage(1);
							}
						}).start();
					}
				});
		pullToRefreshListView
				.setOnBottomRefreshListener(new PullToRefreshBase.OnBottomRefreshListener() {
					@Override
					public void onRefresh() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								messages = new ArrayList<MsgBean>();
								long start = System.currentTimeMillis();
								if (page >= 10) {
									try {
										Thread.sleep(1000);
										handler.sendEmptyMessage(0);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									String[] urlparams = new String[] {
											"logined_uid="
													+ application.user.uid,
											"page=" + ++page };
									String res = NetUtil.getJson(
											URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/messages",
													urlparams), 0);
									if (res.length() > 10 && res.indexOf("[") >= 0) {
										res = res.substring(res.indexOf("["),
												res.length());
										messages = JSONUtil.getMsgList(res);
									}
									long coast = System.currentTimeMillis()
											- start;
									if (coast < 1000)
										try {
											Thread.sleep(1000l - coast);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									handler.sendEmptyMessage(0);
								}
							}
						}).start();
					}
				});
		listView = pullToRefreshListView.getRefreshableView();
		loading = mainView.findViewById(R.id.loding);
		pullToRefreshListView.setOnSwipListener(new PullToRefreshBase.OnSwipListener() {
			@Override
			public void onSwip(final int postion) {
				for (int i = 0; i < listView.getChildCount(); i++) {
					View v = listView.getChildAt(postion).findViewById(R.id.del);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String sid = datas
									.remove(
											postion
													+ listView
															.getFirstVisiblePosition())
									.get("sid").toString();
							new Thread(new Runnable() {
								@Override
								public void run() {
									String url = "http://newapi.forum.example/bbs-app/delete-message";
									String[] params = new String[] {
											"sid=" + sid,
											"logined_uid="
													+ application.user.uid };
									NetUtil.getJson(
											URLUtil.getMD5Url(url, params), 0);
								}
							}).start();
							adapter.notifyDataSetChanged();
						}
					});
					if (i != postion) {
						if (!datas
								.get(
										listView.getFirstVisiblePosition() + i)
								.get("del").toString().equals("0"))
							continue;
						v = listView.getChildAt(i).findViewById(R.id.del);
						if (v.isShown())
							new AnimationController().slideOut(v, 500L, 10L);
						datas
								.get(
										listView.getFirstVisiblePosition() + i)
								.put("del", "0");
						continue;
					}
					if (datas
							.get(
									listView.getFirstVisiblePosition() + i)
							.get("del").toString().equals("1")) {
						new AnimationController().slideOut(v, 500L, 10L);
						datas
								.get(
										listView.getFirstVisiblePosition() + i)
								.put("del", "0");
						continue;
					}
					new AnimationController().slideIn(v, 500L, 10L);
					datas.get(
							listView.getFirstVisiblePosition() + i).put("del", "1");
					for (int j = 0; j < datas.size(); j++) {
						if (j == listView.getFirstVisiblePosition() + i)
							continue;
						datas.get(j).put("del", "0");
					}
					adapter.notifyDataSetChanged();
				}

				listView.requestFocus();
				checkdot();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				View del = listView.getChildAt(position - listView
						.getFirstVisiblePosition())
						.findViewById(R.id.del);
				if (del.isShown()) {
					new AnimationController().slideOut(del, 500L, 10L);
					return;
				} else {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) adapter
							.getItem(position);
					String url = "http://newapi.forum.example/bbs-app/message-detail";
					// 参数及数据初始化
					String[] params = new String[] {
							"target_uid="
									+ map.get("uid").toString(),
							"logined_uid=" + application.user.uid };
					url = URLUtil.getMD5Url(url, params);
					String username = map.get("username").toString();
					String sid = map.get("sid").toString();
					String uid = map.get("uid").toString();
					map.put("read", "0");
					checkdot();
					adapter.notifyDataSetChanged();
					// 转到聊天页
					context.startChatActivity(url, username, sid, uid);
				}
			}
		});
		updateMsg();
		return mainView;
	}

	public void updateMsg() {
		new PageLoad().execute(1);
	}

	public void Refresh() {
		if (datas.size() == 0)
			updateMsg();
	}

	// 第一页
	private int page = 1;

	// 消息界面处理的handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The pull ends even when its result is dropped, else the list can never be pulled again.
			pullToRefreshListView.onRefreshComplete();
			if (adapter == null)
				return;
			if (!isVisible())
				return;
			if (msg.what != 0) {
				datas.clear();
				page = 1;
			}
			Calendar calendar = Calendar.getInstance();
			for (MsgBean p : messages) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("username", p.username);
				map.put("read", p.status);
				Date lastdate = null;
				try {
					lastdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(p.getLast_sent_time());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.setTime(lastdate);
				String time = "";
				int day = calendar.get(Calendar.DAY_OF_YEAR);
				int nowday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				// a message of another year shows its date
				switch (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) ? -1 : nowday - day) {
				case 0:
					break;
				case 1:
					time = "昨天";
					break;
				case 2:
					time = "前天";
					break;
				default:
					time = new SimpleDateFormat("MM-dd").format(calendar
							.getTime());
					break;
				}
				time += " "
						+ new SimpleDateFormat("HH:mm").format(calendar
								.getTime());

				map.put("time", " " + time);
				map
						.put("text", p.last_message);
				map.put("url", p.avatar);
				map.put("sid", p.sid);
				map.put("uid", p.uid);
				map.put("del", "0");
				datas.add(map);
			}
			adapter.notifyDataSetChanged();
			checkdot();
		}
	};

	class PageLoad extends AsyncTask<Integer, Void, Void> {

		private boolean run = true;
		private List<MsgBean> messagesList = new ArrayList<MsgBean>();

		public PageLoad() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// 参数及数据初始化
			String[] urlparams = new String[] {
					"logined_uid=" + application.user.uid, "page=" + 1 };
			// 获得Json字符串
			String res = NetUtil.getJson(
					URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/messages", urlparams), 0);
			if (isCancelled())
				run = false;
			// 取得返回信息列表
			if (res.length() > 10)
				try {
					res = res.substring(res.indexOf("["), res.length());
					messagesList = JSONUtil.getMsgList(res);
				} catch (Exception e) {
					return null;
				}
			if (isCancelled())
				run = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled())
				run = false;
			if (messagesList == null)
				return;
			// 清空数组
			datas.clear();
			if (!run || !isVisible())
				return;
			// 添加返回数据给数组
			Calendar calendar = Calendar.getInstance();
			for (MsgBean p : messagesList) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("username", p.username);
				map.put("read", p.status);
				Date lastdate = null;
				try {
					lastdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.parse(p.getLast_sent_time());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.setTime(lastdate);
				String time = "";
				int day = calendar.get(Calendar.DAY_OF_YEAR);
				int nowday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				// a message of another year shows its date
				switch (calendar.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) ? -1 : nowday - day) {
				case 0:
					break;
				case 1:
					time = "昨天";
					break;
				case 2:
					time = "前天";
					break;
				default:
					time = new SimpleDateFormat("MM-dd").format(calendar
							.getTime());
					break;
				}
				time += " "
						+ new SimpleDateFormat("HH:mm").format(calendar
								.getTime());
				map.put("time", " " + time);
				map
						.put("text", p.last_message);
				map.put("url", p.avatar);
				map.put("sid", p.sid);
				map.put("uid", p.uid);
				map.put("del", "0");
				datas.add(map);
			}
			checkdot();
			adapter = new MessageAdapter(
					getActivity(), datas, R.layout.msg_list_item,
					new String[] { "username", "time", "text", "sid" },
					new int[] { R.id.username, R.id.time, R.id.msg_text,
							R.id.msg_id });
			pullToRefreshListView.getRefreshableView()
					.setAdapter(adapter);
			// 取消加载页
			loading.setVisibility(View.GONE);
		}
	}
	
	private void checkdot(){
		boolean show = false;
		for(Map<String, Object> map : datas){
			if(map.get("read").equals("1")){
				show = true;
				break;
			}
		}
		
		PushRecv.Msg msg = new PushRecv.Msg();
		msg.count = show ? 1 : 0;
		EventBus.getDefault().post(msg);
	}
	
	private void cleardot(){
		for(Map<String, Object> map : datas){
			map.put("read", "0");
		}
		PushRecv.Msg msg = new PushRecv.Msg();
		msg.count = 0;
		EventBus.getDefault().post(msg);
		// 列表尚未加载时没有适配器
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

}
