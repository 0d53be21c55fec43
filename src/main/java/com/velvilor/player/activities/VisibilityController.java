/*
 * Contract that SwiperDelegate uses to check whether swipes are enabled, to read the current
 * visibility and to hide or show the swiped view.
 */
package com.velvilor.player.activities;

public interface VisibilityController {

    void hide();

    void show();

    boolean isVisible();

    boolean enabled();
}
