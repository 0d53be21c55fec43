/*
 * Reports which account uses the app on which device. run queues updateStats on the UI thread,
 * which posts the login and device name to app/acc with a handler that ignores the reply.
 */
package com.velvilor.player.activities;

import com.loopj.android.http.RequestParams;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.utils.AppUtils;

import java.util.HashMap;

public class UsageStatsUpdater implements Runnable {
    private VelvilorBaseActivity context;

    public UsageStatsUpdater(VelvilorBaseActivity context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.runOnUiThread(this::updateStats);
    }

    private void updateStats() {
        HashMap<String, String> params = new HashMap<>();

        // The stored credentials' user is preferred, and the e-mail is used only when
        // getCredentials returns null.
        String login = AppUtils.getCredentials() != null ? AppUtils.getCredentials().user : AppUtils.getEmail();
        String deviceName = AppUtils.getDeviceName();

        params.put("name", login);
        params.put("dev", deviceName);
        RequestParams requestParams = new RequestParams(params);
        HttpUtils.post("app/acc", requestParams, new NoopHttpResponseHandler(context), context.getAppDelegate());
    }
}
