/*
 * Stand-in for the vehicle, a Bluetooth LE device this host lacks, built on Robolectric's
 * Bluetooth shadows; for the tests and the start only. It advertises to the app's LE scans,
 * accepts the app's GATT link with service fff0 (write fff1, notify fff4 with its 2902 descriptor)
 * or without it, answers the mode query 60 with the frame 60 <mode>, and keeps what it receives.
 */
package vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Vehicle {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String name;
    private final boolean withService;
    private volatile int mode;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** What it received: the last direction byte, heartbeats (50 CD), mode queries, text commands. */
    public volatile Integer lastDirection;
    public final AtomicInteger heartbeats = new AtomicInteger();
    public final AtomicInteger modeQueries = new AtomicInteger();
    public volatile String command = "";

    public Vehicle(String address, String name, int mode, boolean withService) {
        this.name = name;
        this.mode = mode;
        this.withService = withService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises its name and manufacturer data 01 02 AB to every running LE scan. */
    public void advertise() {
        advertise((byte) 0xAB);
    }

    /** Advertises with another third manufacturer byte (0xAB passes the app's filter). */
    public void advertise(byte third) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(name.length() + 1);
        record.write(0x09);
        record.writeBytes(name.getBytes());
        record.writeBytes(new byte[] {4, (byte) 0xFF, 0x01, 0x02, third});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record.toByteArray());
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Takes a new mode and sends its frame when connected. */
    public void changeMode(int newMode) {
        mode = newMode;
        if (isConnected()) {
            sendMode();
        }
    }

    /** Drops the link, as when the vehicle goes out of range. */
    public void dropLink() {
        gatt = null;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt newGatt) {
        // Without the vehicle's service it offers only Generic Access (1800).
        BluetoothGattService service = new BluetoothGattService(withService ? SERVICE : GENERIC_ACCESS,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (withService) {
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowOf(newGatt).allowCharacteristicNotification(notify);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Air());
        // A device answers a connection request later, not inside the app's call.
        new Handler(Looper.getMainLooper()).post(() -> {
            gatt = newGatt;
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Sends a notification on fff4. */
    public void send(byte... data) {
        notify.setValue(data);
        app.onCharacteristicChanged(gatt, notify);
    }

    private void sendMode() {
        send((byte) 0x60, (byte) mode);
    }

    private void receive(byte[] data) {
        if (data.length == 1 && data[0] == 0x60) {
            modeQueries.incrementAndGet();
            new Handler(Looper.getMainLooper()).post(this::sendMode);
        } else if (data.length == 2 && data[0] == 0x50 && data[1] == (byte) 0xCD) {
            heartbeats.incrementAndGet();
        } else if (data.length == 2 && data[0] == 0x50) {
            lastDirection = (int) data[1];
        } else if (data.length > 0 && data[0] == 0x50) {
            command = new String(data, 1, data.length - 1);
        } else {
            command += new String(data);
        }
    }

    /** The air between the app and the vehicle: it sees the app's writes, then passes all on. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            receive(data);
        }
    }
}
