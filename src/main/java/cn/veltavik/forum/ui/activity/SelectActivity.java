/*
 * Lets the user pick one forum board, either from the most-used entries in the local History table
 * or from an expandable tree of forum groups fetched from the server, and returns the chosen fid
 * and name with result code 100. PageLoad reads and sorts the history and builds the group and
 * child rows off the main thread, then builds both adapters in onPostExecute. Each adapter's
 * selection listener writes the shared fid and name fields, which the OK button reads, and passes
 * an empty id to the other adapter. The expandable list's height is set by hand to fit its rows,
 * and it is recomputed on every group click.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;
import cn.veltavik.forum.adapter.CommonListAdapter;
import cn.veltavik.forum.adapter.ForumListAdapter;
import cn.veltavik.forum.bean.Forum;
import cn.veltavik.forum.bean.History;
import cn.veltavik.forum.utils.JSONUtil;
import cn.veltavik.forum.utils.NetUtil;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class SelectActivity extends Activity{
	private ForumListAdapter expandableListAdapter;
	private ExpandableListView allListView;
	private View commonforum;
	private ListView commonforumList;
	private CommonListAdapter adapter;
	/**
	 * An empty fid means nothing has been picked yet, which the OK handler tests for; fid and name
	 * are only written by the two selection listeners.
	 */
	private String fid="";
	private String name="";
	private TextView textView;
	private TextView ok;
	protected void onResume() {
		super.onResume();
		// Page timing starts here and is closed by recordPageEnd in onPause.
		MiStatInterface.recordPageStart(this, "select");
	}
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_fragment);
		textView=(TextView) findViewById(R.id.toptext);
		ok=(TextView) findViewById(R.id.forum_post);
		textView.setText("版块选择");
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				// With no selection the user gets a dialog and the activity stays open, with no
				// result set.
				if(fid.equals("")){
					AlertDialog dialog = new AlertDialog.Builder(SelectActivity.this)
						.setTitle("提示")
						.setMessage("请选择版块分类")
						.setNegativeButton("确定", null)
						.create();
					dialog.show();
				}else{
					i.putExtra("fid", fid);
					i.putExtra("name", name);
					setResult(100, i);
					finish();
				}
			}
		});
		commonforum=findViewById(R.id.commonforum);
		commonforumList=(ListView) findViewById(R.id.commonforum_list);
		allListView=(ExpandableListView) findViewById(R.id.allforum_list);
		allListView.setGroupIndicator(null);
		commonforumList.setSelector(new ColorDrawable(getResources().getColor(	android.R.color.transparent)));
		commonforumList.setCacheColorHint(getResources()
		        .getColor(	android.R.color.transparent));
		allListView.setSelector(new ColorDrawable(getResources().getColor(	android.R.color.transparent)));
		allListView.setCacheColorHint(getResources()
		        .getColor(	android.R.color.transparent));
		// Left empty: picks in this list reach the activity through the adapter's select-change
		// listener instead.
		commonforumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
			}
		});
		allListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming move events stops the tree from scrolling itself; its height is set to
				// fit every visible row, so it has nothing to scroll internally.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		allListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
            public void onGroupExpand(int groupPosition) {
				// Expanding one group collapses every other group, so at most one is open; the
				// height calculation below counts children only for the clicked group and relies
				// on this.
				for (int j = 0; j < allListView.getExpandableListAdapter().getGroupCount(); j++) {
					if(groupPosition != j){
						allListView.collapseGroup(j);
					}
				}
            }
		});
		allListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,	int groupPosition, long id) {
				// The click listener runs before the default expand or collapse, since it returns
				// false to let that happen. isGroupExpanded therefore still shows the state from
				// before the click.
				setListViewHeightBasedOnChildren(allListView,groupPosition);
				return false;
			}
		});
		allListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) expandableListAdapter.getChild(groupPosition,childPosition);
				Long.valueOf(map.get("id").toString());
				return false;
			}
		});
		// Both adapters stay null until PageLoad finishes; the height methods return early in that
		// case.
		new PageLoad().execute();
	}
	/**
	 * Sums each row's natural height plus one divider between each pair of rows. For example, 3
	 * rows of 40px with a 2px divider give 120 + 2*2 = 124. It is only called after the history
	 * adapter has been filled from a non-empty list.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		CommonListAdapter listAdapter = (CommonListAdapter) listView.getAdapter(); 
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports the height
			// its content needs.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
    private void setListViewHeightBasedOnChildren(ExpandableListView listView,int position){ 
		// Reads the field rather than listView.getAdapter(), because an ExpandableListView hands
		// back a wrapping ListAdapter there, not the ForumListAdapter.
		ForumListAdapter listAdapter = expandableListAdapter; 
		if (expandableListAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int childheight=0;
		int len = expandableListAdapter.getGroupCount();
		for (int i = 0; i < len; i++) {
		   View listItem = listAdapter.getGroupView(i, false, null, listView);
		   listItem.measure(0, 0);
		    // the clicked group is about to expand, so its children count too
		    if(position==i&&!listView.isGroupExpanded(i)) {
		    	if(position>-1&&listAdapter.getChildrenCount(position)>0){
		    		for(int j=0;j<listAdapter.getChildrenCount(position);j++){
		    			View listchild = listAdapter.getChildView(position, j, false, null, listView);
		    			listchild.measure(0, 0);
		    			childheight=childheight+listchild.getMeasuredHeight();
		    		}
		    	}
		    	// Only one index can equal position, so childheight is filled and added at most
		    	// once.
		    	totalHeight+=childheight;
		    }
		    totalHeight += listItem.getMeasuredHeight();
		}
		// If the clicked group is already open it is about to collapse, so neither its children
		// nor their dividers are counted. A position of -1 counts the headers only.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		
		// For example, 4 headers of 50px, an opening group with 3 children of 40px and a 2px
		// divider give 200 + 120 + 2*6 = 332.
		params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1
				+ (position > -1 && !listView.isGroupExpanded(position) ? listAdapter.getChildrenCount(position) : 0)));
		listView.setLayoutParams(params);
	}
/**
 * data holds one map per group, and child holds that group's child rows at the same index; the
 * ForumListAdapter pairs them by position.
 */
