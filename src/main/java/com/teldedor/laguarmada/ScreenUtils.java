package com.teldedor.laguarmada;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether grids widen their column count to the width they get (a boolean resource).
     */
    public static boolean useDynamicColumns(Context context) {

        // Read from resources, so it can differ by configuration qualifier.
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /**
     * The screen's narrower side in pixels, so that it does not change with the orientation.
     */
    public static int getScreenWidth(Context context) {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
