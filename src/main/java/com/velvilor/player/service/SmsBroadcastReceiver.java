/*
 * Pauses playback on any broadcast it receives, without looking at the intent.
 */
package com.velvilor.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * One shared instance, so registering and unregistering can use the same receiver object.
     */
    private static final SmsBroadcastReceiver instance = new SmsBroadcastReceiver();

    public static BroadcastReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.pause();
    }

}
