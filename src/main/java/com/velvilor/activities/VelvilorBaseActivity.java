/*
 * Hides the system UI when created, takes its log tag from the application, and offers centered
 * toasts styled with the app's toast drawable and text size.
 */
package com.velvilor.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvilor.AppDelegate;
import com.velvilor.R;
import com.velvilor.utils.AppUtils;

public class VelvilorBaseActivity extends AppCompatActivity {

    protected String TAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TAG = getAppDelegate().tag();
		AppUtils.hideSystemUi(this);

	}

	public void showCenteredToast(int stringId) {
		AppUtils.showCenteredToast(this, stringId);
	}

	public void showCenteredToast(String toastText) {
		AppUtils.showCenteredToast(this, toastText, R.drawable.toast, R.integer.toastTextSize);
	}


	public AppDelegate getAppDelegate() {
		// Throws ClassCastException if the application class does not implement AppDelegate.
		return (AppDelegate) getApplication();
	}

	public String tag() {
	    return TAG;
    }

}
