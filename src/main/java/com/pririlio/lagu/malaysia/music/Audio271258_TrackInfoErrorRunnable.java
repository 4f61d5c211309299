/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string. No track info
 * field is changed and dialog 2 is not opened.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

/**
 * Toast to show failure to fetch track info
 */
final class Audio271258_TrackInfoErrorRunnable implements Runnable
{
    final Audio271258 audio;

    Audio271258_TrackInfoErrorRunnable(Audio271258 audio) {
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
