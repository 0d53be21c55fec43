/*
 * Shows the logout screen and, when it is opened with the "LOGOUT" extra set to true, posts a
 * logout request. A 302 reply counts as success, and any other failure goes to the shared handler.
 * The login button hands control to CheckIdleMode.login.
 */
package com.velvilor.player.activities;

import android.util.Log;
import android.view.View;

import com.velvilor.player.CheckIdleMode;
import com.velvilor.player.R;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;

import cz.msebera.android.httpclient.Header;

public class LogoutActivity extends VelvilorBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.activity_logout);

        boolean logout = getIntent().getBooleanExtra("LOGOUT", false);
        // Removing the extra means a later resume of the same intent does not send a second
        // logout.
        getIntent().removeExtra("LOGOUT");

        if (logout) logout();
    }

    private void logout() {
        Log.i("velvilor", "Logging out ....");
        HttpUtils.post("user/logout", null, new NoopHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 302 redirect is the expected reply, so only other failures reach the default
                // error handling.
                if (statusCode != 302) super.onFailure(statusCode, headers, responseBody, error);
            }
        }, getAppDelegate());
    }

    public void login(View view) {
        CheckIdleMode.login(this);
    }
}
