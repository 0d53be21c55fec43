/*
 * Shows the account email, the stored login code and the subscription status from the stored user
 * JSON. Logging out posts to the server, and on success or a 302 reply it clears the stored
 * credentials and returns to LoginActivity.
 */
package com.velvilor.player.activities;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velvilor.player.R;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

public class OptionsActivity extends VelvilorBaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        setupInfo();
    }

    private void setupInfo() {
        String user = AppUtils.getEmail();

        TextView userName = findViewById(R.id.username);
        userName.setText(user);

        // The code is shown as stored, not masked.
        String pass = AppUtils.getCredentials().pass;
        TextView passView = findViewById(R.id.pass);
        passView.setText(pass);

        getSubscription();
    }

    public void logout(View v) {
        HttpUtils.post("user/logout", null, new NoopHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loginAgain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As in LogoutActivity, a 302 counts as success, so the user is sent back to
                // login.
                if (statusCode != 302) {
                    super.onFailure(statusCode, headers, responseBody, error);
                } else {
                    loginAgain();
                }
            }
        }, getAppDelegate());
    }

    private void loginAgain() {
        AppUtils.clearStoredCredentialsAndLogin(this, false, LoginActivity.class);
    }

    public void getSubscription() {
        String msg;

        if (AppUtils.getUser() != null) {

            String subscriptionEnd = "";
            boolean paying = false;
            // If "sub_till" is missing, the date stays empty and paying stays false, so the text
            // reads as expired with no date. If only "paying" is missing, the date is kept but the
            // status is still expired.
            try {
                subscriptionEnd = AppUtils.getUser().getString("sub_till");
                paying = AppUtils.getUser().getBoolean("paying");
            } catch (Exception e) {
                Log.e("velvilor", e.getMessage());
            }

            // For example, with paying true and sub_till "2030-01-01", the text is the "expires"
            // string, a space, then that date.
            if (paying) {
                msg = getResources().getString(R.string.expires) + " " + subscriptionEnd;
            } else {
                msg = getResources().getString(R.string.expired) + " " + subscriptionEnd;
            }

        } else {
            msg = getResources().getString(R.string.noSubscription);
        }

        TextView target = findViewById(R.id.subscriptionExpires);
        target.setText(msg);
    }

    public void back(View view) {
        finish();
    }
}
