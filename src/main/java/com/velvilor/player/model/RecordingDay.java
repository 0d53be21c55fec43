package com.velvilor.player.model;

import java.util.List;

public class RecordingDay {
    public final String date;
    public final List<Broadcast> broadcasts;
    public final int stamp;

    public RecordingDay(String d, List<Broadcast> b, int s) {
        date = d;
        broadcasts = b;
        stamp = s;
    }
}
