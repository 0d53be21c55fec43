package com.velvilor.player.model;

public class Broadcast {
    public final String time;
    public final int timeStamp;
    public final String name;
    public final String server;
    public final Integer bid;

    public Broadcast(String ti, int t, String n, String sv, Integer i) {
        time = ti;
        timeStamp = t;
        name = n;
        server = sv;
        bid = i;
    }
}
