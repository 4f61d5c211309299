package com.pririlio.lagu.malaysia.music;

/**
 * Tags of a file for the track info dialog.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
