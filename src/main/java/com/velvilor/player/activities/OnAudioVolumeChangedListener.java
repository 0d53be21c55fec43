/*
 * Callback for a volume change, giving the current and maximum levels.
 */
package com.velvilor.player.activities;

public interface OnAudioVolumeChangedListener {
    void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
