// Stand-in for com.google.android.gms.cast.MediaMetadata: Google Cast does not run here; only the
// movie type and the constructor the app uses.
package com.google.android.gms.cast;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;

    private final int mediaType;

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }
}
