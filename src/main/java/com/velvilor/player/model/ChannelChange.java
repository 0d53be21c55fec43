/*
 * Request to switch playback to a stream URL, with an optional position, a cid and a live flag.
 * Two requests are equal when their URLs match, whatever their positions or ids.
 */
package com.velvilor.player.model;

import android.net.Uri;

import java.util.Objects;

public class ChannelChange {

    public String url;
    public Long position;
    public int cid;
    public boolean live;

    public ChannelChange(String url) {
        this(url, null);
    }

    /**
     * The position may be null. The two shorter constructors leave cid at 0 and live false.
     */
    public ChannelChange(String url, Long position) {
        this.url = url;
        this.position = position;
    }

    public ChannelChange(String url, Long position, int cid, boolean live) {
        this(url, position);
        this.cid = cid;
        this.live = live;
    }

    public boolean isLive() {
        return live;
    }

    public int getCid() {
        return cid;
    }

    public String getHost() {
        return Uri.parse(url).getHost();
    }

    /**
     * The same stream is the same channel.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ChannelChange && Objects.equals(((ChannelChange) o).url, url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
