/*
 * Pauses playback when a call starts ringing. Other call states, including off-hook, are ignored.
 */
package com.velvilor.player.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            Utils.pause();
        }
    }
}
