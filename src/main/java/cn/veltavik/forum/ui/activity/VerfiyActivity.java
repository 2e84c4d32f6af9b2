/*
 * Shows a fixed layout; the back control or the back key finishes it with out_from_bottom as the
 * exit animation and no enter animation.
 */
package cn.veltavik.forum.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.veltavik.forum.R;

public class VerfiyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ver_layout);
	}

	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.out_from_bottom);
	}
}
