// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.content.Context;

public class DensityUtils {
    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
