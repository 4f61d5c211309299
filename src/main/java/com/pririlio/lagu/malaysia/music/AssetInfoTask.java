/*
 * Background tag reader for one packaged asset. It returns the string built by the base class's
 * tags helper, or null when the retriever fails.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset; executed with the asset's descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackLookupAndroid lookup) {
        super(lookup);
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the descriptor, because a
            // packaged asset is a region of a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on every path, whether reading succeeded or failed.
            release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
