/*
 * Keeps one process-wide BLE link to a device that exposes a fixed service with a write
 * characteristic and a notify characteristic, and moves byte packets both ways through queues and
 * worker threads. Outgoing packets are added to mSendDataList and drained by ThreadUnpackSend,
 * which splits each one into writes of at most MTU_PAYLOAD_SIZE_LIMIT bytes. Notifications arrive
 * in mGattCallback, are cut into frames by parseData and queued in mReceivedDataList, from which
 * ReceiveThread posts them to mHandler. mHandler handles every connection, error, rename and data
 * event, updates isConnected and passes each event to the registered EnjetManagerCallback list.
 * initial() must run before getInstance() or any other call, and Connect() restarts both threads
 * and empties both queues.
 */
package com.calmetia.ble.sunde.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bob.libs.utils.GlobalGatt;
import com.bob.libs.utils.LoggerUtils;
import com.bob.libs.utils.StringByteTrans;
import com.calmetia.ble.sunde.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.sunde.model.DeviceModel;

import java.util.ArrayList;
import java.util.UUID;

public class EnjetManager {
    private final static String TAG = "EnjetManager";
    private static final boolean D = true;

    /**
     * Stored statically by initial(); used for system services, settings and the device history
     * store.
     */
    private static Application mContext;
    /**
     * Shared GATT wrapper that performs the connect, synchronous writes, notification setup and
     * teardown for this manager's address.
     */
    private GlobalGatt mGlobalGatt;
    private boolean isConnected = false;

    /**
     * These are 16-bit UUIDs expanded over the Bluetooth base UUID. The service and both of its
     * characteristics must be present, or onServicesDiscovered reports ERROR_CODE_ERROR_REMOTE.
     */
    private static final UUID SERVICE_UUID = UUID
            .fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID
            .fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private static final int MAX_PACKET_LENGTH = 1200;
    /**
     * Chunk size used by sendData; each GATT write carries at most this many bytes.
     */
    private static int MTU_PAYLOAD_SIZE_LIMIT = 20;
    private static final int MAX_PACKET_SIZE = 20;

    /**
     * Marks the first byte of a frame in parseData. It is also sent alone after connecting when no
     * stored key model exists.
     */
    private static final byte PACKET_FLAG_START_1 = (byte) 0x60;
    private static final byte PACKET_FLAG_START_2 = (byte) 0x00;

    private final Object mLock = new Object();
    private volatile boolean mWriteCharacteristicSuccess, lastPacketTransferred, mControlPacketCallbackCalled, mControlPacketResponse;
    private volatile boolean mOnCharacteristicWriteCalled;
    private volatile boolean mOnCharacteristicReadCalled;
    private final Object mCharacteristicWriteCalledLock = new Object();
    private final Object mCharacteristicReadCalledLock = new Object();
    private byte[] mBuffer = new byte[MAX_PACKET_SIZE];
    private volatile byte[] mReceivedData = null;
    private final Object mControlPacketCallbackLock = new Object();
    private String mDeviceAddress;
    /**
     * Listeners notified from mHandler; registerCallback rejects duplicates, and only close(true)
     * empties the list.
     */
    ArrayList<EnjetManagerCallback> mCallbacks;

    private ThreadUnpackSend mSendThread;
    private ReceiveThread mReceiveThread;

    private static final int MAX_CALLBACK_LOCK_WAIT_TIME = 3000; //ms
    private static final int MAX_NOTIFICATION_LOCK_WAIT_TIME = 3000; //ms
    private static final int MAX_CONNECTION_LOCK_WAIT_TIME = 10000; //ms
    private static final int MAX_RESEND_TIME = 3;


    /**
     * FIFO queues shared between caller threads and the worker threads; every access synchronizes
     * on the list object itself.
     */
    private ArrayList<BleSendDataPacket> mSendDataList;
    private ArrayList<BleSendDataPacket> mReceivedDataList;



    /**
     * Set by initial(); getInstance() returns null until then.
     */
    private static EnjetManager mInstance;

