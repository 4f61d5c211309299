/*
 * A single-method listener through which a lookup's result is delivered back to its requester.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Receives a file's tags; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
