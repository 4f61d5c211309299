/*
 * Mutable holder for the listener counts, status, bitrate and song title parsed from a stream's
 * status page. The numeric fields are package-visible and set directly, while the name goes
 * through a setter that keeps it non-null.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * A live stream's server status, as its status page reports it. empty() is one shared instance
 * that the screens compare by reference to mean "no data".
 */
class TrackResult {
    /**
     * EMPTY is a single shared instance, so it must never be filled in; writing its fields would
     * change what every caller of empty() gets.
     */
    private static final TrackResult EMPTY = new TrackResult();

    private String name = "";
    /** 0 is offline, anything else online. */
    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    static TrackResult empty() {
        return EMPTY;
    }

    /** The stream's current song title; never null. */
    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name != null ? name : "";
    }
}
