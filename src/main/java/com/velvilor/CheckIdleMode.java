/*
 * Starts a given activity class as the root of a new, cleared task, optionally marking the launch
 * with a LOGOUT, EXIT or showWarning extra for the target to read. The receiver half keeps one
 * lazily created shared instance and ignores the broadcasts it gets.
 */
package com.velvilor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckIdleMode extends BroadcastReceiver {

    private static CheckIdleMode INSTANCE;

    /**
     * Creates the shared receiver on the first call and returns that same instance on every later
     * call.
     */
    public static CheckIdleMode getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CheckIdleMode();
        }
        return INSTANCE;
    }

    private CheckIdleMode() {
        if (INSTANCE == null) {
            INSTANCE = this;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


    public static void logout(Context context, Class serviceClass){
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("LOGOUT", true);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK together with it
        // drops every activity already in that task, so the target ends up alone in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void login(Context context, Class serviceClass){

        Intent intent = new Intent(context, serviceClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void exit(Context context, Class serviceClass) {

        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("EXIT", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showWarning(Context context, boolean showWarning, Class serviceClass) {

        Intent intent = new Intent(context, serviceClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra is always put, so the target sees false as well as true.
        intent.putExtra("showWarning", showWarning);
        context.startActivity(intent);
    }
}
