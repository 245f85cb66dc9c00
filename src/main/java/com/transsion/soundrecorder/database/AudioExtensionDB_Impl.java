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

import audioext.AudioExtensionDao;
import app.audioext.AudioExtensionDaoImpl;

import m0.a_2;
import m0.b_2;

import n0.c_2;
import n0.f_2;

import p0.g_2;
import p0.h_2;

public final class AudioExtensionDB_Impl extends AudioExtensionDB {
  private volatile AudioExtensionDao audioExtensionDao;

  @Override
  public AudioExtensionDao getAudioExtensionDao() {
    // Double-checked lazy init: the volatile field lets the unlocked read see a fully built DAO,
    // and the second check under the lock keeps two threads from each creating one.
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
  protected InvalidationTracker g() {
    // No shadow tables or views, so only t_audio_ext is tracked for change notifications.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "t_audio_ext");
  }

  @Override
  protected h_2 h(DatabaseConfiguration configResult) {
    // The delegate is built with version 1; the identity hash below must match the one written
    // into room_master_table or opening fails validation.
    final RoomOpenHelper roomOpenHelperDelegate = new RoomOpenHelper(configResult, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(g_2 _db) {
        _db.i("CREATE TABLE IF NOT EXISTS `t_audio_ext` (`audio_id` INTEGER NOT NULL, `trans_path` TEXT NOT NULL, `origin_language` TEXT NOT NULL, `origin_country` TEXT NOT NULL, `translation_language` TEXT NOT NULL, `translation_country` TEXT NOT NULL, PRIMARY KEY(`audio_id`))");
        _db.i("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the schema identity hash; INSERT OR REPLACE keeps a single row when
        // creation reruns.
        _db.i("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '33ace570fde479bf9e8b538770a18053')");
      }

      @Override
      public void b(g_2 _db) {
        // Dropping loses every stored row; callbacks run only after the table is gone.
        _db.i("DROP TABLE IF EXISTS `t_audio_ext`");
        if (h_3 != null) {
          for (int _i = 0, _size = h_3.size(); _i < _size; _i++) {
            h_3.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(g_2 _db) {
        if (h_3 != null) {
          for (int _i = 0, _size = h_3.size(); _i < _size; _i++) {
            h_3.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // The open database is stored before w() and the callbacks run, so they can already reach
        // it through the class.
        AudioExtensionDB_Impl.this.a_5 = _db;
        w(_db);
        if (h_3 != null) {
          for (int _i = 0, _size = h_3.size(); _i < _size; _i++) {
            h_3.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        // Runs before migration; nothing is done after it, since e() is empty.
        c_2.a(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult g(g_2 _db) {
        final HashMap<String, f_2.a_2> _columnsAudioExtension = new HashMap<String, f_2.a_2>(6);
        // The 1 after true marks audio_id as the first primary-key column; the others use 0
        // because they are not part of the key.
        _columnsAudioExtension.put("audio_id", new f_2.a_2("audio_id", "INTEGER", true, 1, null, 1));
        _columnsAudioExtension.put("trans_path", new f_2.a_2("trans_path", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("origin_language", new f_2.a_2("origin_language", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("origin_country", new f_2.a_2("origin_country", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("translation_language", new f_2.a_2("translation_language", "TEXT", true, 0, null, 1));
        _columnsAudioExtension.put("translation_country", new f_2.a_2("translation_country", "TEXT", true, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysAudioExtension = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesAudioExtension = new HashSet<f_2.d_2>(0);
        final f_2 _infoAudioExtension = new f_2("t_audio_ext", _columnsAudioExtension, _foreignKeysAudioExtension, _indicesAudioExtension);
        final f_2 _existingAudioExtension = f_2.a(_db, "t_audio_ext");
        // Any difference in column names, types, nullability, key position, foreign keys or
        // indices makes validation fail, and the message lists expected and found schemas.
        if (! _infoAudioExtension.equals(_existingAudioExtension)) {
          return new RoomOpenHelper.ValidationResult(false, "t_audio_ext(com.transsion.soundrecorder.database.AudioExtension).\n"
                  + " Expected:\n" + _infoAudioExtension + "\n"
                  + " Found:\n" + _existingAudioExtension);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "33ace570fde479bf9e8b538770a18053", "d4122e9ff83871440ea8ab0c89881f1d");
    // Builds the open-helper configuration from the config's b and c fields, with the Room
    // delegate as callback.
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configResult.b).c(configResult.c).b(roomOpenHelperDelegate).a();
    final h_2 _helper = configResult.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<b_2> getAutoMigrations(Map<Class<? extends a_2>, a_2> autoMigrationsSpecs) {
    // No auto-migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends a_2>> p() {
    return new HashSet<Class<? extends a_2>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AudioExtensionDao.class, AudioExtensionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