class PageLoad extends AsyncTask<Void, Void, Void>{
		private List<Map<String, Object>> data=new ArrayList<Map<String, Object>>();
		private List<List<Map<String, Object>>> child=new ArrayList<List<Map<String, Object>>>();
		private String[] names;
		private boolean history=false;
		private List<History> histories=null;
		@Override
		protected Void doInBackground(Void... params) {
			// The History rows come from the local FinalDb store and are read here, off the main
			// thread.
			FinalDb fd=FinalDb.create(SelectActivity.this);
			histories=fd.findAll(History.class);
			Collections.sort(histories, new Comparator<History>() {
				@Override
				public int compare(History lhs, History rhs) {
					// Sorts by count in descending order, so with counts 3 and 7 the 7 entry comes
					// first.
					return rhs.count-lhs.count;
				}
			});
			if(histories.size()>0){
				history=true;
			}
			String res=NetUtil.getJson("http://api.forum.example/bbs-app/forums?token=YOUR_API_TOKEN",0);
			// Everything before the first '[' is dropped. Without one (no network, an error page)
			// the whole reply is parsed, which gives no forums.
			ArrayList<Forum> list=(ArrayList<Forum>) JSONUtil.getForums(res.substring(Math.max(0, res.indexOf("[")),res.length()), null);
			names=new String[list.size()];
			for(int i=0;i<list.size();i++){
				Forum f=list.get(i);
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("name",f.name);
				// Ids are stored as strings so the adapter binds them to R.id.forumid as text.
				map.put("id",f.fid+"");
				List<Map<String, Object>> datachild=new ArrayList<Map<String, Object>>();
				for(Forum fc:f.forums){
					Map<String, Object> mapchild=new HashMap<String, Object>();
					mapchild.put("name", fc.name);
					mapchild.put("id",fc.fid+"");
					datachild.add(mapchild);
				}
				child.add(datachild);
				data.add(map);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, which is why the views are only touched here.
			if(history){
				List<HashMap<String, Object>> historyData=new ArrayList<HashMap<String,Object>>();
				if(histories.size()>10){
					// Keeps the ten highest counts; subList is a view over the sorted list.
					histories=histories.subList(0, 10);
				}
				for(History h:histories){
					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("name", h.name);
					// History rows use the key "fid", not "id", and the key array below binds that
					// key.
					map.put("fid", h.fid);
					map.put("tid", h.tid);
					historyData.add(map);
				}
				adapter=new CommonListAdapter(SelectActivity.this,
						historyData, R.layout.select_forum_list_item,
						new String[] { "name", "fid" }, new int[] {
								R.id.text, R.id.forumid }, true);
				adapter.setOnSelectChangeLisener(new ForumListAdapter.OnSelectChangeLisener() {
					@Override
					public void OnSelectChange(String fid_selected,String name) {
						// Picking a recent entry passes an empty id to the tree adapter before
						// storing the new choice.
						expandableListAdapter.setSelectedID("");
						SelectActivity.this.fid=fid_selected;
						SelectActivity.this.name=name;
					}
				});
				commonforumList.setAdapter(adapter);
				commonforum.setVisibility(View.VISIBLE);
				setListViewHeightBasedOnChildren(commonforumList);
			}else{
				commonforum.setVisibility(View.GONE);
			}
			expandableListAdapter=new ForumListAdapter(SelectActivity.this,
					data, R.layout.select_forum_list_group,
					new String[]{"name","id"},
					new int[]{R.id.text,R.id.forumid},
					child, R.layout.select_forum_list_item,
					new String[]{"name","id"},
					new int[]{R.id.text,R.id.forumid},true
			);
			expandableListAdapter.setOnSelectChangeLisener(new ForumListAdapter.OnSelectChangeLisener() {
				@Override
				public void OnSelectChange(String fid_selected,String name) {
					// The history adapter is null when there was no history, so it is checked
					// first.
					if(adapter!=null)
						adapter.setFidselected("");
					SelectActivity.this.fid=fid_selected;
					SelectActivity.this.name=name;
				}
			});
			allListView.setAdapter(expandableListAdapter);
			super.onPostExecute(result);
			// Passing -1 sizes the tree to its group headers only, since no group is open yet.
			setListViewHeightBasedOnChildren(allListView,-1);
		}
	}
}
