package com.pririlio.lagu.malaysia.music;

final class Audio271284$17 implements TrackInfoCallback {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284$17(Audio271284 audio1, AudioItem audioitem) {
        super();
        this.audio = audio1;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.infoTitle = this.item.title;
        if (trackinfo != null) {
            this.audio.infoArtist = trackinfo.artist;
            this.audio.infoAlbum = trackinfo.album;
            this.audio.infoYear = trackinfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.dismissTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.registerTrackInfoReceiver();
        this.audio.showDialog(2);
    }
}
