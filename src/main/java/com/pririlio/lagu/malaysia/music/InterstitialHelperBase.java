/*
 * Abstract base for interstitial helpers that holds one pending action per show call and runs it
 * at a point chosen by the subclass's getState: before display, after display, on stop, or on stop
 * or destroy. Each of these points also notifies AdManager of the interstitial event. One static
 * receiver, shared by all instances, listens for playback state broadcasts and stores the current
 * audio item on a pause while awaitingCurrentItem is set.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Shared base for interstitial ad helpers; runs a pending action before, after or
 * when the ad closes, depending on {@link #getState()}.
 */
public abstract class InterstitialHelperBase {
    static boolean interstitialShown;
    /** Item captured by {@link AudioServiceReceiver} when playback pauses */
    static AudioItem currentItem;
    /** Checked and cleared in {@link AudioServiceReceiver} */
    static boolean awaitingCurrentItem;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;
    boolean enabled = true;
    private Runnable pendingAction;

    /** Register to {@link AudioServiceReceiver} to receive broadcasts from Audio Player */
    static void registerReceiver(Context context) {
        // The receiver is static, so repeated calls register it only once until unregisterReceiver
        // clears it.
        if (InterstitialHelperBase.stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            InterstitialHelperBase.stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(InterstitialHelperBase.stateReceiver, filter);
        }
    }

    /** Unregister Audio Player {@link AudioServiceReceiver} */
    static void unregisterReceiver(Context context) {
        if (InterstitialHelperBase.stateReceiver != null) {
            try {
                context.unregisterReceiver(InterstitialHelperBase.stateReceiver);
            }
            catch (IllegalArgumentException exception) {
                // Thrown when the receiver is not registered with this context; the field is still
                // cleared below, so a later registerReceiver creates a fresh receiver.
                exception.printStackTrace();
            }
            InterstitialHelperBase.stateReceiver = null;
        }
    }

    /** Run {@link #pendingAction} if exists and nullify it */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after running means a later callback finds nothing, so the action runs at
            // most once per show.
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isAvailable(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action from an earlier call that has not yet run.
        pendingAction = action;
        if (getState() == PlaybackStates.ACTION_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialEvent();
        }
        final boolean shown = display(activity);
        // A failed display runs the action immediately, whatever the state.
        if (!shown || getState() == PlaybackStates.ACTION_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialEvent();
        }
        return shown;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean display(Activity activity);

    protected abstract void load();

    protected void onDismissed() { }

    protected final void onStop() {
        // AdManager is notified on every stop, even when the state leaves the action for
        // onDestroy.
        if (getState() == PlaybackStates.ACTION_ON_STOP || getState() == PlaybackStates.ACTION_ON_STOP_OR_DESTROY) {
            runPendingAction();
        }
        AdManager.onInterstitialEvent();
    }

    protected final void onDestroy() {
        // If onStop already ran the action under this state, the field is null here and nothing
        // runs twice.
        if (getState() == PlaybackStates.ACTION_ON_STOP_OR_DESTROY) {
            runPendingAction();
        }
        AdManager.onInterstitialEvent();
    }

    /** Receive broadcast from Audio player when Playback state has changed */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            final String stateString = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
            // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
                case Paused: {
                    // Only the first pause after the flag is set is captured, since the flag is
                    // cleared along with it.
                    if (InterstitialHelperBase.awaitingCurrentItem) {
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.pririlio.lagu.malaysia.music.extra.CURRENT_ITEM");
                        InterstitialHelperBase.awaitingCurrentItem = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
