// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.content.Context;

public class ScreenUtils {
    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
