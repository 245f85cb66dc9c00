/*
 * Backs a Room database with one table, t_audio_ext. Each row is keyed by an audio id and holds a
 * path plus source and target language and country text columns. Room calls createOpenHelper to
 * build the SQLite helper. That helper's delegate creates the table and master row on first use
 * and checks the on-disk schema against the expected columns. When the database opens, it also
 * sets up the invalidation tracker and runs any registered callbacks. The DAO is built once per
 * database instance, and no auto-migrations are declared.
 */
package com.transsion.soundrecorder.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.audioext.AudioExtensionDaoImpl;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class AudioExtensionDB_Impl extends AudioExtensionDB {
  /**
   * Assigned only under the instance lock; volatile so the unlocked first check in
   * getAudioExtensionDao sees a fully built DAO that another thread published.
   */
  private volatile AudioExtensionDao audioExtensionDao;

  @Override
  public AudioExtensionDao getAudioExtensionDao() {
    // Double-checked locking: once the DAO exists the lock is skipped, and the second null check
    // inside the lock stops two racing threads from each building an instance.
    if (audioExtensionDao != null) {
      return audioExtensionDao;
    } else {
      synchronized(this) {
        if(audioExtensionDao == null) {
          audioExtensionDao = new AudioExtensionDaoImpl(this);
        }
        return audioExtensionDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // Only t_audio_ext is tracked; with no shadow tables or views mapped, writes to that table
    // alone notify observers.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "t_audio_ext");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configResult) {
    // The 1 is the schema version; the two strings after the delegate are the identity hash
    // compared with room_master_table and a second hash Room also accepts in that comparison.
    final RoomOpenHelper roomOpenHelperDelegate = new RoomOpenHelper(configResult, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `t_audio_ext` (`audio_id` INTEGER NOT NULL, `trans_path` TEXT NOT NULL, `origin_language` TEXT NOT NULL, `origin_country` TEXT NOT NULL, `translation_language` TEXT NOT NULL, `translation_country` TEXT NOT NULL, PRIMARY KEY(`audio_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the same identity hash passed to RoomOpenHelper below, so later opens can
        // check that the file matches this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33ace570fde479bf9e8b538770a18053')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Destructive path: the table is dropped first, then each registered callback gets
        // onDestructiveMigration with the same database.
        _db.execSQL("DROP TABLE IF EXISTS `t_audio_ext`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when none were registered, hence the guard; Room runs this after
        // createAllTables has built the schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before internalInitInvalidationTracker() and the callbacks run, so they can already reach
        // it through the class.
        AudioExtensionDB_Impl.this.mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migration; nothing is done after it, since onPostMigrate() is empty.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAudioExtension = new HashMap<String, TableInfo.Column>(6);
        // Arguments are name, type, not-null, primary-key position (1 for audio_id, 0 elsewhere),
        // default value (none) and a source flag; every column is NOT NULL, matching the CREATE
        // TABLE.
        _columnsAudioExtension.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 1, null, 1));
        _columnsAudioExtension.put("trans_path", new TableInfo.Column("trans_path", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("origin_language", new TableInfo.Column("origin_language", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("origin_country", new TableInfo.Column("origin_country", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("translation_language", new TableInfo.Column("translation_language", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("translation_country", new TableInfo.Column("translation_country", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioExtension = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioExtension = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudioExtension = new TableInfo("t_audio_ext", _columnsAudioExtension, _foreignKeysAudioExtension, _indicesAudioExtension);
        final TableInfo _existingAudioExtension = TableInfo.read(_db, "t_audio_ext");
        // Any mismatch, such as an extra column or a nullable trans_path, yields a failed result
        // whose message lists the expected and found table descriptions.
        if (! _infoAudioExtension.equals(_existingAudioExtension)) {
          return new RoomOpenHelper.ValidationResult(false, "t_audio_ext(com.transsion.soundrecorder.database.AudioExtension).\n"
                  + " Expected:\n" + _infoAudioExtension + "\n"
                  + " Found:\n" + _existingAudioExtension);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "33ace570fde479bf9e8b538770a18053", "d4122e9ff83871440ea8ab0c89881f1d");
    // Builds the open-helper configuration from the config's context and name, with the Room
    // delegate as callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configResult.context).name(configResult.name).callback(roomOpenHelperDelegate).build();
    // The factory from the configuration chooses the SQLite implementation; the delegate's hooks
    // run when that helper opens the database.
    final SupportSQLiteOpenHelper _helper = configResult.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationsSpecs) {
    // No automatic migrations exist, so the specs map is never read.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO interface so Room can check that each converter the implementation reports
    // was supplied when the database was built.
    _typeConvertersMap.put(AudioExtensionDao.class, AudioExtensionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
