/*
 * Base class for player screen tests: it builds PlayerActivity with showHelp, plays the host's
 * part by starting the CastExoPlayer service that the activity asks for, and waits until the
 * screen lists three channels and shows a cast status. Subclasses use the controller, service,
 * activity and channels fields, and click(). tearDown ends the activity unless a test already
 * destroyed it, then destroys the service.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvilor.player.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The player screen with its service started by the host, and its channels listed.
 */
public abstract class PlayerScreenFixture {

    protected ActivityController<PlayerActivity> controller;
    protected ServiceController<CastExoPlayer> service;
    protected PlayerActivity activity;
    /**
     * Container of the channel rows, one child per channel; it holds three once setUp returns.
     */
    protected LinearLayout channels;

    @Before
    public void setUp() {
        server().reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("showHelp", true);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        // the host starts the service that the screen asks for
        Intent asked = shadowOf(activity).getNextStartedService();
        assertEquals(CastExoPlayer.class.getName(), asked.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        service = Robolectric.buildService(CastExoPlayer.class, asked).create().startCommand(0, 1);
        channels = activity.findViewById(R.id.channels);
        TextView castStatus = activity.findViewById(R.id.castStatus);
        // once handed the service, the screen hears from it whether it casts
        waitFor(() -> channels.getChildCount() == 3 && castStatus.getText().length() > 0);
    }

    @After
    public void tearDown() {
        // The activity's lifecycle is driven to its end only if the test has not already destroyed
        // it.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.destroy();
    }

    protected void click(int channel) {
        // channel must be below the child count, which is 3 after setUp.
        channels.getChildAt(channel).performClick();
    }
}
