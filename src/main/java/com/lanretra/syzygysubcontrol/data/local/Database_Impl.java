/*
 * Implements the Room database declared by Database at schema version 18: it creates the
 * DeviceData and Filter tables, checks after a migration that both match the expected columns,
 * index and foreign key, and hands out one lazily built DAO of each kind. createOpenHelper wires a
 * RoomOpenHelper delegate into the SQLite helper factory from the configuration. Its onOpen turns
 * on foreign keys and starts the invalidation tracker over both tables before callbacks run.
 * clearAllTables empties both tables in one transaction and then compacts the file.
 */
package com.lanretra.syzygysubcontrol.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDaoImpl;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Database_Impl extends Database {
  private volatile DeviceDao _deviceDao;

  private volatile FilterDao _filterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate receives the schema version. RoomOpenHelper calls its methods to create, drop,
    // validate and open the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceData` (`uid` TEXT NOT NULL, `name` TEXT, `mac_address` TEXT, `master_volume` INTEGER NOT NULL, `input` INTEGER NOT NULL, `delay` INTEGER NOT NULL, `power_mode` INTEGER NOT NULL, `power_threshold` INTEGER NOT NULL, `led_brightness` INTEGER NOT NULL, `firmware_version` TEXT, `hardware_version` TEXT, `manufacturer_name` TEXT, `model_name` TEXT, `ip_address` TEXT, `preset` INTEGER NOT NULL, `autoeq_enabled` INTEGER NOT NULL, `autoeq_calibrated` INTEGER NOT NULL, `advanced_control` INTEGER NOT NULL, `is_demo_device` INTEGER NOT NULL, `is_led_off` INTEGER NOT NULL, `model_uuid` TEXT, PRIMARY KEY(`uid`))");
        // Because the index is unique, two devices cannot share a MAC address. Rows with a null
        // address are still allowed, since SQLite treats NULLs as distinct in unique indexes.
        _db.execSQL("CREATE UNIQUE INDEX `index_DeviceData_mac_address` ON `DeviceData` (`mac_address`)");
        // Filter rows are deleted together with their DeviceData row, but only when foreign_keys
        // is turned on, as onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Filter` (`uid` TEXT NOT NULL, `deviceId` TEXT, `index` INTEGER NOT NULL, `type` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `quality` REAL NOT NULL, `gain` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`deviceId`) REFERENCES `DeviceData`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // This table records the schema hash. The string written below must equal the one passed
        // to RoomOpenHelper after this delegate, or opening the file is treated as a schema
        // mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1bf7dc8cb9cae12b3871c3319c346fd\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // DeviceData is dropped before Filter, which still references it. This needs no cascade,
        // because dropping a table removes its definition rather than deleting rows through the
        // foreign key.
        _db.execSQL("DROP TABLE IF EXISTS `DeviceData`");
        _db.execSQL("DROP TABLE IF EXISTS `Filter`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks may be null when none were added on the builder, so the loop is guarded.
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) Database_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the tracker is set up, so the tracker and any
        // callbacks see a usable connection.
        Database_Impl.this.mDatabase = _db;
        // SQLite leaves foreign keys off on each new connection. Without this, deleting a device
        // would leave its Filter rows behind.
        _db.execSQL("PRAGMA foreign_keys = ON");
        Database_Impl.this.internalInitInvalidationTracker(_db);
        if (Database_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = Database_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) Database_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each column entry holds the name, SQL type, whether it is NOT NULL, and its position in
        // the primary key, where 0 means not part of it. Only uid has position 1.
        final HashMap<String, TableInfo.Column> _columnsDeviceData = new HashMap<String, TableInfo.Column>(21);
        _columnsDeviceData.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsDeviceData.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDeviceData.put("mac_address", new TableInfo.Column("mac_address", "TEXT", false, 0));
        _columnsDeviceData.put("master_volume", new TableInfo.Column("master_volume", "INTEGER", true, 0));
        _columnsDeviceData.put("input", new TableInfo.Column("input", "INTEGER", true, 0));
        _columnsDeviceData.put("delay", new TableInfo.Column("delay", "INTEGER", true, 0));
        _columnsDeviceData.put("power_mode", new TableInfo.Column("power_mode", "INTEGER", true, 0));
        _columnsDeviceData.put("power_threshold", new TableInfo.Column("power_threshold", "INTEGER", true, 0));
        _columnsDeviceData.put("led_brightness", new TableInfo.Column("led_brightness", "INTEGER", true, 0));
        _columnsDeviceData.put("firmware_version", new TableInfo.Column("firmware_version", "TEXT", false, 0));
        _columnsDeviceData.put("hardware_version", new TableInfo.Column("hardware_version", "TEXT", false, 0));
        _columnsDeviceData.put("manufacturer_name", new TableInfo.Column("manufacturer_name", "TEXT", false, 0));
        _columnsDeviceData.put("model_name", new TableInfo.Column("model_name", "TEXT", false, 0));
        _columnsDeviceData.put("ip_address", new TableInfo.Column("ip_address", "TEXT", false, 0));
        _columnsDeviceData.put("preset", new TableInfo.Column("preset", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_enabled", new TableInfo.Column("autoeq_enabled", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_calibrated", new TableInfo.Column("autoeq_calibrated", "INTEGER", true, 0));
        _columnsDeviceData.put("advanced_control", new TableInfo.Column("advanced_control", "INTEGER", true, 0));
        _columnsDeviceData.put("is_demo_device", new TableInfo.Column("is_demo_device", "INTEGER", true, 0));
        _columnsDeviceData.put("is_led_off", new TableInfo.Column("is_led_off", "INTEGER", true, 0));
        _columnsDeviceData.put("model_uuid", new TableInfo.Column("model_uuid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceData = new HashSet<TableInfo.Index>(1);
        _indicesDeviceData.add(new TableInfo.Index("index_DeviceData_mac_address", true, Arrays.asList("mac_address")));
        final TableInfo _infoDeviceData = new TableInfo("DeviceData", _columnsDeviceData, _foreignKeysDeviceData, _indicesDeviceData);
        // Reads the live table's columns, foreign keys and indexes from the database, so any
        // difference from the expected shape is caught here.
        final TableInfo _existingDeviceData = TableInfo.read(_db, "DeviceData");
        if (! _infoDeviceData.equals(_existingDeviceData)) {
          // Failing fast with both descriptions shows exactly which column, index or key a
          // migration left different.
          throw new IllegalStateException("Migration didn't properly handle DeviceData(com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceData).\n"
                  + " Expected:\n" + _infoDeviceData + "\n"
                  + " Found:\n" + _existingDeviceData);
        }
        final HashMap<String, TableInfo.Column> _columnsFilter = new HashMap<String, TableInfo.Column>(7);
        _columnsFilter.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsFilter.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsFilter.put("index", new TableInfo.Column("index", "INTEGER", true, 0));
        _columnsFilter.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsFilter.put("frequency", new TableInfo.Column("frequency", "INTEGER", true, 0));
        _columnsFilter.put("quality", new TableInfo.Column("quality", "REAL", true, 0));
        _columnsFilter.put("gain", new TableInfo.Column("gain", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilter = new HashSet<TableInfo.ForeignKey>(1);
        // The expected foreign key is deviceId to DeviceData.uid, with CASCADE on delete and NO
        // ACTION on update, matching the CREATE statement.
        _foreignKeysFilter.add(new TableInfo.ForeignKey("DeviceData", "CASCADE", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFilter = new TableInfo("Filter", _columnsFilter, _foreignKeysFilter, _indicesFilter);
        final TableInfo _existingFilter = TableInfo.read(_db, "Filter");
        if (! _infoFilter.equals(_existingFilter)) {
          throw new IllegalStateException("Migration didn't properly handle Filter(com.lanretra.syzygysubcontrol.data.local.filter.Filter).\n"
                  + " Expected:\n" + _infoFilter + "\n"
                  + " Found:\n" + _existingFilter);
        }
      }
    }, "e1bf7dc8cb9cae12b3871c3319c346fd");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory comes from the configuration. The name and callback set above decide which file
    // is opened and that the delegate handles its lifecycle.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to either table mark observers of that table as stale.
    return new InvalidationTracker(this, "DeviceData","Filter");
  }

  @Override
  public void clearAllTables() {
    // Clearing is blocking disk work, so calling it on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks wait until commit, so deleting parent rows before child rows cannot
      // fail partway through the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `DeviceData`");
      _db.execSQL("DELETE FROM `Filter`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction has ended, so the deletions are written back
      // from the write-ahead log into the main file before compacting.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the file is only compacted when no outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceDao deviceDao() {
    // The field is volatile, so this read without the lock sees a fully built DAO. The lock below
    // makes sure only one instance is ever created.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDaoImpl(this);
        }
        return _deviceDao;
      }
    }
  }

  @Override
  public FilterDao filterDao() {
    // Same lazy, single-instance pattern as deviceDao, using the same lock on this database.
    if (_filterDao != null) {
      return _filterDao;
    } else {
      synchronized(this) {
        if(_filterDao == null) {
          _filterDao = new FilterDaoImpl(this);
        }
        return _filterDao;
      }
    }
  }
}