    /**
     * Must be called before any other use, because the lists, adapter and GATT wrapper that later
     * code dereferences are created here. mHandler is created along with the instance, so the
     * calling thread needs a Looper. A second call creates a fresh instance with an empty callback
     * list.
     */
    public static void initial(Application context) {
        Log.d(TAG, "initial()");
        mInstance = new EnjetManager();
        mContext = context;
        mInstance.mGlobalGatt = GlobalGatt.getInstance();
        mInstance.isConnected = false;
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mInstance.mBluetoothAdapter = bluetoothManager.getAdapter();

        mInstance.mCallbacks = new ArrayList<EnjetManagerCallback>();

        mInstance.mSendDataList = new ArrayList<>();
        mInstance.mReceivedDataList = new ArrayList<>();
    }

    public static EnjetManager getInstance() {
        return mInstance;
    }

    /**
     * Tears down the link, stops both workers and the periodic poll, and discards queued outgoing
     * and incoming packets. Only forceClose also drops the listeners, so the plain close() used by
     * Connect and the error paths keeps them registered. Workers stop after they finish their
     * current loop turn, not at once.
     */
    public void close(boolean forceClose) {
        Log.d(TAG, "close(), forceClose: " + forceClose);
        this.isConnected = false;
        mGlobalGatt.closeAll();

        if (mReceiveThread != null) {
            mReceiveThread.stopReceiveThread();
        }
        if (mSendThread != null) {
            mSendThread.stopSendThread();
        }
        stopSendPeriodData();

        synchronized (mSendDataList) {
            if (mSendDataList != null) {
                mSendDataList.clear();
            }
        }
        synchronized (mReceivedDataList) {
            if (mReceivedDataList != null) {
                mReceivedDataList.clear();
            }
        }

        if (forceClose) {
            mCallbacks.clear();
        }
    }

    public void close() {
        close(false);
    }

    public boolean isConnect() {
        Log.d(TAG, "isConnected: " + isConnected);
        return isConnected;
    }

    /**
     * The && short-circuits, so mDeviceAddress is compared only while the connected flag is set,
     * which happens after Connect has stored the address.
     */
    public boolean isConnect(String address) {
        Log.d(TAG, "isConnect() address: " + address);
        return isConnect() && mDeviceAddress.equals(address);
    }

    /**
     * The order matters. The callback is registered first so that close(false) keeps it, and close
     * stops any previous workers and empties both queues. Fresh workers then start before the GATT
     * connect, so they are already polling when notifications arrive. The outcome comes later
     * through mGattCallback and mHandler, not as a return value.
     */
    public void Connect(final String deviceAddress, final EnjetManagerCallback callback) {
        Log.d(TAG, "Connect to: " + deviceAddress);

        registerCallback(callback);
        close();

        mSendThread = new ThreadUnpackSend();
        mSendThread.start();    // start send thread

        mReceiveThread = new ReceiveThread();
        mReceiveThread.start();

        mDeviceAddress = deviceAddress;

        mGlobalGatt.connect(mDeviceAddress, mGattCallback);
    }

    /**
     * @param callback the delegate object.
     */
    public void registerCallback(final EnjetManagerCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        Log.i(TAG, "registerCallback, mCallbacks.size(): " + mCallbacks.size());
    }

    public boolean isCallbackRegistered(final EnjetManagerCallback callback) {
        return mCallbacks.contains(callback);
    }

    /**
     * Removing a callback that is not registered does nothing apart from the log line.
     */
    public void unRegisterCallback(final EnjetManagerCallback callback) {
        if (mCallbacks.contains(callback)) {
            mCallbacks.remove(callback);
        }
        Log.i(TAG, "unRegisterCallback, mCallbacks.size(): " + mCallbacks.size());
    }

    private boolean sendCommandToRemote(final byte command) {
        byte[] commands = {command};
        return sendCommandToRemote(commands);
    }

    /**
     * Writes one chunk as it is. It returns false only when service discovery has not yet found
     * the write characteristic, and the outcome of writeCharacteristicSync is not checked.
     */
    private boolean sendCommandToRemote(final byte[] commands) {
        Log.d(TAG, "sendCommandToRemote, data: " + StringByteTrans.byte2HexStr(commands));
        if (mWriteCharacteristic == null) {
            Log.e(TAG, "sendCommandToRemote error, with mWriteCharacteristic == null.");
            return false;
        }

        mWriteCharacteristic.setValue(commands);
        mGlobalGatt.writeCharacteristicSync(mDeviceAddress, mWriteCharacteristic);
        return true;
    }

    public void clearSendDataToList() {
        synchronized (mSendDataList) {
            mSendDataList.clear();
        }
    }

