/*
 * Stores, changes, removes and reads rows of the notes table through Room, with each NoteEntity
 * field mapped to one column. The constructor builds three reusable statements on the shared
 * RoomDatabase: an insert, an update keyed by id, and a delete keyed by owner email and id.
 * insert, update and delete each wrap their work in a transaction. observeActive gives Room's
 * invalidation tracker a query that reruns whenever the notes table changes, while byId runs its
 * query at once on the calling thread. Reads copy every column into a new NoteEntity and turn SQL
 * NULL text back into Java null.
 */
package com.example.fredtechsystem.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDao_Impl implements NoteDao {
  // The database that every statement and query here runs against; it also supplies the
  // transactions and the invalidation tracking used below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NoteEntity> __insertionAdapterOfNoteEntity;

  private final EntityDeletionOrUpdateAdapter<NoteEntity> __updateAdapterOfNoteEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public NoteDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNoteEntity = new EntityInsertionAdapter<NoteEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) stores a fresh entity whose id is 0 with NULL in the id column, so the
        // table's key rule picks the value. Any nonzero id is written as given, and OR ABORT makes
        // a constraint clash throw instead of writing the row.
        return "INSERT OR ABORT INTO `notes` (`id`,`userEmail`,`text`,`color`,`remindAt`,`done`,`createdAt`,`createdBy`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final NoteEntity entity) {
        // Placeholder positions 1 to 11 follow the column order in createQuery. A null text field
        // binds NULL, and number fields are always bound as longs, so an int such as color 3 is
        // written as 3.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.text == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.text);
        }
        statement.bindLong(4, entity.color);
        statement.bindLong(5, entity.remindAt);
        statement.bindLong(6, entity.done);
        statement.bindLong(7, entity.createdAt);
        if (entity.createdBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.createdBy);
        }
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
      }
    };
    this.__updateAdapterOfNoteEntity = new EntityDeletionOrUpdateAdapter<NoteEntity>(__db) {
      @Override
      protected String createQuery() {
        // Every column, id included, is rewritten on the row whose id matches; if no row matches,
        // nothing changes.
        return "UPDATE OR ABORT `notes` SET `id` = ?,`userEmail` = ?,`text` = ?,`color` = ?,`remindAt` = ?,`done` = ?,`createdAt` = ?,`createdBy` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final NoteEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.text == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.text);
        }
        statement.bindLong(4, entity.color);
        statement.bindLong(5, entity.remindAt);
        statement.bindLong(6, entity.done);
        statement.bindLong(7, entity.createdAt);
        if (entity.createdBy == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.createdBy);
        }
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
        // Position 12 feeds the WHERE clause, so the row is found by the entity's current id.
        // Positions 1 and 12 carry the same value, which leaves the id itself unchanged.
        statement.bindLong(12, entity.id);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The delete matches on both owner email and id, so a note id stored under a different
        // email is left in place.
        final String _query = "DELETE FROM notes WHERE userEmail = ? AND id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final NoteEntity note) {
    // Throws if called inside a suspending transaction. If the adapter throws,
    // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid that SQLite reports for the new row.
      final long _result = __insertionAdapterOfNoteEntity.insertAndReturnId(note);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NoteEntity note) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE. Its row count is not passed on, so the caller
      // gets no error and no signal when the id matches no row.
      __updateAdapterOfNoteEntity.handle(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String userEmail, final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and released in the outer finally, so it
    // goes back for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null email binds NULL, and since NULL = NULL is never true in SQL, no row is deleted in
    // that case.
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<NoteEntity>> observeActive(final String userEmail) {
    // Lists a user's notes with done = 0. Notes with remindAt > 0 come first, ordered by ascending
    // reminder time, and the rest follow. Ties are broken by newest createdAt first. Example:
    // reminders at 500 and 200, plus two notes without reminders created at 10 and 30, come out as
    // 200, 500, then created 30, then created 10.
    final String _sql = "SELECT * FROM notes WHERE userEmail = ? AND done = 0 ORDER BY CASE WHEN remindAt > 0 THEN 0 ELSE 1 END, remindAt, createdAt DESC";
    // This query object is bound once here and reused by every rerun of the callable below, so it
    // has to stay alive as long as the LiveData does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // false means the query is not wrapped in a transaction. Room reruns the callable on its query
    // executor whenever the notes table is invalidated and posts each new list.
    return __db.getInvalidationTracker().createLiveData(new String[] {"notes"}, false, new Callable<List<NoteEntity>>() {
      @Override
      public List<NoteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run. A missing column throws
          // IllegalArgumentException instead of reading the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfRemindAt = CursorUtil.getColumnIndexOrThrow(_cursor, "remindAt");
          final int _cursorIndexOfDone = CursorUtil.getColumnIndexOrThrow(_cursor, "done");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // Sized to the row count; a user with no active notes gets an empty list, never null.
          final List<NoteEntity> _result = new ArrayList<NoteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NoteEntity _item;
            _item = new NoteEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfText)) {
              _item.text = null;
            } else {
              _item.text = _cursor.getString(_cursorIndexOfText);
            }
            _item.color = _cursor.getInt(_cursorIndexOfColor);
            _item.remindAt = _cursor.getLong(_cursorIndexOfRemindAt);
            _item.done = _cursor.getInt(_cursorIndexOfDone);
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _item.createdBy = null;
            } else {
              _item.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _item.syncId = null;
            } else {
              _item.syncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
            _item.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released only when this callable is collected, because each rerun needs
      // the same bindings.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public NoteEntity byId(final String userEmail, final long id) {
    // LIMIT 1 together with moveToFirst yields the first match, or null when no row has both this
    // email and this id.
    final String _sql = "SELECT * FROM notes WHERE userEmail = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    // Unlike observeActive, this query runs at once on the calling thread and returns a plain
    // object.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfRemindAt = CursorUtil.getColumnIndexOrThrow(_cursor, "remindAt");
      final int _cursorIndexOfDone = CursorUtil.getColumnIndexOrThrow(_cursor, "done");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final NoteEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new NoteEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _result.text = null;
        } else {
          _result.text = _cursor.getString(_cursorIndexOfText);
        }
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.remindAt = _cursor.getLong(_cursorIndexOfRemindAt);
        _result.done = _cursor.getInt(_cursorIndexOfDone);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _result.createdBy = null;
        } else {
          _result.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
        }
        if (_cursor.isNull(_cursorIndexOfSyncId)) {
          _result.syncId = null;
        } else {
          _result.syncId = _cursor.getString(_cursorIndexOfSyncId);
        }
        _result.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
        _result.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released right after use, while observeActive keeps its query until the
      // callable is collected.
      _statement.release();
    }
  }

  // Reports no type converters, since every column maps directly to a long, an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
