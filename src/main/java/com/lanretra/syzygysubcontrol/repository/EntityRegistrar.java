/*
 * Runs on the main looper and reaches the repository and device through lookup's
 * StoredEntityLoader. A device already in the devices list is skipped, so a repeated load neither
 * replaces the stored entity nor registers the device twice.
 */
package com.lanretra.syzygysubcontrol.repository;

import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;

/**
 * Stores a loaded entity for its device and, for real devices, registers the device and requests its values.
 */

class EntityRegistrar implements Runnable {

    final EntityLookupCallback lookup;

    final DeviceEntity entity;

    EntityRegistrar(EntityLookupCallback lookup, DeviceEntity entity) {

        this.lookup = lookup;

        this.entity = entity;
    }

    @Override
    public void run() {
        if(!lookup.handler.repository.devices.contains(lookup.handler.device)) {

            lookup.handler.repository.entities.put(lookup.handler.device, entity);

            // The address, not the object, is compared, so a reconnected device with a new
            // BluetoothDevice object still becomes current. Clearing previousDevice stops
            // getCurrentEntity from preferring the old entry.
            if(lookup.handler.repository.getPreviousDevice() != null &&
                    lookup.handler.device.getAddress().equals(lookup.handler.repository.getPreviousDevice().getAddress())) {

                lookup.handler.repository.setCurrentDevice(lookup.handler.device);
                lookup.handler.repository.previousDevice = null;
            }

            if(!entity.isDemo()) {

                // The device is added before initDevice, so the listener and later lookups see it
                // while replies to the initial requests are arriving.
                lookup.handler.repository.devices.add(lookup.handler.device);

                lookup.handler.repository.listener.onServiceFound(new BleDeviceInfo(lookup.handler.device, entity.getServiceUuid()));

                lookup.handler.repository.initDevice(lookup.handler.device);
            }
        }
    }
}
