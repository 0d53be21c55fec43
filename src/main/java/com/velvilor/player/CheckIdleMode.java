/*
 * Reacts to broadcasts by asking PowerManager whether the device is awake: if it is, LoginActivity
 * is started, otherwise LogoutActivity with a LOGOUT extra. Static helpers start these activities
 * as a new task that replaces the existing one. They put flags such as EXIT or showWarning into
 * the intent for the target activity to read. A shared instance is kept in a static field.
 */
package com.velvilor.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.velvilor.player.activities.LoginActivity;
import com.velvilor.player.activities.LogoutActivity;

public class CheckIdleMode extends BroadcastReceiver {
	
	/**
	 * The first instance created becomes the shared one, whether it was made by getInstance or
	 * directly.
	 */
	private static CheckIdleMode INSTANCE = null;

	public static CheckIdleMode getInstance() {
		if (INSTANCE == null) {
			INSTANCE  = new CheckIdleMode();
		}
		return INSTANCE;
	}

	/**
	 * A public no-argument constructor lets the system create the receiver; a later instance does
	 * not replace the shared one.
	 */
	public CheckIdleMode() {
		if (INSTANCE == null)
			INSTANCE = this;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.i("velvilor", "Received: " + intent.getAction());

		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		
		// Above API 20 it checks isInteractive, and at or below it checks isScreenOn; either way,
		// true sends the user to login.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && pm.isInteractive()) ||
		    (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && pm.isScreenOn())) {
			login(ctx);
		} else {
			logout(ctx);
		}
	}

	public static void logout(Context ctx) {
		Intent i = new Intent(ctx, LogoutActivity.class);  
		i.putExtra("LOGOUT", true);
		// CLEAR_TASK only works together with NEW_TASK, and NEW_TASK also lets a receiver context
		// start an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public static void login(Context ctx) {
		Intent i = new Intent(ctx, LoginActivity.class);  
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public static void exit(Context ctx) {
		Intent i = new Intent(ctx, LoginActivity.class);  
		i.putExtra("EXIT", true);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public static void showWarning(Context ctx, boolean showWarning) {
		Intent i = new Intent(ctx, LoginActivity.class);  
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("showWarning", showWarning);
		ctx.startActivity(i);
	}

}
