/*
 * Fills the activity's info fields from an AudioItem alone and then shows DIALOG_SHOW_TRACK_INFO.
 * The item's title and description are used, and the other fields become empty strings. The
 * pending lookup is released before any field is written.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271284_ItemInfoRunnable implements Runnable {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284_ItemInfoRunnable(Audio271284 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio271284.DIALOG_GET_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.releaseTrackInfoLookup();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        // Any open info dialog is dismissed only after all fields are written and before
        // showingTrackInfo is set.
        this.audio.dismissTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio271284.DIALOG_SHOW_TRACK_INFO);
    }
}
