/*
 * Static helpers that read screen facts from a Context: window width in pixels, landscape
 * orientation, and dp-to-pixel conversion using the default display's density.
 */
package com.pelvalix.pantipconnector.display;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * The Context is cast to Activity to reach its window manager, so callers must pass an
     * Activity.
     */
    public static int getScreenWidth(Context c) {
        Point size = new Point();
        ((Activity) c).getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Converting dp to pixel
     */
    public static int dpToPx(Context c, int dp) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 2 dp at
        // density 1.5 gives 3.5, truncated to 3.
        return (int) (dp * displayMetrics.density + 0.5f);
    }
}
