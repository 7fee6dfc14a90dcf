// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * A scanned device with its signal strength. Two are equal when their devices' addresses are.
 */
public class ExtendedBluetoothDevice {
    public BluetoothDevice device;
    public int rssi;
    public boolean isBonded;

    public ExtendedBluetoothDevice(BluetoothDevice device, int rssi, boolean isBonded) {
        this.device = device;
        this.rssi = rssi;
        this.isBonded = isBonded;
    }

    private String address() {
        return device == null ? null : device.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtendedBluetoothDevice)) {
            return false;
        }
        String a = address();
        String b = ((ExtendedBluetoothDevice) o).address();
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        String a = address();
        return a == null ? 0 : a.hashCode();
    }

    public static class AddressComparator implements Comparator<ExtendedBluetoothDevice> {
        @Override
        public int compare(ExtendedBluetoothDevice lhs, ExtendedBluetoothDevice rhs) {
            String a = lhs.address();
            String b = rhs.address();
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return a.compareTo(b);
        }
    }
}
