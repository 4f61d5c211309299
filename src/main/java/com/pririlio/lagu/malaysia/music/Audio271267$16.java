package com.pririlio.lagu.malaysia.music;

final class Audio271267$16 implements TrackLookup.TrackLookupListener
{
	final Audio271267 activity;
	final AudioItem val$item;

	Audio271267$16(final Audio271267 activity, final AudioItem val$item) {
		this.activity = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackFound(final TrackResult trackResult) {
		this.activity.showTrackInfo(this.val$item, trackResult);
	}

	@Override
	public final void onLookupError(final String s, final int n) {
		// Only codes -3 and -1 keep the message, in lastBadHtml. Every other code is ignored.
		switch (n) {
		default: {
			break;
		}
		case -3:
		case -1: {
			this.activity.lastBadHtml = s;
			break;
		}
		}
	}
}
