/*
 * Lets the user pick one category. A worker thread fetches and parses the category list and passes
 * it through a main-thread Handler, which turns each category into a row and installs a selectable
 * CommonListAdapter. The adapter's listener stores the picked id and name, and ok(View) returns
 * them with result code 200. If nothing was picked, both extras are null.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.CommonListAdapter;
import cn.veltavik.forum.adapter.ForumListAdapter;
import cn.veltavik.forum.bean.Catgory;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.URLUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCatgoryActivity extends Activity{
	private ListView list;
	private CommonListAdapter adapter;
	/**
	 * Rows are appended each time a message arrives; the list is never cleared.
	 */
	private List<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
	private String name;
	private String id;
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "select catgory");
	}
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_catgory);
		list=(ListView) findViewById(R.id.catgoryList);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on a plain thread because it performs network I/O, which is not
				// allowed on the main thread.
				String res=NetUtil.getJson(URLUtil.getMD5Url("http://api.forum.example/bbs-app/categories", new ArrayList()),0);
				List<Catgory> catgories=JSONUtil.getCatgories(res);
				Message msg=new Message();
				msg.obj=catgories;
				// The handler field is created while the activity is constructed on the main
				// thread, so handleMessage runs there and can touch the ListView.
				handler.sendMessage(msg);
			}
		}).start();
	}
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			List<Catgory> catgories=(List<Catgory>) msg.obj;
			for(Catgory c:catgories){
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("name", c.name);
				// The category id goes under "fid" so that the shared row layout and key array
				// match those of the forum picker.
				map.put("fid", c.cid);
				data.add(map);
			}
			adapter=new CommonListAdapter(SelectCatgoryActivity.this, data, R.layout.select_forum_list_item, new String[]{"name","fid"},new int[]{R.id.text, R.id.forumid},true);
			adapter.setOnSelectChangeLisener(new ForumListAdapter.OnSelectChangeLisener() {
				@Override
				public void OnSelectChange(String fid_selected, String name) {
					SelectCatgoryActivity.this.id=fid_selected;
					SelectCatgoryActivity.this.name=name;
				}
			});
			list.setAdapter(adapter);
		};
	};
	/**
	 * Has the public void (View) shape a layout onClick attribute needs. The result code 200 and
	 * the extras "name" and "id" are what the caller receives.
	 */
	public void ok(View v){
		Intent data=new Intent();
		data.putExtra("name", name);
		data.putExtra("id", id);
		setResult(200, data);
		this.finish();	
	}
}
