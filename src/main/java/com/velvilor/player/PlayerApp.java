/*
 * Sets up the application process. On creation it starts the log uploader and registers the
 * receiver returned by CheckIdleMode.getInstance() for screen-on and screen-off broadcasts. As the
 * AppDelegate it gives other code its context, log tag and a user agent, and a static helper
 * reports whether a connected network is active.
 */
package com.velvilor.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.velvilor.AppDelegate;
import com.velvilor.utils.AppUtils;
import com.velvilor.utils.LogUploader;

public class PlayerApp extends Application implements AppDelegate {

    @Override
    public void onCreate() {
        super.onCreate();
        LogUploader.create(this);
        // The system sends screen on and off only to receivers registered at run time.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(CheckIdleMode.getInstance(), screen);
    }

    @Override
    public String getAgent() {
        // The agent reads velvilor-<object name>: v<version>@[<manufacturer model>]api[<SDK
        // level>], rebuilt from resources and build constants on each call.
        return "velvilor-" + getString(R.string.appVersionInfoObjectName) + ": v" + getString(R.string.version)
                + "@[" + AppUtils.getDeviceName() + "]api[" + Build.VERSION.SDK_INT + "]";
    }

    @Override
    public String tag() {
        return "velvilor";
    }

    @Override
    public Context getContext() {
        return this;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case counts as
        // offline.
        return info != null && info.isConnected();
    }
}
