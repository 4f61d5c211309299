package com.pririlio.lagu.malaysia.music;

final class Audio271267$18 implements Runnable
{
	final Audio271267 activity;
	final AudioItem val$item;

	Audio271267$18(final Audio271267 activity, final AudioItem val$item) {
		this.activity = activity;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.registerTrackInfoReceiver();
		this.activity.trackInfoTitle = this.val$item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.val$item.description;
		// The old dialog is dropped once the fields are set, so showDialog(2) builds it anew
		// with them.
		this.activity.dismissTrackInfoDialog();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
