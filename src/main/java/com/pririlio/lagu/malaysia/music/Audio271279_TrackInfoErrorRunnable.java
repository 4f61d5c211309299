package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271279_TrackInfoErrorRunnable implements Runnable {
	final Audio271279 activity;

	Audio271279_TrackInfoErrorRunnable(Audio271279 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
