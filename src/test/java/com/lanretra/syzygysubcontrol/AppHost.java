/*
 * Test helpers that these Robolectric tests call first. newProcess wipes the app singletons by
 * reflection, settingsOn switches on Bluetooth and GPS and grants coarse location, and settle
 * drains the disk executor and the main looper in turn. Tests call newProcess and then settingsOn
 * in setUp, and call settle after any action whose effects cross threads.
 */
package com.lanretra.syzygysubcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.data.local.Database;
import com.lanretra.syzygysubcontrol.data.local.LocalDeviceRepository;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.util.AppExecutors;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the tests and the start: a new process for each run, the user's radio and
 * permission settings, and running the main thread and the store's disk thread.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Forgets the app's singletons, as a new process would; Robolectric keeps statics between
     * tests.
     */
    public static void newProcess() throws Exception {
        Field database = Database.class.getDeclaredField("instance");
        database.setAccessible(true);
        // The open database is closed before its reference is nulled below, so it is not left open
        // once forgotten.
        if (database.get(null) != null)
            ((Database) database.get(null)).close();
        // Each listed class must keep a static field named instance. A rename makes
        // getDeclaredField throw NoSuchFieldException, and every test then fails in setUp.
        for (Class<?> type : new Class<?>[]{Database.class, DeviceRepository.class, LocalDeviceRepository.class, BleConnectionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Bluetooth and location on and coarse location granted, as a user sets them.
     */
    public static Application settingsOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /**
     * Runs the main thread and the disk thread until both are done with what they were given.
     */
    public static void settle() throws InterruptedException {
        // Each round queues a marker on the disk executor, waits up to 10 seconds for it, then
        // runs the main looper until idle. Forty rounds let chains that hop between the two
        // threads run to their end, such as a disk save whose callback posts to the main looper,
        // as SaveResultCallback does. A marker that times out does not fail the round.
        for (int i = 0; i < 40; i++) {
            CountDownLatch disk = new CountDownLatch(1);
            AppExecutors.getInstance().getDiskIO().execute(disk::countDown);
            disk.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
