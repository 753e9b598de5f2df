/*
 * Exercises the Room database that Database.getInstance opens. It works first through DeviceDao
 * and FilterDao directly on one background thread, then through LocalDeviceRepository, whose
 * callbacks are run by AppHost.settle. setUp calls AppHost.newProcess before getInstance in every
 * test.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanretra.syzygysubcontrol.data.local.Database;
import com.lanretra.syzygysubcontrol.data.local.LocalDeviceRepository;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.data.local.filter.Filter;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;
import com.lanretra.syzygysubcontrol.util.AppExecutors;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database as Database.getInstance opens it, and the local store over it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    Application app;
    Database database;
    // Room forbids queries on the main thread.
    ExecutorService disk = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        database = Database.getInstance(app);
    }

    @Test
    public void devicesAndTheirFiltersAreStoredReadAndUpdatedAndGoWithTheirDevice() throws Exception {
        DeviceDao devices = database.deviceDao();
        FilterDao filters = database.filterDao();
        // The whole scenario runs as one Callable on the single disk thread, so its steps keep
        // their order. get() waits for it and rethrows any failed assertion wrapped in
        // ExecutionException, which fails the test.
        disk.submit(() -> {
            DeviceEntity stored = new DeviceEntity("uid-1", "Den", "00:AA:00:AA:00:AA", 55, 4, "1.2", "B", "Maker", "SZ-12",
                    true, true, false, "service");
            // insertDevice returns -1 when no row is added; the second insert uses the same
            // address and returns -1.
            assertNotEquals(-1, devices.insertDevice(stored));
            // A known address keeps its row.
            assertEquals(-1, devices.insertDevice(new DeviceEntity("Other", "00:AA:00:AA:00:AA", "service")));
            // Filters belong to the device through device id "uid-1"; the other band has index 1.
            Filter low = new Filter(0, 1, 60, 0.707, -3, "uid-1");
            filters.insert(Arrays.asList(low, new Filter(1, 0, 120, 1.5, 2, "uid-1")));
            // low is updated as the same object that was inserted, and the row read back has low's
            // uid and the new 6 dB gain.
            low.setGain(6);
            filters.update(Arrays.asList(low));
            stored.setVolume(70);
            devices.saveDevice(stored);

            DeviceEntity loaded = devices.getDeviceByAddress("00:AA:00:AA:00:AA");
            // Every field comes back as set, volume included: 70 from saveDevice, not the inserted
            // 55.
            assertEquals(Arrays.asList("uid-1", "Den", 70, 4, "1.2", "B", "Maker", "SZ-12", true, true, false, "service"),
                    Arrays.asList(loaded.getUid(), loaded.getName(), loaded.getVolume(), loaded.getDelay(), loaded.getFirmware(),
                            loaded.getHardware(), loaded.getManufacturer(), loaded.getModel(), loaded.isAutoEqEnabled(),
                            loaded.isAutoEqSupported(), loaded.isDemo(), loaded.getServiceUuid()));
            List<Filter> bands = filters.getFiltersByDeviceId("uid-1");
            assertEquals(2, bands.size());
            // Nothing relies on the row order returned, so the band with index 0 is picked by its
            // index.
            Filter band = bands.get(0).getIndex() == 0 ? bands.get(0) : bands.get(1);
            assertEquals(low.getUid(), band.getUid());
            assertEquals(6, band.getGain(), 0);
            assertTrue(filters.getFiltersByDeviceId("another").isEmpty());

            // Deleting the device row with raw SQL also removes its filters, so the next lookup
            // for "uid-1" is empty.
            database.getOpenHelper().getWritableDatabase().delete("DeviceData", "uid = ?", new Object[]{"uid-1"});
            assertTrue(filters.getFiltersByDeviceId("uid-1").isEmpty());
            return null;
        }).get();
    }

    @Test
    public void theStoreKeepsAKnownDeviceAndSavesChangesWithTheirFilters() throws Exception {
        LocalDeviceRepository store = LocalDeviceRepository.getInstance(database.deviceDao(), database.filterDao(), AppExecutors.getInstance());
        DeviceEntity found = new DeviceEntity("Sub", "00:BB:00:BB:00:BB", "service");
        int[] missing = {0};
        // Both saveEntity calls run their callback, the second one for an address already stored,
        // which is why missing ends at 2.
        store.saveEntity(found, () -> missing[0]++);
        found.setVolume(61);
        // The filter starts with a null device id; after loading it carries the entity's uid.
        found.setFilter(new Filter(3, 1, 90, 2, 1, null));
        boolean[] saved = {false};
        store.updateEntity(found, () -> saved[0] = true);
        store.saveEntity(new DeviceEntity("Again", "00:BB:00:BB:00:BB", "service"), () -> missing[0]++);
        AppHost.settle();
        assertEquals(2, missing[0]);
        assertTrue(saved[0]);

        DeviceEntity[] loaded = new DeviceEntity[1];
        // Fetches by a BluetoothDevice for the same address. The entity comes back with the first
        // name "Sub", not "Again", and with volume 61 and the 90 Hz filter from updateEntity.
        store.fetchEntity(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:BB:00:BB:00:BB"), new DeviceDataSource.DeviceLoadCallback() {
            @Override
            public void onLoaded(DeviceEntity entity) {
                loaded[0] = entity;
            }

            @Override
            public void onNotFound() {
            }
        });
        AppHost.settle();
        assertEquals(found.getUid(), loaded[0].getUid());
        assertEquals("Sub", loaded[0].getName());
        assertEquals(61, loaded[0].getVolume());
        assertEquals(90, loaded[0].getFilters().get(0).getFrequency());
        assertEquals(found.getUid(), loaded[0].getFilters().get(0).getDeviceId());
    }
}
