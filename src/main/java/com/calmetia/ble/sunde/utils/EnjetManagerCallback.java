/*
 * Event hooks with empty bodies that a listener subclass overrides as needed; EnjetManager's
 * handler calls them for connection, data, error and rename events.
 */
package com.calmetia.ble.sunde.utils;

public class EnjetManagerCallback {
    public void onDataChanged(final BleSendDataPacket packet) {}

    public void onConnectionStateChange(final boolean isConnected) {}

    public void onError(final int errCode) {}

    public void onChangeNameError() {}

    public void onChangeNameOk(final String name) {}

    public void onChangePswError() {}

    public void onChangePswOk(final String psw) {}
}
