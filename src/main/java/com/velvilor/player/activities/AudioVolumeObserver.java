package com.velvilor.player.activities;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

/**
 * observer class for audio volume change using AudioVolumeContentObserver
 */
public class AudioVolumeObserver {

    private final Context mContext;
    private final AudioManager mAudioManager;
    private AudioVolumeContentObserver mAudioVolumeContentObserver;

    @SuppressWarnings("unused")
    public AudioVolumeObserver(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * observer for audio changes. note that volumeType refer to AudioManager.STREAM_*
     *
     * @param volumeType       type of stream (@see {@link AudioManager})
     * @param onAudioVolumeChangedListener listener for new volume
     */
    public void register(int volumeType, @NonNull OnAudioVolumeChangedListener onAudioVolumeChangedListener) {
        // new Handler() binds to the calling thread's Looper, so register must run on a thread
        // that has one. Change callbacks arrive on that thread.
        mAudioVolumeContentObserver =
            new AudioVolumeContentObserver(new Handler(), mAudioManager, volumeType, onAudioVolumeChangedListener);
        // Observes all of Settings.System and its descendants, so any settings change reaches the
        // observer.
        mContext.getContentResolver().registerContentObserver
                        (Settings.System.CONTENT_URI, true, mAudioVolumeContentObserver);
    }

    /**
     * unregister observer
     */
    public void unregister() {
        // A call before register, or a repeated call, does nothing.
        if (mAudioVolumeContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
            mAudioVolumeContentObserver = null;
        }
    }
}
