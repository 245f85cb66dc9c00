/*
 * Reads and writes rows of the t_audio_ext table through Room, mapping each row to an
 * AudioExtension made of one long id and five nullable strings. The constructor compiles the
 * insert statement and two shared write statements once and keeps them in fields. insert and
 * updateTranslationLanguage run as suspending calls on Room's coroutine executor, while delete
 * blocks the calling thread. The two observe methods return LiveData whose queries rerun whenever
 * the invalidation tracker reports a write to t_audio_ext, so writes made through these methods
 * reach active observers. Each write runs inside its own transaction, which is marked successful
 * only after the statement returns.
 */
package app.audioext;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.transsion.soundrecorder.database.AudioExtension;
import com.transsion.soundrecorder.database.AudioExtensionDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioExtensionDaoImpl implements AudioExtensionDao {
  private final RoomDatabase __db;

  // Builds and binds the insert statement for one entity; Room reuses the compiled statement
  // across insert calls.
  private final EntityInsertionAdapter<AudioExtension> __insertionAdapterOfAudioExtension;

  // A shared statement hands out one compiled statement at a time, so each acquire must be paired
  // with a release, which the write methods do in finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTranslationLanguage;

  public AudioExtensionDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioExtension = new EntityInsertionAdapter<AudioExtension>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that collides with an existing row on a unique or primary-key
        // constraint removes that row and then inserts, so insert also serves as an overwrite.
        return "INSERT OR REPLACE INTO `t_audio_ext` (`audio_id`,`trans_path`,`origin_language`,`origin_country`,`translation_language`,`translation_country`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AudioExtension entity) {
        // Placeholders are 1-based and follow the column list above: 1 audio_id, 2 trans_path, 3
        // origin_language, 4 origin_country, 5 translation_language, 6 translation_country. Each
        // null string is bound as SQL NULL, because bindString does not accept null.
        statement.bindLong(1, entity.getAudioId());
        if (entity.getTransPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTransPath());
        }
        if (entity.getOriginLanguage() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getOriginLanguage());
        }
        if (entity.getOriginCountry() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOriginCountry());
        }
        if (entity.getTranslationLanguage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTranslationLanguage());
        }
        if (entity.getTranslationCountry() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTranslationCountry());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM t_audio_ext WHERE audio_id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTranslationLanguage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only translation_language changes, and every other column of the matching row keeps its
        // value.
        final String _query = "UPDATE t_audio_ext SET  translation_language = ? WHERE audio_id = (?)";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty because every column maps to a long or a String, and neither needs a type converter.
    return Collections.emptyList();
  }

  @Override
  public Object insert(final AudioExtension audioExtension, final Continuation<? super Unit> $completion) {
    // The true flag runs the callable in Room's transaction context. The explicit begin and end
    // below keep the insert atomic: if the adapter throws, endTransaction runs without
    // setTransactionSuccessful and the work is rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAudioExtension.insert(audioExtension);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public LiveData<AudioExtension> observeExtension(final long audioId) {
    // The query is acquired once with one argument slot and reused by every rerun of the LiveData
    // callable, so the bound audioId stays fixed for the life of the returned LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM t_audio_ext WHERE audio_id = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, audioId);
    // Because the whole t_audio_ext table is watched, any insert, delete or update of it reruns
    // call, even one for a different audio_id. The false flag runs the query outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"t_audio_ext"}, false, new Callable<AudioExtension>() {
      @Override
      @Nullable
      public AudioExtension call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, and a missing column throws
          // instead of letting the code read the wrong field.
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfTransPath = CursorUtil.getColumnIndexOrThrow(_cursor, "trans_path");
          final int _cursorIndexOfOriginLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "origin_language");
          final int _cursorIndexOfOriginCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "origin_country");
          final int _cursorIndexOfTranslationLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "translation_language");
          final int _cursorIndexOfTranslationCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "translation_country");
          final AudioExtension _result;
          // Only the first row is read. When no row matches the id, the LiveData emits null, for
          // example after delete has removed that row.
          if (_cursor.moveToFirst()) {
            final long _tmpAudioId;
            _tmpAudioId = _cursor.getLong(_cursorIndexOfAudioId);
            final String _tmpTransPath;
            // Checking isNull first keeps a SQL NULL as a Java null instead of reading it as a
            // string.
            if (_cursor.isNull(_cursorIndexOfTransPath)) {
              _tmpTransPath = null;
            } else {
              _tmpTransPath = _cursor.getString(_cursorIndexOfTransPath);
            }
            final String _tmpOriginLanguage;
            if (_cursor.isNull(_cursorIndexOfOriginLanguage)) {
              _tmpOriginLanguage = null;
            } else {
              _tmpOriginLanguage = _cursor.getString(_cursorIndexOfOriginLanguage);
            }
            final String _tmpOriginCountry;
            if (_cursor.isNull(_cursorIndexOfOriginCountry)) {
              _tmpOriginCountry = null;
            } else {
              _tmpOriginCountry = _cursor.getString(_cursorIndexOfOriginCountry);
            }
            final String _tmpTranslationLanguage;
            if (_cursor.isNull(_cursorIndexOfTranslationLanguage)) {
              _tmpTranslationLanguage = null;
            } else {
              _tmpTranslationLanguage = _cursor.getString(_cursorIndexOfTranslationLanguage);
            }
            final String _tmpTranslationCountry;
            if (_cursor.isNull(_cursorIndexOfTranslationCountry)) {
              _tmpTranslationCountry = null;
            } else {
              _tmpTranslationCountry = _cursor.getString(_cursorIndexOfTranslationCountry);
            }
            _result = new AudioExtension(_tmpAudioId,_tmpTransPath,_tmpOriginLanguage,_tmpOriginCountry,_tmpTranslationLanguage,_tmpTranslationCountry);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every run, even if mapping throws, while the query stays held
          // for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back only when the callable is garbage collected, because the
        // LiveData may rerun it at any time before then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<AudioExtension>> observeAllExtensions() {
    // The query has no arguments, so it has zero slots. Every row is returned in whatever order
    // SQLite yields, since there is no ORDER BY.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM t_audio_ext", 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"t_audio_ext"}, false, new Callable<List<AudioExtension>>() {
      @Override
      @NonNull
      public List<AudioExtension> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfTransPath = CursorUtil.getColumnIndexOrThrow(_cursor, "trans_path");
          final int _cursorIndexOfOriginLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "origin_language");
          final int _cursorIndexOfOriginCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "origin_country");
          final int _cursorIndexOfTranslationLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "translation_language");
          final int _cursorIndexOfTranslationCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "translation_country");
          // Sizing the list by getCount avoids regrowth. An empty table gives an empty list, never
          // null.
          final List<AudioExtension> _result = new ArrayList<AudioExtension>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AudioExtension _item;
            final long _tmpAudioId;
            _tmpAudioId = _cursor.getLong(_cursorIndexOfAudioId);
            final String _tmpTransPath;
            if (_cursor.isNull(_cursorIndexOfTransPath)) {
              _tmpTransPath = null;
            } else {
              _tmpTransPath = _cursor.getString(_cursorIndexOfTransPath);
            }
            final String _tmpOriginLanguage;
            if (_cursor.isNull(_cursorIndexOfOriginLanguage)) {
              _tmpOriginLanguage = null;
            } else {
              _tmpOriginLanguage = _cursor.getString(_cursorIndexOfOriginLanguage);
            }
            final String _tmpOriginCountry;
            if (_cursor.isNull(_cursorIndexOfOriginCountry)) {
              _tmpOriginCountry = null;
            } else {
              _tmpOriginCountry = _cursor.getString(_cursorIndexOfOriginCountry);
            }
            final String _tmpTranslationLanguage;
            if (_cursor.isNull(_cursorIndexOfTranslationLanguage)) {
              _tmpTranslationLanguage = null;
            } else {
              _tmpTranslationLanguage = _cursor.getString(_cursorIndexOfTranslationLanguage);
            }
            final String _tmpTranslationCountry;
            if (_cursor.isNull(_cursorIndexOfTranslationCountry)) {
              _tmpTranslationCountry = null;
            } else {
              _tmpTranslationCountry = _cursor.getString(_cursorIndexOfTranslationCountry);
            }
            _item = new AudioExtension(_tmpAudioId,_tmpTransPath,_tmpOriginLanguage,_tmpOriginCountry,_tmpTranslationLanguage,_tmpTranslationCountry);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int delete(final long audioId) {
    // Refuses to run inside a suspending Room transaction, where this blocking call could stall
    // that transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, audioId);
    __db.beginTransaction();
    try {
      // Returns the number of rows removed, which is 0 when no row has that audio_id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Both steps run in finally, so a failed delete still ends the transaction and returns the
      // shared statement for the next caller.
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public Object updateTranslationLanguage(final long audioId, final String translationLanguage,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTranslationLanguage.acquire();
        int _argIndex = 1;
        // Passing null binds SQL NULL, which clears translation_language on the matching row.
        if (translationLanguage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, translationLanguage);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, audioId);
        __db.beginTransaction();
        try {
          // executeUpdateDelete gives the count of changed rows, boxed to Integer for the
          // continuation. A count of 0 means no row had that audio_id.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateTranslationLanguage.release(_stmt);
        }
      }
    }, $completion);
  }
}
