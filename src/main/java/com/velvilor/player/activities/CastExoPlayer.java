/*
 * An Android service that plays HLS channels on a local ExoPlayer and moves playback to a Cast
 * receiver when a Cast session connects. Playback calls go through currentSpi, which
 * toggleCurrentSpi points at one player or the other while moving the bound listener across. An
 * activity attaches its PlayerView and listeners through setProperties. Cast state changes swap
 * the delegate and the view on that activity's UI thread, then replay the stored channel cc on the
 * new player. Local playback reports averaged bandwidth samples to a stats endpoint, and any SMS
 * or MMS content change pauses playback.
 */
package com.velvilor.player.activities;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.loopj.android.http.RequestParams;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.player.PlayerApp;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.model.ChannelChange;
import com.velvilor.player.model.QualityOptionController;
import com.velvilor.player.model.VelvilorPlayer;
import com.velvilor.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CastExoPlayer extends Service implements VelvilorPlayer {

    private static final String TAG = "Player";
    private VelvilorBaseActivity activityContext;

    private ChannelChange cc;
    private CastListener castListener;
    private AudioVolumeObserver audioVolumeObserver;
    /**
     * Set in onStartCommand and cleared in onDestroy, so getInstance returns null before the
     * service is started and after it is destroyed.
     */
    private static CastExoPlayer instance;
    private ExoPlayer exoPlayer;

    public static CastExoPlayer getInstance() {
        return instance;
    }

    /**
     * Player abstraction, always delegate player operations to this variable instead of playerView.
     * creation/assignment: CastExoPlayer instance initialization.
     * INITIAL DELEGATE: EXO
     * ALTERNATIVE DELEGATE: CAST
     */
    private Player currentSpi;
    private PlayerView playerView;
    private VelviLorPlayerListener listener;
    private CastPlayer castPlayer;
    /**
     * True while a Cast session is connected. It is written from the worker thread in
     * handleCastStateChange after its delay, and prePlay, play, seekAheadBy, setVolume and release
     * read it to choose a player.
     */
    boolean casting = false;
    private final CastStateListener castStateListener = this::logCastState;

    /**
     * Holds the last value computed by getDefaultPosition, in milliseconds.
     */
    private AtomicLong defaultPosition = new AtomicLong(0);

    private MmsSmsObserver mmsObserver;
    private MmsSmsObserver smsObserver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ExoPlayer is built before Cast, so a Cast setup failure still leaves local playback
        // working.
        exoPlayer = getPlayerSpi_Exo();
        try {
            castPlayer = getPlayerSpi_Cast();
            setupCast();
        } catch (Exception ignored) {
            castPlayer = null;
        }
        // Local playback is the first delegate; a CONNECTED state seen during setupCast switches
        // it later, after the delay in handleCastStateChange.
        toggleCurrentSpi(exoPlayer);

        this.audioVolumeObserver = new AudioVolumeObserver(getApplicationContext());

        this.audioVolumeObserver.register(AudioManager.STREAM_MUSIC, new CastAudioVolumeChangedListener());

        mmsObserver = new MmsSmsObserver(new Handler());
        smsObserver = new MmsSmsObserver(new Handler());
        // Both observers also watch descendant URIs, and each change pauses the active player.
        getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, mmsObserver);
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
    }

    @Override
    public void onDestroy() {
        // unbind runs while activityContext is already null, so the listener is removed inline
        // before the players shut down.
        unbind();
        try {
            exoPlayer.stop();
        } catch (Exception ignored) {
        }
        // release frees the Cast player only when not casting; the casting case is released just
        // below, so one of the two paths frees it.
        release();
        if (castPlayer != null) {
            CastContext.getSharedInstance(getApplicationContext()).removeCastStateListener(castStateListener);
            if (casting) {
                castPlayer.release();
            }
        }
        exoPlayer = null;
        castPlayer = null;
        instance = null;
        this.audioVolumeObserver.unregister();
        this.getContentResolver().unregisterContentObserver(smsObserver);
        this.getContentResolver().unregisterContentObserver(mmsObserver);
        super.onDestroy();

    }

    /**
     * Activity, view and cast listener are stored at once, but the player listener is swapped on
     * the UI thread. notifyCast runs immediately with the current channel and may run before that
     * posted work.
     */
    public void setProperties(VelvilorBaseActivity activityContext, PlayerView playerView, QualityOptionController qc, VelviLorPlayerListener listener, CastListener castListener) {
        this.castListener = castListener;
        this.activityContext = activityContext;
        this.playerView = playerView;
        if (activityContext != null) {
            activityContext.runOnUiThread(() -> finishSettingProps(qc, listener));
        } else {
            finishSettingProps(qc, listener);
        }
        notifyCast(cc);
    }

    private void finishSettingProps(QualityOptionController qc, VelviLorPlayerListener listener) {
        // Passing a null listener detaches the previous one from the current delegate; a non-null
        // listener is added to it.
        if (listener == null && this.listener != null && currentSpi != null) {
            currentSpi.removeListener(this.listener);
        }
        this.listener = listener;
        if (currentSpi != null && listener != null) {
            currentSpi.addListener(listener);
        }
        // Makes the view visible again when a channel is already loaded, for example when an
        // activity attaches after playback started.
        if (cc != null && activityContext != null) {
            activityContext.runOnUiThread(this::prePlay);
        }
    }

    /**
     * A null player keeps the current delegate. Otherwise the listener moves from the old delegate
     * to the new one, so only the active player reports events to it.
     */
    private void toggleCurrentSpi(Player player) {
        if (player == null) {
            return;
        } else if (currentSpi != null && this.listener != null) {
            currentSpi.removeListener(this.listener);
        }
        currentSpi = player;
        if (listener != null)
            currentSpi.addListener(listener);
    }

    private CastPlayer getPlayerSpi_Cast() {
        CastContext castContext = CastContext.getSharedInstance(this.getApplicationContext());
        return new CastPlayer(castContext);
    }

    private ExoPlayer getPlayerSpi_Exo() {
        ExoPlayer player = getExoPlayer();
        setupPlayerListener(player);
        return player;
    }

    private static MediaQueueItem buildMediaQueueItem(String streamUrl) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        // Only the URL and movie-type metadata are sent; the receiver loads the stream from that
        // URL.
        MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl).setMetadata(movieMetadata).build();

        return new MediaQueueItem.Builder(mediaInfo).build();
    }

    /**
     * Does nothing if the state has not changed. The new flag is stored only after the 333 ms
     * sleep on the worker thread. The old player is stopped before the UI thread swaps the
     * delegate and the view, and then replays the current channel with force so the new player
     * loads it even though it is unchanged. With no activity attached, only the flag and the
     * delegate change and ExoPlayer is stopped.
     */
    private void handleCastStateChange(final boolean casting) {
        // NO_DEVICES_AVAILABLE and NOT_CONNECTED both map to false, so moving between them returns
        // here.
        if (this.casting == casting) {
            return;
        }
        new Thread(() -> {
            AppUtils.sleep(333);
            this.casting = casting;
            if (casting) {
                if (this.exoPlayer != null) {
                    // ExoPlayer takes calls only on its application thread; the stop still comes
                    // before the swap below, which is posted to the same thread after it.
                    ExoPlayer exo = this.exoPlayer;
                    new Handler(exo.getApplicationLooper()).post(exo::stop);
                }
            } else {
                if (this.activityContext != null) {
                    // When an activity is attached, the Cast player is stopped here and again
                    // inside the swap posted below.
                    this.activityContext.runOnUiThread(() -> this.castPlayer.stop());
                }
            }
            if (this.activityContext != null) {
                if (casting) {
                    this.activityContext.runOnUiThread(() -> {
                        this.toggleCurrentSpi(this.castPlayer);
                        this.playerView.setPlayer(this.castPlayer);
                        this.playWithCastPlayer(this.cc, true);
                    });
                } else {
                    this.activityContext.runOnUiThread(() -> {
                        this.toggleCurrentSpi(this.exoPlayer);
                        this.castPlayer.stop();
                        this.playerView.setPlayer(this.exoPlayer);
                        this.playWithExoPlayer(this.cc, true);
                    });
                }
                notifyCast(this.cc);
            } else {
                this.toggleCurrentSpi(casting ? this.castPlayer : this.exoPlayer);
            }
        }).start();
    }

    /**
     * Maps Cast framework states to the casting flag. Any other state, such as CONNECTING, changes
     * nothing.
     */
    private void logCastState(final int castState) {
        switch (castState) {
            case CastState.NO_DEVICES_AVAILABLE:
                Log.i(TAG, "No Cast devices are available");
                handleCastStateChange(false);
                break;
            case CastState.NOT_CONNECTED:
                Log.i(TAG, "Cast devices are available, but a Cast session is not established");
                handleCastStateChange(false);
                break;
            case CastState.CONNECTED:
                Log.i(TAG, "Cast session is established");
                handleCastStateChange(true);
                break;
        }
    }

    private void setupCast() {
        CastContext castContext = CastContext.getSharedInstance(this.getApplicationContext());

        castContext.addCastStateListener(castStateListener);
        // Applies the current state right away instead of waiting for the next change.
        logCastState(castContext.getCastState());
    }

    public void prePlay() {
        // A player is attached only when the view has none, so a player already set by
        // handleCastStateChange is kept.
        if (playerView != null && playerView.getPlayer() == null) {
            if (casting) {
                playerView.setPlayer(castPlayer);
            } else {
                playerView.setPlayer(exoPlayer);
            }
        }
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasSource() {
        return this.cc != null;
    }

    @Override
    public int getPlaybackState() {
        // -100 is returned when no delegate exists; it lies outside Player's state constants.
        return this.currentSpi == null ? -100 : this.currentSpi.getPlaybackState();
    }

    @Override
    public boolean isCasting() {
        return this.currentSpi != null && this.casting;
    }

    private void playWithCastPlayer(ChannelChange cc, boolean force) {
        if (cc == null) {
            return;
        }
        if (!force && checkSame(cc)) {
            return;
        }
        this.cc = cc;

        // Empties the receiver queue by removing index 0 until getItem(0) returns null.
        castPlayer.stop(false);
        while (this.castPlayer.getItem(0) != null) {
            this.castPlayer.removeMediaItem(0);
        }
        MediaQueueItem mediaItem = buildMediaQueueItem(cc.url);
        // Live channels load with start position Integer.MAX_VALUE and others at 0. A stored
        // position then overrides this through seekTo on the current delegate.
        castPlayer.loadItem(mediaItem, cc.isLive() ? Integer.MAX_VALUE : 0);
        castPlayer.play();
        if (cc.position != null) {
            seekTo(cc.position);
        }
    }

    @Override
    public void play(ChannelChange cc) {
        // A null argument replays the stored channel; when none is stored, nothing happens.
        if (cc == null) {
            cc = this.cc;
        }

        if (cc == null) {
            return;
        }

        prePlay();
        // On a non-forced call with the same channel, Cast does nothing and local playback only
        // resumes.
        if (casting) {
            playWithCastPlayer(cc, false);
        } else {
            playWithExoPlayer(cc, false);
        }

        notifyCast(cc);
    }

    private void notifyCast(ChannelChange cc) {
        if (this.castListener != null) {
            // The live flag is null when no channel is known.
            this.castListener.casting(isCasting(), cc == null ? null : cc.isLive());
        }
    }

    private boolean checkSame(ChannelChange cc) {
        // Matches the same object or an equal one.
        return this.cc == cc || (this.cc != null && this.cc.equals(cc));
    }

    private class CastAudioVolumeChangedListener implements OnAudioVolumeChangedListener {
        @Override
        public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
            // Example: currentVolume 7 and maxVolume 15 send about 0.467 as the receiver volume.
            setVolume((double) currentVolume / (double) maxVolume);
        }
    }

    public void setVolume(double volume) {
        // Applies only while casting, with an activity attached and a connected session; each
        // getter is null-checked in order. An IOException from the session is dropped.
        if (!this.casting || this.activityContext == null || CastContext.getSharedInstance() == null || CastContext.getSharedInstance().getSessionManager() == null || CastContext.getSharedInstance().getSessionManager().getCurrentCastSession() == null || !CastContext.getSharedInstance().getSessionManager().getCurrentCastSession().isConnected()) {
            return;
        }
        try {
            CastContext.getSharedInstance().getSessionManager().getCurrentCastSession().setVolume(volume);
        } catch (IOException ignored) {
        }
    }

    public void disconnectCast() {
        // Uses the same guard as setVolume. Passing true to endCurrentSession also asks the
        // receiver to stop casting.
        if (!this.casting || this.activityContext == null || CastContext.getSharedInstance() == null || CastContext.getSharedInstance().getSessionManager() == null || CastContext.getSharedInstance().getSessionManager().getCurrentCastSession() == null || !CastContext.getSharedInstance().getSessionManager().getCurrentCastSession().isConnected()) {
            return;
        }
        try {
            CastContext.getSharedInstance().getSessionManager().endCurrentSession(true);
        } catch (Exception ignored) {
        }
    }

    private void playWithExoPlayer(ChannelChange cc, boolean force) {
        if (cc == null) return;
        if (!force && checkSame(cc)) {
            // The same channel without force only resumes, without rebuilding the source.
            exoPlayer.play();
            return;
        }
        this.cc = cc;
        exoPlayer.stop(false);
        {
            // A new listener is built for each load, so setParams sees an empty list and only
            // records the channel. Reports then happen each time 60 samples build up.
            MyBandwidthListener myBandwidthListener = new MyBandwidthListener();
            myBandwidthListener.setParams(cc);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.getApplicationContext()).build();
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one.
            bandwidthMeter.addEventListener(new Handler(), myBandwidthListener);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this.getApplicationContext(), Util.getUserAgent(this.getApplicationContext(), "velvilor"), bandwidthMeter);
            DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactory);
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(hlsDataSourceFactory);
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(cc.url))
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
            MediaSource mediaSource =
                    factory.createMediaSource(mediaItem);
            mediaSource.addEventListener(new Handler(), new VelviLorMediaSourceEventListener());
            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
            exoPlayer.play();
            // With a stored position, the player seeks there and pauses, so it waits at that
            // point.
            if (cc.position != null) {
                exoPlayer.seekTo(cc.position);
                exoPlayer.pause();
            }
        }

    }

    /**
     * Collects bandwidth samples in KB/s and sends their integer average to "user/stats" with the
     * channel's host, cid and live flag. Methods that touch samples are synchronized on the
     * listener.
     */
    private class MyBandwidthListener implements BandwidthMeter.EventListener {
        private ChannelChange subject;
        private List<Float> samples = new LinkedList<>();
        private static final int MAX_SAMPLES = 60;
        private static final int MIN_SAMPLES = 10;

        /**
         * Switching subject sends 10 or more pending samples under the previous subject; fewer are
         * discarded.
         */
        private synchronized void setParams(ChannelChange subject) {
            if (samples.size() >= MIN_SAMPLES) {
                doReport();
            } else {
                samples.clear();
            }
            this.subject = subject;
        }

        private synchronized void doReport() {
            // The list is copied and then cleared, so new samples start a fresh batch.
            List<Float> floats = new ArrayList<>(this.samples);
            samples.clear();
            doReport0(floats);
        }

        private void doReport0(List<Float> floats) {
            synchronized (this) {
                Float avg = 0F;
                for (int i = 0; i < floats.size(); i++) {
                    avg += floats.get(i);
                }
                // Callers pass at least 10 samples, so the size is never zero here. Example: 10
                // samples summing to 5000 give avg 500, sent as bw "500".
                avg = avg / floats.size();
                RequestParams rp = new RequestParams();
                rp.add("bw", "" + avg.intValue());
                rp.add("host", "" + subject.getHost());
                rp.add("cid", "" + subject.getCid());
                rp.add("live", "" + subject.isLive());
                HttpUtils.get("user/stats", rp, new NoopHttpResponseHandler(null), (PlayerApp) getApplicationContext());
            }
        }

        @Override
        public synchronized void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            // Samples with zero elapsed time are skipped.
            if (elapsedMs == 0) {
                return;
            }
            // Converts bits per second to KB/s: 8192000 / 1024 = 8000, and 8000 / 8 = 1000.
            float KBps = (bitrate / 1024f) / 8f;
            Log.i(TAG, "onBandwidthSample: elapsedMs=" + elapsedMs + ", long bytes=" + bytes + ", long bitrate=" + bitrate + ", KBps=" + KBps);
            samples.add(KBps);
            // Reaching 60 samples sends a report and clears the list.
            if (samples.size() >= MAX_SAMPLES) {
                doReport();
            }
        }
    }

    @Override
    public void seekBackBy(int seconds) {
        if (this.currentSpi == null) {
            return;
        }
        long currentPosition = this.currentSpi.getCurrentPosition();
        // Example: at 12000 ms, 10 seconds back gives 2000 and seeks there; 15 seconds back gives
        // -3000, and a result of exactly 0 is also skipped.
        currentPosition -= (seconds * 1000);
        if (currentPosition > 0) {
            seekTo(currentPosition);
        }
    }

    @Override
    public void seekAheadBy(int seconds) {
        if (this.currentSpi == null) {
            return;
        }
        long currentPosition = this.currentSpi.getCurrentPosition();
        // On Cast the target has no upper bound; locally it must stay below getDuration.
        if (casting) {
            seekTo(currentPosition + (seconds * 1000));
        } else {
            long duration = this.currentSpi.getDuration();
            long candidate = currentPosition + (seconds * 1000);
            if (candidate < duration) {
                seekTo(candidate);
            }
        }
    }

    @Override
    public void backToLive() {
        if (this.currentSpi != null) {
            // Seeks to the current window's default position.
            this.currentSpi.seekToDefaultPosition();
        }
    }

    @Override
    public void togglePause() {
        if (this.currentSpi != null) {
            this.currentSpi.setPlayWhenReady(!this.currentSpi.getPlayWhenReady());
        }
    }

    @Override
    public void release() {
        // While casting, the Cast player is kept; onDestroy releases it in that case.
        if (!casting && this.castPlayer != null) {
            this.castPlayer.release();
        }
        // Needs exoPlayer, which onDestroy sets to null only after this call.
        this.exoPlayer.release();
        this.currentSpi = null;
    }

    @Override
    public void pause() {
        if (this.currentSpi != null) {
            this.currentSpi.setPlayWhenReady(false);
        }
    }

    @Override
    public void resume() {
        if (this.currentSpi != null) {
            this.currentSpi.setPlayWhenReady(true);
        }
    }

    @Override
    public boolean isPlayingLive() {
        return currentSpi != null && cc != null && cc.isLive();
    }

    @Override
    public void stop() {
        if (this.currentSpi != null) {
            this.currentSpi.setPlayWhenReady(false);
        }
        // Clearing the channel makes hasSource false and play(null) do nothing until a new channel
        // arrives. playerView must be set here, unlike in hide.
        cc = null;
        playerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public long getCurrentPosition() {
        return this.currentSpi == null ? 0 : this.currentSpi.getCurrentPosition();
    }

    @Override
    public long getDefaultPosition() {
        if (this.currentSpi == null) {
            return 0;
        }
        int currentWindowIndex = this.currentSpi.getCurrentWindowIndex();
        Timeline.Window window = new Timeline.Window();
        if (!this.currentSpi.getCurrentTimeline().isEmpty()) {
            this.currentSpi.getCurrentTimeline().getWindow(currentWindowIndex, window);
            // Converts microseconds to milliseconds: 45,000,000 µs becomes 45000 ms. An empty
            // timeline returns 0 and leaves the cached value unchanged.
            this.defaultPosition.set(window.defaultPositionUs / 1000L);
            return defaultPosition.get();
        } else {
            return 0;
        }
    }

    @Override
    public long getDuration() {
        if (this.currentSpi == null) {
            return 0;
        }
        return this.currentSpi.getDuration();
    }

    @Override
    public void seekTo(long position) {
        if (this.currentSpi != null) {
            this.currentSpi.seekTo(position);
        }
    }

    @Override
    public boolean isPlayWhenReady() {
        return this.currentSpi != null && this.currentSpi.getPlayWhenReady();
    }

    @Override
    public void hide() {
        if (this.playerView != null) {
            this.playerView.setVisibility(View.INVISIBLE);
        }
    }


    private void setupPlayerListener(Player player) {
        player.addListener(new Player.EventListener() {
        });
    }

    private ExoPlayer getExoPlayer() {
        // true makes the allocator trim its memory on reset.
        DefaultAllocator defaultAllocator = new DefaultAllocator(true, 154112);
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(defaultAllocator)
                .setBufferDurationsMs(30000, 60000, 1000, 5000)
                .build();
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this.getApplicationContext(), new DefaultRenderersFactory(this.getApplicationContext()));
        builder.setLoadControl(loadControl);
        return builder.build();
    }

    public void unbind() {
        // Nulls clear the activity, the view and both listeners.
        setProperties(null, null, null, null, null);
    }

    public class MmsSmsObserver extends ContentObserver {
        public MmsSmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change under the observed SMS or MMS URIs pauses the active player.
            pause();
        }
    }

}
