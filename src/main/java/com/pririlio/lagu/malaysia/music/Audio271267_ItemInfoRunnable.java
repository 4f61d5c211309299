/*
 * Shows the track info dialog for an AudioItem using only its title and description. Artist,
 * album, year and Shoutcast are set to empty strings. Any pending lookup is released before the
 * fields are written, and showingTrackInfo is set just before dialog 2 is requested.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271267_ItemInfoRunnable implements Runnable
{
	final Audio271267 activity;
	final AudioItem item;

	Audio271267_ItemInfoRunnable(final Audio271267 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.releaseTrackInfoLookup();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The old dialog is dropped once the fields are set, so showDialog(2) builds it anew
		// with them.
		this.activity.dismissTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
