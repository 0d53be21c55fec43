/*
 * Playback contract: start a channel change, pause, resume or stop, seek by absolute position or
 * by relative milliseconds, return to live, and query position, duration, state and casting.
 */
package com.velvilor.player.model;

public interface VelvilorPlayer {
    void resume();

    void pause();

    boolean isPlayingLive();

    void play(ChannelChange change);

    void release();

    long getCurrentPosition();

    void seekTo(long position);

    boolean isPlayWhenReady();

    long getDefaultPosition();

    boolean isCasting();

    int getPlaybackState();

    boolean hasSource();

    void seekAheadBy(int millis);

    void seekBackBy(int millis);

    long getDuration();

    void stop();

    void hide();

    void backToLive();

    void togglePause();
}
