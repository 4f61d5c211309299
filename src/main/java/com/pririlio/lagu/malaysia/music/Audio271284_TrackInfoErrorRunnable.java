/*
 * Runs when track info cannot be had: it removes the DIALOG_GET_TRACK_INFO dialog and shows a long
 * unable_to_get_track_info toast, with the owner as the toast's context.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271284_TrackInfoErrorRunnable implements Runnable {
    final Audio271284 audio;

    Audio271284_TrackInfoErrorRunnable(Audio271284 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio271284.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
