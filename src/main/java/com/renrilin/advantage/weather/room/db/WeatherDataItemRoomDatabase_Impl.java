/*
 * Builds and opens the SQLite database behind a single table of weather observation rows.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates that
 * table at schema version 1, then hands it to the configured open-helper factory. The invalidation
 * tracker watches the same table name, and clearAllTables empties it and compacts the file. The
 * DAO is built lazily on first request and reused after that.
 */
package com.renrilin.advantage.weather.room.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renrilin.advantage.weather.room.dao.WeatherDataItemDao;
import com.renrilin.advantage.weather.room.dao.WeatherDataItemDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WeatherDataItemRoomDatabase_Impl extends WeatherDataItemRoomDatabase {
  /**
   * Volatile so that a DAO published inside the synchronized block in weatherDataItemDao is seen
   * by threads that read it without taking the lock.
   */
  private volatile WeatherDataItemDao _weatherDataItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 passed to Delegate is the schema version. The two hash strings at the end of this call
    // must stay in step with the row written into room_master_table by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The composite primary key (name, local_date_time_full) means a second row with the same
        // station name and full timestamp conflicts with the first one rather than adding another
        // row. Both key columns are NOT NULL; all other columns accept null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `WeatherDataItem_table` (`local_date_time_full` TEXT NOT NULL, `name` TEXT NOT NULL, `sort_order` INTEGER, `wmo` INTEGER, `history_product` TEXT, `local_date_time` TEXT, `aifstime_utc` TEXT, `lat` REAL, `lon` REAL, `cloud` TEXT, `cloud_type` TEXT, `gust_kt` INTEGER, `press_tend` TEXT, `rain_trace` TEXT, `sea_state` TEXT, `swell_dir_worded` TEXT, `vis_km` TEXT, `weather` TEXT, `wind_dir` TEXT, `wind_spd_kt` INTEGER, PRIMARY KEY(`name`, `local_date_time_full`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps room_master_table at one row per id, so recreating the tables
        // overwrites the stored identity hash instead of failing.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7dfc68065334b65243c6ef15797e7477')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the observation table is dropped here. Registered callbacks are then told about the
        // destructive migration, and the loop is skipped when no callbacks were supplied.
        db.execSQL("DROP TABLE IF EXISTS `WeatherDataItem_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is assigned before the invalidation tracker is initialised and before the
        // onOpen callbacks run, so both can rely on the open database being set.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration step so that sync triggers cannot fire while tables are
        // altered.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsWeatherDataItemTable = new HashMap<String, androidx.room.util.TableInfo.Column>(20);
        // The fourth argument is the column's position in the primary key, counting from 1. For
        // example, name is 1 and local_date_time_full is 2, matching PRIMARY KEY(name,
        // local_date_time_full). Columns that are not part of the key use 0.
        _columnsWeatherDataItemTable.put("local_date_time_full", new androidx.room.util.TableInfo.Column("local_date_time_full", "TEXT", true, 2, null, 1));
        _columnsWeatherDataItemTable.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", true, 1, null, 1));
        _columnsWeatherDataItemTable.put("sort_order", new androidx.room.util.TableInfo.Column("sort_order", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wmo", new androidx.room.util.TableInfo.Column("wmo", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("history_product", new androidx.room.util.TableInfo.Column("history_product", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("local_date_time", new androidx.room.util.TableInfo.Column("local_date_time", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("aifstime_utc", new androidx.room.util.TableInfo.Column("aifstime_utc", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("lat", new androidx.room.util.TableInfo.Column("lat", "REAL", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("lon", new androidx.room.util.TableInfo.Column("lon", "REAL", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("cloud", new androidx.room.util.TableInfo.Column("cloud", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("cloud_type", new androidx.room.util.TableInfo.Column("cloud_type", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("gust_kt", new androidx.room.util.TableInfo.Column("gust_kt", "INTEGER", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("press_tend", new androidx.room.util.TableInfo.Column("press_tend", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("rain_trace", new androidx.room.util.TableInfo.Column("rain_trace", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("sea_state", new androidx.room.util.TableInfo.Column("sea_state", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("swell_dir_worded", new androidx.room.util.TableInfo.Column("swell_dir_worded", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("vis_km", new androidx.room.util.TableInfo.Column("vis_km", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("weather", new androidx.room.util.TableInfo.Column("weather", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wind_dir", new androidx.room.util.TableInfo.Column("wind_dir", "TEXT", false, 0, null, 1));
        _columnsWeatherDataItemTable.put("wind_spd_kt", new androidx.room.util.TableInfo.Column("wind_spd_kt", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysWeatherDataItemTable = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesWeatherDataItemTable = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoWeatherDataItemTable = new androidx.room.util.TableInfo("WeatherDataItem_table", _columnsWeatherDataItemTable, _foreignKeysWeatherDataItemTable, _indicesWeatherDataItemTable);
        // Reads the live table's columns, foreign keys and indices from the open database so they
        // can be compared with the expected description built above.
        final androidx.room.util.TableInfo _existingWeatherDataItemTable = androidx.room.util.TableInfo.read(db, "WeatherDataItem_table");
        // Any difference in column name, type, nullability or key position fails validation. The
        // returned message prints both the expected and the found table description.
        if (!_infoWeatherDataItemTable.equals(_existingWeatherDataItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "WeatherDataItem_table(com.renrilin.advantage.weather.room.model.observations.WeatherDataItem).\n"
                  + " Expected:\n" + _infoWeatherDataItemTable + "\n"
                  + " Found:\n" + _existingWeatherDataItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7dfc68065334b65243c6ef15797e7477", "45804e74284da54edc297d62def8ec12");
    // Uses the database name from the configuration and the open callback built above. The factory
    // decides which SQLite open-helper implementation is created.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no shadow tables and no views, so only the
    // observation table itself is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WeatherDataItem_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete, checkpoint and VACUUM below block
    // on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a transaction, so its effect only becomes permanent when
      // setTransactionSuccessful is reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WeatherDataItem_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction is in finally so the transaction is closed even if the DELETE throws;
      // without setTransactionSuccessful the delete is rolled back.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages into the main database file before VACUUM
      // rebuilds it. The returned cursor is closed straight away because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside an open transaction. The check skips it when the caller was
      // already in an outer transaction, where endTransaction above does not end the transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Records, per DAO class, the type converters its implementation needs, so they can be matched
    // against the converters supplied in the database configuration.
    _typeConvertersMap.put(WeatherDataItemDao.class, WeatherDataItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    // Returns an empty set because no automatic migrations are declared.
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations exist, so the supplied spec map is ignored and an empty list is
    // returned.
    return Arrays.asList();
  }

  @Override
  public WeatherDataItemDao weatherDataItemDao() {
    // Fast path that reads the DAO without locking once it has been created.
    if (_weatherDataItemDao != null) {
      return _weatherDataItemDao;
    } else {
      // Checks again under the lock so that two threads that both saw null cannot each create a
      // DAO. Only the first one builds it, and both return the same instance.
      synchronized(this) {
        if(_weatherDataItemDao == null) {
          _weatherDataItemDao = new WeatherDataItemDao_Impl(this);
        }
        return _weatherDataItemDao;
      }
    }
  }
}
