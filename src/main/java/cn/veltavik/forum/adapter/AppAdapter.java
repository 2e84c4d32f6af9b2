/*
 * Binds app rows through MapAdapter, then gives each row's download button its own click listener.
 */
package cn.veltavik.forum.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import cn.veltavik.forum.R;

/** App rows: name and icon; the download button opens the row's "url" in the browser. */
public class AppAdapter extends MapAdapter {

	public AppAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The listener is replaced on every bind, so a recycled row's button opens the url of the
		// row it now shows.
		final Object url = data.get(position).get("url");
		view.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
			}
		});
		return view;
	}
}
