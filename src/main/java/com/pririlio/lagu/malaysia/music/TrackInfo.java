package com.pririlio.lagu.malaysia.music;

/**
 * Tags of a file for the track info dialog.
 */
final class TrackInfo {
    /** Only Audio271286 uses title and description: the tag title, or its item's title and description. */
    String title;
    String artist;
    String album;
    String year;
    String description;
}
