/*
 * A full-screen, swipeable image viewer that takes a list of image URLs and a start index from the
 * intent. Each page holds a zoomable PhotoView over a spinner, and a "n/total" counter in the top
 * text follows the selected page. ImageLoader fills each page's image, and a long press asks
 * whether to save the picture, then downloads the URL for that page. Where back leads depends on
 * the "from" extra.
 */
package cn.veltavik.forum.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.ImageLoader;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

@SuppressLint("NewApi")
public class PicshowActivity extends Activity {
	private List<String> urls;
	private int total, current;
	private ViewPager viewPager;
	private ImageLoader imageLoader;
	private TextView top;
	private int from = 0;

	@Override
	protected void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(this, "pic show");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// from defaults to 0 when the extra is missing, which sends back to Main2.
		from = this.getIntent().getIntExtra("from", 0);
		setContentView(R.layout.picshow_layout);

		// The "url" list must be present: getCount and the counter both call urls.size() without a
		// null check.
		urls = this.getIntent().getStringArrayListExtra("url");
		total = this.getIntent().getIntExtra("total", 0);
		current = this.getIntent().getIntExtra("current", 0);

		viewPager = (ViewPager) this.findViewById(R.id.pics);

		PhotoPagerAdapter adapter = new PhotoPagerAdapter();
		viewPager.setAdapter(adapter);

		viewPager.setCurrentItem(current);
		imageLoader = ImageLoader.getInstance(this);
		top = (TextView) this.findViewById(R.id.toptext);
		// The counter is 1-based and uses the list size: current 0 with five URLs shows "1/5", and
		// selecting page 3 later shows "4/5".
		top.setText(current + 1 + "/" + urls.size());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				top.setText(position + 1 + "/" + urls.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// from 1 returns to PostActivity with refresh false, from 0 to Main2, and any other value
		// does a normal back.
		if (from == 1) {
			Intent intent = new Intent(this, PostActivity.class);
			intent.putExtra("refresh", false);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		} else if (from == 0) {
			Intent intent = new Intent(this, Main2.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		}
		else {
			super.onBackPressed();
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		}
	}

	/**
	 * Pages are built and torn down by the pager. Pages that move out of its offscreen range are
	 * destroyed and later rebuilt, which asks ImageLoader for the image again.
	 */
	class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// The transparent placeholder keeps the ProgressBar in the layer below visible until
			// ImageLoader draws the image.
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			photoView.setImageDrawable(new ColorDrawable(PicshowActivity.this.getResources().getColor(android.R.color.transparent)));
			imageLoader.DisplayImage(urls.get(position), photoView, false);

			FrameLayout frame = new FrameLayout(PicshowActivity.this);
			frame.setBackgroundColor(PicshowActivity.this.getResources().getColor(android.R.color.black));

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(params);

			RelativeLayout layout = new RelativeLayout(PicshowActivity.this);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);
			ProgressBar bar = new ProgressBar(PicshowActivity.this);
			layout.addView(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			frame.addView(layout);

			// The PhotoView is added after the spinner's layout, so it sits on top and covers the
			// spinner once the image appears.
			frame.addView(photoView);
			// page index, read back when the image is saved
			photoView.setTag(184549376, Integer.valueOf(position));

			container.addView(frame);
			// The page's URL index is read back from the view's tag at click time, not from the
			// position parameter.
			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(PicshowActivity.this)
							.setTitle("保存图片")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Downloads the URL at that page's index, e.g. a long press on
									// the third page saves urls.get(2).
									imageLoader.DownloadImage(urls.get((Integer) v.getTag(184549376)));
								}
							}).setNegativeButton("取消", null).show();
					return true;
				}
			});
			// The frame itself is returned as the page key; isViewFromObject and destroyItem rely
			// on that.
			return frame;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the same frame it added to
			// the container.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
