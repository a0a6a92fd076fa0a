/*
 * Maps rows of the `staff` table to and from StaffEntity objects for the StaffDao interface, on
 * top of a RoomDatabase. The constructor builds one insert, one update and one delete adapter, and
 * the write methods run each of them inside a transaction. Every read binds the caller's user
 * string to `userEmail`, so rows are always scoped to one user. Every read also turns cursor
 * columns into StaffEntity fields by looking each column up by name. observeAll returns LiveData
 * that re-runs its query whenever the table changes. The other reads run once, on the calling
 * thread, and release their statement as soon as they finish.
 */
package com.example.fredtechsystem.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Room implementation of {@link StaffDao}. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StaffDao_Impl implements StaffDao {
  // Database shared by all adapters and queries; every transaction and cursor below goes through
  // it.
  private final RoomDatabase __db;

  // Built once in the constructor so each insert reuses the same prepared statement and does not
  // parse the SQL again.
  private final EntityInsertionAdapter<StaffEntity> __insertionAdapterOfStaffEntity;

  // Deletes by primary key only; none of the other entity fields take part.
  private final EntityDeletionOrUpdateAdapter<StaffEntity> __deletionAdapterOfStaffEntity;

  // Rewrites every column of the row that matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<StaffEntity> __updateAdapterOfStaffEntity;

  // Builds only the statement adapters here. Query statements are acquired fresh from the pool
  // inside each read method.
  public StaffDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStaffEntity = new EntityInsertionAdapter<StaffEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` stores an id of 0 as NULL. For an INTEGER PRIMARY KEY column, SQLite then
        // picks the next rowid, so new entities can be inserted with id left at 0. OR ABORT makes
        // a constraint conflict throw rather than replace the existing row.
        return "INSERT OR ABORT INTO `staff` (`id`,`userEmail`,`name`,`role`,`pinHash`,`pinSalt`,`canDiscount`,`createdAt`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      // Bind positions 1 to 11 follow the column list in createQuery. Adding or reordering a
      // column means changing both together.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final StaffEntity entity) {
        statement.bindLong(1, entity.id);
        // Nullable text fields get an explicit bindNull, because binding a null string directly is
        // not allowed.
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        statement.bindLong(4, entity.role);
        if (entity.pinHash == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.pinHash);
        }
        if (entity.pinSalt == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.pinSalt);
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below turn any
        // nonzero value back into true.
        final int _tmp = entity.canDiscount ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
      }
    };
    this.__deletionAdapterOfStaffEntity = new EntityDeletionOrUpdateAdapter<StaffEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `staff` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final StaffEntity entity) {
        // Only `id` is bound, so an entity with the right id and stale other fields still deletes
        // the intended row.
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfStaffEntity = new EntityDeletionOrUpdateAdapter<StaffEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `id` appears twice: once as a SET target and once in WHERE. Both get the same value, so
        // the key itself never changes. If no row has that id, nothing is updated and no error is
        // raised.
        return "UPDATE OR ABORT `staff` SET `id` = ?,`userEmail` = ?,`name` = ?,`role` = ?,`pinHash` = ?,`pinSalt` = ?,`canDiscount` = ?,`createdAt` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final StaffEntity entity) {
        // Positions 1 to 11 are bound exactly as for insert; position 12 below is the WHERE key.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        statement.bindLong(4, entity.role);
        if (entity.pinHash == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.pinHash);
        }
        if (entity.pinSalt == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.pinSalt);
        }
        final int _tmp = entity.canDiscount ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
        // Binding the same id as position 1 keeps the SET and WHERE values in step. For example,
        // an entity with id 7 gives `SET id = 7 ... WHERE id = 7`.
        statement.bindLong(12, entity.id);
      }
    };
  }

  @Override
  public LiveData<List<StaffEntity>> observeAll(final String user) {
    // Sorts by role ascending, then by name ignoring case. Names "bob" and "Alice" with the same
    // role come out Alice first, where a plain comparison would put "bob" after uppercase letters
    // only by byte value.
    final String _sql = "SELECT * FROM staff WHERE userEmail = ? ORDER BY role, name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null user binds SQL NULL. `userEmail = NULL` is never true, so a null user yields an empty
    // list rather than every row.
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    // The Callable runs on the tracker's background executor each time the `staff` table is
    // invalidated. The `false` means the query is not wrapped in a transaction. The bound
    // statement is kept for all those runs, which is why it is not released after each query.
    return __db.getInvalidationTracker().createLiveData(new String[] {"staff"}, false, new Callable<List<StaffEntity>>() {
      @Override
      @Nullable
      public List<StaffEntity> call() throws Exception {
        // A fresh cursor is opened on every re-run, and the finally below closes it; the statement
        // itself stays bound.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name rather than by position, so the result does not depend on
          // the column order of `SELECT *`; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
          final int _cursorIndexOfPinSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "pinSalt");
          final int _cursorIndexOfCanDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "canDiscount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // getCount sizes the list up front so adding rows never has to grow it.
          final List<StaffEntity> _result = new ArrayList<StaffEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StaffEntity _item;
            _item = new StaffEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.role = _cursor.getInt(_cursorIndexOfRole);
            if (_cursor.isNull(_cursorIndexOfPinHash)) {
              _item.pinHash = null;
            } else {
              _item.pinHash = _cursor.getString(_cursorIndexOfPinHash);
            }
            if (_cursor.isNull(_cursorIndexOfPinSalt)) {
              _item.pinSalt = null;
            } else {
              _item.pinSalt = _cursor.getString(_cursorIndexOfPinSalt);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanDiscount);
            // Nonzero means true, matching the 1/0 written by the adapters.
            _item.canDiscount = _tmp != 0;
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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

      // The statement can only go back to the pool once the Callable itself is no longer
      // reachable, because any later invalidation may still run the query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<StaffEntity> getAll(final String user) {
    // Same filter and order as observeAll, but read once, synchronously, and returned as a plain
    // list.
    final String _sql = "SELECT * FROM staff WHERE userEmail = ? ORDER BY role, name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    // Throws if called from inside a suspending transaction, where a blocking query on this thread
    // could deadlock.
    __db.assertNotSuspendingTransaction();
    // The `false` leaves the query outside any transaction; the null means it takes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
      final int _cursorIndexOfPinSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "pinSalt");
      final int _cursorIndexOfCanDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "canDiscount");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<StaffEntity> _result = new ArrayList<StaffEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StaffEntity _item;
        _item = new StaffEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.role = _cursor.getInt(_cursorIndexOfRole);
        if (_cursor.isNull(_cursorIndexOfPinHash)) {
          _item.pinHash = null;
        } else {
          _item.pinHash = _cursor.getString(_cursorIndexOfPinHash);
        }
        if (_cursor.isNull(_cursorIndexOfPinSalt)) {
          _item.pinSalt = null;
        } else {
          _item.pinSalt = _cursor.getString(_cursorIndexOfPinSalt);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCanDiscount);
        _item.canDiscount = _tmp != 0;
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
      // The statement is released only after the cursor is closed, and on both normal and
      // exception paths, so a failed read still returns it to the pool.
      _statement.release();
    }
  }

  @Override
  public long insert(final StaffEntity s) {
    // The same guard is applied to every blocking read and write in this class.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction, or nests in the caller's if one is open.
    __db.beginTransaction();
    try {
      // Returns the rowid of the new row, which is the generated key when id was passed as 0.
      final long _result = __insertionAdapterOfStaffEntity.insertAndReturnId(s);
      // Only reached if the insert did not throw. On an OR ABORT conflict this is skipped, so
      // endTransaction rolls the work back and the exception reaches the caller.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Must run whether or not the write succeeded, or the database stays locked in an open
      // transaction.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final StaffEntity s) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows that handle returns is discarded, so callers cannot tell
      // whether any row matched.
      __updateAdapterOfStaffEntity.handle(s);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final StaffEntity s) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting an id that does not exist changes nothing and does not throw.
      __deletionAdapterOfStaffEntity.handle(s);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public StaffEntity getById(final long id, final String user) {
    // The id is also checked against the user, so an id that belongs to another user returns null,
    // the same as an id that does not exist. LIMIT 1 stops the scan at the first match.
    final String _sql = "SELECT * FROM staff WHERE id = ? AND userEmail = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
      final int _cursorIndexOfPinSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "pinSalt");
      final int _cursorIndexOfCanDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "canDiscount");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final StaffEntity _result;
      // moveToFirst is false for an empty result, which leads to the null branch below.
      if (_cursor.moveToFirst()) {
        _result = new StaffEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        _result.role = _cursor.getInt(_cursorIndexOfRole);
        if (_cursor.isNull(_cursorIndexOfPinHash)) {
          _result.pinHash = null;
        } else {
          _result.pinHash = _cursor.getString(_cursorIndexOfPinHash);
        }
        if (_cursor.isNull(_cursorIndexOfPinSalt)) {
          _result.pinSalt = null;
        } else {
          _result.pinSalt = _cursor.getString(_cursorIndexOfPinSalt);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCanDiscount);
        _result.canDiscount = _tmp != 0;
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfSyncId)) {
          _result.syncId = null;
        } else {
          _result.syncId = _cursor.getString(_cursorIndexOfSyncId);
        }
        _result.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
        _result.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
      } else {
        // Callers must handle null for a missing id, a user mismatch, or a null user.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StaffEntity> getOwners(final String user) {
    // Keeps only rows with role 0. createdAt gives oldest first, and id breaks ties when two rows
    // share a createdAt value.
    final String _sql = "SELECT * FROM staff WHERE userEmail = ? AND role = 0 ORDER BY createdAt, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
      final int _cursorIndexOfPinHash = CursorUtil.getColumnIndexOrThrow(_cursor, "pinHash");
      final int _cursorIndexOfPinSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "pinSalt");
      final int _cursorIndexOfCanDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "canDiscount");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<StaffEntity> _result = new ArrayList<StaffEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StaffEntity _item;
        _item = new StaffEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.role = _cursor.getInt(_cursorIndexOfRole);
        if (_cursor.isNull(_cursorIndexOfPinHash)) {
          _item.pinHash = null;
        } else {
          _item.pinHash = _cursor.getString(_cursorIndexOfPinHash);
        }
        if (_cursor.isNull(_cursorIndexOfPinSalt)) {
          _item.pinSalt = null;
        } else {
          _item.pinSalt = _cursor.getString(_cursorIndexOfPinSalt);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCanDiscount);
        _item.canDiscount = _tmp != 0;
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
      _statement.release();
    }
  }

  @Override
  public int countOwners(final String user) {
    // Counts the same rows that getOwners returns, without building any entities.
    final String _sql = "SELECT COUNT(*) FROM staff WHERE userEmail = ? AND role = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row, so this branch is the normal path; column 0 is the
      // count.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Fallback for a cursor with no rows, so the method returns 0 instead of throwing.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every StaffEntity field maps directly to an integer or text column, so no type converters
    // are needed.
    return Collections.emptyList();
  }
}
