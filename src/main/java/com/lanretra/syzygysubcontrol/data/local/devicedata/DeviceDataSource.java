/*
 * Declares the storage contract that DeviceEntity goes through, with one callback interface per
 * operation, so callers hear when a load, a first store or a later save has finished.
 */
package com.lanretra.syzygysubcontrol.data.local.devicedata;

import android.bluetooth.BluetoothDevice;

/**
 * Where device entities are kept: loaded by address, stored once when new, and saved after each
 * change.
 */
public interface DeviceDataSource {

    /**
     * Answers with either onLoaded or onNotFound.
     */
    void fetchEntity(BluetoothDevice device, DeviceLoadCallback callback);

    /**
     * Stores a newly found device; a stored one keeps its values.
     */
    void saveEntity(DeviceEntity entity, DeviceStoreCallback callback);

    void updateEntity(DeviceEntity entity, DeviceSaveCallback callback);

    interface DeviceLoadCallback {
        void onLoaded(DeviceEntity entity);

        void onNotFound();
    }

    interface DeviceStoreCallback {
        void onStored();
    }

    interface DeviceSaveCallback {
        void onDeviceSaved();
    }
}
