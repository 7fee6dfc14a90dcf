/*
 * Keeps one process-wide object that runs a legacy LE scan and passes a device found in
 * HistoryManager to EnjetManager for a connection. initial() must run first to store the
 * application and the system Bluetooth adapter. The scan callback stops the scan before
 * connecting, so after a match nothing is scanned until startAutoConnect is called again.
 * Connection changes and errors from EnjetManager come back through one shared callback object,
 * which relays them to each registered BackgroundScanCallback. mIsScanning guards start and stop,
 * so repeated calls neither start nor stop the scan twice.
 */
package com.calmetia.ble.sunde.backgroundscan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.calmetia.ble.sunde.utils.EnjetManager;
import com.calmetia.ble.sunde.utils.EnjetManagerCallback;
import com.calmetia.ble.sunde.utils.HistoryManager;

import java.util.ArrayList;

/**
 * Singleton that scans in the background and connects by itself to a device from history when it
 * advertises. Connection changes and errors of its links go to every registered callback.
 */
public class BackgroundScanAutoConnected {
    private final static String TAG = "BackgroundScanAutoConnected";

    private static BackgroundScanAutoConnected mInstance;

    private Application mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsScanning = false;
    /**
     * registerCallback skips a listener already present by equals, so each listener is told once
     * per event.
     */
    private final ArrayList<BackgroundScanCallback> mCallbacks = new ArrayList<BackgroundScanCallback>();

    public interface BackgroundScanCallback {
        void onLoginStateChange(boolean isConnect);

        void onError(int errorCode);
    }

    /**
     * Must run once before getInstance(), which returns null until then.
     */
    public static void initial(Application context) {
        Log.d(TAG, "initial()");
        // Each call builds a fresh instance, so listeners registered before a second initial() are
        // no longer told anything.
        mInstance = new BackgroundScanAutoConnected();
        mInstance.mContext = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // startAutoConnect checks this adapter for null before it scans.
        mInstance.mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public static BackgroundScanAutoConnected getInstance() {
        return mInstance;
    }

    public void registerCallback(BackgroundScanCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(BackgroundScanCallback callback) {
        mCallbacks.remove(callback);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only devices from history are connected without a tap.
            if (device == null || HistoryManager.getDeviceInfo(mContext, device.getAddress()) == null) {
                return;
            }
            Log.i(TAG, "Known device found: " + device.getAddress());
            // The scan is stopped before the connect, so later advertisements seen by this
            // callback do not start a second connection.
            stopAutoConnect();
            connectDevice(device);
        }
    };

    /**
     * Starts the background scan; it does nothing while one is running. Without Bluetooth the
     * scan fails and is tried again on the next call.
     */
    public void startAutoConnect() {
        if (mIsScanning) return;
        // The flag takes the result of startLeScan itself, so a refused start leaves it false; a
        // null adapter short-circuits before the call.
        mIsScanning = mBluetoothAdapter != null && mBluetoothAdapter.startLeScan(mLeScanCallback);
        Log.d(TAG, "startAutoConnect, scanning: " + mIsScanning);
    }

    public void stopAutoConnect() {
        Log.d(TAG, "stopAutoConnect");
        // The flag is only true after a successful start with a non-null adapter, so the adapter
        // is never null when stopLeScan runs.
        if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mIsScanning = false;
        }
    }

    private final EnjetManagerCallback mEnjetManagerCallback = new EnjetManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean isConnected) {
            // Walks a copy, so a listener may register or unregister during the callback without a
            // ConcurrentModificationException.
            for (BackgroundScanCallback callback : new ArrayList<BackgroundScanCallback>(mCallbacks)) {
                callback.onLoginStateChange(isConnected);
            }
        }

        @Override
        public void onError(int errCode) {
            for (BackgroundScanCallback callback : new ArrayList<BackgroundScanCallback>(mCallbacks)) {
                callback.onError(errCode);
            }
        }
    };

    public void connectDevice(BluetoothDevice device) {
        Log.i(TAG, "connectDevice: " + device.getAddress());
        // The connection is made by EnjetManager; this class only supplies the address and the
        // relaying callback.
        EnjetManager.getInstance().Connect(device.getAddress(), mEnjetManagerCallback);
    }

    public void closeConnect() {
        // Closing the link does not restart the background scan.
        EnjetManager.getInstance().close();
    }
}
