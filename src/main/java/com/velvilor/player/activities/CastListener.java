/*
 * Callback that receives the casting state and the channel's live flag, which is null without a
 * channel.
 */
package com.velvilor.player.activities;

public interface CastListener {
    void casting(boolean casting, Boolean live);
}
