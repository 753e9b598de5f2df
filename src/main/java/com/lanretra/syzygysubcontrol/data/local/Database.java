package com.lanretra.syzygysubcontrol.data.local;

import a.a.b.b.e;
import a.a.b.b.f;

import android.content.Context;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;

/**
 * The Room database for this app
 */
public abstract class Database extends f{

    /**
     * Builds the single Room database under lock on the first call. Later calls return the same
     * instance, whatever Context they pass.
     */
    public static Database getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                f.a_2 builder = e.a(context, Database.class, "DeviceData.db");
                builder.b();
                instance = (Database) builder.a();
            }
            return instance;
        }
    }

    public abstract DeviceDao deviceDao();

    public abstract FilterDao filterDao();

    private static Database instance;
    private static final Object lock = new Object();
}
