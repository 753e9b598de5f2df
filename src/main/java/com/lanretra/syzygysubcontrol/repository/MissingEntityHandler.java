package com.lanretra.syzygysubcontrol.repository;

import android.bluetooth.BluetoothDevice;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;

/**
 * Used when saving a device entity. When the store reports onMissing, the entity is loaded back so
 * the device can be registered.
 */
class MissingEntityHandler implements DeviceDataSource.DeviceRemoveCallback {

    final BluetoothDevice device;
    final DeviceRepository repository;

    MissingEntityHandler(DeviceRepository repo, final BluetoothDevice device) {

        repository = repo;

        this.device = device;
    }

    @Override
    public void onMissing() {

        repository.store.fetchEntity(device, new EntityLookupCallback(this));
    }
}
