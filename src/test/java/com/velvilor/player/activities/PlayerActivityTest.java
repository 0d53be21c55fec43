/*
 * Robolectric tests of the player screen, which PlayerScreenFixture builds with its CastExoPlayer
 * service started and three channel rows listed. Channel and recording clicks are checked through
 * the requests that the shared test server records and through the CastExoPlayer singleton. The
 * seek test drives a SeekerTouchListener directly and uses real sleeps, because its steps arrive
 * from another thread. The swipe test dispatches touches to the activity and then runs the main
 * looper.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.shownToasts;
import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvilor.player.R;
import com.velvilor.player.components.SeekerTouchListener;
import com.velvilor.player.model.Broadcast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerScreenFixture {

    @Test
    public void listsTheChannelsWithLogosAndPlaysAClickedOneLive() {
        // The fixture passes showHelp, which makes the screen toast the help text.
        assertTrue(shownToasts().contains(activity.getString(R.string.help)));
        assertEquals("Demo News", ((TextView) channels.getChildAt(0).findViewById(R.id.name)).getText().toString());
        for (int i = 0; i < 3; i++) {
            ImageView logo = channels.getChildAt(i).findViewById(R.id.logo);
            // Logos load asynchronously, so each row waits until its ImageView holds a decoded
            // bitmap.
            waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        }

        click(0);
        // A request for the channel's stream shows that playback of channel 0 has started.
        waitFor(() -> !server().received("streams/1.m3u8").isEmpty());
        CastExoPlayer player = CastExoPlayer.getInstance();
        assertTrue(player.isPlayingLive());
        assertEquals(activity.getString(R.string.notCasting), ((TextView) activity.findViewById(R.id.castStatus)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlayWhenReady());
        activity.findViewById(R.id.pause).performClick();
        // Each click on pause toggles playWhenReady on the same player instance.
        assertTrue(player.isPlayWhenReady());
    }

    @Test
    public void recordingsListByDayNewestFirstAndAClickPlaysTheChosenOne() {
        click(0);
        ListView list = activity.findViewById(R.id.recordings);
        // The 13 rows are three day headers followed by ten broadcasts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 13);
        // days newest first, each day's broadcasts by time, the unparseable day last
        assertEquals(List.of("03/05", "Market Watch", "Afternoon Brief", "Late Debate",
                "02/05", "Morning News", "Noon Report", "Evening News",
                "01/05", "Breakfast Show", "Weather", "Unknown", "Undated Clip"), timesOrNames(list.getAdapter()));

        // Noon Report has no url of its own: it is played from tv/bid
        list.getAdapter().getView(6, null, list).performClick();
        // Row 6 is "Noon Report"; its stream name comes from the tv/bid answer for bid 113.
        waitFor(() -> !server().received("streams/rec-113.m3u8").isEmpty());
        assertEquals("113", server().received("tv/bid").get(0).get("bid"));
        // A recording played from the list is not live.
        assertFalse(CastExoPlayer.getInstance().isPlayingLive());

        // back on the channel, the last played recording is selected again
        click(0);
        waitFor(() -> server().received("tv/rec").size() == 2);
        // The second click on the channel fetches tv/rec again, and the list reselects row 6.
        waitFor(() -> list.getSelectedItemPosition() == 6);
    }

    /** The day rows show their date, the broadcasts their name. */
    private static List<String> timesOrNames(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Broadcast b = (Broadcast) adapter.getItem(i);
            // Day header rows have a null bid, so they contribute their date; broadcast rows
            // contribute their name.
            out.add(b.bid == null ? b.time : b.name);
        }
        return out;
    }

    @Test
    public void holdingASeekButtonStepsAndSpeedsUp() throws Exception {
        List<Integer> steps = new ArrayList<>();
        // Steps are delivered on another thread, so every access to the list synchronizes on it.
        SeekerTouchListener listener = new SeekerTouchListener(seconds -> {
            synchronized (steps) {
                steps.add(seconds);
            }
        });
        View button = activity.findViewById(R.id.seekBack);
        long now = SystemClock.uptimeMillis();
        listener.onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A 3.5 s hold gives time for the step to grow from 10 to 30 seconds.
        Thread.sleep(3500);
        listener.onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The short wait lets a step already under way land before the steps are counted.
        Thread.sleep(300);
        int count;
        synchronized (steps) {
            count = steps.size();
            assertEquals(Integer.valueOf(10), steps.get(0));
            assertEquals(Integer.valueOf(30), steps.get(count - 1));
            // The first 30-second step comes at index 21 or later, so at least 21 steps ran before
            // the speed-up.
            assertTrue(steps.indexOf(30) > 20);
        }
        Thread.sleep(300);
        // No steps arrive after the release.
        assertEquals(count, steps.size());

        // a cancelled press stops too (a step already under way may still land)
        listener.onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        listener.onTouch(button, MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(300);
        count = steps.size();
        Thread.sleep(1500);
        // Counting starts after a 300 ms pause, so a step that was already under way does not
        // break the check.
        assertEquals(count, steps.size());
    }

    private void swipe(float dx) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger goes down at x=100 and lifts 50 ms later at x=100+dx, so dx alone sets the
        // swipe's length and direction.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        // Running the main looper for a second lets any delayed change to the panel's visibility
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aLongSwipeHidesThePanelAndAShortOneDoesNot() {
        View panel = activity.findViewById(R.id.panel);
        int width = activity.getWindow().getDecorView().getWidth();
        swipe(width * 0.1f);
        assertEquals(View.VISIBLE, panel.getVisibility());
        swipe(width * 0.3f);
        // A swipe of 10% of the width leaves the panel visible and one of 30% hides it; a 30%
        // swipe the other way shows it again.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        swipe(-width * 0.3f);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }
}
