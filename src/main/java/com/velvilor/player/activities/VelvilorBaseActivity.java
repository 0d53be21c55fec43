/*
 * Base activity that hides the system UI once the activity is created and routes both toast
 * helpers, by resource id or by text, to VelviLorUtils.
 */
package com.velvilor.player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvilor.player.utils.VelviLorUtils;

public class VelvilorBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only in onCreate, so the system UI is hidden once per creation, not on every
        // resume.
        VelviLorUtils.hideSystemUi(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void showCenteredToast(int messageId) { VelviLorUtils.showCenteredToast(this, messageId); }

    protected void showCenteredToast(String message) { VelviLorUtils.showCenteredToast(this, message); }
}
