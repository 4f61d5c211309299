/*
 * Runs when track info cannot be located: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, using the owner as the toast's context.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

/**
 * Runnable for when track information cannot be located.
 *
 */
final class Audio271286_TrackInfoErrorRunnable implements Runnable {
	final Audio271286 owner;

	Audio271286_TrackInfoErrorRunnable(Audio271286 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
