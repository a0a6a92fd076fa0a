/*
 * Maps rows of the products table to ProductEntity objects and back, using Room's adapters, pooled
 * query statements and reusable update statements. Every read filters by userEmail, so one user's
 * rows are never mixed with another's. Reads come in two styles: plain calls that run the query at
 * once on the calling thread, and LiveData queries that Room reruns each time the products table
 * is invalidated. Whole-row writes go through the insertion, update and deletion adapters built in
 * the constructor. Stock changes go through four shared UPDATE statements, each run inside its own
 * transaction.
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
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Room implementation of {@link ProductDao}. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductDao_Impl implements ProductDao {
  // Database that owns every statement and adapter below. All reads, transactions and LiveData
  // invalidation go through it, so it must be the same instance the adapters were built with.
  private final RoomDatabase __db;

  // Compiles the INSERT once and reuses it. Each call binds all 21 columns of one ProductEntity
  // and runs the statement; insertProduct reads back the new row id through this adapter.
  private final EntityInsertionAdapter<ProductEntity> __insertionAdapterOfProductEntity;

  // Deletes by primary key only. The entity handed in needs no field but id to be correct.
  private final EntityDeletionOrUpdateAdapter<ProductEntity> __deletionAdapterOfProductEntity;

  // Rewrites all 21 columns of the row whose id matches the entity's id. Rows are matched by id
  // alone, so an entity with a stale id overwrites whatever row now has that id.
  private final EntityDeletionOrUpdateAdapter<ProductEntity> __updateAdapterOfProductEntity;

  // Conditional subtraction: it only changes stock when the current stock covers the requested
  // quantity. The caller tells success from refusal by the returned row count.
  private final SharedSQLiteStatement __preparedStmtOfDecrementStock;

  // Unconditional subtraction that may drive stock below zero. It is the counterpart of the
  // guarded decrement above.
  private final SharedSQLiteStatement __preparedStmtOfForceDecrement;

  // Adds a quantity to stock for one product of one user.
  private final SharedSQLiteStatement __preparedStmtOfIncrementStock;

  // Overwrites stock with an absolute value rather than applying a delta.
  private final SharedSQLiteStatement __preparedStmtOfSetStock;

  // Builds every adapter and shared statement against the given database. Nothing is compiled
  // here; each createQuery is only called when a statement is first needed.
  public ProductDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProductEntity = new EntityInsertionAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. When id is the table's integer primary key,
        // SQLite then assigns a fresh rowid, so a new entity with id 0 gets a new key, while a
        // non-zero id is stored as given. OR ABORT makes a constraint clash, such as a duplicate
        // id, throw and undo only this statement.
        return "INSERT OR ABORT INTO `products` (`id`,`userEmail`,`code`,`photoUri`,`category`,`name`,`description`,`priceCents`,`costCents`,`ivaRate`,`priceIncludesIva`,`unit`,`optionsSpec`,`recipeSpec`,`stock`,`minStock`,`isService`,`createdAt`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ProductEntity entity) {
        // The id is always bound as a number here. The nullif in the SQL, not this code, decides
        // between a fresh key and the given one: id 0 becomes NULL, id 42 stays 42.
        statement.bindLong(1, entity.id);
        // Each nullable String column takes the same branch: a null field becomes SQL NULL, so the
        // read paths below give back null rather than an empty string.
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.code == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.code);
        }
        if (entity.photoUri == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.photoUri);
        }
        if (entity.category == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.category);
        }
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.name);
        }
        if (entity.description == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.description);
        }
        statement.bindLong(8, entity.priceCents);
        statement.bindLong(9, entity.costCents);
        statement.bindLong(10, entity.ivaRate);
        // Booleans are stored as 1 or 0. The read side turns any non-zero value back into true, so
        // the two sides agree for rows written here.
        final int _tmp = entity.priceIncludesIva ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.unit == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.unit);
        }
        if (entity.optionsSpec == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.optionsSpec);
        }
        if (entity.recipeSpec == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.recipeSpec);
        }
        // The int stock and minStock are widened to long for binding. No value changes; reads
        // narrow them back with getInt.
        statement.bindLong(15, entity.stock);
        statement.bindLong(16, entity.minStock);
        final int _tmp_1 = entity.isService ? 1 : 0;
        statement.bindLong(17, _tmp_1);
        statement.bindLong(18, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.syncId);
        }
        // syncUpdatedAt and syncDirty are written as plain numbers with no null case, since both
        // fields are primitives.
        statement.bindLong(20, entity.syncUpdatedAt);
        statement.bindLong(21, entity.syncDirty);
      }
    };
    this.__deletionAdapterOfProductEntity = new EntityDeletionOrUpdateAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id takes part in the match. If no row has that id, the statement affects zero
        // rows and nothing fails.
        return "DELETE FROM `products` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ProductEntity entity) {
        // The one parameter is the id. The entity's other fields play no part in a delete.
        statement.bindLong(1, entity.id);
      }
    };
    this.__updateAdapterOfProductEntity = new EntityDeletionOrUpdateAdapter<ProductEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id is both set and used as the match, taking 22 parameters in all. Parameters 1 to 21
        // follow the same order as the INSERT, and parameter 22 is the WHERE id. OR ABORT throws
        // if the new values break a constraint.
        return "UPDATE OR ABORT `products` SET `id` = ?,`userEmail` = ?,`code` = ?,`photoUri` = ?,`category` = ?,`name` = ?,`description` = ?,`priceCents` = ?,`costCents` = ?,`ivaRate` = ?,`priceIncludesIva` = ?,`unit` = ?,`optionsSpec` = ?,`recipeSpec` = ?,`stock` = ?,`minStock` = ?,`isService` = ?,`createdAt` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ProductEntity entity) {
        // Parameter 1 writes the id back to the same value it is matched on, so the primary key of
        // an updated row never changes.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.code == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.code);
        }
        if (entity.photoUri == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.photoUri);
        }
        if (entity.category == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.category);
        }
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.name);
        }
        if (entity.description == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.description);
        }
        statement.bindLong(8, entity.priceCents);
        statement.bindLong(9, entity.costCents);
        statement.bindLong(10, entity.ivaRate);
        final int _tmp = entity.priceIncludesIva ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.unit == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.unit);
        }
        if (entity.optionsSpec == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.optionsSpec);
        }
        if (entity.recipeSpec == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.recipeSpec);
        }
        statement.bindLong(15, entity.stock);
        statement.bindLong(16, entity.minStock);
        final int _tmp_1 = entity.isService ? 1 : 0;
        statement.bindLong(17, _tmp_1);
        statement.bindLong(18, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.syncId);
        }
        statement.bindLong(20, entity.syncUpdatedAt);
        statement.bindLong(21, entity.syncDirty);
        // Parameter 22 selects the row. Because parameter 1 binds the same entity.id, the row
        // keeps its key.
        statement.bindLong(22, entity.id);
      }
    };
    this.__preparedStmtOfDecrementStock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The stock >= ? guard makes the subtraction all-or-nothing per row. With stock 5, qty 3
        // becomes stock 2 and 1 row changes; with qty 7 the row fails the WHERE, stock stays 5 and
        // 0 rows change.
        final String _query = "UPDATE products SET stock = stock - ? WHERE id = ? AND userEmail = ? AND stock >= ?";
        return _query;
      }
    };
    this.__preparedStmtOfForceDecrement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No lower bound is checked: stock 5 with qty 7 becomes -2. Only the id and userEmail
        // filter the row.
        final String _query = "UPDATE products SET stock = stock - ? WHERE id = ? AND userEmail = ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementStock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Adds qty to the current value in one statement, so stock 4 with qty 3 becomes 7 without
        // first reading the row.
        final String _query = "UPDATE products SET stock = stock + ? WHERE id = ? AND userEmail = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetStock = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets stock to the bound value whatever it was before. Only rows matching both id and
        // userEmail change.
        final String _query = "UPDATE products SET stock = ? WHERE id = ? AND userEmail = ?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<ProductEntity>> getProductsByUser(final String user) {
    // Rows sort by name, ignoring ASCII letter case, so "apple" and "Apple" sort together. A null
    // user is bound as SQL NULL, and userEmail = NULL is never true, so that list is empty.
    final String _sql = "SELECT * FROM products WHERE userEmail = ? ORDER BY name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    // The parameters are bound once, when the LiveData is created. Each invalidation of the
    // products table reruns the same bound query on a background executor while the LiveData is
    // observed. The false argument means the callable does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"products"}, false, new Callable<List<ProductEntity>>() {
      @Override
      @Nullable
      public List<ProductEntity> call() throws Exception {
        // Each run opens a new cursor over the shared statement. The cursor is closed in finally,
        // but the statement is kept for later reruns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run rather than once per row. A
          // missing column throws here, before any rows are read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
          final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
          final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
          final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
          final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
          final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
          final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
          final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // getCount sizes the list up front. An empty result gives an empty list, never null.
          final List<ProductEntity> _result = new ArrayList<ProductEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductEntity _item;
            _item = new ProductEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            // Text columns are checked for NULL first, so a NULL in the table maps to a null field
            // rather than going through getString.
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _item.code = null;
            } else {
              _item.code = _cursor.getString(_cursorIndexOfCode);
            }
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _item.photoUri = null;
            } else {
              _item.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            _item.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
            _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
            _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
            // Any non-zero stored value reads as true; 0 reads as false.
            _item.priceIncludesIva = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _item.unit = null;
            } else {
              _item.unit = _cursor.getString(_cursorIndexOfUnit);
            }
            if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
              _item.optionsSpec = null;
            } else {
              _item.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
            }
            if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
              _item.recipeSpec = null;
            } else {
              _item.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
            }
            _item.stock = _cursor.getInt(_cursorIndexOfStock);
            _item.minStock = _cursor.getInt(_cursorIndexOfMinStock);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
            _item.isService = _tmp_1 != 0;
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
          // Only the cursor is closed here. The statement must stay bound because the LiveData
          // reruns it on the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room's pool only when this callable is garbage
        // collected. Until then it stays tied to the LiveData.
        _statement.release();
      }
    });
  }

  @Override
  public List<ProductEntity> getProductsByUserSync(final String user) {
    // Same query and mapping as the LiveData version, but it runs once on the caller's thread and
    // returns a fresh list.
    final String _sql = "SELECT * FROM products WHERE userEmail = ? ORDER BY name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    // Throws when called from within a suspending transaction context, where a blocking query
    // could not run. It is checked before the cursor opens.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<ProductEntity> _result = new ArrayList<ProductEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProductEntity _item;
        _item = new ProductEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item.code = null;
        } else {
          _item.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _item.photoUri = null;
        } else {
          _item.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _item.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _item.unit = null;
        } else {
          _item.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _item.optionsSpec = null;
        } else {
          _item.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _item.recipeSpec = null;
        } else {
          _item.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _item.stock = _cursor.getInt(_cursorIndexOfStock);
        _item.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _item.isService = _tmp_1 != 0;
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
      // The cursor is closed before the statement returns to the pool. Both happen in finally, so
      // a mapping error still frees them.
      _statement.release();
    }
  }

  @Override
  public List<String> getCategories(final String user) {
    // NULL categories and ones holding only spaces are left out: "  " trims to '' and is dropped,
    // while " Food " is kept as stored, untrimmed. DISTINCT removes repeated values, and the
    // result sorts ignoring ASCII case.
    final String _sql = "SELECT DISTINCT category FROM products WHERE userEmail = ? AND category IS NOT NULL AND TRIM(category) <> '' ORDER BY category COLLATE NOCASE";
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
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // Reads the one selected column by position 0. A NULL there would become a null list
        // entry.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertProduct(final ProductEntity product) {
    // The insert runs in its own transaction. If the adapter throws, for example on an OR ABORT
    // clash, setTransactionSuccessful is skipped and endTransaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row. For an entity with id 0 that is the key SQLite just
      // chose; for a non-zero id it equals that id.
      final long _result = __insertionAdapterOfProductEntity.insertAndReturnId(product);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateProduct(final ProductEntity product) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter's affected-row count is dropped, so a product whose id has no row is silently
      // left alone and the caller cannot tell.
      __updateAdapterOfProductEntity.handle(product);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteProduct(final ProductEntity product) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Like the update, the affected-row count is dropped: deleting a product that has no row
      // neither fails nor reports it.
      __deletionAdapterOfProductEntity.handle(product);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ProductEntity getProductById(final long id, final String user) {
    // The id alone would find the row; the userEmail test also makes a product of another user
    // come back as null. LIMIT 1 stops the search at the first match.
    final String _sql = "SELECT * FROM products WHERE id = ? AND userEmail = ? LIMIT 1";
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
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final ProductEntity _result;
      // moveToFirst is false when no row matched, so the method returns null rather than an empty
      // entity.
      if (_cursor.moveToFirst()) {
        _result = new ProductEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _result.code = null;
        } else {
          _result.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _result.photoUri = null;
        } else {
          _result.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _result.category = null;
        } else {
          _result.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _result.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _result.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _result.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _result.unit = null;
        } else {
          _result.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _result.optionsSpec = null;
        } else {
          _result.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _result.recipeSpec = null;
        } else {
          _result.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _result.stock = _cursor.getInt(_cursorIndexOfStock);
        _result.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _result.isService = _tmp_1 != 0;
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
      _statement.release();
    }
  }

  @Override
  public ProductEntity getProductBySyncId(final String user, final String syncId) {
    // Looks a row up by its syncId within one user's rows. A null syncId binds NULL, and syncId =
    // NULL matches nothing, so it returns null.
    final String _sql = "SELECT * FROM products WHERE userEmail = ? AND syncId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    if (syncId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, syncId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final ProductEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new ProductEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _result.code = null;
        } else {
          _result.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _result.photoUri = null;
        } else {
          _result.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _result.category = null;
        } else {
          _result.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _result.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _result.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _result.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _result.unit = null;
        } else {
          _result.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _result.optionsSpec = null;
        } else {
          _result.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _result.recipeSpec = null;
        } else {
          _result.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _result.stock = _cursor.getInt(_cursorIndexOfStock);
        _result.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _result.isService = _tmp_1 != 0;
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
      _statement.release();
    }
  }

  @Override
  public ProductEntity getProductByCode(final String user, final String code) {
    // Looks a product up by its code within one user's rows and returns the first match or null. A
    // null code matches nothing, since code = NULL is never true in SQL.
    final String _sql = "SELECT * FROM products WHERE userEmail = ? AND code = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final ProductEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new ProductEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _result.code = null;
        } else {
          _result.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _result.photoUri = null;
        } else {
          _result.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _result.category = null;
        } else {
          _result.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _result.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _result.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _result.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _result.unit = null;
        } else {
          _result.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _result.optionsSpec = null;
        } else {
          _result.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _result.recipeSpec = null;
        } else {
          _result.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _result.stock = _cursor.getInt(_cursorIndexOfStock);
        _result.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _result.isService = _tmp_1 != 0;
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
      _statement.release();
    }
  }

  @Override
  public Integer getStock(final long id, final String user) {
    // Returns a boxed Integer so that "no such product for this user" can come back as null, apart
    // from a real stock of 0.
    final String _sql = "SELECT stock FROM products WHERE id = ? AND userEmail = ?";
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
      final Integer _result;
      // No row gives null, and a row whose stock column is NULL also gives null. Otherwise the
      // stored number is returned.
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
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
      _statement.release();
    }
  }

  @Override
  public int decrementStock(final long id, final String user, final int qty) {
    __db.assertNotSuspendingTransaction();
    // Takes the compiled statement from the shared holder; the matching release is in the outer
    // finally. Parameters are bound before the transaction starts.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDecrementStock.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, qty);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    _argIndex = 4;
    // qty is bound a second time for the stock >= ? guard. Both copies must carry the same value
    // for the guarded subtraction to mean what it checks.
    _stmt.bindLong(_argIndex, qty);
    try {
      __db.beginTransaction();
      try {
        // Returns the number of rows changed: 1 when the product existed for this user and had
        // enough stock, 0 when it was missing or short. Callers must check for 0.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in the outer finally returns the shared statement even when the update or the
      // transaction throws.
      __preparedStmtOfDecrementStock.release(_stmt);
    }
  }

  @Override
  public int forceDecrement(final long id, final String user, final int qty) {
    __db.assertNotSuspendingTransaction();
    // Binds qty, id and user in the SQL's order. Unlike decrementStock, there is no fourth guard
    // parameter.
    final SupportSQLiteStatement _stmt = __preparedStmtOfForceDecrement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, qty);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    try {
      __db.beginTransaction();
      try {
        // Returns 1 when the row for this id and user existed and changed, 0 otherwise; the result
        // may leave stock negative.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfForceDecrement.release(_stmt);
    }
  }

  @Override
  public int incrementStock(final long id, final String user, final int qty) {
    __db.assertNotSuspendingTransaction();
    // Binds qty first because it is the first ? in the SET clause, then id and user for the WHERE.
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementStock.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, qty);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfIncrementStock.release(_stmt);
    }
  }

  @Override
  public void setStock(final long id, final String user, final int stock) {
    __db.assertNotSuspendingTransaction();
    // The new absolute stock fills the first parameter, ahead of the id and user filters.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetStock.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, stock);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 3;
    if (user == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, user);
    }
    try {
      __db.beginTransaction();
      try {
        // The row count is not returned, so setting stock on a missing product or on another
        // user's product has no visible effect for the caller.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetStock.release(_stmt);
    }
  }

  @Override
  public List<ProductEntity> getStockProducts(final String user) {
    // isService = 0 keeps only products whose service flag is stored as 0, so services, which
    // carry no stock, are left out. The order matches getProductsByUser.
    final String _sql = "SELECT * FROM products WHERE userEmail = ? AND isService = 0 ORDER BY name COLLATE NOCASE";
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
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<ProductEntity> _result = new ArrayList<ProductEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProductEntity _item;
        _item = new ProductEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item.code = null;
        } else {
          _item.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _item.photoUri = null;
        } else {
          _item.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _item.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _item.unit = null;
        } else {
          _item.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _item.optionsSpec = null;
        } else {
          _item.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _item.recipeSpec = null;
        } else {
          _item.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _item.stock = _cursor.getInt(_cursorIndexOfStock);
        _item.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _item.isService = _tmp_1 != 0;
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
  public LiveData<Integer> countLowStock(final String user, final int fallbackMin) {
    // A product counts as low when its stock is at or below its own minStock; if minStock is 0 or
    // less, fallbackMin is used instead. With fallbackMin 5: stock 3 with minStock 0 counts (3 <=
    // 5), and stock 3 with minStock 2 does not (3 > 2).
    final String _sql = "SELECT COUNT(*) FROM products WHERE userEmail = ? AND isService = 0 AND stock <= (CASE WHEN minStock > 0 THEN minStock ELSE ? END)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fallbackMin);
    // Reruns the count whenever the products table is invalidated, so stock changes made through
    // this DAO update the count for observers.
    return __db.getInvalidationTracker().createLiveData(new String[] {"products"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) with no GROUP BY always yields exactly one row, so observers get 0 rather
          // than null when nothing is low.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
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
        _statement.release();
      }
    });
  }

  @Override
  public List<ProductEntity> lowStock(final String user, final int fallbackMin) {
    // Uses the same low-stock rule as countLowStock, so the list size matches that count for the
    // same arguments. The emptiest stock comes first and ties sort by name ignoring ASCII case:
    // stock 0 "b", stock 0 "A", stock 2 "c" come out as "A", "b", "c".
    final String _sql = "SELECT * FROM products WHERE userEmail = ? AND isService = 0 AND stock <= (CASE WHEN minStock > 0 THEN minStock ELSE ? END) ORDER BY stock, name COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    _argIndex = 2;
    // fallbackMin fills the ELSE branch of the CASE and applies only to rows whose minStock is not
    // positive.
    _statement.bindLong(_argIndex, fallbackMin);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
      final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
      final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
      final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
      final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<ProductEntity> _result = new ArrayList<ProductEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ProductEntity _item;
        _item = new ProductEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _item.code = null;
        } else {
          _item.code = _cursor.getString(_cursorIndexOfCode);
        }
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _item.photoUri = null;
        } else {
          _item.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
        _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _item.priceIncludesIva = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUnit)) {
          _item.unit = null;
        } else {
          _item.unit = _cursor.getString(_cursorIndexOfUnit);
        }
        if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
          _item.optionsSpec = null;
        } else {
          _item.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
        }
        if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
          _item.recipeSpec = null;
        } else {
          _item.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
        }
        _item.stock = _cursor.getInt(_cursorIndexOfStock);
        _item.minStock = _cursor.getInt(_cursorIndexOfMinStock);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
        _item.isService = _tmp_1 != 0;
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
  public LiveData<ProductEntity> observeProduct(final long id, final String user) {
    // Gives a live view of one product. It reruns on every change to the products table, not just
    // changes to this row, and the same entity values may be sent again.
    final String _sql = "SELECT * FROM products WHERE id = ? AND userEmail = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    return __db.getInvalidationTracker().createLiveData(new String[] {"products"}, false, new Callable<ProductEntity>() {
      @Override
      @Nullable
      public ProductEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "priceCents");
          final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
          final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
          final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
          final int _cursorIndexOfUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
          final int _cursorIndexOfOptionsSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "optionsSpec");
          final int _cursorIndexOfRecipeSpec = CursorUtil.getColumnIndexOrThrow(_cursor, "recipeSpec");
          final int _cursorIndexOfStock = CursorUtil.getColumnIndexOrThrow(_cursor, "stock");
          final int _cursorIndexOfMinStock = CursorUtil.getColumnIndexOrThrow(_cursor, "minStock");
          final int _cursorIndexOfIsService = CursorUtil.getColumnIndexOrThrow(_cursor, "isService");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          final ProductEntity _result;
          // When the product is deleted, or never existed for this user, the LiveData emits null.
          // Observers must handle that.
          if (_cursor.moveToFirst()) {
            _result = new ProductEntity();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _result.userEmail = null;
            } else {
              _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _result.code = null;
            } else {
              _result.code = _cursor.getString(_cursorIndexOfCode);
            }
            if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
              _result.photoUri = null;
            } else {
              _result.photoUri = _cursor.getString(_cursorIndexOfPhotoUri);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _result.category = null;
            } else {
              _result.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _result.name = null;
            } else {
              _result.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _result.description = null;
            } else {
              _result.description = _cursor.getString(_cursorIndexOfDescription);
            }
            _result.priceCents = _cursor.getLong(_cursorIndexOfPriceCents);
            _result.costCents = _cursor.getLong(_cursorIndexOfCostCents);
            _result.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
            _result.priceIncludesIva = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUnit)) {
              _result.unit = null;
            } else {
              _result.unit = _cursor.getString(_cursorIndexOfUnit);
            }
            if (_cursor.isNull(_cursorIndexOfOptionsSpec)) {
              _result.optionsSpec = null;
            } else {
              _result.optionsSpec = _cursor.getString(_cursorIndexOfOptionsSpec);
            }
            if (_cursor.isNull(_cursorIndexOfRecipeSpec)) {
              _result.recipeSpec = null;
            } else {
              _result.recipeSpec = _cursor.getString(_cursorIndexOfRecipeSpec);
            }
            _result.stock = _cursor.getInt(_cursorIndexOfStock);
            _result.minStock = _cursor.getInt(_cursorIndexOfMinStock);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsService);
            _result.isService = _tmp_1 != 0;
            _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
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
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement only when the callable is collected, as with the other
        // LiveData queries.
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // None of the column types here needs a custom type converter; strings, numbers and booleans
    // are mapped directly in this class.
    return Collections.emptyList();
  }
}
