package com.pririlio.lagu.malaysia.music;

/**
 * Lookup listener tied to one item, so a found track is handed on together with that item.
 */
final class Audio271284$16 implements TrackLookup.TrackLookupListener {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284$16(Audio271284 audio1, AudioItem audioitem) {
        super();
        this.audio = audio1;
        this.item = audioitem;
    }

    @Override
    public final void onTrackFound(TrackResult trackresult) {
        this.audio.showTrackInfo(this.item, trackresult);
    }

    @Override
    public final void onLookupError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is ignored.
        switch(i) {
        default:
        case -2: 
        case 0:
            break;

        case -3: 
        case -1: 
            this.audio.lastBadHtml = s;
            break;
        }
    }
}
