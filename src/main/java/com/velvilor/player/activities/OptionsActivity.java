package com.velvilor.player.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velvilor.player.R;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.utils.HttpUtils;
import com.velvilor.player.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

public class OptionsActivity extends VelvilorBaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        setupInfo();
    }

    private void setupInfo() {
        String user = VelviLorUtils.getEmail();

        TextView userName = (TextView) findViewById(R.id.username);
        userName.setText(user);

        String pass = VelviLorUtils.getCredentials().pass;
        TextView passView = (TextView) findViewById(R.id.pass);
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
                if (statusCode != 302) {
                    super.onFailure(statusCode, headers, responseBody, error);
                } else {
                    loginAgain();
                }
            }
        });
    }

    private void loginAgain() {
        VelviLorUtils.clearStoredCredentialsAndLogin(this, false);
    }

    public void getSubscription() {
        String msg;

        if (VelviLorUtils.getUser() != null) {

            String subscriptionEnd = "";
            boolean paying = false;
            try {
                subscriptionEnd = VelviLorUtils.getUser().getString("sub_till");
                paying = VelviLorUtils.getUser().getBoolean("paying");
            } catch (Exception e) {
                Log.e("velvilor", e.getMessage());
            }

            if (paying) {
                msg = getResources().getString(R.string.expires) + " " + subscriptionEnd;
            } else {
                msg = getResources().getString(R.string.expired) + " " + subscriptionEnd;
            }

        } else {
            msg = getResources().getString(R.string.noSubscription);
        }

        TextView target = (TextView) findViewById(R.id.subscriptionExpires);
        target.setText(msg);
    }

    public void back(View vie) {
        finish();
    }
}
