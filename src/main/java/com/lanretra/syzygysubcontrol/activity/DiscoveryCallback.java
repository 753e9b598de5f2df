/*
 * Adds scan-related events to the BLE listener: found devices, denied location access, and a
 * back-navigation query.
 */
package com.lanretra.syzygysubcontrol.activity;

import android.bluetooth.BluetoothDevice;

import com.lanretra.syzygysubcontrol.bluetooth.BleManager;

public interface DiscoveryCallback extends BleManager.BleListener
{
    boolean canNavigateBack();

    void onDeviceFound(BluetoothDevice device);

    void onPermissionDenied();
}
