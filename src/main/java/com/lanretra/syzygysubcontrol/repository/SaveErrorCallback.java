package com.lanretra.syzygysubcontrol.repository;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.data.local.device.DeviceDataSource;

/**
 * Holds what is needed to replay a packet after its entity failed to save. The value field is the
 * request id.
 */
class SaveErrorCallback implements DeviceDataSource.DeviceSaveCallback {

    final DeviceRepository repository;

    final int value;

    final BluetoothDevice device;

    final ConnectionState packet;


    SaveErrorCallback(DeviceRepository repo, int i, BluetoothDevice remote, ConnectionState packet) {

        repository = repo;

        value = i;

        this.device = remote;
        this.packet = packet;
    }

    @Override
    public void onFailure() {

        // Posts to the main thread because the listener is called from there.
        new Handler(Looper.getMainLooper()).post(new ErrorNotifier(SaveErrorCallback.this));
    }
}
