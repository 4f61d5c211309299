package com.pririlio.lagu.malaysia.music;

final class Audio271267$17 implements TrackInfoCallback
{
	final Audio271267 activity;
	final AudioItem val$item;

	Audio271267$17(final Audio271267 activity, final AudioItem val$item) {
		this.activity = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled, so it never overlaps dialog 2.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoState();
		this.activity.trackTitle = this.val$item.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.val$item.description;
		// The text must be refreshed before showDialog(2), or the dialog shows stale fields.
		this.activity.updateTrackInfoText();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
