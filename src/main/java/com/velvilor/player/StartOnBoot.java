/*
 * Whatever broadcast reaches this receiver, it starts the login screen through CheckIdleMode.
 */
package com.velvilor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CheckIdleMode.login(context);
	}
}
