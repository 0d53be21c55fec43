/*
 * Callback that receives one seek step, in seconds, from the hold-to-seek runner.
 */
package com.velvilor.player.components;

public interface SeekerDelegate {
    public void seek(int seconds);
}
