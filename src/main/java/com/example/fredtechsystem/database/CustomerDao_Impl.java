/*
 * Implements CustomerDao on the customers table of a Room database. Three statement adapters are
 * built once in the constructor and handle insert, delete and update, each inside its own
 * transaction. Three queries read rows by the owner's email, mapping every column back onto
 * CustomerEntity fields by name and turning SQL NULL into null. The list and count reads return
 * LiveData that re-run the same bound statement whenever the customers table changes. The lookup
 * by document runs at once on the calling thread and frees its statement as soon as it finishes.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class CustomerDao_Impl implements CustomerDao {
  // Database every operation runs against; it supplies the transactions, the statement pool and
  // the invalidation tracker that drives the LiveData reads.
  private final RoomDatabase __db;

  // Builds and binds the INSERT for one CustomerEntity; insertCustomer uses it.
  private final EntityInsertionAdapter<CustomerEntity> __insertionAdapterOfCustomerEntity;

  // Binds only the primary key, so deleteCustomer removes a row by id alone, whatever the other
  // fields hold.
  private final EntityDeletionOrUpdateAdapter<CustomerEntity> __deletionAdapterOfCustomerEntity;

  // Rewrites every column of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<CustomerEntity> __updateAdapterOfCustomerEntity;

  public CustomerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCustomerEntity = new EntityInsertionAdapter<CustomerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh row id; an entity
        // with id 42 is stored as 42, and OR ABORT makes a clash with an existing id fail the
        // statement and throw.
        return "INSERT OR ABORT INTO `customers` (`id`,`userEmail`,`idType`,`document`,`name`,`email`,`phone`,`address`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final CustomerEntity entity) {
        // Placeholder indexes follow the column list in createQuery, so adding or reordering a
        // column means changing both places together.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.idType == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.idType);
        }
        if (entity.document == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.document);
        }
        if (entity.name == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.name);
        }
        if (entity.email == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.email);
        }
        if (entity.phone == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.phone);
        }
        if (entity.address == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.address);
        }
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        // The two sync fields are primitives and always bound as numbers; syncDirty is an int
        // widened to long here.
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
      }
    };
    this.__deletionAdapterOfCustomerEntity = new EntityDeletionOrUpdateAdapter<CustomerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `customers` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final CustomerEntity entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfCustomerEntity = new EntityDeletionOrUpdateAdapter<CustomerEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id appears twice: once in SET and once in WHERE, so the row keeps its own id and
        // only the other ten columns change.
        return "UPDATE OR ABORT `customers` SET `id` = ?,`userEmail` = ?,`idType` = ?,`document` = ?,`name` = ?,`email` = ?,`phone` = ?,`address` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final CustomerEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.idType == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.idType);
        }
        if (entity.document == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.document);
        }
        if (entity.name == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.name);
        }
        if (entity.email == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.email);
        }
        if (entity.phone == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.phone);
        }
        if (entity.address == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.address);
        }
        if (entity.syncId == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.syncId);
        }
        statement.bindLong(10, entity.syncUpdatedAt);
        statement.bindLong(11, entity.syncDirty);
        // Index 12 feeds the WHERE clause; if no row has this id, the update touches nothing and
        // raises no error.
        statement.bindLong(12, entity.id);
      }
    };
  }

  @Override
  public long insertCustomer(final CustomerEntity customer) {
    // Before opening a transaction, checks that the caller is not inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, which is the new key when the entity's id was 0.
      final long _result = __insertionAdapterOfCustomerEntity.insertAndReturnId(customer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; if the insert threw, it rolls
      // back and the exception reaches the caller.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCustomer(final CustomerEntity customer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows is discarded, so deleting a customer whose id is not stored is
      // silent.
      __deletionAdapterOfCustomerEntity.handle(customer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCustomer(final CustomerEntity customer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as insertCustomer; the update either fully applies or is rolled
      // back.
      __updateAdapterOfCustomerEntity.handle(customer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<CustomerEntity>> getCustomersByUser(final String userEmail) {
    // COLLATE NOCASE sorts names without regard to ASCII case, so "ana" comes before "Bruno"; a
    // null userEmail binds NULL, which never equals anything, so the list is empty.
    final String _sql = "SELECT * FROM customers WHERE userEmail = ? ORDER BY name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // The query re-runs each time the customers table is invalidated; false means it runs outside
    // a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"customers"}, false, new Callable<List<CustomerEntity>>() {
      @Override
      @Nullable
      public List<CustomerEntity> call() throws Exception {
        // The statement was bound once above and is reused on every re-run, so it must not be
        // released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so their order in the table does not matter, but a missing
          // column throws here.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "idType");
          final int _cursorIndexOfDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "document");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // Sized from the row count; an empty result gives an empty list, never null.
          final List<CustomerEntity> _result = new ArrayList<CustomerEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CustomerEntity _item;
            _item = new CustomerEntity();
            // id and the two sync columns are read as primitives, so a NULL stored in one of them
            // would come back as 0.
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfIdType)) {
              _item.idType = null;
            } else {
              _item.idType = _cursor.getString(_cursorIndexOfIdType);
            }
            if (_cursor.isNull(_cursorIndexOfDocument)) {
              _item.document = null;
            } else {
              _item.document = _cursor.getString(_cursorIndexOfDocument);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _item.email = null;
            } else {
              _item.email = _cursor.getString(_cursorIndexOfEmail);
            }
            if (_cursor.isNull(_cursorIndexOfPhone)) {
              _item.phone = null;
            } else {
              _item.phone = _cursor.getString(_cursorIndexOfPhone);
            }
            if (_cursor.isNull(_cursorIndexOfAddress)) {
              _item.address = null;
            } else {
              _item.address = _cursor.getString(_cursorIndexOfAddress);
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

      @Override
      protected void finalize() {
        // Returns the shared statement to the pool only when this callable is garbage collected,
        // since every re-run needs it.
        _statement.release();
      }
    });
  }

  @Override
  public CustomerEntity getCustomerByDocument(final String userEmail, final String document) {
    // LIMIT 1 keeps only one match when a user has saved the same document twice; which row comes
    // first is not fixed by an ORDER BY.
    final String _sql = "SELECT * FROM customers WHERE userEmail = ? AND document = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (document == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, document);
    }
    // Runs synchronously on the calling thread, unlike the LiveData reads.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "idType");
      final int _cursorIndexOfDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "document");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final CustomerEntity _result;
      // No matching row leaves moveToFirst false, and the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        _result = new CustomerEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfIdType)) {
          _result.idType = null;
        } else {
          _result.idType = _cursor.getString(_cursorIndexOfIdType);
        }
        if (_cursor.isNull(_cursorIndexOfDocument)) {
          _result.document = null;
        } else {
          _result.document = _cursor.getString(_cursorIndexOfDocument);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _result.email = null;
        } else {
          _result.email = _cursor.getString(_cursorIndexOfEmail);
        }
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _result.phone = null;
        } else {
          _result.phone = _cursor.getString(_cursorIndexOfPhone);
        }
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _result.address = null;
        } else {
          _result.address = _cursor.getString(_cursorIndexOfAddress);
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
      // The cursor and statement are both freed here because this query is one-shot; the statement
      // goes back to the pool for later acquire calls.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Integer> countCustomers(final String userEmail) {
    // COUNT(*) always yields exactly one row, so the result is the number of customers, 0 when the
    // user has none.
    final String _sql = "SELECT COUNT(*) FROM customers WHERE userEmail = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"customers"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The null branches only come into play if the single column were NULL or no row came
            // back, which COUNT(*) does not produce.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same release rule as getCustomersByUser: the bound statement lives as long as this
        // callable.
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty because every field maps directly to SQLite as a long, int or String, so no type
    // converters are needed.
    return Collections.emptyList();
  }
}
