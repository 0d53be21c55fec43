// Stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer: Google Cast does not run here
// and the cast extension is not served; it keeps the state the remote player would have (queue,
// play-when-ready, playback state, position) and tells its listeners when it changes.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastPlayer extends BasePlayer {

    private final List<MediaQueueItem> queue = new ArrayList<>();
    // Player.Listener extends Player.EventListener, so both kinds share this list.
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private long currentPositionMs;

    /**
     * The castContext argument is ignored, so no session events reach this stub; the library's
     * CastPlayer follows the context's SessionManager and mirrors the receiver's queue and state.
     */
    public CastPlayer(CastContext castContext) {
    }

    // Members the app calls.

    /** The queue item at index, or null when there is none. */
    public MediaQueueItem getItem(int index) {
        // Here index is a position in the local queue; the library's getItem takes a period id,
        // the item id the receiver assigned.
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    /** Appends the item to the queue, sets the position and goes READY. */
    public void loadItem(MediaQueueItem item, long positionMs) {
        // The item is appended and READY is reported at once; the library's loadItem sends the
        // item to the receiver as a new queue, and the state then follows what the receiver
        // reports.
        queue.add(item);
        currentPositionMs = positionMs;
        setPlaybackState(Player.STATE_READY);
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        int from = Math.max(0, fromIndex);
        int to = Math.min(toIndex, queue.size());
        if (from < to) {
            queue.subList(from, to).clear();
        }
        if (queue.isEmpty()) {
            setPlaybackState(Player.STATE_IDLE);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayWhenReadyChanged(
                    playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void stop(boolean reset) {
        if (reset) {
            queue.clear();
            currentPositionMs = 0;
        }
        setPlaybackState(Player.STATE_IDLE);
    }

    /** C.TIME_UNSET (from seekToDefaultPosition) means the start. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // windowIndex is ignored here; the library's CastPlayer seeks to the queue item at that
        // index on the receiver.
        currentPositionMs = positionMs == C.TIME_UNSET ? 0 : positionMs;
    }

    @Override
    public long getCurrentPosition() {
        return currentPositionMs;
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public void release() {
        queue.clear();
        setPlaybackState(Player.STATE_IDLE);
    }

    @Override
    public void addListener(Player.EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void addListener(Player.Listener listener) {
        addListener((Player.EventListener) listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        removeListener((Player.EventListener) listener);
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    // Everything else: the plainest answer, enough for PlayerView.setPlayer.

    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Ignored here, as are the other queue edits below; the library's CastPlayer loads or changes
     * the receiver's queue through them.
     */
    @Override
    public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startWindowIndex, long startPositionMs) {
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
    }

    @Override
    public Commands getAvailableCommands() {
        return getAvailableCommands(Commands.EMPTY);
    }

    @Override
    public void prepare() {
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
    }

    @Override
    public int getRepeatMode() {
        return Player.REPEAT_MODE_OFF;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray();
    }

    @Override
    public List<Metadata> getCurrentStaticMetadata() {
        return Collections.emptyList();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return MediaMetadata.EMPTY;
    }

    @Override
    public Timeline getCurrentTimeline() {
        // Always empty here, even after loadItem; the library builds its timeline from the
        // receiver's queue.
        return Timeline.EMPTY;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getBufferedPosition() {
        return currentPositionMs;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        return currentPositionMs;
    }

    @Override
    public long getContentBufferedPosition() {
        return currentPositionMs;
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public void setVolume(float audioVolume) {
    }

    @Override
    public float getVolume() {
        return 1f;
    }

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public List<Cue> getCurrentCues() {
        return Collections.emptyList();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public int getDeviceVolume() {
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceVolume(int volume) {
    }

    @Override
    public void increaseDeviceVolume() {
    }

    @Override
    public void decreaseDeviceVolume() {
    }

    @Override
    public void setDeviceMuted(boolean muted) {
    }
}
