/*
 * Lets the user choose properties of a filter that the caller passes in as a JSON string in the
 * "propertyres" extra. onCreate reads the top-level filter_id and turns each entry of the children
 * array into a row holding fid and name, which PropertyListAdapter then shows. ok(View) returns
 * the adapter's names and fids lists with result code 300. If a JSON error occurs, it is printed
 * and only the rows parsed before it are shown.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.PropertyListAdapter;
import cn.veltavik.forum.bean.CatgoryProperty;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPropertyActivity extends Activity{
	private TextView toptext;
	private String fid="";
	private String res;
	private ListView list;
	PropertyListAdapter adapter;
	private List<CatgoryProperty> dataPro;
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "select property");
	}
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// This comes before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_catgory);
		toptext=(TextView) findViewById(R.id.toptext);
		toptext.setText("选择属性");
		list=(ListView) findViewById(R.id.catgoryList);
		res=this.getIntent().getStringExtra("propertyres");
		try {
			JSONObject object=new JSONObject(res);
			fid=object.getString("filter_id");
			// getString returns the JSON text of an array value, so children is accepted either as
			// an array or as a string holding one.
			JSONArray array=new JSONArray(object.getString("children"));
			for(int i=0;i<array.length();i++){
				JSONObject obj=array.getJSONObject(i);
				Map<String,Object> map=new HashMap<String, Object>();
				map.put("fid", obj.getString("filter_id"));
				map.put("name", obj.getString("name"));
				data.add(map);
			}
		} catch (JSONException e) {
			// The adapter is still built after a failure, so the screen shows however many rows
			// were parsed, possibly none.
			e.printStackTrace();
		}
		adapter=new PropertyListAdapter(this,data,R.layout.select_forum_list_item, new String[]{"name","fid"}, new int[]{R.id.text,R.id.forumid});
		list.setAdapter(adapter);
	}
	public void ok(View v){
		// The names and fids lists come from PropertyListAdapter, which allows more than one pick,
		// unlike the other pickers.
		ArrayList<String> names=adapter.getNames();
		ArrayList<String> fids=adapter.getFids();
		Intent intent=new Intent();
		intent.putStringArrayListExtra("names", names);
		intent.putStringArrayListExtra("fids", fids);
		setResult(300, intent);
		this.finish();
	}
}
