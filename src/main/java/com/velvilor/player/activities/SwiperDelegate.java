/*
 * Turns a horizontal swipe on a view into a slide-out or slide-in animation, while a
 * VisibilityController decides whether swipes count and performs the hide and show. Thresholds
 * come from the display size captured in the constructor: 20% of the width and 15% of the height,
 * so a 1920x1080 screen gives 384 px and 162 px. delegate records the ACTION_DOWN point and judges
 * the swipe on ACTION_UP, then calls act, which callers may also use directly.
 */
package com.velvilor.player.activities;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import static java.lang.Math.abs;

public class SwiperDelegate {

    private static final int ANIMATION_DURATION = 200;

    private VisibilityController controller;
    private View view;

    /**
     * The size is read once, so a later rotation or resize keeps the old thresholds and slide
     * distances.
     */
    private int HORIZONTAL_SIZE;
    private int VERTICAL_SIZE;

    private float HORIZONTAL_SWIPE_THRESHOLD;
    private float VERTICAL_SWIPE_THRESHOLD;

    private static final float HORIZ_RATIO = 0.20f;
    private static final float VERT_RATIO = 0.15f;

    private int xStart;
    private int yStart;

    public SwiperDelegate(Activity context, View view, VisibilityController controller) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        HORIZONTAL_SIZE = size.x;
        VERTICAL_SIZE = size.y;

        HORIZONTAL_SWIPE_THRESHOLD = HORIZONTAL_SIZE * HORIZ_RATIO;
        VERTICAL_SWIPE_THRESHOLD = VERTICAL_SIZE * VERT_RATIO;

        setProperties(view, controller);
    }

    /**
     * Lets one delegate serve another view and controller while keeping its thresholds.
     */
    public void setProperties(View view, VisibilityController controller) {
        this.view = view;
        this.controller = controller;
    }

    public boolean delegate(MotionEvent motionEvent) {
        boolean ret = false;

        // While the controller is disabled, even ACTION_DOWN is not recorded, so a swipe that
        // starts before enabling uses a stale start point.
        if (controller.enabled()) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                xStart = (int) motionEvent.getX();
                yStart = (int) motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int xEnd = (int) motionEvent.getX();
                int yEnd = (int) motionEvent.getY();

                // The move must go farther than the horizontal threshold and stay within the
                // vertical one, and both comparisons are strict. Moving right (positive dx) gives
                // positive = true.
                if (abs(xEnd - xStart) > HORIZONTAL_SWIPE_THRESHOLD && abs(yEnd - yStart) < VERTICAL_SWIPE_THRESHOLD) {
                    act(xEnd - xStart > 0, null);
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void act(boolean positive, final Runnable animationEndCallback) {

        final boolean showing = controller.isVisible();

        int sign;
        if (positive) {
            sign = 1;
        } else {
            sign = -1;
        }

        float dy = 0;
        TranslateAnimation animation;
        if (showing) {
            // A visible view slides one full screen width in the swipe direction. A hidden view
            // enters from the opposite side and stops at 0. dy is 0, so there is no vertical
            // movement.
            animation = new TranslateAnimation(0, HORIZONTAL_SIZE * sign, 0, VERTICAL_SIZE * dy);
        } else {
            animation = new TranslateAnimation(-HORIZONTAL_SIZE * sign, 0, -VERTICAL_SIZE * dy, 0);
        }

        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown at the start so it is visible while it slides in.
                if (!showing) controller.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (showing) {
                    // Hiding waits until the slide-out ends. The callback runs only on this hiding
                    // path.
                    controller.hide();
                    if (animationEndCallback != null) {
                        animationEndCallback.run();
                    }
                }
            }
        });

        view.startAnimation(animation);
    }
}
