// Stand-in for com.google.android.gms.cast.framework.CastStateListener: Google Cast does not run
// here; CastContext calls it with each new CastState value.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
