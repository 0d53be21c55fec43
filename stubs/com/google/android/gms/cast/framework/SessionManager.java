// Stand-in for com.google.android.gms.cast.framework.SessionManager: Google Cast does not run
// here; it holds at most one CastSession, and tests start one with startSession().
package com.google.android.gms.cast.framework;

public class SessionManager {

    private final CastContext castContext;
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    /** Null when no session is current. */
    public synchronized CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Disconnects and clears the current session, then tells listeners NOT_CONNECTED. */
    public void endCurrentSession(boolean stopCasting) {
        synchronized (this) {
            if (currentSession == null) {
                return;
            }
            currentSession.disconnect();
            currentSession = null;
        }
        castContext.setCastState(CastState.NOT_CONNECTED);
    }

    /** For tests: a connected session becomes current; listeners get CONNECTING then CONNECTED. */
    public CastSession startSession() {
        CastSession session = new CastSession();
        synchronized (this) {
            currentSession = session;
        }
        castContext.setCastState(CastState.CONNECTING);
        castContext.setCastState(CastState.CONNECTED);
        return session;
    }
}
