/*
 * Callback that starts a given broadcast for a cid passed as a string.
 */
package com.velvilor.player.model;

public interface BroadcastExecutor {
    void startBroadcast(Broadcast broadcast, String cid);
}
