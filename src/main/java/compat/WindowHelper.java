package compat;

import android.view.WindowManager;

/**
 * Window settings from API 28.
 */
public final class WindowHelper {

    /**
     * Lets a full-screen window reach into the display cutout.
     */
    public static void applyLayoutParams(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
