// Stand-in for com.google.android.gms.cast.framework.CastContext: Google Cast does not run here;
// one shared instance keeps the cast state (no devices at first) and tells its listeners on the
// main looper when SessionManager changes it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastContext {

    private static CastContext sharedInstance;

    private final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SessionManager sessionManager = new SessionManager(this);
    private volatile int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    /** Creates the one instance on the first call and returns it afterwards. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    /** Null until getSharedInstance(Context) has been called. */
    public static synchronized CastContext getSharedInstance() {
        return sharedInstance;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    public int getCastState() {
        return castState;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Sets the state now and posts it to every listener on the main looper. */
    void setCastState(final int newState) {
        castState = newState;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CastStateListener listener : listeners) {
                listener.onCastStateChanged(newState);
            }
        });
    }
}
