/*
 * Chains two store calls. Once the store reports a save through onStored, it asks the store for
 * the same device's entity. It hands the answer to an EntityLookupCallback that holds this object,
 * and with it the device and the repository.
 */
package com.lanretra.syzygysubcontrol.repository;

import android.bluetooth.BluetoothDevice;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;

/**
 * Used when saving a device entity. When the store reports onStored, the entity is loaded back so
 * the device can be registered.
 */
class StoredEntityLoader implements DeviceDataSource.DeviceStoreCallback {

    final BluetoothDevice device;
    final DeviceRepository repository;

    StoredEntityLoader(DeviceRepository repo, final BluetoothDevice device) {

        repository = repo;

        this.device = device;
    }

    @Override
    public void onStored() {

        repository.store.fetchEntity(device, new EntityLookupCallback(this));
    }
}
