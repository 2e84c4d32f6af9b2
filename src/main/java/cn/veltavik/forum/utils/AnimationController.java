/*
 * Both slides move the view only horizontally, by one full width of the view itself, after an
 * optional start delay. slideIn makes the view visible before animating; slideOut hides it only
 * once the animation ends.
 */
package cn.veltavik.forum.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view in from, or out to, its right edge.
 */
public class AnimationController {

    public void slideIn(View view, long durationMillis, long delayMillis) {
        view.setVisibility(View.VISIBLE);
        // fromX 1 means the view starts one of its own widths to the right and ends in its
        // laid-out place.
        view.startAnimation(slide(1f, 0f, durationMillis, delayMillis));
    }

    public void slideOut(final View view, long durationMillis, long delayMillis) {
        Animation animation = slide(0f, 1f, durationMillis, delayMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation never moves the view itself, so without GONE the view would
                // snap back into place when the slide finishes.
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    private Animation slide(float fromX, float toX, long durationMillis, long delayMillis) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(durationMillis);
        animation.setStartOffset(delayMillis);
        return animation;
    }
}
