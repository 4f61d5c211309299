/*
 * Closes dialog 3 and reports the failed track info fetch with a long toast. No track info field
 * is changed.
 */
package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271267_TrackInfoErrorRunnable implements Runnable
{
	final Audio271267 activity;

	Audio271267_TrackInfoErrorRunnable(final Audio271267 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is dismissed first so the message is not hidden behind it.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
