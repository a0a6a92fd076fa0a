package com.example.fredtechsystem.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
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

/** Room implementation of {@link StockMovementDao}. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StockMovementDao_Impl implements StockMovementDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StockMovementEntity> __insertionAdapterOfStockMovementEntity;

  public StockMovementDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStockMovementEntity = new EntityInsertionAdapter<StockMovementEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `stock_movements` (`id`,`userEmail`,`productId`,`productName`,`type`,`quantityDelta`,`stockAfter`,`unitCostCents`,`note`,`invoiceId`,`createdAt`,`userName`,`invoiceSyncId`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final StockMovementEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        statement.bindLong(3, entity.productId);
        if (entity.productName == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.productName);
        }
        statement.bindLong(5, entity.type);
        statement.bindLong(6, entity.quantityDelta);
        statement.bindLong(7, entity.stockAfter);
        statement.bindLong(8, entity.unitCostCents);
        if (entity.note == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.note);
        }
        if (entity.invoiceId == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.invoiceId);
        }
        statement.bindLong(11, entity.createdAt);
        if (entity.userName == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.userName);
        }
        if (entity.invoiceSyncId == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.invoiceSyncId);
        }
        if (entity.syncId == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.syncId);
        }
        statement.bindLong(15, entity.syncUpdatedAt);
        statement.bindLong(16, entity.syncDirty);
      }
    };
  }

  @Override
  public long insert(final StockMovementEntity m) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfStockMovementEntity.insertAndReturnId(m);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<StockMovementEntity>> getByProduct(final String userEmail, final long productId) {
    final String _sql = "SELECT * FROM stock_movements WHERE userEmail = ? AND productId = ? ORDER BY createdAt DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, productId);
    return __db.getInvalidationTracker().createLiveData(new String[] {"stock_movements"}, false, new Callable<List<StockMovementEntity>>() {
      @Override
      @Nullable
      public List<StockMovementEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfQuantityDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "quantityDelta");
          final int _cursorIndexOfStockAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "stockAfter");
          final int _cursorIndexOfUnitCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitCostCents");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          final List<StockMovementEntity> _result = new ArrayList<StockMovementEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StockMovementEntity _item;
            _item = new StockMovementEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _item.productId = _cursor.getLong(_cursorIndexOfProductId);
            if (_cursor.isNull(_cursorIndexOfProductName)) {
              _item.productName = null;
            } else {
              _item.productName = _cursor.getString(_cursorIndexOfProductName);
            }
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.quantityDelta = _cursor.getInt(_cursorIndexOfQuantityDelta);
            _item.stockAfter = _cursor.getInt(_cursorIndexOfStockAfter);
            _item.unitCostCents = _cursor.getLong(_cursorIndexOfUnitCostCents);
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            if (_cursor.isNull(_cursorIndexOfInvoiceId)) {
              _item.invoiceId = null;
            } else {
              _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
            }
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _item.userName = null;
            } else {
              _item.userName = _cursor.getString(_cursorIndexOfUserName);
            }
            if (_cursor.isNull(_cursorIndexOfInvoiceSyncId)) {
              _item.invoiceSyncId = null;
            } else {
              _item.invoiceSyncId = _cursor.getString(_cursorIndexOfInvoiceSyncId);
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
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<StockMovementEntity>> getRecent(final String userEmail) {
    final String _sql = "SELECT * FROM stock_movements WHERE userEmail = ? ORDER BY createdAt DESC, id DESC LIMIT 500";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"stock_movements"}, false, new Callable<List<StockMovementEntity>>() {
      @Override
      @Nullable
      public List<StockMovementEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfQuantityDelta = CursorUtil.getColumnIndexOrThrow(_cursor, "quantityDelta");
          final int _cursorIndexOfStockAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "stockAfter");
          final int _cursorIndexOfUnitCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitCostCents");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          final List<StockMovementEntity> _result = new ArrayList<StockMovementEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StockMovementEntity _item;
            _item = new StockMovementEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _item.productId = _cursor.getLong(_cursorIndexOfProductId);
            if (_cursor.isNull(_cursorIndexOfProductName)) {
              _item.productName = null;
            } else {
              _item.productName = _cursor.getString(_cursorIndexOfProductName);
            }
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.quantityDelta = _cursor.getInt(_cursorIndexOfQuantityDelta);
            _item.stockAfter = _cursor.getInt(_cursorIndexOfStockAfter);
            _item.unitCostCents = _cursor.getLong(_cursorIndexOfUnitCostCents);
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            if (_cursor.isNull(_cursorIndexOfInvoiceId)) {
              _item.invoiceId = null;
            } else {
              _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
            }
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _item.userName = null;
            } else {
              _item.userName = _cursor.getString(_cursorIndexOfUserName);
            }
            if (_cursor.isNull(_cursorIndexOfInvoiceSyncId)) {
              _item.invoiceSyncId = null;
            } else {
              _item.invoiceSyncId = _cursor.getString(_cursorIndexOfInvoiceSyncId);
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
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
