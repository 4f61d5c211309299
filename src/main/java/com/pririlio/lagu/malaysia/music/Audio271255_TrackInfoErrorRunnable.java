/*
 * Runnable that removes dialog 3 of the given screen and then shows a long toast saying track info
 * could not be fetched. Toast.makeText needs a looper thread, so it is run on the UI thread.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

/**
 * Toast to show failure to fetch track info
 */
final class Audio271255_TrackInfoErrorRunnable implements Runnable
{
    final Audio271255 audio;

    Audio271255_TrackInfoErrorRunnable(Audio271255 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast. The activity serves as the toast's Context.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
