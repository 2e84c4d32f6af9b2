/*
 * Runs a guide pager of three inflated pages with a row of dot indicators kept in step with the
 * current page. Pages are created once in onCreate, and the PagerAdapter adds and removes those
 * same view objects. Only the last page's start button leaves the guide: opened with extra "set"
 * equal to 1 it just finishes, otherwise it records Properties.WELCOME as 1 and opens Main2.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.veltavik.forum.Main2;
import cn.veltavik.forum.R;
import cn.veltavik.forum.utils.AnimationUtil;
import cn.veltavik.forum.utils.Properties;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

	private final List<View> pages = new ArrayList<View>();
	private ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		int[] layouts = { R.layout.item01, R.layout.item02, R.layout.item03 };
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		dots = new ImageView[layouts.length];
		for (int i = 0; i < layouts.length; i++) {
			// Inflated without a parent so the pager can attach and detach each page as it
			// scrolls.
			pages.add(getLayoutInflater().inflate(layouts[i], null));
			dots[i] = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(8, 0, 8, 0);
			group.addView(dots[i], lp);
		}
		// Marks the first dot before any swipe, since onPageSelected fires only on a change of
		// page.
		select(0);
		pages.get(layouts.length - 1).findViewById(R.id.start)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						start();
					}
				});
		ViewPager pager = (ViewPager) findViewById(R.id.guidePages);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page views themselves serve as the keys that instantiateItem returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
	}

	private void select(int position) {
		for (int i = 0; i < dots.length; i++)
			dots[i].setImageResource(i == position ? R.drawable.page_indicator_focused
					: R.drawable.page_indicator);
	}

	private void start() {
		if (getIntent().getIntExtra("set", 0) == 1) {
			finish();
			AnimationUtil.back(this);
			return;
		}
		// Written only on the normal path, never when the guide is reopened with "set" equal to 1.
		Properties.getInstance(this).setIntProperty(Properties.WELCOME, 1);
		startActivity(new Intent(this, Main2.class));
		AnimationUtil.next(this);
		finish();
	}
}
