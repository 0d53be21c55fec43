/*
 * Mutable holder for one channel's display state, keyed by an integer id. It holds the name, the
 * logo bitmap, a View, and the current broadcast text with its time.
 */
package com.velvilor.player.model;

import android.graphics.Bitmap;
import android.view.View;

public class Channel {
    public final int cid;
    private boolean hasProgram;
    private boolean hasRecordings;

    private String currentBroadcastTime;
    public long broadcastStartTime;
    private String currentBroadcast;

    private String name;
    private Bitmap logo;
    /**
     * Holds a live Android View, so a Channel kept beyond its screen keeps that view in memory.
     */
    private View view;

    public Channel(int cid) {
        super();
        this.cid = cid;
    }

    /**
     * Equality and hashing use only cid. Two Channel objects with the same id match as map keys or
     * set members even when their names, logos or views differ.
     */
    @Override
    public int hashCode() {
        return cid;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Channel) {
            return ((Channel) o).cid == cid;
        } else {
            return false;
        }
    }

    public boolean hasProgram() {
        return hasProgram;
    }

    public boolean hasRecordings() {
        return hasRecordings;
    }

    /**
     * Only turns the flag on; nothing in this class turns it back off.
     */
    public void setHasRecordings() {
        this.hasRecordings = true;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrentBroadcastTime() {
        return currentBroadcastTime;
    }

    public void setCurrentBroadcastTime(String currentBroadcastTime) {
        this.currentBroadcastTime = currentBroadcastTime;
    }

    public String getCurrentBroadcast() {
        return currentBroadcast;
    }

    public void setCurrentBroadcast(String currentBroadcast) {
        this.currentBroadcast = currentBroadcast;
    }
}
