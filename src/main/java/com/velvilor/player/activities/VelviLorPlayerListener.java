/*
 * Player listener with no overrides, relying on the interface's default methods.
 */
package com.velvilor.player.activities;

import com.google.android.exoplayer2.Player;

public class VelviLorPlayerListener implements Player.EventListener {
}
