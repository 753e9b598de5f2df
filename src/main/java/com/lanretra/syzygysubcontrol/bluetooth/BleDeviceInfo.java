/*
 * Pairs a BluetoothDevice with the UUID string of the service that BleConnectionManager matched on
 * it; both values are set once and only read afterwards.
 */
package com.lanretra.syzygysubcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device together with the service UUID it was found by.
 */
public class BleDeviceInfo {
    private final BluetoothDevice device;
    private final String serviceUuid;

    public BleDeviceInfo(BluetoothDevice device, String serviceUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }
}
