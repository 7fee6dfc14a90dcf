// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.view.View;

public class ViewHelper {
    /**
     * Typed findViewById on the given view; null when the id is not found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View view, int id) {
        return (T) view.findViewById(id);
    }
}
