/*
 * Fills the activity's track info fields straight from an AudioItem and opens dialog 2 without
 * waiting for a lookup result. run() takes only the item's title and description and sets every
 * other field to an empty string.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Shows the track info dialog with only the item's title and description
 */
final class Audio271258_ItemInfoRunnable implements Runnable
{
    final Audio271258 audio;
    final AudioItem item;

    Audio271258_ItemInfoRunnable(Audio271258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the track info callback but without lookup data. Here the lookup is
        // released before the fields are filled rather than after.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.releaseTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog is dismissed only after every field has been set, and showingTrackInfo is set
        // just before dialog 2 is requested.
        audio.dismissTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
