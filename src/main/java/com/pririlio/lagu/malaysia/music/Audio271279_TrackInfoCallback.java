/*
 * Takes a TrackInfo for one AudioItem, fills the activity's info fields from the two of them, and
 * then shows DIALOG_TRACK_INFO. Here the lookup is released after showingTrackInfo is set. The
 * item-only runnable releases it before any field is written.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271279_TrackInfoCallback implements TrackInfoCallback {
	final Audio271279 activity;
	final AudioItem item;

	Audio271279_TrackInfoCallback(Audio271279 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown. The info fields are set
		// first so the dialog reads the new values.
		this.activity.removeDialog(Audio271279.DIALOG_GETTING_TRACK_INFO);
		this.activity.clearTrackInfo();
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else {
			// Empty strings replace the previous track's values when no info came back.
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		// Shoutcast is blank whether or not info arrived, and the description always comes from
		// the item.
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.dismissTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.releaseTrackInfoLookup();
		this.activity.showDialog(Audio271279.DIALOG_TRACK_INFO);
	}
}
