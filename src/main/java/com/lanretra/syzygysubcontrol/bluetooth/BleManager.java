/*
 * Transport contract for the screens: connect with a BleListener, send ConnectionState packets,
 * disconnect, then release. The listener receives link changes, readiness, the matched service and
 * each incoming packet.
 */
package com.lanretra.syzygysubcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * The BLE transport: connects to a subwoofer, sends it packets and reports what happens to a
 * BleListener.
 */
public interface BleManager {

    /**
     * Events for this device go to the listener given here.
     */
    void connect(BluetoothDevice device, BleListener listener);

    void send(BluetoothDevice device, ConnectionState state);

    void disconnect(BluetoothDevice device);

    /**
     * Frees what the connection holds once the device is disconnected.
     */
    void release(BluetoothDevice device);

    interface BleListener {
        void onReady(BluetoothDevice device);

        void onConnecting(BluetoothDevice device);

        void onServiceFound(BleDeviceInfo device);

        /**
         * A packet from the device; requestId is 0 for packets that did not come from the device.
         */
        void onPacket(BluetoothDevice device, ConnectionState state, int requestId);

        void onDisconnecting(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }
}
