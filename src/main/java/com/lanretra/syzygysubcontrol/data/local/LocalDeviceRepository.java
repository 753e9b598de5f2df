/*
 * Connects the device and filter DAOs to their callers. Each method wraps its DAO calls in a
 * Runnable on the disk executor, so the database is never touched from the caller's thread.
 * fetchEntity loads a device by address and attaches its filters before posting the result;
 * saveEntity inserts a newly found device; updateEntity rewrites the device row and then its
 * filters after a change.
 */
package com.lanretra.syzygysubcontrol.data.local;

import android.bluetooth.BluetoothDevice;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;
import com.lanretra.syzygysubcontrol.util.AppExecutors;

/**
 * Runs all DAO work on the disk executor. fetchEntity reports back on the main thread, while
 * saveEntity and updateEntity call back on the disk thread.
 */
public class LocalDeviceRepository implements DeviceDataSource {

    private static volatile LocalDeviceRepository instance = null;

    private FilterDao filterDao;

    private DeviceDao deviceDao;

    private AppExecutors executors;

    private LocalDeviceRepository(DeviceDao devicesDao, FilterDao filterDao, AppExecutors executors) {
         this.deviceDao = devicesDao;
         this. filterDao = filterDao;
        this.executors = executors;
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance and
     * ignore them.
     */
    public static LocalDeviceRepository getInstance(DeviceDao devicesDao, FilterDao filterDao, AppExecutors executors) {
        if (instance == null) {
            instance = new LocalDeviceRepository( devicesDao,  filterDao, executors);
        }
        return instance;
    }

    @Override
    public void fetchEntity(BluetoothDevice device, DeviceLoadCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Looks up by Bluetooth address. The unique mac_address index gives at most one
                // match.
                DeviceEntity entity = deviceDao.getDeviceByAddress(device.getAddress());
                // Filters are loaded only for a found device, keyed by its uid.
                if (entity != null)
                    entity.setFilters(
                            filterDao.getFiltersByDeviceId(entity.getUid()));
                // The entity handed to the main thread already has its filters attached.
                executors.getMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one callback runs per fetch: onNotFound when no row matched,
                        // onLoaded otherwise.
                        if (entity == null)
                            callback.onNotFound();
                        else
                            callback.onLoaded(entity);
                    }
                });
            }
        };
        executors.getDiskIO().execute(runnable);
    }

    @Override
    public void saveEntity(DeviceEntity entity, DeviceStoreCallback callback) {
        // A null entity fails at once on the caller's thread, before anything is queued.
        java.util.Objects.requireNonNull(entity);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Filters are touched only when insertDevice does not return -1, that is for a new
                // device. The callback runs in either case.
                if(deviceDao.insertDevice(entity) != -1)
                    filterDao.update(entity.getFilters());
                callback.onStored();
            }
        };
        executors.getDiskIO().execute(runnable);
    }

    @Override
    public void updateEntity(final DeviceEntity entity, final DeviceSaveCallback callback) {
        // A null entity fails at once on the caller's thread, before anything is queued.
        java.util.Objects.requireNonNull(entity);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The device row is written before its filters, because Filter.deviceId references
                // DeviceData.uid and foreign keys are enforced.
                deviceDao.saveDevice(entity);
                filterDao.insert(
                        entity.getFilters());
                // The callback is optional here and, when given, runs on the disk thread.
                if (callback != null)
                    callback.onDeviceSaved();
            }
        };
        executors.getDiskIO().execute(runnable);
    }
}
