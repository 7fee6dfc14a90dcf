/*
 * Frames an outgoing BLE payload by putting the start byte 0x50 in front of it, and strips that
 * byte off again in getRealPayload.
 */
package com.calmetia.ble.sunde.utils;

public class BleSendDataPacket {

	public byte[] data;

	public BleSendDataPacket(final byte[] data) {
		this.data = data;
	}

	public static BleSendDataPacket generatePacket(byte[] payload) {

		// start(1)+data[]
		byte[] data = new byte[1 + payload.length];

		data[0] = (byte) 0x50;
		System.arraycopy(payload, 0, data, 1, payload.length);

		return new BleSendDataPacket(data);
	}

	public byte[] getRealPayload() {
		// Returns null when nothing follows the start byte, e.g. data {0x50}.
		if (this.data.length < 2) {
			return null;
		}
		byte[] payload = new byte[this.data.length - 1];
		System.arraycopy(this.data, 1, payload, 0, this.data.length - 1);

		return payload;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
