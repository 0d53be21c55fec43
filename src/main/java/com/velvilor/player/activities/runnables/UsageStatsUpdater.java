/*
 * Reports which user is active on which device. Each run moves to the UI thread and posts the
 * stored user name and this device's name to the app/acc path. Only the shared handler's logging
 * and error toast deal with the reply.
 */
package com.velvilor.player.activities.runnables;

import android.app.Activity;

import com.loopj.android.http.RequestParams;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.utils.HttpUtils;
import com.velvilor.player.utils.VelviLorUtils;

import java.util.HashMap;

public class UsageStatsUpdater implements Runnable {
    private Activity context;

    public UsageStatsUpdater(Activity c) {
        context = c;
    }

    @Override
    public void run() {
        // Any thread can run this, because the call moves the HTTP request onto the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStats();
            }
        });

    }

    private void updateStats() {

        // The server receives the user under key name and the device under key dev.
        HashMap<String, String> params = new HashMap<String, String>();
        String user = VelviLorUtils.getCredentials().user;
        String this_device = VelviLorUtils.getDeviceName();
        params.put("name", user);
        params.put("dev", this_device);
        RequestParams postParams = new RequestParams(params);
        HttpUtils.post("app/acc", postParams, new NoopHttpResponseHandler(context));
    }

}
