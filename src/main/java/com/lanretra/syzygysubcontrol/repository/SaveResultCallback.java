/*
 * Waits for the device store to report a save, then posts a PacketNotifier built on itself to the
 * main looper. As a result, the listener hears of a packet only after the store has reported the
 * save.
 */
package com.lanretra.syzygysubcontrol.repository;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;

/**
 * Holds what is needed to hand a packet on once its entity is saved. The value field is the
 * request id.
 */
class SaveResultCallback implements DeviceDataSource.DeviceSaveCallback {

    final DeviceRepository repository;

    final int value;

    final BluetoothDevice device;

    final ConnectionState packet;


    /**
     * All four fields are final and set here, so the values the notifier reads later are exactly
     * the ones given at construction.
     */
    SaveResultCallback(DeviceRepository repo, int i, BluetoothDevice remote, ConnectionState packet) {

        repository = repo;

        value = i;

        this.device = remote;
        this.packet = packet;
    }

    @Override
    public void onDeviceSaved() {

        // Posts to the main thread because the listener is called from there.
        new Handler(Looper.getMainLooper()).post(new PacketNotifier(SaveResultCallback.this));
    }
}
