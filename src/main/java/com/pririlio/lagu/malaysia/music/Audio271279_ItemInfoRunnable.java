/*
 * Opens the track info dialog from an AudioItem alone, with no lookup result. The lookup is
 * released before the info fields are set. The title and description come from the item, and the
 * other fields are empty strings.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271279_ItemInfoRunnable implements Runnable {
	final Audio271279 activity;
	final AudioItem item;

	Audio271279_ItemInfoRunnable(Audio271279 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a lookup with no track info: only the title and description come from the
		// item.
		this.activity.removeDialog(Audio271279.DIALOG_GETTING_TRACK_INFO);
		this.activity.clearTrackInfo();
		this.activity.releaseTrackInfoLookup();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		// The old info dialog is dismissed after the fields are set and before DIALOG_TRACK_INFO
		// is requested.
		this.activity.dismissTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio271279.DIALOG_TRACK_INFO);
	}
}
