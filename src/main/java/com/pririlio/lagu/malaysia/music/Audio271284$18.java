package com.pririlio.lagu.malaysia.music;

final class Audio271284$18 implements Runnable {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284$18(Audio271284 audio1, AudioItem audioitem) {
        super();
        this.audio = audio1;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.registerTrackInfoReceiver();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.dismissTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
