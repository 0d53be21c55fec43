/*
 * Default handler for fire-and-forget calls. On success it only logs. On failure it turns the
 * error body into text and passes it to fail, which shows a centered toast with the status code
 * when an Activity is given and logs the body either way.
 */
package com.velvilor.player.components;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvilor.player.R;
import com.velvilor.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

public class NoopHttpResponseHandler extends AsyncHttpResponseHandler {

    private Activity context;

    public NoopHttpResponseHandler(Activity c) {
        context = c;
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        Log.i("velvilor", "Yet another successful http call....");
    }

    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

        String s;
        // A failure with no body logs N/A instead of the body text.
        if (errorResponse == null) {
            s = "N/A";
        } else {
            s = new String(errorResponse);
        }

        fail(context, statusCode, headers, s, e);
    }

    public static void fail(Activity context, int statusCode, Header[] headers, String s, Throwable e) {
        // A null Activity skips the toast, but the error is still logged.
        if (context != null) {
            String msg = context.getResources().getString(R.string.networkError) + ": " + statusCode;
            AppUtils.showCenteredToast(context, msg, R.drawable.toast, R.integer.toastTextSize);
        }

        Log.e("velvilor", "network error:  >> " + s);
    }

}
