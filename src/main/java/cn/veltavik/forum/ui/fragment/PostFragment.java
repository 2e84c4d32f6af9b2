/*
 * Shows one forum's thread list in a pull-to-refresh list with three tabs (all, highlight,
 * product, sent as type 0, 1 and 2), and opens a thread when its row is tapped. The host
 * ForumActivity sets forumid and forumname and calls onSelfResume, which onCreateView also runs
 * when forumid is nonzero; it shows any cached list for the forum and starts a PageLoad for page
 * 1. PageLoad, the refresh runnable and the loadmore runnable each fetch the threads URL, turn
 * posts into row maps in the shared datas list behind the adapter, and switch between the loading,
 * content and empty views. The three share page, type and loadpage: a tab change resets page to 1,
 * pulling up adds pages up to 10, and loadpage lets the back button skip one tab-change load.
 */
package cn.veltavik.forum.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PostListAdapter;
import cn.veltavik.forum.bean.Post;
import cn.veltavik.forum.bean.PostCache;
import cn.veltavik.forum.ui.activity.ForumActivity;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;
import cn.veltavik.forum.widget.PullToRefreshBase;
import cn.veltavik.forum.widget.PullToRefreshListView;
import cn.veltavik.forum.widget.XButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

/**
 * Fragment that must be hosted by ForumActivity, which it casts to and calls for posting, opening
 * threads and showing the forum list.
 */
public class PostFragment extends Fragment {

    /**
     * Null until the first updateList, which builds a new adapter on each call; loadmore and
     * refresh only notify the current one.
     */
    private PostListAdapter adapter;
    private SSSCApplication application;
    private RadioButton all;
    private XButton back;
    private RadioButton product;
    private RadioButton heightline;
    private ForumActivity context;
    private String TAG = "flow";
    private RadioGroup select;
    /**
     * Set by the host before onSelfResume, which calls length() on it, so it must be non-null by
     * then; names longer than 8 characters are cut there.
     */
    public String forumname;
    /**
     * 0 means no forum is set, so onCreateView builds the views without loading anything.
     */
    public long forumid = 0;
    private ListView listView;
    private FrameLayout loading;
    private RelativeLayout relativeLayout;
    private View root_content, root_refresh;
    private PullToRefreshListView postListView;
    /**
     * Row maps keyed subject, author, time, postid, reply and pic, shared with the adapter; rows
     * are added, cleared and replaced on the UI thread.
     */
    private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

    /**
     * Holds the latest PageLoad so onSelfPause can cancel it; each load makes a new instance
     * because an AsyncTask can be executed only once.
     */
    private PageLoad load = new PageLoad();
    /**
     * Last page fetched: the listener and the refresh runnable reset it to 1, and loadmore
     * increments it before each fetch.
     */
    private int page = 1;
    /**
     * Tab code sent as the type parameter by refresh and loadmore: 0 all, 1 highlight, 2 product.
     */
    private int type = 0;
    /**
     * Normally true; false makes the checked-change listener skip exactly one event and set it
     * back to true.
     */
    private boolean loadpage = true;
    private TextView topText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Throws ClassCastException if the host activity is not a ForumActivity.
        context = (ForumActivity) getActivity();
        application = (SSSCApplication) context.getApplication();

        View view = inflater.inflate(R.layout.post_fragment, null);

