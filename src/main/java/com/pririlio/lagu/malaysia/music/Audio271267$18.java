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
		this.activity.clearTrackInfoState();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackTitle = this.val$item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.val$item.description;
		// The fields are set after prepareTrackInfoDialog, so this refresh is what puts them on
		// screen.
		this.activity.updateTrackInfoText();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
