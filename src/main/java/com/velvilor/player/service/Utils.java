/*
 * Pauses the shared CastExoPlayer if one exists, and does nothing when getInstance returns null.
 */
package com.velvilor.player.service;

import com.velvilor.player.activities.CastExoPlayer;

public class Utils {
    public static void pause() {
        CastExoPlayer player = CastExoPlayer.getInstance();
        if (player != null)
            player.pause();
    }
}
