/*
 * Compares the stream's current volume with the last one seen on every content change, so the
 * listener hears only real moves, along with the stream's maximum for scaling.
 */
package com.velvilor.player.activities;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Tells the listener the stream's volume whenever a settings change moved it.
 */
public class AudioVolumeContentObserver extends ContentObserver {

    private final AudioManager audioManager;
    private final int volumeType;
    private final OnAudioVolumeChangedListener listener;
    private int lastVolume;

    public AudioVolumeContentObserver(Handler handler, AudioManager audioManager, int volumeType,
            OnAudioVolumeChangedListener listener) {
        super(handler);
        this.audioManager = audioManager;
        this.volumeType = volumeType;
        this.listener = listener;
        // Seeded here so a first notice that leaves the volume where it was reports nothing.
        this.lastVolume = audioManager.getStreamVolume(volumeType);
    }

    @Override
    public void onChange(boolean selfChange) {
        int volume = audioManager.getStreamVolume(volumeType);
        // Changes to other settings also call onChange; an equal volume, such as 7 after 7, is
        // dropped.
        if (volume != lastVolume) {
            lastVolume = volume;
            listener.onAudioVolumeChanged(volume, audioManager.getStreamMaxVolume(volumeType));
        }
    }
}
