package com.pririlio.lagu.malaysia.music;

import android.widget.Toast;

final class Audio271279$19 implements Runnable {
	final /* synthetic */ Audio271279 this$0;

	Audio271279$19(Audio271279 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
