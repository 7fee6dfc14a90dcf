// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.os.Environment;

public class SystemUtil {
    /**
     * Whether external storage is mounted and usable.
     */
    public static boolean isExistSD() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
