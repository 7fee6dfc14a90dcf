/*
 * Keeps a history of Bluetooth devices as one JSON-encoded HistoryDeviceList under a single
 * SPConfigInfo key. Nothing is cached: every call parses the whole stored string, and every change
 * edits that parsed list and writes all of it back through saveHistoryListInfo. Entries are
 * matched by exact address equality.
 */
package com.calmetia.ble.sunde.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.bob.libs.utils.JsonUtils;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.model.HistoryDeviceList;

import java.util.ArrayList;

public class HistoryManager {

    public static final int LOSS_LEVEL_LONG = 0;
    public static final int LOSS_LEVEL_MID = 1;
    public static final int LOSS_LEVEL_NEAR = 2;

    public static final int LOSS_RSSI_MIN = 60;
    public static final int LOSS_RSSI_MAX = 100;

    public static void saveConnectDeviceInfo(Context context, BluetoothDevice device){
        // Skips devices already in history, so a second connection neither duplicates an entry nor
        // overwrites its stored details.
        DeviceModel find = getDeviceInfo(context, device.getAddress());
        if (find != null)return;
        HistoryDeviceList historyDeviceList;
        String json = SPConfigInfo.getHistoryConnectionInfo(context);
        if (!TextUtils.isEmpty(json)){
            historyDeviceList = JsonUtils.JSONToObj(json, HistoryDeviceList.class);
        }else {
            historyDeviceList = new HistoryDeviceList();
            historyDeviceList.setList(new ArrayList<DeviceModel>());
        }

        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setAddress(device.getAddress());
        historyDeviceList.getList().add(deviceModel);
        saveHistoryListInfo(context, historyDeviceList);
    }

    /**
     * Upserts by address: the old entry is removed and the input appended, so an updated device
     * moves to the end of the list. Example: with [A, B] stored, saving B2 with the same address
     * as B gives [A, B2].
     */
    public static void saveDeviceInfo(Context context, DeviceModel inputModel){
        HistoryDeviceList historyDeviceList;
        String json = SPConfigInfo.getHistoryConnectionInfo(context);
        if (!TextUtils.isEmpty(json)){
            historyDeviceList = JsonUtils.JSONToObj(json, HistoryDeviceList.class);
        }else {
            historyDeviceList = new HistoryDeviceList();
            historyDeviceList.setList(new ArrayList<DeviceModel>());
        }

        DeviceModel find = null;
        for (DeviceModel dm : historyDeviceList.getList()) {
            if (dm.getAddress().equals(inputModel.getAddress())){
                find = dm;
                // Breaking straight after remove is required, because continuing a for-each after
                // a structural change throws ConcurrentModificationException on fail-fast lists
                // such as ArrayList; only the first match is removed.
                historyDeviceList.getList().remove(dm);
                break;
            }
        }

        // A caller that leaves lastKeyModel null inherits the stored one, so saving B2 without it
        // keeps B's value, while a non-null value replaces it.
        if ((inputModel.getLastKeyModel() == null) && (find != null)){
            inputModel.setLastKeyModel(find.getLastKeyModel());
        }
        historyDeviceList.getList().add(inputModel);
        saveHistoryListInfo(context, historyDeviceList);
    }

    public static void removeDeviceInfo(Context context, String address){
        String json = SPConfigInfo.getHistoryConnectionInfo(context);
        // With nothing stored there is nothing to remove and nothing is written; with no match the
        // unchanged list is still written back.
        if (!TextUtils.isEmpty(json)){
            HistoryDeviceList historyDeviceList = JsonUtils.JSONToObj(json, HistoryDeviceList.class);
            for (DeviceModel dm : historyDeviceList.getList()) {
                if (dm.getAddress().equals(address)){
                    historyDeviceList.getList().remove(dm);
                    break;
                }
            }
            saveHistoryListInfo(context, historyDeviceList);
        }
    }

    /**
     * Returns the first match, or null when nothing is stored or no address matches.
     */
    public static DeviceModel getDeviceInfo(Context context, String address){
        String json = SPConfigInfo.getHistoryConnectionInfo(context);
        if (!TextUtils.isEmpty(json)){
            HistoryDeviceList historyDeviceList = JsonUtils.JSONToObj(json, HistoryDeviceList.class);
            for (DeviceModel dm : historyDeviceList.getList()) {
                if (dm.getAddress().equals(address)){
                    return dm;
                }
            }
        }
        return null;
    }

    public static HistoryDeviceList getDeviceInfoList(Context context){
        String json = SPConfigInfo.getHistoryConnectionInfo(context);
        if (!TextUtils.isEmpty(json)){
            return JsonUtils.JSONToObj(json, HistoryDeviceList.class);
        }else {
            HistoryDeviceList historyDeviceList = new HistoryDeviceList();
            historyDeviceList.setList(new ArrayList<DeviceModel>());
            saveHistoryListInfo(context, historyDeviceList);
            return historyDeviceList;
        }
    }

    public static void saveHistoryListInfo(Context context, HistoryDeviceList historyDeviceList){
        saveHistoryListInfo(context, JsonUtils.objectToJson(historyDeviceList));
    }
    public static void saveHistoryListInfo(Context context, String json){
        SPConfigInfo.setHistoryConnectionInfo(context, json);
    }

}
