/*
 * Ties a track lookup to the item it was made for, so onTrackFound hands both to
 * owner.showTrackInfo. onLookupError only records the page for two error codes and leaves all
 * other state alone.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Callback for when track search completes.
 *
 */
final class Audio271286_TrackLookupListener implements TrackLookup.TrackLookupListener {
	/**
	 * Keeps the owner and the searched item so the result can be passed on together.
	 */
	final Audio271286 owner;
	final AudioItem item;

	Audio271286_TrackLookupListener(Audio271286 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Called with the result of the track search.
	 *
	 * @param result Result of searching for the track.
	 */
	@Override
	public final void onTrackFound(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Keeps the response for error codes -3 and -1.
	 *
	 * @param html The response that came with the error.
	 * @param error The error code.
	 */
	@Override
	public final void onLookupError(String html, int error) {
		// The response is kept only for codes -3 and -1. Other codes are ignored and lastBadHtml
		// keeps its previous value.
		switch (error) {
			case TrackLookup.ERROR_NOT_STATUS_PAGE:
			case TrackLookup.ERROR_NOT_UNDERSTOOD:
				// A later error of either kind overwrites the page kept from an earlier one, so
				// only the newest is held.
				owner.lastBadHtml = html;
				break;
			// ERROR_NO_PAGE, 0 and any unknown code all land here.
			default:
				break;
		}
	}
}
