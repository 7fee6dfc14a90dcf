// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import java.nio.charset.StandardCharsets;

/**
 * An advertising record parsed from its AD structures, each [length][type][length - 1 data
 * bytes]. A zero length ends the record. A null or cut-off record gives an empty one.
 */
public class SpecScanRecord {
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;

    private final String mDeviceName;
    private final byte[] mBytes;

    private SpecScanRecord(String deviceName, byte[] bytes) {
        mDeviceName = deviceName;
        mBytes = bytes;
    }

    public static SpecScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return new SpecScanRecord(null, null);
        }
        String complete = null;
        String shortened = null;
        int i = 0;
        while (i < bytes.length) {
            int length = bytes[i++] & 0xFF;
            if (length == 0) {
                break;
            }
            if (i + length > bytes.length) {
                return new SpecScanRecord(null, bytes);
            }
            int type = bytes[i] & 0xFF;
            if (type == TYPE_COMPLETE_NAME || type == TYPE_SHORT_NAME) {
                String name = new String(bytes, i + 1, length - 1, StandardCharsets.UTF_8);
                if (type == TYPE_COMPLETE_NAME) {
                    complete = name;
                } else {
                    shortened = name;
                }
            }
            i += length;
        }
        return new SpecScanRecord(complete != null ? complete : shortened, bytes);
    }

    /**
     * The advertised local name, complete preferred over shortened, or null.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String toString() {
        return "SpecScanRecord [mDeviceName=" + mDeviceName + ", bytes="
                + StringByteTrans.byte2HexStr(mBytes) + "]";
    }
}