        XButton post = (XButton) view.findViewById(R.id.post_post);
        post.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.post(v);
            }
        });


        topText = (TextView) view.findViewById(R.id.toptext);

        root_content = view.findViewById(R.id.root_content);
        root_refresh = view.findViewById(R.id.root_refresh);
        // The empty or offline panel stays hidden until a load ends with no rows.
        root_refresh.setVisibility(View.GONE);

        select = (RadioGroup) view.findViewById(R.id.top_select);
        all = (RadioButton) view.findViewById(R.id.all);
        heightline = (RadioButton) view.findViewById(R.id.heighlight);
        product = (RadioButton) view.findViewById(R.id.product);

        all.setBackgroundResource(R.drawable.radiobutton_left_1);
        heightline.setBackgroundResource(R.drawable.radiobutton_middle_2);
        product.setBackgroundResource(R.drawable.radiobutton_right_2);

        // Only the selected state is set here; the group's checked state is set in onSelfResume,
        // and that is what triggers the listener.
        all.setSelected(true);

        back = (XButton) view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With another tab checked, clearing this flag makes the listener swallow the
                // checked-change event of re-checking "all" below, so it only restores the tab look
                // and starts no load while the forum list is shown again. With "all" already
                // checked no event comes, and the flag stays set for the next selection.
                loadpage = all.isChecked();
                all.setSelected(true);
                all.setChecked(true);
                all.setBackgroundResource(R.drawable.radiobutton_left_1);
                all.setTextColor(getResources().getColor(android.R.color.black));
                heightline.setBackgroundResource(R.drawable.radiobutton_middle_2);
                heightline.setTextColor(getResources().getColor(android.R.color.white));
                product.setBackgroundResource(R.drawable.radiobutton_right_2);
                product.setTextColor(getResources().getColor(android.R.color.white));
                context.showForum();
            }
        });
        loading = (FrameLayout) view.findViewById(R.id.loding);
        // An empty click listener makes the overlay clickable, so taps on it are consumed and do
        // not reach the list beneath while loading.
        loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        relativeLayout = (RelativeLayout) view.findViewById(R.id.center);
        postListView = (PullToRefreshListView) view
                .findViewById(R.id.postlist);
        listView = postListView.getRefreshableView();
        postListView.setPullToRefreshEnabled(true);
        postListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs on a plain thread; the runnable sends its results back through
                // runOnUiThread.
                new Thread(refresh).start();
            }
        });
        postListView.setOnBottomRefreshListener(new PullToRefreshBase.OnBottomRefreshListener() {
            @Override
            public void onRefresh() {
                // Same for the next page, which loadmore appends instead of replacing.
                new Thread(loadmore).start();
            }
        });
        // 刷新时禁止滚动
        postListView.setDisableScrollingWhileRefreshing(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Each row is a map from datas; "postid" holds the thread id and "subject" the
                // title passed on to open the thread.
                Map<String, Object> map = (Map<String, Object>)adapter.getItem(position);
                // Converting through toString accepts the numeric tid stored by the row builders.
                long tid=Long.valueOf(map.get("postid").toString());
                String name=map.get("subject").toString();
                context.startPostActivity(tid,name);
            }
        });
        loading.setVisibility(View.GONE);

        select.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!loadpage) {
                    loadpage = true;
                    return;
                }
                // A tab change starts that tab from an empty list and page 1.
                page = 1;
                datas.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each case gives the checked tab its _1 drawable and black text, gives the others
                // _2 and white, then starts a fresh PageLoad with that tab's code and shows the
                // overlay.
                switch (checkedId) {
                    case R.id.all:
                        all.setBackgroundResource(R.drawable.radiobutton_left_1);
                        all.setTextColor(getResources().getColor(
                                android.R.color.black));
                        heightline
                                .setBackgroundResource(R.drawable.radiobutton_middle_2);
                        heightline.setTextColor(getResources().getColor(
                                android.R.color.white));
                        product.setBackgroundResource(R.drawable.radiobutton_right_2);
                        product.setTextColor(getResources().getColor(
                                android.R.color.white));

                        load=new PageLoad();
                        load.execute(0);
                        type=0;
                        loading.setVisibility(View.VISIBLE);

                        break;
                    case R.id.heighlight:
                        all.setBackgroundResource(R.drawable.radiobutton_left_2);
                        all.setTextColor(getResources().getColor(
                                android.R.color.white));
                        heightline
                                .setBackgroundResource(R.drawable.radiobutton_middle_1);
                        heightline.setTextColor(getResources().getColor(
                                android.R.color.black));
                        product.setBackgroundResource(R.drawable.radiobutton_right_2);
                        product.setTextColor(getResources().getColor(
                                android.R.color.white));

                        load=new PageLoad();
                        type=1;
                        load.execute(1);
                        loading.setVisibility(View.VISIBLE);

                        break;
                    case R.id.product:

                        all.setBackgroundResource(R.drawable.radiobutton_left_2);
                        all.setTextColor(getResources().getColor(
                                android.R.color.white));
                        heightline
                                .setBackgroundResource(R.drawable.radiobutton_middle_2);
                        heightline.setTextColor(getResources().getColor(
                                android.R.color.white));
                        product.setBackgroundResource(R.drawable.radiobutton_right_1);
                        product.setTextColor(getResources().getColor(
                                android.R.color.black));

                        load=new PageLoad();
                        type=2;
                        load.execute(2);
                        loading.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        });
        if(forumid!=0){
            onSelfResume();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by the host instead of relying on onResume, and only after the views exist. It resets
     * the list and title, starts a network load, and fills rows from the cache while that load
     * runs.
     */
    public void onSelfResume(){

        datas.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        root_refresh.setVisibility(View.GONE);
        root_content.setVisibility(View.VISIBLE);
        // Example: a 10-character name keeps its first 8 characters plus "...", and an 8-character
        // name is left unchanged.
        if (forumname.length() > 8) {
            forumname = forumname.substring(0, 8) + "...";
        }
        topText.setText(forumname);
        all.setBackgroundResource(R.drawable.radiobutton_left_1);
        heightline.setBackgroundResource(R.drawable.radiobutton_middle_2);
        product.setBackgroundResource(R.drawable.radiobutton_right_2);

        load=new PageLoad();
        loading.setVisibility(View.VISIBLE);
        // Started before the cache is read, so cached rows show until onPostExecute clears datas
        // and rebuilds it from the reply.
        load.execute(0);

        // If "all" was not checked yet, this fires the listener, which clears datas and replaces
        // load with a second PageLoad for type 0.
        all.setChecked(true);
        all.setSelected(true);
        FinalDb db = FinalDb.create(getActivity());
        // PageLoad deletes this forum's rows before saving one, so get(0) reads the list it last
        // saved.
        List<PostCache> postCaches = db.findAllByWhere(PostCache.class, "fid=" + forumid);
        if (postCaches != null && postCaches.size() > 0) {
            PostCache cache = postCaches.get(0);
            List<Post> posts = JSONUtil.getPosts(cache.getValue());
            boolean hasPosts = posts != null && posts.size() != 0;
            if (hasPosts) {
                updateList(posts);
            }
        }

        // The Handler is created on the UI thread, so the focus request runs there 1000 ms later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                all.requestFocus();
            }
        }, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * cancel(true) may interrupt the running background fetch, and a cancelled AsyncTask does not
     * call onPostExecute. It reaches only the task held in load, not the refresh or loadmore
     * threads.
     */
    public void onSelfPause() {
        load.cancel(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void post(View v) {

    }

    /**
     * Starts a local PageLoad that is not kept in load, so onSelfPause cannot cancel it; checking
     * "all" here may also fire the listener and start another load.
     */
    public void refresh() {
        PageLoad load = new PageLoad();
        load.execute(0);
        root_refresh.setVisibility(View.GONE);
        root_content.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        all.setSelected(true);
        all.setChecked(true);
        all.setBackgroundResource(R.drawable.radiobutton_left_1);
        all.setTextColor(getResources().getColor(android.R.color.black));
        heightline.setBackgroundResource(R.drawable.radiobutton_middle_2);
        heightline.setTextColor(getResources().getColor(android.R.color.white));
        product.setBackgroundResource(R.drawable.radiobutton_right_2);
        product.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Appends to datas rather than replacing, so callers clear datas first when a full list is
     * meant; then sets a new adapter and picks the content or empty view from the row count.
     */
    private void updateList(List<Post> posts) {
        for (Post p : posts) {
                        /* subject, author, time, postid, reply, pic */
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("subject", p.subject);
            map.put("author", p.author);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // dateline is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
            // formatted as yyyy-MM-dd in the device's default time zone.
            map.put("time", "发布于" + sdf.format(new Date(p.dateline * 1000L)));
            map.put("postid", p.tid);
            map.put("reply", p.replies + " 回复");
            map.put("pic", p.cover);
            datas.add(map);
        }
                        /*创建适配器*/
        adapter = new PostListAdapter(getActivity(), datas,
                R.layout.postlist_item, new String[]{"subject",
                "author", "time", "postid", "reply"}, new int[]{
                R.id.text, R.id.post_name, R.id.time, R.id.postid,
                R.id.reply},0);
        postListView.getRefreshableView().setAdapter(adapter);
        loading.setVisibility(View.GONE);
        // An empty list shows the empty panel in place of the content.
        if (datas.size() == 0) {
            root_refresh.setVisibility(View.VISIBLE);
            root_content.setVisibility(View.GONE);
        } else {
            root_refresh.setVisibility(View.GONE);
            root_content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads page 1 of the tab code given as its single parameter, caches the "all" tab, and
     * rebuilds the list on the UI thread.
     */
    class PageLoad extends AsyncTask<Integer, Void, List<Post>> {
        private List<Post> posts = new ArrayList<Post>();
        private boolean run = true;

        public PageLoad() {
        }

        @Override
        protected List<Post> doInBackground(Integer... params) {
            // The page is fixed at 1 here, whatever the current page field holds.
            String[] urlparams = {"fid=" + forumid, "page=" + 1, "type=" + params[0]};
            String url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/threads", urlparams);
            String res = NetUtil.getJson(url, 0);
            // A missing reply, one shorter than 20 characters or one without a list (an error
            // object) returns null, and onPostExecute then shows the empty or offline message.
            if (res == null || res.length() < 20 || res.indexOf("[") < 0) return null;
            // The length check above ensures substring(0, 20) cannot throw.
            System.out.println(res.substring(0, 20));
            if (this.isCancelled()) {
                this.run = false;
            }
            if (res != null) {
                if (!res.equals("")) {
                    // Drops everything before the first '[', so a reply such as "ok:[{...}]"
                    // becomes "[{...}]" before parsing and caching.
                    res = res.substring(res.indexOf("["), res.length());
                    posts = JSONUtil.getPosts(res);
                    FinalDb db = FinalDb.create(application);

                    // Only a parsed "all" list is cached; deleting before saving keeps one row per
                    // forum.
                    if (posts != null && params[0] == 0) {
                        PostCache cache = new PostCache();
                        cache.setFid(forumid);
                        cache.setValue(res);
                        cache.setTime(System.currentTimeMillis());
                        db.deleteByWhere(PostCache.class, "fid=" + forumid);
                        db.save(cache);
                    }

                } else {
                    if (this.isCancelled()) {
                        this.run = false;
                    }
                }
            }
            return posts;
        }

        @Override
        protected void onPostExecute(List<Post> result) {
            super.onPostExecute(result);
            // On failure, existing rows stay visible; the empty panel appears only when datas is
            // empty.
            if (result == null) {
                loading.setVisibility(View.GONE);
                TextView textView = (TextView) root_refresh
                        .findViewById(R.id.empty);
                // The application's isConnected flag decides between the no-posts and the
                // connection-error text.
                if (application.isConnected) {
                    textView.setText("没有发现帖子！");
                } else {
                    textView.setText("网络连接异常！");
                }
                if (datas.size() == 0) {
                    root_refresh.setVisibility(View.VISIBLE);
                    root_content.setVisibility(View.GONE);
                } else {
                    root_refresh.setVisibility(View.GONE);
                    root_content.setVisibility(View.VISIBLE);
                }

            } else {
                // datas is cleared whether or not the fragment is visible, but rows are rebuilt
                // only when it is.
                datas.clear();
                if (isVisible()) {
                    // The posts field is the list doInBackground returned, so it equals result
                    // here.
                    updateList(posts);
                }
            }
        }
    }

    /**
     * Fetches the next page for the current tab on a worker thread and appends it. Each run takes
     * at least 1500 ms, and the footer indicator completes on the UI thread.
     */
    private Runnable loadmore = new Runnable() {

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            page += 1;
            // Page 10 is the last one fetched: the eleventh pull makes page 11, which only waits
            // and completes, and later pulls keep raising page without fetching.
            if (page > 10) {
                try {
                    Thread.sleep(1500);
                    // A fragment left meanwhile has no activity, and nothing to complete.
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            postListView.onRefreshComplete();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                String[] urlparams = {"fid=" + forumid, "page=" + page, "type=" + type};
                String url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/threads", urlparams);
                String res = NetUtil.getJson(url, 0);
                List<Post> posts = null;
                try {
                    // A parse failure, for example on a missing reply, is swallowed and leaves
                    // posts null, so no rows are added.
                    posts = JSONUtil.getPosts(res);
                } catch (Exception e) {
                }
                final List<Map<String, Object>> more = new ArrayList<Map<String, Object>>();
                if (datas != null && posts != null) {
                    for (Post post : posts) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("subject", post.subject);
                        map.put("author", post.author);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        map.put("time", "发布于" + sdf.format(new Date(post.dateline * 1000L)));
                        map.put("postid", post.tid);
                        map.put("reply", post.replies + " 回复");
                        map.put("pic", post.cover);
                        // The rows reach datas on the UI thread below, where the adapter is notified.
                        more.add(map);
                    }
                }
                long endTime = System.currentTimeMillis();
                // Pads the run to 1500 ms: a fetch taking 400 ms sleeps a further 1100 ms.
                if (endTime - startTime < 1500)
                    try {
                        Thread.sleep(1500 - (endTime - startTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        datas.addAll(more);
                        // Needs the adapter that updateList created; a pull before the first list
                        // is built has none.
                        adapter.notifyDataSetChanged();
                        postListView.onRefreshComplete();
                    }
                });
            }

        }
    };

    /**
     * Refetches page 1 of the current tab on a worker thread, caches the "all" tab and replaces
     * the rows. It takes at least 1500 ms, like loadmore.
     */
    private Runnable refresh = new Runnable() {

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            page = 1;
            String[] urlparams = {"fid=" + forumid, "page=" + page, "type=" + type};
            String url = URLUtil.getMD5Url("http://newapi.forum.example/bbs-app/threads", urlparams);
            String res = NetUtil.getJson(url, 0);
            List<Post> posts = JSONUtil.getPosts(res);
            PostCache cache = new PostCache();
            cache.setFid(forumid);
            cache.setValue(res);
            cache.setTime(System.currentTimeMillis());
            FinalDb db = FinalDb.create(application);
            // update only rewrites an existing row for this forum id. No row is created when none
            // exists, and the raw reply is stored without trimming before '['.
            // Only the "all" tab is cached, as in PageLoad.
            if (type == 0)
                db.update(cache, "fid=" + forumid);
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if (datas != null && posts != null) {
                for (Post post : posts) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("subject", post.subject);
                    map.put("author", post.author);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    map.put("time", "发布于" + sdf.format(new Date(post.dateline * 1000L)));
                    map.put("postid", post.tid);
                    map.put("reply", post.replies + " 回复");
                    map.put("pic", post.cover);
                    rows.add(map);
                }
            }
            // Same padding as loadmore: elapsed time under 1500 ms is topped up with sleep.
            if (System.currentTimeMillis() - startTime < 1500) {
                try {
                    Thread.sleep(1500 - (System.currentTimeMillis() - startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // When parsing gave null, the old rows are kept and only the refresh indicator
                    // is completed.
                    if (posts != null) {
                        datas.clear();
                        datas.addAll(rows);
                    }
                    adapter.notifyDataSetChanged();
                    postListView.onRefreshComplete();
                }
            });

        }
    };
}
