package com.velvilor.player.model;

public class ChannelChange {

    public String url;
    public Long position;

    public ChannelChange(String u) {
        this(u, null);
    }

    public ChannelChange(String u, Long p) {
        url = u;
        position = p;
    }
}
