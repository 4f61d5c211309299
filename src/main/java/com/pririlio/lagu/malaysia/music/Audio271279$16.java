package com.pririlio.lagu.malaysia.music;

/**
 * Binds one lookup to the item it was started for.
 */
final class Audio271279$16 implements TrackLookup.TrackLookupListener {
	final /* synthetic */ Audio271279 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio271279$16(Audio271279 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackFound(TrackResult result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onLookupError(String pageHTML, int errReason) {
		switch (errReason)
		{
		// Only these two codes keep the page HTML. Any other error is ignored.
		case -1:
		case -3:
			this.this$0.lastBadHtml = pageHTML;
		}
	}
}
