/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast with the unable_to_get_track_info
 * message. No info field or dialog flag is changed.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271279_TrackInfoErrorRunnable implements Runnable {
	final Audio271279 activity;

	Audio271279_TrackInfoErrorRunnable(Audio271279 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio271279.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
