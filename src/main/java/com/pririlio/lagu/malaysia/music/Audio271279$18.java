package com.pririlio.lagu.malaysia.music;

final class Audio271279$18 implements Runnable {
	final /* synthetic */ Audio271279 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio271279$18(Audio271279 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same result as a lookup with no track info: only the title and description come from the
		// item.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.registerTrackInfoReceiver();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.dismissTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
