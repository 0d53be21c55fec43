// Stand-in for com.google.android.gms.cast.framework.CastSession: Google Cast does not run here;
// it keeps a connected flag and the receiver volume.
package com.google.android.gms.cast.framework;

import java.io.IOException;

public class CastSession {

    private volatile boolean connected = true;
    private volatile double volume = 1.0;

    CastSession() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void setVolume(double volume) throws IOException {
        if (!connected) {
            throw new IOException("Cast session is not connected");
        }
        this.volume = volume;
    }

    /** For tests: the last volume set. */
    public double getVolume() {
        return volume;
    }

    void disconnect() {
        connected = false;
    }
}
