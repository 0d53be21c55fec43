/*
 * Contract for a player: play a ChannelChange, stop, show or hide, seek by default or given steps
 * or to an offset, and report state, duration, position and URL.
 */
package com.velvilor.player.model;

public interface Player {
    void play(ChannelChange o);

    void stop();

    void show();

    void hide();

    void showSeekBar();

    void seekBack();

    void seekBackBy(int seconds);

    void seekAhead();

    void seekAheadBy(int seconds);

    void seekTo(long desiredPositionOffset);

    void release();

    void desiredPositionSet();

    int getState();

    long getDuration();

    long getCurrentPosition();

    Long getDesiredPosition();

    long getDefaultPosition();

    String getCurrentUrl();

    void showControls();

    void toggleMute();

    void togglePause();

    void backToLive();
}
