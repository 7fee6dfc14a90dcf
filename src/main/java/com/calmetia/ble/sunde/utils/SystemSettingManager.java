/*
 * Loads and saves one SystemSettingModel as JSON through SPConfigInfo, creating and persisting
 * defaults the first time nothing is stored. The device accessors go through getSystemSetting, so
 * each device change rewrites the full settings record.
 */
package com.calmetia.ble.sunde.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bob.libs.utils.JsonUtils;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.model.SystemSettingModel;

public class SystemSettingManager {
    private static final String TAG = "SystemSettingManager";
    private static final boolean D = true;

    public static SystemSettingModel getSystemSetting(Context context){
        String json = SPConfigInfo.getSystemSettingInfo(context);
        if (!TextUtils.isEmpty(json)){
            return JsonUtils.JSONToObj(json, SystemSettingModel.class);
        }else{
            //default
            SystemSettingModel systemSettingModel = new SystemSettingModel();
            systemSettingModel.setTempUnitC(true);
            systemSettingModel.setDisconnectAlarmEnable(true);
            systemSettingModel.setAlarmRingtone(true);
            systemSettingModel.setAlarmVib(true);
            systemSettingModel.setAlarmInterval(5);
            saveSystemSetting(context, systemSettingModel);
            return systemSettingModel;
        }
    }

    public static DeviceModel getDeviceInfo(Context context){
        SystemSettingModel model = getSystemSetting(context);
        return model.getDeviceModel();
    }

    /**
     * Read-modify-write keeps all other settings as stored; on an empty store this first saves the
     * defaults, then saves again with the device.
     */
    public static void saveDeviceInfo(Context context, DeviceModel model){
        SystemSettingModel systemSettingModel = getSystemSetting(context);
        systemSettingModel.setDeviceModel(model);
        saveSystemSetting(context, systemSettingModel);
    }

    public static void saveSystemSetting(Context context, SystemSettingModel settingModel){
        saveSystemSetting(context, JsonUtils.objectToJson(settingModel));
    }

    public static void saveSystemSetting(Context context, String json){
        SPConfigInfo.setSystemSettingInfo(context, json);
    }
}
