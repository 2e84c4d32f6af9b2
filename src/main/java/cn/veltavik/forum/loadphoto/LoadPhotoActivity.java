/*
 * Lets the user pick images from the device's media store, browsing by album. onCreate reads every
 * image path with its bucket name, newest modified first, groups the paths into buckets in that
 * order, and builds one Album per bucket with its newest image as the cover. Tapping an album
 * swaps the album list for a grid of that bucket, and tapping a cell toggles its path in selected.
 * OK returns the selected paths under "photos", and back leaves the grid before it leaves the
 * activity.
 */
package cn.veltavik.forum.loadphoto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.veltavik.forum.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoadPhotoActivity extends Activity {

	/**
	 * LinkedHashMap keeps buckets in first-seen order, and because the query is sorted by date,
	 * the album holding the newest image comes first.
	 */
	private final Map<String, List<String>> buckets = new LinkedHashMap<String, List<String>>();
	private final List<Album> albums = new ArrayList<Album>();
	/**
	 * Refers to the chosen bucket's own list rather than a copy; it stays empty until an album is
	 * tapped, so the grid starts empty.
	 */
	private List<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private ListView albumList;
	private GridView grid;
	private TextView top, ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadphotomain);
		top = (TextView) findViewById(R.id.toptext);
		ok = (TextView) findViewById(R.id.ok);
		albumList = (ListView) findViewById(R.id.list);
		grid = (GridView) findViewById(R.id.gridView);
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(1);
				if (!buckets.containsKey(name))
					buckets.put(name, new ArrayList<String>());
				buckets.get(name).add(c.getString(0));
			}
			c.close();
		}
		for (Map.Entry<String, List<String>> e : buckets.entrySet()) {
			Album a = new Album();
			a.mName = e.getKey();
			// A bucket is created only together with its first path, so get(0) always has an
			// element.
			a.mCoverUrl = e.getValue().get(0);
			a.mNum = String.valueOf(e.getValue().size());
			albums.add(a);
		}
		albumList.setAdapter(new BaseAdapter() {
			public int getCount() {
				return albums.size();
			}

			public Object getItem(int position) {
				return albums.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = getLayoutInflater().inflate(R.layout.album_list_item, parent, false);
				Album a = albums.get(position);
				ImageLoader.getInstance().displayImage("file://" + a.mCoverUrl,
						(ImageView) view.findViewById(R.id.album_cover));
				((TextView) view.findViewById(R.id.album_name)).setText(a.mName);
				((TextView) view.findViewById(R.id.album_num)).setText("(" + a.mNum + ")");
				return view;
			}
		});
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				images = buckets.get(albums.get(position).mName);
				top.setText(albums.get(position).mName);
				// The grid adapter reads images on every call, so switching albums only needs the
				// reassignment and this notify.
				gridAdapter.notifyDataSetChanged();
				albumList.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
			}
		});
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (!selected.remove(path))
					selected.add(path);
				// The label carries the count once anything is picked, for example "(3)" after
				// three picks, and is shown bare when the selection is empty.
				ok.setText(selected.isEmpty() ? "确定" : "确定(" + selected.size() + ")");
				gridAdapter.notifyDataSetChanged();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("photos", selected);
				// A caller that passes "newpost" gets that int back as the result code (500 if the
				// extra holds no int); any other caller gets RESULT_OK.
				setResult(getIntent().hasExtra("newpost") ? getIntent().getIntExtra("newpost", 500)
						: RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Built as a field initializer, so it already exists when onCreate sets it on the grid and
	 * when the album click handler notifies it.
	 */
	private final BaseAdapter gridAdapter = new BaseAdapter() {
		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ImageView iv = (ImageView) view;
			if (iv == null) {
				iv = new ImageView(LoadPhotoActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDisplayMetrics().widthPixels / 3));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = images.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, iv);
			// The tint is set or cleared on every bind, because a recycled cell may still carry
			// the previous path's tint.
			if (selected.contains(path))
				iv.setColorFilter(Color.argb(120, 0, 120, 255));
			else
				iv.clearColorFilter();
			return iv;
		}
	};

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (grid.getVisibility() == View.VISIBLE) {
			grid.setVisibility(View.GONE);
			albumList.setVisibility(View.VISIBLE);
			top.setText("相册");
			return;
		}
		finish();
	}
}
