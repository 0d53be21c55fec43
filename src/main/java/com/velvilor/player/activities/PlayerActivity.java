/*
 * Builds the player screen and connects it to the CastExoPlayer service. onCreate starts the
 * service, polls until its instance exists and hands it the player view and listeners, then
 * fetches the channel list. A channel row starts playback and, if the channel has recordings,
 * fills the recordings list. Choosing a recording comes back through startBroadcast, which plays
 * the recording's own server url or one looked up by bid. A one-thread timer runs the session
 * check each minute and the usage and ping reports each hour; onDestroy stops it, drops pending
 * retries, unregisters the SMS receiver and unbinds the player.
 */
package com.velvilor.player.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.DownloadImageTask;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.player.R;
import com.velvilor.player.components.SeekerTouchListener;
import com.velvilor.player.model.Broadcast;
import com.velvilor.player.model.BroadcastExecutor;
import com.velvilor.player.model.Channel;
import com.velvilor.player.model.ChannelChange;
import com.velvilor.player.service.SmsBroadcastReceiver;
import com.velvilor.utils.Urls;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player screen: the channels, a channel's recordings, the playback controls and the
 * background reports while it runs. Playback itself is the CastExoPlayer service's.
 */
public class PlayerActivity extends VelvilorBaseActivity implements BroadcastExecutor, CastListener, VisibilityController {

    /**
     * A single thread, so the three periodic tasks run one at a time.
     */
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * Posts only the attach retries; onDestroy clears it so a retry cannot run after the screen is
     * gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CastExoPlayer player;
    private SwiperDelegate swiper;
    /**
     * Bid of the recording last started from this screen, as a string; null until then or when
     * that broadcast had no bid.
     */
    private String lastBid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        swiper = new SwiperDelegate(this, findViewById(R.id.panel), this);
        // The player is read when a seek fires, not now, because attachPlayer may set it later;
        // runOnUiThread keeps the seek on the main thread whatever thread the listener calls from.
        findViewById(R.id.seekBack).setOnTouchListener(new SeekerTouchListener(seconds -> runOnUiThread(() -> player.seekBackBy(seconds))));
        findViewById(R.id.seekAhead).setOnTouchListener(new SeekerTouchListener(seconds -> runOnUiThread(() -> player.seekAheadBy(seconds))));
        if (getIntent().getBooleanExtra("showHelp", false)) {
            showCenteredToast(R.string.help);
        }

        // Must come before attachPlayer, which waits for the instance this started service
        // creates.
        startService(new Intent(this, CastExoPlayer.class));
        attachPlayer();
        listChannels();

        registerReceiver(SmsBroadcastReceiver.getInstance(), new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // The session check first runs after one minute; usage stats and the ping run at once and
        // then hourly.
        timer.scheduleAtFixedRate(new CheckSession(this), 1, 1, TimeUnit.MINUTES);
        timer.scheduleAtFixedRate(new UsageStatsUpdater(this), 0, 1, TimeUnit.HOURS);
        timer.scheduleAtFixedRate(new Pinger(this), 0, 1, TimeUnit.HOURS);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow also interrupts a task in progress, so no report keeps running past the
        // screen.
        timer.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(SmsBroadcastReceiver.getInstance());
        // Still null if the screen closed before the service instance appeared.
        if (player != null) {
            player.unbind();
        }
        super.onDestroy();
    }

    /**
     * The service's instance is there once it has started; until then this looks again shortly.
     */
    private void attachPlayer() {
        player = CastExoPlayer.getInstance();
        if (player == null) {
            // Tries again every 100 ms until the instance exists; a pending try is removed by
            // onDestroy.
            handler.postDelayed(this::attachPlayer, 100);
        } else {
            // From here on, channel clicks and the seek buttons reach the player.
            player.setProperties(this, findViewById(R.id.playerView), null, new VelviLorPlayerListener(), this);
        }
    }

