/*
 * Builds the app's four tabs in a TabHost, each one an inflated indicator layout plus an Intent
 * that opens its activity, in the order they are added. After the tabs exist, the dot views found
 * inside the message and my indicators are handed to the application object through setDotView.
 */
package cn.veltavik.forum;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import cn.veltavik.forum.ui.activity.ForumActivity;
import cn.veltavik.forum.ui.activity.MessageActivity;
import cn.veltavik.forum.ui.activity.MyActivity;
import cn.veltavik.forum.ui.activity.SettingActivity;
import cn.veltavik.forum.utils.SSSCApplication;

public class Main2 extends TabActivity {

    public TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mains);
        mTabHost = getTabHost();
        addTab("forum", R.layout.btn_forum, ForumActivity.class);
        View msg = addTab("message", R.layout.btn_msg, MessageActivity.class);
        View my = addTab("my", R.layout.btn_my, MyActivity.class);
        addTab("setting", R.layout.btn_set, SettingActivity.class);
        ((SSSCApplication) getApplication()).setDotView(msg.findViewById(R.id.dot),
                my.findViewById(R.id.dot));
    }

    /**
     * Returns the inflated indicator so the caller can look up views inside it, such as R.id.dot;
     * the tag is what the TabHost uses to tell tabs apart.
     */
    private View addTab(String tag, int layout, Class<?> cls) {
        View indicator = getLayoutInflater().inflate(layout, null);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator)
                .setContent(new Intent(this, cls)));
        return indicator;
    }
}
