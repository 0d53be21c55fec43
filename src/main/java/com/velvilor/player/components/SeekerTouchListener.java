/*
 * Turns touch into hold-to-seek. A press starts a new SeekerRunnable on its own thread after
 * stopping any earlier one, and release or cancel stops it.
 */
package com.velvilor.player.components;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SeekerTouchListener implements View.OnTouchListener {
    private SeekerDelegate delegate;
    private SeekerRunnable seeker;

    public SeekerTouchListener(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    private void stopSeeker() {
        if (seeker != null) {
            seeker.stop();
            seeker = null;
        }
    }

    private void startSeeker() {
        stopSeeker();
        seeker = new SeekerRunnable(delegate);
        new Thread(seeker).start();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.i("velvilor", "" + motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            stopSeeker();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            startSeeker();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
