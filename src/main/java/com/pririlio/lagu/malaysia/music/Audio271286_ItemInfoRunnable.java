/*
 * Fills the owner's trackInfo fields straight from one item, with no lookup result, then swaps
 * dialog 3 for dialog 2.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Runnable that shows the track info dialog with only the item's own info.
 *
 */
final class Audio271286_ItemInfoRunnable implements Runnable {
	final Audio271286 owner;
	final AudioItem item;

	Audio271286_ItemInfoRunnable(Audio271286 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as the TrackInfoCallback with a null track: only title and description come
		// from the item; the other fields are empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the pending lookup is released before the fields are filled, whereas the callback
		// releases it after.
		owner.releaseTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// An info dialog that is already open is dismissed before the flag is raised and dialog 2
		// is shown.
		owner.dismissTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
