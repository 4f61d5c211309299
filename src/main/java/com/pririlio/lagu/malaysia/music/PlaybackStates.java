/*
 * Plain int constants, 0 to 3, one per moment; code compares a helper's state against them by
 * value, and the private constructor means the class only holds constants.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * When an interstitial helper runs its pending action (InterstitialHelperBase.getState()).
 * Not related to AudioService.PlaybackState.
 */
public final class PlaybackStates {
    /** Before the ad is displayed. */
    public static final int ACTION_BEFORE_SHOW = 0;
    /** Right after the ad is displayed. */
    public static final int ACTION_AFTER_SHOW = 1;
    /** When the ad's screen stops. */
    public static final int ACTION_ON_STOP = 2;
    /** When the ad's screen stops, or at its destruction if still pending. */
    public static final int ACTION_ON_STOP_OR_DESTROY = 3;

    private PlaybackStates() { }
}
