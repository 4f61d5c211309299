/*
 * Returns false without asking the package manager unless the style is "material" and at least one
 * parent name exists; otherwise it looks up the first parent's ActivityInfo and treats
 * NameNotFoundException as unreachable.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Decides whether a screen can go Up to its parent: the parent named first in the screen's
 * parent class names must be an activity declared in the manifest.
 */
public class ParentChecker {

    /** style is the navigation style; only "material" (Up in the action bar) navigates to a parent. */
    public boolean isReachable(AndromoActivity activity, String style) {
        String[] parents = activity.getParentClassNamesArray();
        if (!"material".equals(style) || parents == null || parents.length == 0) {
            return false;
        }
        try {
            // Only the first parent is checked; the others are never looked at.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
