/*
 * Callback between the track lookup tasks and the screens: a task finishes by passing one
 * delimited string, and the screen splits it back into the fields it shows.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * Receives a track info task's result string on the main thread. TrackLookup hands
 * "name:bitrate:status,current,peak,max,unique" (null when there is no data), the metadata tasks
 * "title=..:artist=..:album=..:year=.." (empty when the file has no tags, null when it cannot be read).
 */
interface TrackLookupAndroid {
    void onLookupComplete(String result);

    /** Part of the screens' listener; the tasks here never call it (the screens answer false). */
    boolean onLocalLookupComplete(String results);
}
