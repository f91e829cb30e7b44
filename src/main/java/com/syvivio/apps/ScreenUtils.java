/*
 * Static checks of the current screen, read from the context's resource configuration and display
 * metrics.
 */
package com.syvivio.apps;

import android.content.Context;

// Screen size helpers for the layout managers
public final class ScreenUtils
{
    private ScreenUtils() {}

    /** A screen whose smallest side is at least 600dp counts as a tablet. */
    public static boolean isTablet(Context context)
    {
        // smallestScreenWidthDp is the shorter side in dp whatever the rotation, so the answer
        // does not change when the device turns.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
