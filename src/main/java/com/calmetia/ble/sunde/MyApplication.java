/*
 * Sets up process-wide services when the app starts and gives helpers that close screens on the
 * activity stack. onCreate hands the application context to GlobalGatt, EnjetManager,
 * BackgroundScanAutoConnected and LanguageManager, creates the cache directories, and then starts
 * a WriteLog session if isneedLog is set. The stack helpers all read the alive list from
 * ActivityUtils, treating its first entry as the bottom of the stack and its last entry as the
 * current screen. onTerminate stops and saves the log that onCreate started.
 */
package com.calmetia.ble.sunde;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.bob.libs.utils.ActivityUtils;
import com.bob.libs.utils.GlobalGatt;
import com.bob.libs.utils.WriteLog;
import com.calmetia.ble.sunde.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.sunde.constant.ConstantParam;
import com.calmetia.ble.sunde.utils.EnjetManager;
import com.calmetia.ble.sunde.utils.LanguageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Controls both starting the log in onCreate and stopping it in onTerminate, so mWriteLog is
     * non-null whenever onTerminate uses it.
     */
    private boolean isneedLog = true;

    WriteLog mWriteLog;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalGatt.initial(this);
        EnjetManager.initial(this);
        BackgroundScanAutoConnected.initial(this);
        LanguageManager.initial(this);
        initialCacheFile();

        if(isneedLog) {
            mWriteLog = new WriteLog(MyApplication.this);
            // Names the log by launch time, using dashes and an underscore instead of colons;
            // Locale.US keeps the digits ASCII whatever the device language is.
            SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
            mWriteLog.setName(timeformat.format(new Date()));
            mWriteLog.startLog();
        }
    }

    /**
     * 跳到首页，将BaseActivity以上的界面关闭
     */
    public void startHomeActivity() {
        List<Activity> activityList = ActivityUtils.getInstance().getAliveActivity();
        Activity activity = null;
        // Every entry after index 0 is finished, and index 0 is kept so it can be closed only
        // after the others.
        for (int i = 0; i < activityList.size(); i++) {
            final Activity activityI = activityList.get(i);
            if (i == 0) {
                activity = activityI;
            } else {
                activityI.finish();
            }
        }
        // With an empty list, nothing is finished and MainActivity is not started.
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application context
        // rather than from an Activity.
        if (activity != null) {
            activity.finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 获取当前处于活跃状态的Activity
     */
    public Activity getCurrentActivity() {
        List<Activity> activityList = ActivityUtils.getInstance().getAliveActivity();
        // Returns null when no activity is alive.
        if (activityList.size() > 0) {
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }

    /**
     * 将BaseActivity以上的界面关闭
     */
    public void startLoginActivity() {
        List<Activity> activityList = ActivityUtils.getInstance().getAliveActivity();
        // Finishes every activity above index 0 and leaves index 0 open; no new activity is
        // started.
        for (int i = 0; i < activityList.size(); i++) {
            final Activity activityI = activityList.get(i);
            if (i != 0) {
                activityI.finish();
            }
        }
    }

    public void initialCacheFile() {
        Log.i(TAG, "initialCacheFile");
        // mkdirs also creates any missing parent directories; each directory is created only if it
        // does not exist yet.
        File basecache = new File(ConstantParam.BASE_CACHE_DIR);
        if (!basecache.exists())
            basecache.mkdirs();

        File imgcache = new File(ConstantParam.IMAGE_SAVE_CACHE);
        if (!imgcache.exists())
            imgcache.mkdirs();

        File filecache = new File(ConstantParam.FILE_SAVE_CACHE);
        if (!filecache.exists())
            filecache.mkdirs();

        File logcache = new File(ConstantParam.LOG_SAVE_CACHE);
        if (!logcache.exists())
            logcache.mkdirs();
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        if(isneedLog) {
            Log.d(TAG, "stop log()");
            mWriteLog.stopLog();
            mWriteLog.saveHciLog();
            Log.d(TAG, "stop log end()");
        }
    }

    public boolean isCurrentInLoginActivity() {
        return true;
    }
}
