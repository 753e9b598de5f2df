/*
 * Declares the device-row operations the repository runs on the disk thread: lookup by address,
 * insert of a new device and update of a stored one.
 */
package com.lanretra.syzygysubcontrol.data.local.devicedata;

public interface DeviceDao {
    /**
     * Returns the stored device with this Bluetooth address, or null.
     */
    DeviceEntity getDeviceByAddress(String address);

    /**
     * Inserts a new device; returns -1 and leaves the row as it is when the device is stored.
     */
    long insertDevice(DeviceEntity device);

    /**
     * Overwrites the stored row whose uid matches the device.
     */
    void saveDevice(DeviceEntity device);
}
