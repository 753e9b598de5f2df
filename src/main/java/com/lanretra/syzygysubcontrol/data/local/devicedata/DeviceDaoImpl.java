/*
 * Implements DeviceDao on the Room database by hand. An insert adapter and an update adapter share
 * bindDevice, and the lookup reads a cursor back into a DeviceEntity. Each write runs in its own
 * transaction, and the lookup closes its cursor and releases its pooled query whether it returns
 * or throws. Only 13 columns are bound; the other DeviceData columns get fixed values on insert
 * and are left alone on update.
 */
package com.lanretra.syzygysubcontrol.data.local.devicedata;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;

import android.database.Cursor;

public class DeviceDaoImpl implements DeviceDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;
    private final EntityDeletionOrUpdateAdapter<DeviceEntity> __updateAdapterOfDeviceEntity;
    public DeviceDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Both adapters are built once here and reused for every write.
        this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
            @Override
            public String createQuery() {
                // A stored address hits the unique mac_address index and the row is kept. Columns
                // the app does not use get their defaults.
                return "INSERT OR IGNORE INTO `DeviceData`(`uid`,`name`,`mac_address`,`master_volume`,`input`,`delay`,`power_mode`,`power_threshold`,`led_brightness`,`firmware_version`,`hardware_version`,`manufacturer_name`,`model_name`,`ip_address`,`preset`,`autoeq_enabled`,`autoeq_calibrated`,`advanced_control`,`is_demo_device`,`is_led_off`,`model_uuid`) VALUES (?,?,?,?,0,?,0,0,0,?,?,?,?,NULL,0,?,?,0,?,0,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
                bindDevice(stmt, value);
            }
        };
        this.__updateAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
            @Override
            public String createQuery() {
                // Sets the 13 bound columns, uid included, and finds the row through placeholder
                // 14. Columns not listed keep their stored values. OR ABORT makes a constraint
                // clash, such as a mac_address already used by another row, fail the statement.
                return "UPDATE OR ABORT `DeviceData` SET `uid` = ?,`name` = ?,`mac_address` = ?,`master_volume` = ?,`delay` = ?,`firmware_version` = ?,`hardware_version` = ?,`manufacturer_name` = ?,`model_name` = ?,`autoeq_enabled` = ?,`autoeq_calibrated` = ?,`is_demo_device` = ?,`model_uuid` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceEntity value) {
                bindDevice(stmt, value);
                // Placeholder 14 is the WHERE uid, so the row is matched by the same uid that
                // placeholder 1 rewrites.
                stmt.bindString(14, value.getUid());
            }
        };
    }

    /**
     * Binds the stored values to placeholders 1 to 13, in the column order of both statements.
     */
    private static void bindDevice(SupportSQLiteStatement stmt, DeviceEntity value) {
        // uid is bound directly, without the null check that bindText makes, so it is expected to
        // be set; the short DeviceEntity constructor always generates one.
        stmt.bindString(1, value.getUid());
        bindText(stmt, 2, value.getName());
        bindText(stmt, 3, value.getAddress());
        stmt.bindLong(4, value.getVolume());
        stmt.bindLong(5, value.getDelay());
        bindText(stmt, 6, value.getFirmware());
        bindText(stmt, 7, value.getHardware());
        bindText(stmt, 8, value.getManufacturer());
        bindText(stmt, 9, value.getModel());
        // Booleans are stored as 1 or 0 and read back with != 0 in getDeviceByAddress.
        stmt.bindLong(10, value.isAutoEqEnabled() ? 1 : 0);
        stmt.bindLong(11, value.isAutoEqSupported() ? 1 : 0);
        stmt.bindLong(12, value.isDemo() ? 1 : 0);
        bindText(stmt, 13, value.getServiceUuid());
    }

    private static void bindText(SupportSQLiteStatement stmt, int index, String text) {
        if (text == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, text);
        }
    }

    @Override
    public DeviceEntity getDeviceByAddress(String address) {
        // LIMIT 1 returns at most the first match. A null address binds NULL, and since = never
        // matches NULL, the result is then null.
        final String _sql = "SELECT * FROM DeviceData WHERE mac_address = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (address == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, address);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // No row gives null, which the repository turns into onNotFound.
            if (!_cursor.moveToFirst()) {
                return null;
            }
            // Columns are looked up by name, so their order in the table does not matter;
            // getColumnIndexOrThrow fails if a column is missing.
            return new DeviceEntity(
                    _cursor.getString(_cursor.getColumnIndexOrThrow("uid")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("name")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("mac_address")),
                    _cursor.getInt(_cursor.getColumnIndexOrThrow("master_volume")),
                    _cursor.getInt(_cursor.getColumnIndexOrThrow("delay")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("firmware_version")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("hardware_version")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("manufacturer_name")),
                    _cursor.getString(_cursor.getColumnIndexOrThrow("model_name")),
                    _cursor.getInt(_cursor.getColumnIndexOrThrow("autoeq_enabled")) != 0,
                    _cursor.getInt(_cursor.getColumnIndexOrThrow("autoeq_calibrated")) != 0,
                    _cursor.getInt(_cursor.getColumnIndexOrThrow("is_demo_device")) != 0,
                    _cursor.getString(_cursor.getColumnIndexOrThrow("model_uuid")));
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insertDevice(DeviceEntity device) {
        __db.beginTransaction();
        try {
            // With INSERT OR IGNORE, an address that is already stored leaves the row unchanged
            // and the call returns -1, which saveEntity checks.
            long _result = __insertionAdapterOfDeviceEntity.insertAndReturnId(device);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void saveDevice(DeviceEntity device) {
        __db.beginTransaction();
        try {
            // An update whose uid has no row changes nothing and raises no error.
            __updateAdapterOfDeviceEntity.handle(device);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
