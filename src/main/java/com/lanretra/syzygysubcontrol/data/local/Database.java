/*
 * Declares the app's Room database with its two DAOs and keeps one instance per process, built on
 * first request from a file named DeviceData.db.
 */
package com.lanretra.syzygysubcontrol.data.local;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import android.content.Context;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;

/**
 * The Room database for this app
 */
public abstract class Database extends RoomDatabase{

    public static Database getInstance(Context context) {
        // Under the lock only one caller builds the database. The first caller's context is used,
        // and later contexts are ignored.
        synchronized (lock) {
            if (instance == null) {
                RoomDatabase.Builder builder = Room.databaseBuilder(context, Database.class, "DeviceData.db");
                // When the stored schema version differs and no migration is given, the tables are
                // dropped and rebuilt, losing their rows.
                builder.fallbackToDestructiveMigration();
                instance = (Database) builder.build();
            }
            return instance;
        }
    }

    public abstract DeviceDao deviceDao();

    public abstract FilterDao filterDao();

    private static Database instance;
    private static final Object lock = new Object();
}
