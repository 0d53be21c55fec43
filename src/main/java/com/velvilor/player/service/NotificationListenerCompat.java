/*
 * Accessibility service that pauses playback on notification state change events and ignores every
 * other event type. Interruptions need no handling.
 */
package com.velvilor.player.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class NotificationListenerCompat extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            Utils.pause();
        }
    }

    @Override
    public void onInterrupt() {

    }
}
