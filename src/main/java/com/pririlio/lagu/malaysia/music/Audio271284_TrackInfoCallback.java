/*
 * Shows the track info found for one item. It removes the DIALOG_GET_TRACK_INFO dialog, rebuilds
 * the owner's info fields from the item's title and description plus the lookup's artist, album
 * and year, and opens DIALOG_SHOW_TRACK_INFO with showingTrackInfo already set.
 */
package com.pririlio.lagu.malaysia.music;

final class Audio271284_TrackInfoCallback implements TrackInfoCallback {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284_TrackInfoCallback(Audio271284 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.audio.removeDialog(Audio271284.DIALOG_GET_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.infoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than nulls.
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
        this.audio.releaseTrackInfoLookup();
        this.audio.showDialog(Audio271284.DIALOG_SHOW_TRACK_INFO);
    }
}
