// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the GATT links by device address. Every event of a link goes to the callback given to
 * connect. The sync operations run one at a time and wait up to SYNC_TIMEOUT ms for the write to
 * be confirmed; they must not run on the thread that delivers GATT callbacks unless those come
 * synchronously.
 */
public class GlobalGatt {
    private static final long SYNC_TIMEOUT = 3000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static GlobalGatt sInstance;

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private final Map<String, Link> mLinks = new HashMap<String, Link>();
    private final Object mSyncLock = new Object();
    private volatile CountDownLatch mWriteDone;
    private volatile boolean mWriteOk;

    private GlobalGatt(Context context) {
        mContext = context;
    }

    public static void initial(Context context) {
        sInstance = new GlobalGatt(context);
    }

    /**
     * Null until initial has run.
     */
    public static GlobalGatt getInstance() {
        return sInstance;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            initialize();
        }
        return mBluetoothAdapter;
    }

    /**
     * Opens a GATT link to the device; a link already open to it is closed first.
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        close(address);
        Link link = new Link(callback);
        synchronized (mLinks) {
            mLinks.put(address, link);
        }
        link.gatt = getBluetoothAdapter().getRemoteDevice(address).connectGatt(mContext, false, link);
        return link.gatt != null;
    }

    private BluetoothGatt getGatt(String address) {
        synchronized (mLinks) {
            Link link = mLinks.get(address);
            return link == null ? null : link.gatt;
        }
    }

    public void disconnectGatt(String address) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Disconnects and closes the link. Its later events are not passed on.
     */
    private void close(String address) {
        Link link;
        synchronized (mLinks) {
            link = mLinks.remove(address);
        }
        if (link != null) {
            link.closed = true;
            if (link.gatt != null) {
                link.gatt.disconnect();
                link.gatt.close();
            }
        }
    }

    public void closeAll() {
        String[] addresses;
        synchronized (mLinks) {
            addresses = mLinks.keySet().toArray(new String[0]);
        }
        for (String address : addresses) {
            close(address);
        }
    }

    /**
     * Writes the characteristic's value and waits for onCharacteristicWrite.
     */
    public boolean writeCharacteristicSync(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = getGatt(address);
        synchronized (mSyncLock) {
            mWriteDone = new CountDownLatch(1);
            return gatt != null && await(gatt.writeCharacteristic(characteristic));
        }
    }

    /**
     * Turns notifications of the characteristic on or off locally and in its client configuration
     * descriptor (2902), waiting for onDescriptorWrite.
     */
    public boolean setCharacteristicNotificationSync(String address,
                                                     BluetoothGattCharacteristic characteristic,
                                                     boolean enable) {
        BluetoothGatt gatt = getGatt(address);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (gatt == null || descriptor == null) {
            return false;
        }
        boolean local = gatt.setCharacteristicNotification(characteristic, enable);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        synchronized (mSyncLock) {
            mWriteDone = new CountDownLatch(1);
            return await(gatt.writeDescriptor(descriptor)) && local;
        }
    }

    /**
     * The latch is set before the write starts, so a confirmation that comes at once is not missed.
     */
    private boolean await(boolean started) {
        try {
            return started && mWriteDone.await(SYNC_TIMEOUT, TimeUnit.MILLISECONDS) && mWriteOk;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void release(boolean ok) {
        mWriteOk = ok;
        CountDownLatch done = mWriteDone;
        if (done != null) {
            done.countDown();
        }
    }

    /**
     * Passes each event of one link to the user's callback until the link is closed.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback user;
        volatile BluetoothGatt gatt;
        volatile boolean closed;

        Link(BluetoothGattCallback user) {
            this.user = user;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                release(false);
            }
            if (!closed) {
                user.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!closed) {
                user.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            release(status == BluetoothGatt.GATT_SUCCESS);
            if (!closed) {
                user.onCharacteristicWrite(g, c, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (!closed) {
                user.onCharacteristicChanged(g, c);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            release(status == BluetoothGatt.GATT_SUCCESS);
            if (!closed) {
                user.onDescriptorWrite(g, d, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (!closed) {
                user.onMtuChanged(g, mtu, status);
            }
        }
    }
}
