/*
 * Serializable holder for the channel change that is currently playing.
 */
package com.velvilor.player.model;

import java.io.Serializable;

public class PlayerModel implements Serializable {

    private ChannelChange currentlyPlaying;
}
