package com.calmetia.ble.sunde;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * MyApplication on a phone with external storage mounted (Robolectric reports none), the same
 * folder for the whole run, as ConstantParam keeps its paths for the process. Set in
 * robolectric.properties.
 */
public class PhoneApplication extends MyApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        super.onCreate();
    }
}
