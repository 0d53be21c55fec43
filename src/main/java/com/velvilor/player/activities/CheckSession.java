/*
 * On the activity's UI thread, this runnable requests "app/dup". When the response body parses as
 * boolean true, it clears the stored credentials and opens LoginActivity. Boolean.parseBoolean
 * ignores case, and any other body reads as false and is ignored.
 */
package com.velvilor.player.activities;

import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

public class CheckSession implements Runnable {
    VelvilorBaseActivity context;

    public CheckSession(VelvilorBaseActivity context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.runOnUiThread(() -> {
            NoopHttpResponseHandler rh = new NoopHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (Boolean.parseBoolean(new String(responseBody))) {
                        AppUtils.clearStoredCredentialsAndLogin(context, true, LoginActivity.class);
                    }
                }
            };
            HttpUtils.get("app/dup", null, rh, context.getAppDelegate());
        });
    }
}
