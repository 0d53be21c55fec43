/*
 * Pauses the shared player whenever a status bar notification is posted or the phone starts
 * ringing. Both onNotificationPosted overloads call Utils.pause, so the pause happens whichever
 * signature the system calls. onCreate registers a PhoneListener for call state changes with the
 * telephony service, and onDestroy stops it by passing that same listener with LISTEN_NONE, which
 * relies on both fields having been set in onCreate.
 */
package com.velvilor.player.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("OverrideAbstract")
public class NotificationListener2 extends NotificationListenerService
{
    private PhoneListener phoneListener;
    private TelephonyManager mTM;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        Utils.pause();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Utils.pause();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneListener();
        // Keeping the listener in a field lets onDestroy hand the same object back when it stops
        // updates.
        mTM.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTM.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
}
