package com.mivorio.dev230101.app279704;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlaybackMode {
    /**
     * STREAM is the default when the setting has never been saved.
     */
    STREAM, DOWNLOAD
}
