/*
 * Ties one TrackLookup to the AudioItem it was started for. onTrackFound forwards the result,
 * together with that item, to showTrackInfo. onLookupError never shows anything; at most it stores
 * the returned page in lastBadHtml.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271267_TrackLookupListener implements TrackLookup.TrackLookupListener
{
	final Audio271267 activity;
	final AudioItem item;

	Audio271267_TrackLookupListener(final Audio271267 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackFound(final TrackResult trackResult) {
		this.activity.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onLookupError(final String html, final int errorCode) {
		// Only these two codes keep the page, in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		default: {
			break;
		}
		case TrackLookup.ERROR_NOT_STATUS_PAGE:
		case TrackLookup.ERROR_NOT_UNDERSTOOD: {
			this.activity.lastBadHtml = html;
			break;
		}
		}
	}
}