    private void listChannels() {
        // The answer is a JSON array with one object per channel, holding cid, name, rec, url and
        // logo; each object becomes one row.
        HttpUtils.get(Urls.CHANNELS_URL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                LinearLayout list = findViewById(R.id.channels);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject data = response.optJSONObject(i);
                    // Missing fields fall back to optInt's 0 and optBoolean's false rather than
                    // throwing.
                    Channel channel = new Channel(data.optInt("cid"));
                    channel.setName(data.optString("name"));
                    if (data.optBoolean("rec")) {
                        channel.setHasRecordings();
                    }
                    View row = getLayoutInflater().inflate(R.layout.channel_item, list, false);
                    ((TextView) row.findViewById(R.id.name)).setText(channel.getName());
                    ImageView logo = row.findViewById(R.id.logo);
                    // Captured by the row's click listener, so each row plays its own stream url.
                    String url = data.optString("url");
                    row.setOnClickListener(view -> playChannel(channel, url));
                    channel.setView(row);
                    list.addView(row);
                    // The logo loads in the background into the row's ImageView; the callback then
                    // copies that drawable's bitmap into the channel.
                    new DownloadImageTask(getAppDelegate(), channel,
                            c -> c.setLogo(((BitmapDrawable) logo.getDrawable()).getBitmap()), logo)
                            .execute(data.optString("logo"));
                }
            }
        }, getAppDelegate());
    }

    private void playChannel(Channel channel, String url) {
        // Clicks that come before attachPlayer has found the service are ignored.
        if (player == null) {
            return;
        }
        // true marks a live channel change; startBroadcast passes false for recordings.
        player.play(new ChannelChange(url, null, channel.cid, true));
        ListView recordings = findViewById(R.id.recordings);
        if (channel.hasRecordings()) {
            // The channel id goes as a string, together with the bid of the last recording
            // started.
            new ListRecordings(this, recordings, "" + channel.cid, Urls.RECORDINGS_URL, this, lastBid);
        } else {
            // Without this the previous channel's recordings would stay listed.
            recordings.setAdapter(null);
        }
    }

    /**
     * Plays the recording from its own url, or from the one the server gives for its bid.
     */
    @Override
    public void startBroadcast(Broadcast broadcast, String cid) {
        // Set before either branch, so a later channel click hands it to ListRecordings.
        lastBid = broadcast.bid == null ? null : "" + broadcast.bid;
        if (broadcast.server != null) {
            // A broadcast with its own server url needs no lookup; cid arrives as a string and is
            // parsed back to the integer channel id.
            player.play(new ChannelChange(broadcast.server, null, Integer.parseInt(cid), false));
            return;
        }
        RequestParams params = new RequestParams("bid", lastBid);
        // Otherwise the server is asked for this bid's url; only onSuccess plays it, so a failed
        // request plays nothing.
        HttpUtils.get(Urls.URL_VIA_BID_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                player.play(new ChannelChange(response.optString("url"), null, Integer.parseInt(cid), false));
            }
        }, getAppDelegate());
    }

    /**
     * Takes a View so the layout can name it as a click handler.
     */
    public void backToLive(View view) {
        player.backToLive();
    }

    public void togglePause(View view) {
        player.togglePause();
    }

    @Override
    public void casting(boolean casting, Boolean live) {
        // The label is set through runOnUiThread, so the callback may come from any thread.
        runOnUiThread(() -> ((TextView) findViewById(R.id.castStatus)).setText(casting ? R.string.casting : R.string.notCasting));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the swiper first and then on to the views, since the swiper's answer
        // does not decide the return value.
        swiper.delegate(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void hide() {
        // INVISIBLE keeps the panel's space in the layout, unlike GONE.
        findViewById(R.id.panel).setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        findViewById(R.id.panel).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isVisible() {
        return findViewById(R.id.panel).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean enabled() {
        return true;
    }
}
