/*
 * Holds the picked photo rows, starts their uploads and draws them as thumbnails. Every
 * notifyDataSetChanged scans for rows still marked "0" and marks each one "1" before its
 * background upload starts, so repeated calls never send a row twice. Results come back through
 * handler.post, where the row either gets its "id" or is removed. Thumbnails are decoded once per
 * path and cached, and only path rows react to a long press.
 */
package cn.veltavik.forum.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.veltavik.forum.utils.NetUtil;
import cn.veltavik.forum.utils.SSSCApplication;
import cn.veltavik.forum.utils.URLUtil;

/**
 * Picked photos plus the "+" item (an Integer drawable id, always last). Each path row whose
 * "isupload" is "0" is uploaded once; the handler gets what=0 with the image id, what=2 when the
 * upload failed (the row is dropped), and what=1 with the id when a long press removes a photo.
 */
public class PhotoAdapter extends MapAdapter {
	private static final String UPLOAD_URL = "http://newapi.forum.example/bbs-app/upload-image";
	private List<Map<String, Object>> photos;
	private Handler handler;
	/**
	 * Keyed by file path; entries are added here and never removed, so each successfully decoded
	 * path is read from disk only once.
	 */
	private Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public PhotoAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to,
			Handler handler, int mode) {
		super(context, data, resource, from, to);
		this.photos = data;
		this.handler = handler;
	}

	@Override
	public void notifyDataSetChanged() {
		for (Map<String, Object> row : photos) {
			// The Integer "+" row and rows already marked "1" are skipped.
			if (row.get("image") instanceof String && "0".equals(row.get("isupload"))) {
				row.put("isupload", "1");
				upload(row);
			}
		}
		super.notifyDataSetChanged();
	}

	private void upload(final Map<String, Object> row) {
		final String path = (String) row.get("image");
		final long uid = ((SSSCApplication) context.getApplicationContext()).user.uid;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String res = NetUtil.upload(URLUtil.getMD5Url(UPLOAD_URL, new String[] { "logined_uid=" + uid }), path);
				String id = null;
				try {
					JSONObject object = new JSONObject(res);
					// Any response other than is_succeed 1, including unparsable or null text,
					// leaves id null and is treated as a failure.
					if (object.getInt("is_succeed") == 1) {
						id = object.getString("id");
					}
				} catch (Exception e) {
				}
				final String imageId = id;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The row may have been removed by a long press while uploading; its
						// result is then ignored and no message is sent.
						if (!photos.contains(row)) {
							return;
						}
						if (imageId != null) {
							row.put("id", imageId);
							handler.obtainMessage(0, imageId).sendToTarget();
						} else {
							photos.remove(row);
							notifyDataSetChanged();
							handler.obtainMessage(2).sendToTarget();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are not reused: only photo rows take a long press.
		View view = inflater.inflate(resource, parent, false);
		final Map<String, Object> row = photos.get(position);
		Object image = row.get(from[0]);
		ImageView imageView = (ImageView) view.findViewById(to[0]);
		if (image instanceof Integer) {
			imageView.setImageResource((Integer) image);
			return view;
		}
		imageView.setImageBitmap(thumb((String) image));
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				photos.remove(row);
				notifyDataSetChanged();
				// what=1 is sent only for photos whose upload already returned an id. A photo
				// removed mid-upload sends nothing here, and its later result is dropped at the
				// contains check.
				if (row.get("id") != null) {
					handler.obtainMessage(1, row.get("id")).sendToTarget();
				}
				return true;
			}
		});
		return view;
	}

	private Bitmap thumb(String path) {
		Bitmap bitmap = thumbs.get(path);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Aims at about 200 px on the longer side: a 4000 x 3000 image gives inSampleSize 4000
			// / 200 = 20, while any image under 400 px on its longer side, or an unreadable file,
			// gives 1.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 200);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			thumbs.put(path, bitmap);
		}
		return bitmap;
	}
}
