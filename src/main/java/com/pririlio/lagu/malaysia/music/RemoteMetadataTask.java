/*
 * Reads a remote file's tags off the main thread by pointing a MediaMetadataRetriever at the URL
 * and formatting them with the shared tags helper; that string or null goes to the lookup.
 */
package com.pririlio.lagu.malaysia.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file; executed with its URL.
 */
final class RemoteMetadataTask extends TrackInfoTask<String> {
    RemoteMetadataTask(TrackLookupAndroid lookup) {
        super(lookup);
    }

    @Override
    protected String doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
