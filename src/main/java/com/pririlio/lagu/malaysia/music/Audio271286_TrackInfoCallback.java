/*
 * Receives the outcome of one item's track info request. It swaps dialog 3 for dialog 2 and fills
 * the owner's trackInfo fields from the item's title and description and the track's artist, album
 * and year.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Callback that shows the track info dialog once track info is ready.
 *
 */
final class Audio271286_TrackInfoCallback implements TrackInfoCallback {
	final Audio271286 owner;
	final AudioItem item;

	Audio271286_TrackInfoCallback(Audio271286 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 *
	 * @param track Track description, may be null
	 */
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null track gives empty strings, not nulls, for artist, album and year.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always cleared on this path, even when a track was found.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.dismissTrackInfoDialog();
		// Set before showDialog(2) so the dialog is built with the flag already true.
		owner.showingTrackInfo = true;
		// The pending lookup is released only after every field is set, just before dialog 2
		// opens.
		owner.releaseTrackInfoLookup();
		owner.showDialog(2);

	}
}
