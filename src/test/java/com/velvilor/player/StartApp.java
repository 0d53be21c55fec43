/*
 * Drives the whole app in Robolectric as a manual run. It opens the launcher's activity and
 * submits the demo login, then builds the player screen from the intent the login started and the
 * service from the service intent. It waits until channels and a cast status are shown, clicks the
 * first channel and waits for the server to log that stream's request. Each screen's visible texts
 * are printed so a person can follow the run.
 */
package com.velvilor.player;

import static com.velvilor.player.TestSupport.nextStartedActivity;
import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvilor.player.activities.CastExoPlayer;
import com.velvilor.player.activities.LoginActivity;
import com.velvilor.player.activities.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), kept out of the test run: the app in
 * Robolectric against the stand-in server, from the launcher through the demo login to playback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("Stand-in server: " + server().root());
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, as a launch on a device
        // would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        show(login);
        ((EditText) login.findViewById(R.id.user)).setText("demo");
        ((EditText) login.findViewById(R.id.pass)).setText("1234");
        login.findViewById(R.id.loginButton).performClick();

        // Robolectric only records the intent the login started; building an activity from it runs
        // the player screen.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, nextStartedActivity()).setup().get();
        // Robolectric starts no service by itself, so the one the screen asked for is created and
        // sent a start command here; the screen's polling then finds its instance.
        Robolectric.buildService(CastExoPlayer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LinearLayout channels = player.findViewById(R.id.channels);
        TextView castStatus = player.findViewById(R.id.castStatus);
        // The cast label is set only by the casting callback, so a filled label shows the player
        // has reported its state.
        waitFor(() -> channels.getChildCount() > 0 && castStatus.getText().length() > 0);
        channels.getChildAt(0).performClick();
        // A logged request for the first channel's playlist shows the click reached the player.
        waitFor(() -> !server().received("streams/1.m3u8").isEmpty());
        show(player);
        System.out.println("Playing live: " + CastExoPlayer.getInstance().isPlayingLive());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views and their children print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty TextView prints its text; any other container recurses into its children in
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
