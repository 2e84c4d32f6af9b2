/*
 * Shows a list of apps parsed from a JSON string held in the code. onCreate covers the list with a
 * mask and starts PageLoad. Its background step parses the string into App objects, and its
 * UI-thread step turns each App into a map, binds the maps through AppAdapter and hides the mask.
 * onResume and onPause bracket the page with statistics start and end calls.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.AppAdapter;
import cn.veltavik.forum.bean.App;
import cn.veltavik.forum.utils.JSONUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplistActivity extends Activity {

    private View back, mask;
    private List<Map<String, Object>> data;
    private AppAdapter adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applist_layout);
        list = (ListView) findViewById(R.id.list);
        mask = findViewById(R.id.mask);
        // The mask stays up until onPostExecute hides it, covering the list while parsing runs.
        mask.setVisibility(View.VISIBLE);
        new PageLoad().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(ApplistActivity.this, "applist");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd(); //放在每一个onPause的最后一行
    }

    class PageLoad extends AsyncTask<Void, Void, Void> {
        private List<App> lists;

        @Override
        protected Void doInBackground(Void... params) {
            // Parsing runs off the UI thread; the result waits in lists until onPostExecute reads
            // it on the UI thread.
            String res = "[{'name':'微信','icon':2130837887,'url':'http://gdown.baidu.com/data/wisegame/2072ac9b5ed7dcf0/WeChat_380.apk'},{'name':'QQ','icon':2130837695,'url':'http://gdown.baidu.com/data/wisegame/b171d56b3df67755/QQ_110.apk'},{'name':'新浪微博','icon':2130837749,'url':'http://gdown.baidu.com/data/wisegame/f19d301442ef2260/weibo_935.apk'},{'name':'腾讯微博','icon':2130837883,'url':'http://gdown.baidu.com/data/wisegame/be4c801afa43e37c/tengxunweibo_66.apk'}]";
            lists = JSONUtil.getApps(res);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the ListView was not found, nothing is bound and the mask stays visible.
            if (null != list) {

                // data is cleared rather than replaced, so an adapter built on an earlier run
                // still points at the same list.
                if (data == null) {
                    data = new ArrayList<Map<String, Object>>();
                } else {
                    data.clear();
                }

                for (App app : lists) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", app.name);
                    map.put("icon", app.icon);
                    map.put("url", app.url);
                    data.add(map);
                }

                // The adapter is created only once. The from array names three map keys but the to
                // array gives two view ids, so url travels in each map without a matching view id.
                if (adapter == null) {
                    adapter = new AppAdapter(ApplistActivity.this, data, R.layout.app_list_item, new String[]{"name", "icon", "url"}, new int[]{R.id.appname, R.id.appicon});
                }
                list.setAdapter(adapter);
                mask.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }
    }

    public void back(View v) {
        onBackPressed();
    }

}
