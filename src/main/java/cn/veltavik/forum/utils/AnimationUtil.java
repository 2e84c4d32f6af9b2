/*
 * Holds a pair of animation resource ids in static fields and applies fixed slide transitions for
 * backward and forward navigation between activities.
 */
package cn.veltavik.forum.utils;

import android.app.Activity;

import cn.veltavik.forum.R;

public class AnimationUtil {

    public static int ANIM_IN = 0;
    public static int ANIM_OUT = 0;

    public static void setAnimations(int anim_in, int anim_out) {
        ANIM_IN = anim_in;
        ANIM_OUT = anim_out;
    }

    public static void clear() {
        ANIM_IN = 0;
        ANIM_OUT = 0;
    }

    /**
     * Meant to follow finish() or startActivity(), since overridePendingTransition only affects
     * the transition that is about to run.
     */
    public static void back(Activity activity) {
        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
    }

    public static void next(Activity activity) {
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
    }
}
