package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271267$19 implements Runnable
{
	final Audio271267 activity;

	Audio271267$19(final Audio271267 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so the message is not
		// hidden behind it.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
