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

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtendedBluetoothDevice
                && device.getAddress().equals(((ExtendedBluetoothDevice) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    public static class AddressComparator implements Comparator<ExtendedBluetoothDevice> {
        @Override
        public int compare(ExtendedBluetoothDevice lhs, ExtendedBluetoothDevice rhs) {
            return lhs.device.getAddress().compareTo(rhs.device.getAddress());
        }
    }
}
