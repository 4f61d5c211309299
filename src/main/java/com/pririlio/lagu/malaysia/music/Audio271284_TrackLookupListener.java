/*
 * Forwards the outcome of one item's track lookup to the owner. A found track goes to
 * showTrackInfo together with the item it was looked up for. An error changes nothing but
 * lastBadHtml.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Lookup listener tied to one item, so a found track is handed on together with that item.
 */
final class Audio271284_TrackLookupListener implements TrackLookup.TrackLookupListener {
    final Audio271284 audio;
    final AudioItem item;

    Audio271284_TrackLookupListener(Audio271284 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackResult result) {
        // The result is handed on as received, with no check here.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String html, int errorCode) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NOT_UNDERSTOOD keep the returned page in lastBadHtml. Every other code is ignored.
        switch(errorCode) {
        default:
        case TrackLookup.ERROR_NO_PAGE: 
        case 0:
            break;

        case TrackLookup.ERROR_NOT_STATUS_PAGE: 
        case TrackLookup.ERROR_NOT_UNDERSTOOD: 
            // A later error of either kind replaces the page kept before, so only the newest bad
            // page is held.
            this.audio.lastBadHtml = html;
            break;
        }
    }
}
