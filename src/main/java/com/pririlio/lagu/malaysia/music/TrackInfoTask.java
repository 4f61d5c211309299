/*
 * Gives lookup tasks a shared AsyncTask base: subclasses do their work in doInBackground and
 * return a string, which onPostExecute passes to the TrackLookupAndroid given at construction. The
 * static helpers format a MediaMetadataRetriever's tags into the key=value string that
 * TrackInfo.fromTags parses, and release a retriever while swallowing its failures.
 */
package com.pririlio.lagu.malaysia.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup running in the background. Its result string reaches the TrackLookupAndroid
 * exactly once on the main thread, or never once the task is cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, String> {
    private final TrackLookupAndroid lookup;

    TrackInfoTask(TrackLookupAndroid lookup) {
        this.lookup = lookup;
    }

    @Override
    protected void onPostExecute(String result) {
        // Subclasses that override onPostExecute call this through super so the lookup is still
        // told.
        lookup.onLookupComplete(result);
    }

    /**
     * The retriever's tags as "title=..:artist=..:album=..:year=..", missing ones left out.
     * ':' and '=' are taken out of the values, since the screens split on them.
     */
    static String tags(MediaMetadataRetriever retriever) {
        StringBuilder tags = new StringBuilder();
        addTag(tags, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        addTag(tags, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        addTag(tags, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        addTag(tags, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return tags.toString();
    }

    private static void addTag(StringBuilder tags, String key, String value) {
        // Removing ':' and '=' keeps every pair splitting into exactly two parts, e.g. title "A:B"
        // becomes "title=AB"; a value that is blank after removal is dropped.
        if (value == null || (value = value.replace(":", "").replace("=", "").trim()).isEmpty()) {
            return;
        }
        // The separator goes only between pairs, so the result has no leading or trailing ':' and
        // is empty when no tag is present.
        if (tags.length() > 0) {
            tags.append(':');
        }
        tags.append(key).append('=').append(value);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any failure of release is swallowed, so calling this from a finally block never
            // replaces the task's result.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
