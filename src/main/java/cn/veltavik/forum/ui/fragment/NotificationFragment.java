package cn.veltavik.forum.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * 通知界面 
 */
public class NotificationFragment extends Fragment {
}
