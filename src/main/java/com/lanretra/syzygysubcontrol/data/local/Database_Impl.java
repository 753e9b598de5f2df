package com.lanretra.syzygysubcontrol.data.local;

import a.a.b.b.d;
import a.a.b.b.f;
import a.a.b.b.h;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDao;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDaoImpl;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDao;
import com.lanretra.syzygysubcontrol.data.local.filter.FilterDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Creates, drops and validates the DeviceData and Filter tables, and lazily creates at most one
 * DAO of each kind.
 */
public class Database_Impl extends Database {
  /**
   * volatile so the unlocked read in deviceDao and filterDao sees a fully built DAO.
   */
  private volatile DeviceDao _deviceDao;

  private volatile FilterDao _filterDao;

  @Override
  protected a.a.b.a.c_2 a(a.a.b.b.a_2 config) {
    final h _openCallback = new h(config, new h.a_2(18) {
      @Override
      public void a(a.a.b.a.b_2 _db) {
        _db.a("CREATE TABLE IF NOT EXISTS `DeviceData` (`uid` TEXT NOT NULL, `name` TEXT, `mac_address` TEXT, `master_volume` INTEGER NOT NULL, `input` INTEGER NOT NULL, `delay` INTEGER NOT NULL, `power_mode` INTEGER NOT NULL, `power_threshold` INTEGER NOT NULL, `led_brightness` INTEGER NOT NULL, `firmware_version` TEXT, `hardware_version` TEXT, `manufacturer_name` TEXT, `model_name` TEXT, `ip_address` TEXT, `preset` INTEGER NOT NULL, `autoeq_enabled` INTEGER NOT NULL, `autoeq_calibrated` INTEGER NOT NULL, `advanced_control` INTEGER NOT NULL, `is_demo_device` INTEGER NOT NULL, `is_led_off` INTEGER NOT NULL, `model_uuid` TEXT, PRIMARY KEY(`uid`))");
        // At most one row per mac_address. SQLite still allows several rows whose address is NULL.
        _db.a("CREATE UNIQUE INDEX `index_DeviceData_mac_address` ON `DeviceData` (`mac_address`)");
        // Filter rows are deleted together with their DeviceData row, but only when foreign_keys
        // is turned on, as d does.
        _db.a("CREATE TABLE IF NOT EXISTS `Filter` (`uid` TEXT NOT NULL, `deviceId` TEXT, `index` INTEGER NOT NULL, `type` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `quality` REAL NOT NULL, `gain` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`deviceId`) REFERENCES `DeviceData`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.a("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the one passed along with the callback below.
        _db.a("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1bf7dc8cb9cae12b3871c3319c346fd\")");
      }

      @Override
      public void b(a.a.b.a.b_2 _db) {
        // Only drops both tables. Nothing here recreates them.
        _db.a("DROP TABLE IF EXISTS `DeviceData`");
        _db.a("DROP TABLE IF EXISTS `Filter`");
      }

      @Override
      protected void c(a.a.b.a.b_2 _db) {
        if (Database_Impl.this.e_2 != null) {
          for (int _i = 0, _size = Database_Impl.this.e_2.size(); _i < _size; _i++) {
            ((f.b_2) Database_Impl.this.e_2.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(a.a.b.a.b_2 _db) {
        Database_Impl.this.a_5 = _db;
        // SQLite leaves foreign key enforcement off per connection. Without this line the Filter
        // cascade delete and the deviceId reference check would not run.
        _db.a("PRAGMA foreign_keys = ON");
        Database_Impl.this.a(_db);
        if (Database_Impl.this.e_2 != null) {
          for (int _i = 0, _size = Database_Impl.this.e_2.size(); _i < _size; _i++) {
            ((f.b_2) Database_Impl.this.e_2.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void e(a.a.b.a.b_2 _db) {
        // Expected DeviceData schema, sized for its 21 columns. The boolean mirrors NOT NULL, and
        // the final 1 marks uid as the primary key.
        final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsDeviceData = new HashMap<String, a.a.b.b.l.a_2.a_3>(21);
        _columnsDeviceData.put("uid", new a.a.b.b.l.a_2.a_3("uid", "TEXT", true, 1));
        _columnsDeviceData.put("name", new a.a.b.b.l.a_2.a_3("name", "TEXT", false, 0));
        _columnsDeviceData.put("mac_address", new a.a.b.b.l.a_2.a_3("mac_address", "TEXT", false, 0));
        _columnsDeviceData.put("master_volume", new a.a.b.b.l.a_2.a_3("master_volume", "INTEGER", true, 0));
        _columnsDeviceData.put("input", new a.a.b.b.l.a_2.a_3("input", "INTEGER", true, 0));
        _columnsDeviceData.put("delay", new a.a.b.b.l.a_2.a_3("delay", "INTEGER", true, 0));
        _columnsDeviceData.put("power_mode", new a.a.b.b.l.a_2.a_3("power_mode", "INTEGER", true, 0));
        _columnsDeviceData.put("power_threshold", new a.a.b.b.l.a_2.a_3("power_threshold", "INTEGER", true, 0));
        _columnsDeviceData.put("led_brightness", new a.a.b.b.l.a_2.a_3("led_brightness", "INTEGER", true, 0));
        _columnsDeviceData.put("firmware_version", new a.a.b.b.l.a_2.a_3("firmware_version", "TEXT", false, 0));
        _columnsDeviceData.put("hardware_version", new a.a.b.b.l.a_2.a_3("hardware_version", "TEXT", false, 0));
        _columnsDeviceData.put("manufacturer_name", new a.a.b.b.l.a_2.a_3("manufacturer_name", "TEXT", false, 0));
        _columnsDeviceData.put("model_name", new a.a.b.b.l.a_2.a_3("model_name", "TEXT", false, 0));
        _columnsDeviceData.put("ip_address", new a.a.b.b.l.a_2.a_3("ip_address", "TEXT", false, 0));
        _columnsDeviceData.put("preset", new a.a.b.b.l.a_2.a_3("preset", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_enabled", new a.a.b.b.l.a_2.a_3("autoeq_enabled", "INTEGER", true, 0));
        _columnsDeviceData.put("autoeq_calibrated", new a.a.b.b.l.a_2.a_3("autoeq_calibrated", "INTEGER", true, 0));
        _columnsDeviceData.put("advanced_control", new a.a.b.b.l.a_2.a_3("advanced_control", "INTEGER", true, 0));
        _columnsDeviceData.put("is_demo_device", new a.a.b.b.l.a_2.a_3("is_demo_device", "INTEGER", true, 0));
        _columnsDeviceData.put("is_led_off", new a.a.b.b.l.a_2.a_3("is_led_off", "INTEGER", true, 0));
        _columnsDeviceData.put("model_uuid", new a.a.b.b.l.a_2.a_3("model_uuid", "TEXT", false, 0));
        final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysDeviceData = new HashSet<a.a.b.b.l.a_2.b_2>(0);
        final HashSet<a.a.b.b.l.a_2.d> _indicesDeviceData = new HashSet<a.a.b.b.l.a_2.d>(1);
        _indicesDeviceData.add(new a.a.b.b.l.a_2.d("index_DeviceData_mac_address", true, Arrays.asList("mac_address")));
        final a.a.b.b.l.a_2 _infoDeviceData = new a.a.b.b.l.a_2("DeviceData", _columnsDeviceData, _foreignKeysDeviceData, _indicesDeviceData);
        final a.a.b.b.l.a_2 _existingDeviceData = a.a.b.b.l.a_2.a(_db, "DeviceData");
        // Any difference from the live table makes opening fail with IllegalStateException. This
        // includes a changed type, changed nullability or a missing mac_address index.
        if (! _infoDeviceData.equals(_existingDeviceData)) {
          throw new IllegalStateException("Migration didn't properly handle DeviceData(com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceData).\n"
                  + " Expected:\n" + _infoDeviceData + "\n"
                  + " Found:\n" + _existingDeviceData);
        }
        final HashMap<String, a.a.b.b.l.a_2.a_3> _columnsFilter = new HashMap<String, a.a.b.b.l.a_2.a_3>(7);
        _columnsFilter.put("uid", new a.a.b.b.l.a_2.a_3("uid", "TEXT", true, 1));
        _columnsFilter.put("deviceId", new a.a.b.b.l.a_2.a_3("deviceId", "TEXT", false, 0));
        _columnsFilter.put("index", new a.a.b.b.l.a_2.a_3("index", "INTEGER", true, 0));
        _columnsFilter.put("type", new a.a.b.b.l.a_2.a_3("type", "INTEGER", true, 0));
        _columnsFilter.put("frequency", new a.a.b.b.l.a_2.a_3("frequency", "INTEGER", true, 0));
        _columnsFilter.put("quality", new a.a.b.b.l.a_2.a_3("quality", "REAL", true, 0));
        _columnsFilter.put("gain", new a.a.b.b.l.a_2.a_3("gain", "REAL", true, 0));
        final HashSet<a.a.b.b.l.a_2.b_2> _foreignKeysFilter = new HashSet<a.a.b.b.l.a_2.b_2>(1);
        // Must mirror the FOREIGN KEY clause in the CREATE statement: deviceId references
        // DeviceData.uid, with CASCADE on delete and NO ACTION on update.
        _foreignKeysFilter.add(new a.a.b.b.l.a_2.b_2("DeviceData", "CASCADE", "NO ACTION", Arrays.asList("deviceId"), Arrays.asList("uid")));
        final HashSet<a.a.b.b.l.a_2.d> _indicesFilter = new HashSet<a.a.b.b.l.a_2.d>(0);
        final a.a.b.b.l.a_2 _infoFilter = new a.a.b.b.l.a_2("Filter", _columnsFilter, _foreignKeysFilter, _indicesFilter);
        final a.a.b.b.l.a_2 _existingFilter = a.a.b.b.l.a_2.a(_db, "Filter");
        if (! _infoFilter.equals(_existingFilter)) {
          throw new IllegalStateException("Migration didn't properly handle Filter(com.lanretra.syzygysubcontrol.data.local.filter.Filter).\n"
                  + " Expected:\n" + _infoFilter + "\n"
                  + " Found:\n" + _existingFilter);
        }
      }
    }, "e1bf7dc8cb9cae12b3871c3319c346fd");
    final a.a.b.a.c_2.b_2.a_2 _sqliteConfigBuilder = a.a.b.a.c_2.b_2.a(config.b);
    _sqliteConfigBuilder.a(config.c);
    _sqliteConfigBuilder.a(_openCallback);
    final a.a.b.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final a.a.b.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected d c() {
    return new d(this, "DeviceData","Filter");
  }

  @Override
  public DeviceDao deviceDao() {
    // Double-checked locking. The volatile read skips the lock once the DAO exists, and the second
    // check inside the lock ensures only one DeviceDaoImpl is created.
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
    // Same double-checked pattern, ensuring a single FilterDaoImpl.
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
