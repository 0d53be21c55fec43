/*
 * Exercises the player screen that PlayerScreenFixture provides (its activity, controller, service
 * and click helper) against the player service. The tests cover the boot and screen receivers,
 * handing playback to a cast session and back, resuming the same channel, seek bounds, and each
 * interruption that must pause playback. The idle helper runs the main looper for 50 ms so posted
 * work, observers and broadcasts are delivered before an assertion. waitFor is used instead where
 * the answer depends on the HTTP server.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.velvilor.player.R;
import com.velvilor.player.service.NotificationListener2;
import com.velvilor.player.service.NotificationListenerCompat;
import com.velvilor.player.service.SmsBroadcastReceiver;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CastingAndInterruptionsTest extends PlayerScreenFixture {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A CastPlayer only while a session holds playback, otherwise the local player.
     */
    private Player shown() {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private String castStatus() {
        return ((TextView) activity.findViewById(R.id.castStatus)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Lets queued work run first, then takes the next started activity, or null if there is none.
     */
    private Intent nextStarted() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootAndScreenBroadcastsOpenTheirScreens() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The power state is set to match each broadcast, not interactive before SCREEN_OFF and
        // interactive before SCREEN_ON, as a device would report it.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent off = nextStarted();
        assertEquals(LogoutActivity.class.getName(), off.getComponent().getClassName());
        assertTrue(off.getBooleanExtra("LOGOUT", false));

        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCastSessionTakesThePlaybackAndGivesItBack() throws Exception {
        click(0);
        // Exactly one playlist request, from the local player, before the session starts.
        waitFor(() -> server().received("streams/1.m3u8").size() == 1);
        String url = server().root() + "streams/1.m3u8";

        // Starting a session on the shared cast context moves playback to the CastPlayer, and the
        // label follows through the casting callback.
        CastSession session = CastContext.getSharedInstance().getSessionManager().startSession();
        waitFor(() -> shown() instanceof CastPlayer && activity.getString(R.string.casting).equals(castStatus()));
        CastPlayer cast = (CastPlayer) shown();
        // The cast item carries the same stream url the local player had loaded.
        assertEquals(url, cast.getItem(0).getMedia().getContentId());
        assertEquals(Integer.MAX_VALUE, cast.getCurrentPosition());
        assertTrue(cast.getPlayWhenReady());
        CastExoPlayer player = CastExoPlayer.getInstance();
        assertTrue(player.isCasting());

        // CONNECTING leaves the mode alone
        Method state = CastExoPlayer.class.getDeclaredMethod("logCastState", int.class);
        // logCastState is private, so it is reached by reflection.
        state.setAccessible(true);
        state.invoke(player, CastState.CONNECTING);
        // The sleep and idle give any delayed switch time to run before casting is checked again.
        Thread.sleep(500);
        idle();
        assertTrue(player.isCasting());

        // the cast volume follows the box's music volume
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division on both sides: if the maximum were 15, the volume set is 7 and the
        // session must hold 7/15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // Setting the volume in Robolectric notifies no observer, so the volume_music settings URI
        // change is sent by hand to reach the volume observer.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        idle();
        assertEquals((double) (max / 2) / max, session.getVolume(), 1e-9);

        // seeking ahead is not bounded while casting; a step back past 0 is skipped
        player.stop();
        player.play(new com.velvilor.player.model.ChannelChange(url, null, 1, false));
        // From 0, ahead 30 s gives 30000 ms and back 10 s gives 20000; back 30 s would reach
        // -10000, so it is skipped and 20000 remains.
        player.seekAheadBy(30);
        player.seekBackBy(10);
        player.seekBackBy(30);
        assertEquals(20000, cast.getCurrentPosition());

        // Ending the session gives playback back to a local player, which requests the playlist
        // again, hence at least two requests.
        player.disconnectCast();
        waitFor(() -> !(shown() instanceof CastPlayer) && activity.getString(R.string.notCasting).equals(castStatus()));
        assertFalse(session.isConnected());
        assertFalse(player.isCasting());
        waitFor(() -> server().received("streams/1.m3u8").size() >= 2);
    }

    @Test
    public void aServiceStartedDuringASessionPlaysOnTheCastPlayerBeforeAnyScreenAttaches() {
        // The fixture's service is destroyed first, so a new one starts while a session is already
        // connected.
        service.destroy();
        CastContext.getSharedInstance().getSessionManager().startSession();
        service = Robolectric.buildService(CastExoPlayer.class).create().startCommand(0, 1);
        CastExoPlayer player = service.get();
        // casting becomes true once the new service has seen the running session.
        waitFor(() -> player.casting);
        player.play(new com.velvilor.player.model.ChannelChange(server().root() + "streams/1.m3u8", null, 1, true));
        waitFor(player::isPlayWhenReady); // the stopped ExoPlayer would never play
        // Ends the session so the shared cast context carries none into later tests.
        CastContext.getSharedInstance().getSessionManager().endCurrentSession(true);
    }

    @Test
    public void theSameChannelResumesAndSeekingAheadStopsAtTheEnd() {
        // Clicking the same channel again after a pause keeps the same media item and plays again
        // instead of reloading.
        click(2);
        MediaItem first = shown().getCurrentMediaItem();
        activity.findViewById(R.id.pause).performClick();
        click(2);
        assertSame(first, shown().getCurrentMediaItem());
        assertTrue(CastExoPlayer.getInstance().isPlayWhenReady());

        // a recording of 8 s: a step to 10 s is skipped, one to 5 s is taken
        CastExoPlayer player = CastExoPlayer.getInstance();
        player.play(new com.velvilor.player.model.ChannelChange(server().root() + "streams/rec-101.m3u8", null, 1, false));
        assertNotSame(first, shown().getCurrentMediaItem());
        // The duration is known only once the playlist has loaded, hence the wait.
        waitFor(() -> player.getDuration() == 8000);
        player.seekAheadBy(10);
        assertEquals(0, player.getCurrentPosition());
        player.seekAheadBy(5);
        assertEquals(5000, player.getCurrentPosition());
    }

    /**
     * Each check starts from playing, so a pause seen afterwards comes from that interruption
     * alone.
     */
    private void assertPauses(Runnable interruption) {
        CastExoPlayer player = CastExoPlayer.getInstance();
        player.resume();
        assertTrue(player.isPlayWhenReady());
        interruption.run();
        // Observers and broadcasts are delivered through the main looper, so it runs before the
        // check.
        idle();
        assertFalse(player.isPlayWhenReady());
    }

    @Test
    public void interruptionsPauseThePlayback() {
        click(0);
        // SMS and MMS content changes, the SMS_RECEIVED broadcast, both notification callbacks, a
        // ringing call and an accessibility notification event must each pause playback.
        assertPauses(() -> app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox/1"), null));
        assertPauses(() -> app.getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations"), null));
        assertPauses(() -> app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")));

        // A notification from another package is posted through both onNotificationPosted
        // overloads.
        ServiceController<NotificationListener2> listener = Robolectric.buildService(NotificationListener2.class).create();
        StatusBarNotification sbn = new StatusBarNotification("other", "other", 1, null, 0, 0, 0,
                new android.app.Notification(), android.os.Process.myUserHandle(), 0);
        assertPauses(() -> listener.get().onNotificationPosted(sbn));
        assertPauses(() -> listener.get().onNotificationPosted(sbn, null));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The call state is set on the shadow telephony manager.
        assertPauses(() -> shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555"));
        listener.destroy();

        NotificationListenerCompat accessibility = Robolectric.buildService(NotificationListenerCompat.class).create().get();
        assertPauses(() -> accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)));
        CastExoPlayer.getInstance().resume();
        // A view click is not a notification event, so playback goes on.
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertTrue(CastExoPlayer.getInstance().isPlayWhenReady());

        // the screen lets go of the same receiver it registered
        controller.pause().stop().destroy();
        // Compared by identity, since the object registered must be this very instance.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(SmsBroadcastReceiver.getInstance(), wrapper.broadcastReceiver);
        }
    }
}
