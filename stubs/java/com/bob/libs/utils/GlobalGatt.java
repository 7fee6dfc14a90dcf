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
    private static final String TAG = "GlobalGatt";
    private static final long SYNC_TIMEOUT = 3000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static GlobalGatt sInstance;

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private final Map<String, Link> mLinks = new HashMap<String, Link>();
    private final Object mSyncLock = new Object();
    private volatile Pending mPending;

    private GlobalGatt(Context context) {
        mContext = context;
    }

    public static void initial(Context context) {
        Context app = context.getApplicationContext();
        sInstance = new GlobalGatt(app != null ? app : context);
    }

    /**
     * Null until initial has run.
     */
    public static GlobalGatt getInstance() {
        return sInstance;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            LoggerUtils.e(TAG, "no BluetoothManager");
            return false;
        }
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
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            LoggerUtils.e(TAG, "connect: no adapter or bad address " + address);
            return false;
        }
        close(address);
        Link link = new Link(callback);
        synchronized (mLinks) {
            mLinks.put(address, link);
        }
        link.gatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, link);
        if (link.gatt == null) {
            close(address);
            return false;
        }
        return true;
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
        if (gatt == null || characteristic == null) {
            return false;
        }
        synchronized (mSyncLock) {
            Pending pending = begin(false, characteristic.getUuid());
            return finish(pending, gatt.writeCharacteristic(characteristic));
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
        if (gatt == null || characteristic == null) {
            return false;
        }
        boolean local = gatt.setCharacteristicNotification(characteristic, enable);
        if (!local) {
            LoggerUtils.w(TAG, "setCharacteristicNotification refused for " + characteristic.getUuid());
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            LoggerUtils.e(TAG, "no client configuration descriptor on " + characteristic.getUuid());
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        synchronized (mSyncLock) {
            Pending pending = begin(true, CLIENT_CONFIG);
            return finish(pending, gatt.writeDescriptor(descriptor)) && local;
        }
    }

    /**
     * Set before the write starts, so a confirmation that comes at once is not missed.
     */
    private Pending begin(boolean descriptor, UUID uuid) {
        Pending pending = new Pending(descriptor, uuid);
        mPending = pending;
        return pending;
    }

    private boolean finish(Pending pending, boolean started) {
        try {
            return started && pending.latch.await(SYNC_TIMEOUT, TimeUnit.MILLISECONDS) && pending.ok;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            mPending = null;
        }
    }

    /**
     * descriptor and uuid name the confirmed write; a null uuid (link lost) fails any pending one.
     */
    private void release(boolean descriptor, UUID uuid, boolean ok) {
        Pending pending = mPending;
        if (pending != null && (uuid == null
                || (pending.descriptor == descriptor && pending.uuid.equals(uuid)))) {
            pending.ok = ok;
            pending.latch.countDown();
        }
    }

    private static class Pending {
        final boolean descriptor;
        final UUID uuid;
        final CountDownLatch latch = new CountDownLatch(1);
        boolean ok;

        Pending(boolean descriptor, UUID uuid) {
            this.descriptor = descriptor;
            this.uuid = uuid;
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
                release(false, null, false);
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
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!closed) {
                user.onCharacteristicRead(g, c, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            release(false, c.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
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
            release(true, d.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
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
