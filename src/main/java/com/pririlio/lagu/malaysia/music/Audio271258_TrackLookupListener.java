/*
 * Ties one TrackLookup to the AudioItem it was started for. A found track is handed to the
 * activity's showTrackInfo together with that stored item. An error only stores the returned page
 * in lastBadHtml, and only for two error codes.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Track lookup callback class
 */
final class Audio271258_TrackLookupListener implements TrackLookup.TrackLookupListener
{
    final Audio271258 audio;
    final AudioItem item;

    Audio271258_TrackLookupListener(Audio271258 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the result on together with the item the lookup was started for.
     */
    @Override
    public final void onTrackFound(TrackResult result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * This method never shows a message and never touches the dialogs. An error can change only
     * lastBadHtml.
     */
    @Override
    public final void onLookupError(String html, int errnum)
    {
        // Keep the returned page for these two error codes
        switch (errnum) {
            case TrackLookup.ERROR_NOT_STATUS_PAGE:
            case TrackLookup.ERROR_NOT_UNDERSTOOD:
                // Only the latest page is kept. A later error of these kinds overwrites it, and
                // other codes leave it unchanged.
                audio.lastBadHtml = html;
                break;
        }
    }
}
