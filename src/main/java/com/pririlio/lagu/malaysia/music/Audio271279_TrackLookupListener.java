/*
 * Hands lookup results to the activity. A found track goes to showTrackInfo together with the
 * stored item. For two error codes, the page from a failed lookup is kept in lastBadHtml.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Binds one lookup to the item it was started for.
 */
final class Audio271279_TrackLookupListener implements TrackLookup.TrackLookupListener {
	final Audio271279 activity;
	final AudioItem item;

	Audio271279_TrackLookupListener(Audio271279 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onLookupError(String pageHTML, int errReason) {
		switch (errReason)
		{
		// Only these two codes keep the page HTML. Any other error is ignored.
		case TrackLookup.ERROR_NOT_UNDERSTOOD:
		case TrackLookup.ERROR_NOT_STATUS_PAGE:
			// No break follows, but this is the switch's last statement, so nothing can fall
			// through.
			this.activity.lastBadHtml = pageHTML;
		}
	}
}
