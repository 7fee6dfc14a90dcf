package com.calmetia.ble.sunde.utils;

import android.app.Application;

/**
 * Holds the Application passed to its constructor and a battery level that starts at 0.
 */
public class CurrentWorkDataInfo {
    private static final String TAG = "CurrentWorkDataInfo";
    private int battery = 0;
    private Application mContext;
    public CurrentWorkDataInfo(Application application){
        this.mContext = application;
    }

    public void update(byte[] data){

    }
}
