package com.pririlio.lagu.malaysia.music;

final class Audio271279$17 implements TrackInfoCallback {
	final /* synthetic */ Audio271279 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio271279$17(Audio271279 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The info fields are set first so the
		// dialog reads the new values.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else {
			// Empty strings replace the previous track's values when no info came back.
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.dismissTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.registerTrackInfoReceiver();
		this.this$0.showDialog(2);
	}
}
