/*
 * Holds the fields the track info dialog shows and builds them from the colon-separated tag string
 * that TrackInfoTask produces, seeding title and description from the AudioItem before the tags
 * override them.
 */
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

    /**
     * The tags of TrackInfoTask.tags ("title=..:artist=..:album=..:year=.."); the title and
     * description are the item's where the file has none.
     */
    static TrackInfo fromTags(String tags, AudioItem item) {
        TrackInfo info = new TrackInfo();
        info.title = item.title;
        info.description = item.description;
        // Pairs that do not split into exactly two parts are skipped, e.g. an empty tags string
        // gives one empty pair and leaves only the item's values; unknown keys are ignored and a
        // repeated key keeps its last value.
        for (String pair : tags.split(":")) {
            String[] tag = pair.split("=");
            if (tag.length != 2) {
                continue;
            }
            if ("title".equals(tag[0])) {
                info.title = tag[1];
            } else if ("artist".equals(tag[0])) {
                info.artist = tag[1];
            } else if ("album".equals(tag[0])) {
                info.album = tag[1];
            } else if ("year".equals(tag[0])) {
                info.year = tag[1];
            }
        }
        return info;
    }
}
