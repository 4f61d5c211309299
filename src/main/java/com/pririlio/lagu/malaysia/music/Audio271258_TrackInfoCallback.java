/*
 * Turns the result of a track info request into the activity's track info fields and then opens
 * dialog 2. The stored item supplies the title and description. The TrackInfo, when there is one,
 * supplies the artist, album and year. The lookup is released only after showingTrackInfo is set,
 * and the dialog is shown after that.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Track info callback class
 */
final class Audio271258_TrackInfoCallback implements TrackInfoCallback
{
    final Audio271258 audio;
    final AudioItem item;

    Audio271258_TrackInfoCallback(Audio271258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Old track fields are cleared before the new ones are filled, so nothing from an earlier
        // track remains.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title always comes from the item, never from the lookup result.
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.dismissTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.releaseTrackInfoLookup();
        audio.showDialog(2);
    }
}