    private String mLastName;

    /**
     * Schedules MSG_CHANGE_NAME_ERROR for MSG_WAIT_TIMEOUT (5000 ms) before queuing the request,
     * so listeners get onChangeNameError unless a MSG_CHANGE_NAME_OK cancels it first. mLastName
     * holds the pending name for the success report.
     */
    public void sendChangeName(String name) {
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_NAME_ERROR,
                MSG_WAIT_TIMEOUT);
        mLastName = name;
        // The request is the text Reset,BLE= followed by the name, encoded with the platform
        // default charset and wrapped as a packet.
        sendControlData("Reset,BLE=" + name);
    }

    /**
     * Wraps a single byte in a packet and queues it; the send thread transmits it later.
     */
    public void sendControlData(final byte command) {
        byte[] commands = {command};
        BleSendDataPacket packet = BleSendDataPacket
                .generatePacket(commands);
        addSendDataToList(packet);
    }

    public void sendControlData(final String controlString) {
        BleSendDataPacket packet = BleSendDataPacket
                .generatePacket(controlString.getBytes());
        addSendDataToList(packet);
    }

    public void addSendDataToList(final BleSendDataPacket data) {
        synchronized (mSendDataList) {
            mSendDataList.add(data);
        }
    }

    /**
     * Removes and returns the oldest packet, or null when the queue is empty; the send thread
     * polls this.
     */
    public BleSendDataPacket getSendDataFromList() {
        synchronized (mSendDataList) {
            if (mSendDataList.size() != 0) {
                return mSendDataList.remove(0);
            }
        }
        return null;
    }

    /**
     * Splits the bytes into consecutive chunks of MTU_PAYLOAD_SIZE_LIMIT and writes them in order,
     * stopping at the first chunk that cannot be written. For example, 45 bytes with a limit of 20
     * go out as 20, 20 and 5 bytes, with count giving offsets 0, 20 and 40. An empty array still
     * makes one zero-length write, because the do-while body runs before length is tested.
     */
    public boolean sendData(final byte[] sendData) {
        SystemSettingManager.getSystemSetting(mContext);
        byte[] strBytes = new byte[sendData.length];
        System.arraycopy(sendData, 0, strBytes, 0, sendData.length);
        int count = 0;
        int length = strBytes.length;
        do {
            byte[] value;
            // The last or only chunk takes whatever remains, and setting length to 0 ends the
            // loop.
            if (length <= MTU_PAYLOAD_SIZE_LIMIT) {
                value = new byte[length];
                System.arraycopy(strBytes, count * MTU_PAYLOAD_SIZE_LIMIT, value,
                        0, length);
                length = 0;
            } else {
                value = new byte[MTU_PAYLOAD_SIZE_LIMIT];
                System.arraycopy(strBytes, count * MTU_PAYLOAD_SIZE_LIMIT, value,
                        0, MTU_PAYLOAD_SIZE_LIMIT);
                length = length - MTU_PAYLOAD_SIZE_LIMIT;
            }

            if (!sendCommandToRemote(value)) {
                Log.e(TAG, "---> Send data error, may link is loss or gatt initial failed.");
                return false;
            }
            count++;
        } while (length != 0);
        return true;
    }


    /**
     * Reassembly buffer for notification bytes; currentLength counts the unparsed bytes kept at
     * the front of buffer between calls.
     */
    private static final int MAX_RX_BUFFER = 4800;
    byte[] buffer = new byte[MAX_RX_BUFFER];
    int available = 0;
    int currentLength = 0;

    /**
     * Appends the new bytes to buffer, then scans from the front. Bytes other than
     * PACKET_FLAG_START_1 are skipped one at a time, and each start byte is cut out with the byte
     * after it as a two-byte frame and queued for ReceiveThread. For example, buffer 12 60 05 60
     * skips 12, emits 60 05, and leaves the trailing 60 as currentLength 1, moved to index 0 for
     * the next call. Runs on the Bluetooth callback thread.
     */
    private void parseData(byte[] value) {
        available = value.length;
        // If the new data would overflow the buffer, all held bytes are dropped and parsing
        // restarts from the new data.
        if (currentLength + available > MAX_RX_BUFFER) {
            Log.e(TAG, "Data For Data Debug, ERROR data, currentLength: "
                    + currentLength + ", available: " + available);
            currentLength = 0;
        }
        System.arraycopy(value, 0, buffer, currentLength, available);
        currentLength += available;
        Log.e(TAG, "parseData, currentLength: " + currentLength
                + ", available: " + available + ", data: "
                + StringByteTrans.byte2HexStr(value));
        int cursor = 0;

        // A frame needs at least two bytes, so a lone trailing byte waits for the next
        // notification.
        while (currentLength >= 2) {
            if (buffer[cursor] != PACKET_FLAG_START_1) {
                currentLength--;
                cursor++;
                Log.e(TAG, "parseData, error header: " + currentLength
                        + ", cursor: " + cursor);
                continue;
            }
            int endCursor = cursor + 1;

            Log.e(TAG, "parseData, currentLength: " + currentLength
                    + ", cursor: " + cursor + ", endCursor: " + endCursor);

            if (endCursor <= cursor) {
                break;
            }

            // endCursor is always cursor + 1, so frameLength is always 2.
            int frameLength = endCursor - cursor + 1;
            byte[] packetData = new byte[frameLength];
            System.arraycopy(buffer, cursor, packetData, 0, frameLength);

            BleSendDataPacket packet = new BleSendDataPacket(packetData);
            addReceiveDataToList(packet);
            currentLength -= frameLength;
            cursor += frameLength;
        }

        // Moves leftover bytes to the front so the next call appends after them; nothing moves
        // when the cursor did not advance.
        if (currentLength > 0 && cursor > 0) {
            System.arraycopy(buffer, cursor, buffer, 0, currentLength);
        }
    }

    /**
     * Runs on the Bluetooth binder thread. It never calls listeners directly but posts messages,
     * so they are handled on mHandler's thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Any status other than success is treated as a disconnect, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery starts as soon as the link is up; setup continues in
                    // onServicesDiscovered.
                    mBluetoothGatt = gatt;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery: "
                            + mBluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
                }
            } else {
                Log.e(TAG, "onConnectionStateChange error: status " + status
                        + " newState: " + newState);
                SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If the service or either characteristic is missing, the link is reported as
            // ERROR_CODE_ERROR_REMOTE and dropped. The handler then closes and starts background
            // auto-connect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered success.");
                BluetoothGattService service = gatt.getService(SERVICE_UUID);

                if (service == null) {
                    SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE,
                            -1);
                    disconnectGatt();
                    return;
                }

                mWriteCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                if (mWriteCharacteristic == null) {
                    SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE,
                            -1);
                    disconnectGatt();
                    return;
                }

                mNotifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                if (mNotifyCharacteristic == null) {
                    SendMessage(MSG_ERROR, null, ERROR_CODE_ERROR_REMOTE,
                            -1);
                    disconnectGatt();
                    return;
                }
                // Runs on a new thread, which keeps the synchronous GATT calls off the callback
                // thread. MSG_STATE_CONNECTED is posted only after notifications are enabled and,
                // for a device with no stored key model, after the single start byte has been
                // written.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mGlobalGatt.setCharacteristicNotificationSync(mDeviceAddress, mNotifyCharacteristic, true);

                        DeviceModel model = HistoryManager.getDeviceInfo(mContext, getDeviceAddress());
                        if (model == null || model.getLastKeyModel() == null) {
                            LoggerUtils.i(TAG, "No History Key model");
                            sendCommandToRemote(PACKET_FLAG_START_1);
                        }

                        SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
                    }
                }).start();

            } else {
                SendMessage(MSG_ERROR, null, ERROR_CODE_FAILED_DISCOVER_SERVICE,
                        -1);
                disconnectGatt();
                Log.e(TAG, "onServicesDiscovered failed: " + status);
            }
        }

        // Starts another service discovery once an MTU exchange completes, using the gatt stored
        // when the connection came up.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.e(TAG, "onMtuChanged new mtu is " + mtu);
            Log.e(TAG, "onMtuChanged new status is " + String.valueOf(status));
            Log.i(TAG, "Attempting to start service discovery: "
                    + mBluetoothGatt.discoverServices());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged , data length: " + characteristic.getValue().length);
            final byte[] value = characteristic.getValue();

            // Only values from the notify characteristic feed the frame parser; other
            // characteristics are ignored.
            if (characteristic.getUuid()
                    .equals(NOTIFY_CHARACTERISTIC_UUID)) {
                parseData(value);
            }
        }
    };

    public void disconnectGatt() {
        Log.d(TAG, "disconnect()");
        mGlobalGatt.disconnectGatt(mDeviceAddress);
    }

    /**
     * Handler message codes. Error codes travel separately in arg1, so ERROR_CODE_ERROR_REMOTE
     * sharing the value 1 with MSG_STATE_DISCONNECTED does not clash.
     */
    public static final int MSG_STATE_CONNECTED = 0x0000;
    public static final int MSG_STATE_DISCONNECTED = 0x0001;
    public static final int MSG_DATA_CHANGED = 0x0002;


    public static final int ERROR_CODE_ERROR_REMOTE = 0x0001;
    public static final int ERROR_CODE_FAILED_DISCOVER_SERVICE = 0x0002;
    public static final int ERROR_CODE_KEY_ERROR = 0x0003;
    public static final int ERROR_LOGIN_KEY_ERROR = 0x0001;
    public static final int ERROR_LOGIN_KEY_EMPTY = 0x0002;


    public static final int MSG_CHANGE_NAME_OK = 8;
    public static final int MSG_CHANGE_NAME_ERROR = 9;
    /**
     * Delay in ms before an unanswered rename is reported as failed.
     */
    public static final int MSG_WAIT_TIMEOUT = 5000;
    public static final int MSG_SEND_PERIOD = 10;
    /**
     * Interval in ms between the periodic polls queued by sendPeriodData.
     */
    public static final int SEND_PERIOD_PERIOD = 300;
    public static final int MSG_ERROR = 0x0014;

    /**
     * Bound to the Looper of the thread that called initial(), so every listener call below runs
     * there while holding the mCallbacks lock.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);
            switch (msg.what) {
                case MSG_CHANGE_NAME_OK: {
                    // Cancels the pending rename timeout set by sendChangeName.
                    mHandler.removeMessages(MSG_CHANGE_NAME_ERROR);
                    // An empty mLastName means no rename is pending, so no success is reported;
                    // the name is cleared afterwards either way.
                    if (!TextUtils.isEmpty(mLastName)) {
                        synchronized (mCallbacks) {
                            for (EnjetManagerCallback callback : mCallbacks) {
                                callback.onChangeNameOk(mLastName);
                            }
                        }
                    } else {
                        LoggerUtils.w(TAG, "MSG_CHANGE_NAME_OK, with error psw");
                    }
                    mLastName = "";
                }
                break;
                case MSG_CHANGE_NAME_ERROR: {
                    mHandler.removeMessages(MSG_CHANGE_NAME_ERROR);
                    mLastName = "";
                    synchronized (mCallbacks) {
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onChangeNameError();
                        }
                    }
                }
                break;
                case MSG_SEND_PERIOD: {
                    sendPeriodData();
                }
                break;
                case MSG_STATE_CONNECTED:

                    // On the first connection to an address, stores a history record named after
                    // the remote device. A name containing a fixed marker substring is replaced
                    // with a generic label.
                    DeviceModel deviceInfo = HistoryManager.getDeviceInfo(mContext, getDeviceAddress());
                    if (deviceInfo == null) {
                        DeviceModel model = new DeviceModel();
                        model.setAddress(mDeviceAddress);
                        String name = mBluetoothAdapter.getRemoteDevice(mDeviceAddress).getName();
                        if (name != null && name.contains("xinDer_Ctrl")) {
                            name = "Vehicle Device";
                        }
                        model.setName(name);
                        HistoryManager.saveDeviceInfo(mContext, model);
                    }
                    // The connected flag is set only here, after notifications are enabled and
                    // setup has finished.
                    isConnected = true;

                    synchronized (mCallbacks) {
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onConnectionStateChange(true);
                        }
                    }
                    // 关闭自动连接
                    BackgroundScanAutoConnected.getInstance().stopAutoConnect();

                    // Starts the periodic poll, which keeps rescheduling itself until close or
                    // stopSendPeriodData.
                    sendPeriodData();
                    break;
                case MSG_ERROR:
                    int errCode = msg.arg1;
                    // close() without force keeps the listeners, so they still receive onError.
                    close();
                    synchronized (mCallbacks) {
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onError(errCode);
                        }
                    }
                    // A key error stops background reconnection; every other error starts it.
                    if (errCode == ERROR_CODE_KEY_ERROR) {
                        BackgroundScanAutoConnected.getInstance().stopAutoConnect();
                    } else {
                        BackgroundScanAutoConnected.getInstance().startAutoConnect();
                    }
                    break;
                case MSG_STATE_DISCONNECTED: {
                    close();
                    synchronized (mCallbacks) {
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onConnectionStateChange(false);
                        }
                    }
                }
                break;
                case MSG_DATA_CHANGED:
                    BleSendDataPacket packet = (BleSendDataPacket) msg.obj;
                    synchronized (mCallbacks) {
                        for (EnjetManagerCallback callback : mCallbacks) {
                            callback.onDataChanged(packet);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Drains the received-frame queue and posts each frame to mHandler as MSG_DATA_CHANGED,
     * sleeping 10 ms whenever the queue is empty. The stop flag is checked after each turn, so a
     * stop request takes effect within one turn.
     */
    private class ReceiveThread extends Thread {
        private volatile Boolean isRun = true;

        @Override
        public void run() {
            Log.d(TAG, "ReceiveThread, start.");
            BleSendDataPacket packet = null;
            while (true) {
                packet = getReceiveDataFromList();

                // get received data from list
                if (packet != null) {
                    Log.d(TAG, "<-- Receive Data value: " + StringByteTrans.byte2HexStr(packet.getData()));
                    Log.d(TAG, "<-- Receive Data string: " + new String(packet.getRealPayload()));
                    SendMessage(MSG_DATA_CHANGED, packet, -1, -1);
                }
                // no received data, wait...
                else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (isRun) {
                    if (!isRun) {
                        break;
                    }
                }
            }
            Log.d(TAG, "ReceiveThread, stop.");
        }

        public void stopReceiveThread() {
            synchronized (isRun) {
                isRun = false;
            }
        }
    }

    public void stopSendPeriodData() {
        mHandler.removeMessages(MSG_SEND_PERIOD);
    }

    /**
     * Each run reschedules itself SEND_PERIOD_PERIOD (300 ms) ahead and queues the single byte
     * 0xCD, so the device is polled about every 300 ms while connected. Removing first keeps at
     * most one MSG_SEND_PERIOD pending.
     */
    public void sendPeriodData() {
        stopSendPeriodData();
        mHandler.sendEmptyMessageDelayed(MSG_SEND_PERIOD, SEND_PERIOD_PERIOD);
        sendControlData((byte) 0xCD);
    }

    /**
     * Sends queued packets one at a time through sendData, so chunks of different packets never
     * interleave. It sleeps 10 ms when the queue is empty and stops after the turn in which
     * stopSendThread is seen.
     */
    public class ThreadUnpackSend extends Thread {
        private volatile Boolean isRun = true;

        @Override
        public void run() {
            Log.d(TAG, "ThreadUnpackSend is run");
            BleSendDataPacket packet = null;
            while (true) {
                packet = getSendDataFromList();

                // get send data from list
                if (packet != null) {
                    Log.d(TAG, "--> Send Data string: " + new String(packet.getRealPayload()));
                    // The result is ignored, so a packet that fails is dropped, not requeued.
                    sendData(packet.getData());
                }
                // no send data, wait...
                else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (isRun) {
                    if (!isRun) {
                        break;
                    }
                }
            }

            Log.d(TAG, "ThreadUnpackSend stop");
        }

        public void stopSendThread() {
            synchronized (isRun) {
                isRun = false;
            }
        }
    }

    /**
     * Posts an event to mHandler; an argument of -1 or a null obj leaves that Message field at its
     * default of 0 or null.
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (obj != null) {
                msg.obj = obj;
            }
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * Called from parseData on the Bluetooth thread; ReceiveThread takes frames out in FIFO order
     * through getReceiveDataFromList.
     */
    private void addReceiveDataToList(final BleSendDataPacket data) {
        synchronized (mReceivedDataList) {
            mReceivedDataList.add(data);
            Log.d(TAG, "addReceiveDataToList, current size: " + mReceivedDataList.size());
        }
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Removes and returns the oldest received frame, or null when none is waiting.
     */
    public BleSendDataPacket getReceiveDataFromList() {
        synchronized (mReceivedDataList) {
            if (mReceivedDataList.size() != 0) {
                return mReceivedDataList.remove(0);
            }
        }
        return null;
    }
}
