/*
 * Checks once per run whether the server reports a duplicate session. Each run moves to the UI
 * thread and sends an async GET on the app/dup path. If the trimmed response body is exactly dup,
 * stored credentials are cleared and login starts again.
 */
package com.velvilor.player.activities.runnables;

import android.app.Activity;

import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.utils.HttpUtils;
import com.velvilor.player.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

public class CheckSession implements Runnable {

    private Activity context;

    public CheckSession(Activity c) {
        context = c;
    }

    @Override
    public void run() {

        // Any thread can schedule this runnable, because the request is issued on the UI thread.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                HttpUtils.get("app/dup", null, new NoopHttpResponseHandler(context) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        if ("dup".equals(new String(response).trim())) {
                            VelviLorUtils.clearStoredCredentialsAndLogin(context, true);
                        }
                    }
                });
            }
        });

    }
}
