/*
 * Turns a TrackInfo result for one AudioItem into the activity's track info fields and opens
 * dialog 2. The title and description always come from the stored item. Artist, album and year
 * come from the result, or are left blank when the result is null.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271267_TrackInfoCallback implements TrackInfoCallback
{
	final Audio271267 activity;
	final AudioItem item;

	Audio271267_TrackInfoCallback(final Audio271267 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled, so it never overlaps dialog 2.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The old dialog is dropped before showDialog(2), or it shows stale fields.
		this.activity.dismissTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		// The lookup is released only after the fields and showingTrackInfo are set, just before
		// the dialog is shown.
		this.activity.releaseTrackInfoLookup();
		this.activity.showDialog(2);
	}
}
