/*
 * Builds the Room database over three tables: DownloadData, WatchedOffline and OfflineUsageStats.
 * createOpenHelper wraps a RoomOpenHelper delegate for schema version 7. That delegate creates the
 * tables on a fresh database and drops them for destructive migration. On each open it checks the
 * live schema column by column against the expected layout. Opening a database stores it in
 * mDatabase and starts the invalidation tracker, which watches the same three tables.
 * clearAllTables empties all three in one transaction and then compacts the file. The converter
 * and auto-migration hooks report that no DAO needs type converters and that there are no
 * automatic migrations.
 */
package com.welvofen.privirel.ng.model.download;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDataDatabase_Impl extends DownloadDataDatabase {
  // Room calls this once to get the helper; the delegate's callbacks run when the underlying
  // SQLite file is created, opened or migrated.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must match onValidateSchema exactly, or
        // every later open reports the schema as invalid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadData` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `playPositionMs` INTEGER NOT NULL, `playPositionUpdateTime` INTEGER NOT NULL, `originalPlayableType` INTEGER NOT NULL, `sourceType` TEXT, `durationMs` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `url` TEXT, `reportUrl` TEXT, `offerId` TEXT, `license` BLOB, `image` BLOB, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `seriesName` TEXT, `drmInitData` TEXT, `usageStats` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WatchedOffline` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT makes SQLite assign each new row an id that is never reused, even after
        // deletes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineUsageStats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playerUsageStats` TEXT)");
        // Row 42 of room_master_table holds the identity hash. RoomOpenHelper compares it with the
        // first hash string passed to its constructor below, so the two strings must stay
        // identical.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2899f770d277a03e83ab6a596074308e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is left in place; only the three data tables are dropped before each
        // registered callback hears of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `DownloadData`");
        _db.execSQL("DROP TABLE IF EXISTS `WatchedOffline`");
        _db.execSQL("DROP TABLE IF EXISTS `OfflineUsageStats`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Tables already exist by now, so callbacks may seed data in them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before tracker setup and callbacks, because both may use the open
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step; no table here declares FTS shadow tables, as the empty
        // shadow map below shows.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column takes name, type affinity, NOT NULL flag, primary-key position (1
        // = first key column, 0 = not part of the key) and default value. For example id is TEXT,
        // NOT NULL, key position 1, with no default.
        final HashMap<String, TableInfo.Column> _columnsDownloadData = new HashMap<String, TableInfo.Column>(19);
        _columnsDownloadData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("playPositionMs", new TableInfo.Column("playPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("playPositionUpdateTime", new TableInfo.Column("playPositionUpdateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("originalPlayableType", new TableInfo.Column("originalPlayableType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("sourceType", new TableInfo.Column("sourceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("bitrate", new TableInfo.Column("bitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("reportUrl", new TableInfo.Column("reportUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("offerId", new TableInfo.Column("offerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("license", new TableInfo.Column("license", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("image", new TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("season", new TableInfo.Column("season", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("seriesName", new TableInfo.Column("seriesName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("drmInitData", new TableInfo.Column("drmInitData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadData.put("usageStats", new TableInfo.Column("usageStats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadData = new TableInfo("DownloadData", _columnsDownloadData, _foreignKeysDownloadData, _indicesDownloadData);
        // Reads the table's real layout from the open database; equals compares it with the
        // expected columns, foreign keys and indices.
        final TableInfo _existingDownloadData = TableInfo.read(_db, "DownloadData");
        if (! _infoDownloadData.equals(_existingDownloadData)) {
          // Checks stop at the first mismatching table, and the returned message shows both
          // layouts; a failed result makes Room refuse the database.
          return new RoomOpenHelper.ValidationResult(false, "DownloadData(com.welvofen.privirel.ng.model.download.DownloadData).\n"
                  + " Expected:\n" + _infoDownloadData + "\n"
                  + " Found:\n" + _existingDownloadData);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchedOffline = new HashMap<String, TableInfo.Column>(1);
        _columnsWatchedOffline.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchedOffline = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchedOffline = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchedOffline = new TableInfo("WatchedOffline", _columnsWatchedOffline, _foreignKeysWatchedOffline, _indicesWatchedOffline);
        final TableInfo _existingWatchedOffline = TableInfo.read(_db, "WatchedOffline");
        if (! _infoWatchedOffline.equals(_existingWatchedOffline)) {
          return new RoomOpenHelper.ValidationResult(false, "WatchedOffline(com.welvofen.privirel.ng.model.download.WatchedOffline).\n"
                  + " Expected:\n" + _infoWatchedOffline + "\n"
                  + " Found:\n" + _existingWatchedOffline);
        }
        final HashMap<String, TableInfo.Column> _columnsOfflineUsageStats = new HashMap<String, TableInfo.Column>(2);
        _columnsOfflineUsageStats.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineUsageStats.put("playerUsageStats", new TableInfo.Column("playerUsageStats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineUsageStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineUsageStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineUsageStats = new TableInfo("OfflineUsageStats", _columnsOfflineUsageStats, _foreignKeysOfflineUsageStats, _indicesOfflineUsageStats);
        final TableInfo _existingOfflineUsageStats = TableInfo.read(_db, "OfflineUsageStats");
        if (! _infoOfflineUsageStats.equals(_existingOfflineUsageStats)) {
          return new RoomOpenHelper.ValidationResult(false, "OfflineUsageStats(com.welvofen.privirel.ng.model.download.OfflineUsageStats).\n"
                  + " Expected:\n" + _infoOfflineUsageStats + "\n"
                  + " Found:\n" + _existingOfflineUsageStats);
        }
        // Reached only when all three tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2899f770d277a03e83ab6a596074308e", "c6eb417cb7fe12fa441201aaa5f3fa81");
    // The file name comes from the Room configuration; under the SupportSQLiteOpenHelper contract
    // a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to any of the three named tables notify observers; the empty maps mean there are no
    // FTS shadow tables or views to translate.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DownloadData","WatchedOffline","OfflineUsageStats");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread, since deleting rows and VACUUM can block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DownloadData`");
      _db.execSQL("DELETE FROM `WatchedOffline`");
      _db.execSQL("DELETE FROM `OfflineUsageStats`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint runs even if the deletes failed. VACUUM only runs when no outer
      // transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks this map to see which converters each DAO needs; every DAO here maps to an empty
    // list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadDataDao.class, DownloadDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchedOfflineDao.class, WatchedOfflineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineUsageStatsDao.class, OfflineUsageStatsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required, so Room has nothing to instantiate or verify.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list, so upgrades rely only on migrations supplied elsewhere or on
    // destructive migration.
    return Arrays.asList();
  }
}
