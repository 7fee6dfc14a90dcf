// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities created and not yet destroyed, oldest first. MyBaseActivity adds and removes
 * itself.
 */
public class ActivityUtils {
    private static final ActivityUtils INSTANCE = new ActivityUtils();
    private final List<Activity> mAlive = new ArrayList<Activity>();

    public static ActivityUtils getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        mAlive.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        mAlive.remove(activity);
    }

    /**
     * A copy, so callers may finish activities while walking it.
     */
    public synchronized List<Activity> getAliveActivity() {
        return new ArrayList<Activity>(mAlive);
    }
}
