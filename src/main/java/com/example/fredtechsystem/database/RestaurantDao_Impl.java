/*
 * Implements RestaurantDao over a RoomDatabase. Rows of restaurant_orders map to
 * RestaurantOrderEntity and rows of order_items map to OrderItemEntity, and three report methods
 * read totals from invoices. The constructor builds insertion adapters, update adapters and
 * reusable statements once and keeps them in final fields. Each write runs in its own transaction,
 * and each reusable statement is acquired, bound, run and released. One-shot reads bind arguments
 * into a pooled RoomSQLiteQuery, copy cursor columns into new objects by column name, and release
 * both cursor and query. Observed reads return LiveData that reruns the same bound query whenever
 * the invalidation tracker reports a change to the listed tables.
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

/**
 * Final class whose only state is the database and the statement objects built in the constructor.
 * It keeps no row data between calls, so every method reads its result fresh from the database.
 * Every read and every reusable update filters on userEmail. SQL NULL never equals anything, so
 * passing a null email matches no rows: reads return null or an empty list, and updates return 0.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RestaurantDao_Impl implements RestaurantDao {
  // Database that every method goes through. It supplies transactions for writes, cursors for
  // reads, and the invalidation tracker that drives each LiveData query.
  private final RoomDatabase __db;

  // Insertion adapter for restaurant_orders used by insertOrder. Its query text and bind order are
  // fixed when it is built in the constructor and reused on every insert.
  private final EntityInsertionAdapter<RestaurantOrderEntity> __insertionAdapterOfRestaurantOrderEntity;

  // Insertion adapter for order_items used by insertItem. Its 23 placeholders follow the column
  // order listed in its query.
  private final EntityInsertionAdapter<OrderItemEntity> __insertionAdapterOfOrderItemEntity;

  // Update adapter that overwrites every column of one restaurant_orders row, chosen by the
  // entity's id. updateOrder uses it.
  private final EntityDeletionOrUpdateAdapter<RestaurantOrderEntity> __updateAdapterOfRestaurantOrderEntity;

  // Update adapter that overwrites every column of one order_items row, chosen by the entity's id.
  // updateItem uses it.
  private final EntityDeletionOrUpdateAdapter<OrderItemEntity> __updateAdapterOfOrderItemEntity;

  // Reusable statement behind sendToKitchen. It is shared across calls, so each use must end in
  // release or the next call cannot reuse it.
  private final SharedSQLiteStatement __preparedStmtOfSendToKitchen;

  // Reusable statement behind markReady. It advances items from kitchen status 1 to 2.
  private final SharedSQLiteStatement __preparedStmtOfMarkReady;

  // Reusable statement behind markDelivered. It advances items from kitchen status 2 to 3.
  private final SharedSQLiteStatement __preparedStmtOfMarkDelivered;

  // Reusable statement behind moveItems. It reassigns unpaid, uncancelled items to another order
  // sync id.
  private final SharedSQLiteStatement __preparedStmtOfMoveItems;

  // Builds the statement objects and runs no SQL. Each object only supplies its query text through
  // createQuery when a statement is first needed. The database passed in must already contain
  // restaurant_orders, order_items and invoices, because the queries name those tables directly.
  public RestaurantDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The column list in this INSERT and the bind positions 1 to 17 below must stay in step.
    // Adding a column means changing this text, both bind methods for orders, the UPDATE text, and
    // every cursor reader for orders.
    this.__insertionAdapterOfRestaurantOrderEntity = new EntityInsertionAdapter<RestaurantOrderEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, and SQLite assigns a fresh rowid for an integer
        // primary key given NULL. Any non-zero id is stored as given. OR ABORT makes a constraint
        // clash, such as a duplicate id, throw and undo this statement.
        return "INSERT OR ABORT INTO `restaurant_orders` (`id`,`userEmail`,`tableNumber`,`label`,`guests`,`status`,`waiterName`,`openedAt`,`closedAt`,`splitParts`,`paidParts`,`paidCents`,`tipCents`,`stockDone`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds entity fields in the order of the INSERT column list. Nullable strings go through
      // bindNull when absent, and int fields are widened to long by bindLong. For example, label
      // null and guests 4 give NULL at position 4 and 4 at position 5.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RestaurantOrderEntity entity) {
        // The id is bound even when it is 0. The nullif in the query, not this code, turns 0 into
        // NULL.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        statement.bindLong(3, entity.tableNumber);
        if (entity.label == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.label);
        }
        statement.bindLong(5, entity.guests);
        statement.bindLong(6, entity.status);
        if (entity.waiterName == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.waiterName);
        }
        statement.bindLong(8, entity.openedAt);
        statement.bindLong(9, entity.closedAt);
        statement.bindLong(10, entity.splitParts);
        statement.bindLong(11, entity.paidParts);
        statement.bindLong(12, entity.paidCents);
        statement.bindLong(13, entity.tipCents);
        statement.bindLong(14, entity.stockDone);
        if (entity.syncId == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.syncId);
        }
        statement.bindLong(16, entity.syncUpdatedAt);
        statement.bindLong(17, entity.syncDirty);
      }
    };
    // Same pattern as the order adapter, for the 23 columns of order_items. The bind positions
    // here must match the column list in createQuery one for one.
    this.__insertionAdapterOfOrderItemEntity = new EntityInsertionAdapter<OrderItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // As with orders, an item id of 0 becomes NULL through nullif, so the database picks the
        // key. OR ABORT throws on any constraint clash.
        return "INSERT OR ABORT INTO `order_items` (`id`,`userEmail`,`orderSyncId`,`productSyncId`,`productId`,`productName`,`options`,`note`,`quantity`,`unitPriceCents`,`priceIncludesIva`,`ivaRate`,`costCents`,`kitchenStatus`,`sentAt`,`readyAt`,`cancelled`,`paid`,`waiterName`,`createdAt`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the item fields in column order. Three strings are nullable: orderSyncId,
      // productSyncId and options. The three boolean fields are stored as integers.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderItemEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.orderSyncId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.orderSyncId);
        }
        if (entity.productSyncId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.productSyncId);
        }
        statement.bindLong(5, entity.productId);
        if (entity.productName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.productName);
        }
        if (entity.options == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.options);
        }
        if (entity.note == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.note);
        }
        statement.bindLong(9, entity.quantity);
        statement.bindLong(10, entity.unitPriceCents);
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Every reader in this
        // class turns any non-zero value back into true.
        final int _tmp = entity.priceIncludesIva ? 1 : 0;
        statement.bindLong(11, _tmp);
        statement.bindLong(12, entity.ivaRate);
        statement.bindLong(13, entity.costCents);
        statement.bindLong(14, entity.kitchenStatus);
        statement.bindLong(15, entity.sentAt);
        statement.bindLong(16, entity.readyAt);
        // cancelled is stored as 1 or 0. The status updates, moveItems and the item listings all
        // test cancelled = 0, so a row written with cancelled true drops out of all of them.
        final int _tmp_1 = entity.cancelled ? 1 : 0;
        statement.bindLong(17, _tmp_1);
        // paid is stored as 1 or 0. moveItems skips rows where this is 1.
        final int _tmp_2 = entity.paid ? 1 : 0;
        statement.bindLong(18, _tmp_2);
        if (entity.waiterName == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.waiterName);
        }
        statement.bindLong(20, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.syncId);
        }
        statement.bindLong(22, entity.syncUpdatedAt);
        statement.bindLong(23, entity.syncDirty);
      }
    };
    // The update adapter writes all 17 columns of an order row, not just the ones a caller
    // changed. An entity with only some fields filled would blank or zero the rest of the stored
    // row.
    this.__updateAdapterOfRestaurantOrderEntity = new EntityDeletionOrUpdateAdapter<RestaurantOrderEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id appears both in SET and in WHERE, bound from the same field, so the key keeps its
        // value. OR ABORT throws and undoes the update on a constraint clash, such as a syncId
        // that must be unique.
        return "UPDATE OR ABORT `restaurant_orders` SET `id` = ?,`userEmail` = ?,`tableNumber` = ?,`label` = ?,`guests` = ?,`status` = ?,`waiterName` = ?,`openedAt` = ?,`closedAt` = ?,`splitParts` = ?,`paidParts` = ?,`paidCents` = ?,`tipCents` = ?,`stockDone` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RestaurantOrderEntity entity) {
        // Positions 1 and 18 both come from entity.id. For id 42 the statement becomes SET id = 42
        // ... WHERE id = 42, so only row 42 changes and keeps its key.
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        statement.bindLong(3, entity.tableNumber);
        if (entity.label == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.label);
        }
        statement.bindLong(5, entity.guests);
        statement.bindLong(6, entity.status);
        if (entity.waiterName == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.waiterName);
        }
        statement.bindLong(8, entity.openedAt);
        statement.bindLong(9, entity.closedAt);
        statement.bindLong(10, entity.splitParts);
        statement.bindLong(11, entity.paidParts);
        statement.bindLong(12, entity.paidCents);
        statement.bindLong(13, entity.tipCents);
        statement.bindLong(14, entity.stockDone);
        if (entity.syncId == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.syncId);
        }
        statement.bindLong(16, entity.syncUpdatedAt);
        statement.bindLong(17, entity.syncDirty);
        // WHERE position 18. If no row has this id, the UPDATE matches nothing and raises no
        // error.
        statement.bindLong(18, entity.id);
      }
    };
    // Item counterpart of the order update adapter. It writes all 23 columns and matches on id
    // through position 24.
    this.__updateAdapterOfOrderItemEntity = new EntityDeletionOrUpdateAdapter<OrderItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // As for orders, SET id and WHERE id share one value, so this adapter can change every
        // item column except the key.
        return "UPDATE OR ABORT `order_items` SET `id` = ?,`userEmail` = ?,`orderSyncId` = ?,`productSyncId` = ?,`productId` = ?,`productName` = ?,`options` = ?,`note` = ?,`quantity` = ?,`unitPriceCents` = ?,`priceIncludesIva` = ?,`ivaRate` = ?,`costCents` = ?,`kitchenStatus` = ?,`sentAt` = ?,`readyAt` = ?,`cancelled` = ?,`paid` = ?,`waiterName` = ?,`createdAt` = ?,`syncId` = ?,`syncUpdatedAt` = ?,`syncDirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderItemEntity entity) {
        statement.bindLong(1, entity.id);
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        if (entity.orderSyncId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.orderSyncId);
        }
        if (entity.productSyncId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.productSyncId);
        }
        statement.bindLong(5, entity.productId);
        if (entity.productName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.productName);
        }
        if (entity.options == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.options);
        }
        if (entity.note == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.note);
        }
        statement.bindLong(9, entity.quantity);
        statement.bindLong(10, entity.unitPriceCents);
        // Booleans go in as 1 or 0 here too, matching the insertion adapter, so a read after
        // update sees the same true and false values.
        final int _tmp = entity.priceIncludesIva ? 1 : 0;
        statement.bindLong(11, _tmp);
        statement.bindLong(12, entity.ivaRate);
        statement.bindLong(13, entity.costCents);
        statement.bindLong(14, entity.kitchenStatus);
        statement.bindLong(15, entity.sentAt);
        statement.bindLong(16, entity.readyAt);
        final int _tmp_1 = entity.cancelled ? 1 : 0;
        statement.bindLong(17, _tmp_1);
        final int _tmp_2 = entity.paid ? 1 : 0;
        statement.bindLong(18, _tmp_2);
        if (entity.waiterName == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.waiterName);
        }
        statement.bindLong(20, entity.createdAt);
        if (entity.syncId == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.syncId);
        }
        statement.bindLong(22, entity.syncUpdatedAt);
        statement.bindLong(23, entity.syncDirty);
        // Position 24 is the WHERE id. It must stay the last bind, because the SET list uses
        // positions 1 to 23.
        statement.bindLong(24, entity.id);
      }
    };
    // Moves items of one order from kitchen status 0 to 1 and stamps sentAt in the same statement.
    // Items already at 1 or higher, and cancelled items, are left alone.
    this.__preparedStmtOfSendToKitchen = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders are sentAt, userEmail, orderSyncId in that order, and sendToKitchen binds
        // them in exactly that sequence. The kitchenStatus = 0 guard makes a repeat call return 0,
        // because the rows were already moved to 1.
        final String _query = "UPDATE order_items SET kitchenStatus = 1, sentAt = ? WHERE userEmail = ? AND orderSyncId = ? AND kitchenStatus = 0 AND cancelled = 0";
        return _query;
      }
    };
    // Moves items from status 1 to 2 and sets readyAt. Because of the status guard, an item still
    // at 0 cannot jump straight to 2 through this statement.
    this.__preparedStmtOfMarkReady = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders are readyAt, userEmail, orderSyncId, matching the bind order in markReady.
        final String _query = "UPDATE order_items SET kitchenStatus = 2, readyAt = ? WHERE userEmail = ? AND orderSyncId = ? AND kitchenStatus = 1 AND cancelled = 0";
        return _query;
      }
    };
    // Moves items from status 2 to 3 without writing a timestamp, so it has only the two filter
    // placeholders.
    this.__preparedStmtOfMarkDelivered = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE order_items SET kitchenStatus = 3 WHERE userEmail = ? AND orderSyncId = ? AND kitchenStatus = 2 AND cancelled = 0";
        return _query;
      }
    };
    // Reassigns items from one order sync id to another. Cancelled items and paid items stay on
    // the original order.
    this.__preparedStmtOfMoveItems = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new orderSyncId in SET; placeholders 2 and 3 are the user and the
        // source order. moveItems binds them in that order, not in the order of its parameters.
        final String _query = "UPDATE order_items SET orderSyncId = ? WHERE userEmail = ? AND orderSyncId = ? AND cancelled = 0 AND paid = 0";
        return _query;
      }
    };
  }

  // Inserts one order and returns its rowid as reported by insertAndReturnId. That value can be
  // passed to getOrderById. The insert sits in its own transaction, so a failing insert leaves
  // nothing behind and the exception reaches the caller.
  @Override
  public long insertOrder(final RestaurantOrderEntity order) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // When order.id is 0, the database picks the id. For example, with ids up to 7 in use, the
      // new row normally gets 8 and that value is returned. The id field of the passed entity is
      // not updated here.
      final long _result = __insertionAdapterOfRestaurantOrderEntity.insertAndReturnId(order);
      // Only reached when the insert did not throw. endTransaction in the finally block then
      // commits; without this call it rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one item inside its own transaction and returns the new rowid. The id and nullif rules
  // are the same as for insertOrder.
  @Override
  public long insertItem(final OrderItemEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfOrderItemEntity.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored order whose id equals order.id with every field of the entity. A caller
  // should start from a row read through one of the getters, or columns it did not set are
  // replaced with nulls and zeros.
  @Override
  public void updateOrder(final RestaurantOrderEntity order) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of changed rows, but that count is dropped, so a caller cannot
      // tell whether any row with this id existed.
      __updateAdapterOfRestaurantOrderEntity.handle(order);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites one stored item by id with every field of the entity, inside its own transaction. A
  // missing id changes nothing and is not reported.
  @Override
  public void updateItem(final OrderItemEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderItemEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns how many items moved from kitchen status 0 to 1. For example, an order with items at
  // 0, 0 and 1, where one of the 0 items is cancelled, returns 1. now is written into sentAt of
  // each moved item.
  @Override
  public int sendToKitchen(final String userEmail, final String orderSyncId, final long now) {
    __db.assertNotSuspendingTransaction();
    // Borrows the compiled statement. The outer finally returns it with release even when the
    // update or the transaction throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSendToKitchen.acquire();
    int _argIndex = 1;
    // now goes to position 1 because sentAt = ? is the first placeholder in the SQL text.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    // A null email binds NULL. userEmail = NULL is never true in SQL, so the update then changes
    // no rows and returns 0.
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    _argIndex = 3;
    if (orderSyncId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderSyncId);
    }
    try {
      // The transaction starts inside the try whose finally releases the statement, so the
      // statement is released even if beginTransaction throws.
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the UPDATE matched, and that number
        // becomes the method's result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSendToKitchen.release(_stmt);
    }
  }

  // Returns how many items moved from status 1 to 2 and stamps their readyAt with now. For
  // example, items at 1, 1 and 2 give 2, and the item already at 2 keeps its old readyAt.
  @Override
  public int markReady(final String userEmail, final String orderSyncId, final long now) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReady.acquire();
    int _argIndex = 1;
    // now is bound first because readyAt = ? is the first placeholder.
    _stmt.bindLong(_argIndex, now);
    _argIndex = 2;
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    _argIndex = 3;
    if (orderSyncId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderSyncId);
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
      __preparedStmtOfMarkReady.release(_stmt);
    }
  }

  // Returns how many items moved from status 2 to 3. Items still at 0 or 1 are untouched, so a
  // kitchen item must pass through markReady before this counts it.
  @Override
  public int markDelivered(final String userEmail, final String orderSyncId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDelivered.acquire();
    // Only two placeholders exist here, so the email takes position 1 rather than 2 as in the
    // other status updates.
    int _argIndex = 1;
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (orderSyncId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderSyncId);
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
      __preparedStmtOfMarkDelivered.release(_stmt);
    }
  }

  // Moves the unpaid, uncancelled items of fromOrder to toOrder and returns how many rows matched.
  // For example, if order A has four items, one paid, one cancelled and two open, calling with A
  // to B moves the two open ones and returns 2. If fromOrder equals toOrder, the matching rows are
  // rewritten with the same value and still counted.
  @Override
  public int moveItems(final String userEmail, final String fromOrder, final String toOrder) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMoveItems.acquire();
    int _argIndex = 1;
    // toOrder fills the SET placeholder, so it is bound first. A null toOrder stores NULL in
    // orderSyncId, and those rows then no longer match any orderSyncId = ? lookup in this class.
    if (toOrder == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, toOrder);
    }
    _argIndex = 2;
    // The email goes to position 2. As elsewhere, null matches nothing, so nothing moves and the
    // result is 0.
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    _argIndex = 3;
    // fromOrder is the last placeholder. A null fromOrder matches no rows, because orderSyncId =
    // NULL is never true.
    if (fromOrder == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fromOrder);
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
      __preparedStmtOfMoveItems.release(_stmt);
    }
  }

  // Looks up one order by sync id within the user's rows and returns null when there is none. With
  // no ORDER BY, if several rows shared the same syncId, which one LIMIT 1 returns would be up to
  // SQLite.
  @Override
  public RestaurantOrderEntity getOrder(final String userEmail, final String syncId) {
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND syncId = ? LIMIT 1";
    // Takes a pooled query object sized for two arguments. It must be released in the finally
    // block below so the pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (syncId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, syncId);
    }
    // The argument binding above is plain Java; the check runs just before the blocking query.
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread and blocks until a cursor is ready. The result is read
    // fully before the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name because SELECT * yields the table's own column
      // order. getColumnIndexOrThrow throws if a column named here is missing from the table.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
      final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
      final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final RestaurantOrderEntity _result;
      // moveToFirst is false for an empty result, which leads to the null return in the else
      // branch.
      if (_cursor.moveToFirst()) {
        _result = new RestaurantOrderEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        // Only the text columns are checked with isNull. Numeric columns are read straight into
        // primitive fields.
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        // tableNumber, guests, status and the part counts are read as int, while times and cent
        // amounts are read as long, matching the entity field types.
        _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfLabel);
        }
        _result.guests = _cursor.getInt(_cursorIndexOfGuests);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _result.waiterName = null;
        } else {
          _result.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        _result.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
        _result.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        _result.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
        _result.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
        _result.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
        _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        _result.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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
      // The returned object is a new RestaurantOrderEntity built from this read. Changing it does
      // not touch the database until it is passed to updateOrder.
      return _result;
    } finally {
      // Closing the cursor and releasing the query both happen in finally, so a failing column
      // read does not leak either one.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up an order by local numeric id but still requires the email to match. An id that
  // belongs to another email therefore returns null, the same as a missing id.
  @Override
  public RestaurantOrderEntity getOrderById(final String userEmail, final long id) {
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // The id is bound as a long at position 2. There is no nullif here, so a lookup with id 0
    // finds only a row stored with key 0.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
      final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
      final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final RestaurantOrderEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new RestaurantOrderEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfLabel);
        }
        _result.guests = _cursor.getInt(_cursorIndexOfGuests);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _result.waiterName = null;
        } else {
          _result.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        _result.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
        _result.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        _result.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
        _result.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
        _result.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
        _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        _result.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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

  // Same lookup as getOrder but as LiveData. The query is bound once here, and call() reruns it
  // each time the tracker reports a change to restaurant_orders while the LiveData is observed.
  @Override
  public LiveData<RestaurantOrderEntity> observeOrder(final String userEmail, final String syncId) {
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND syncId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (syncId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, syncId);
    }
    // The table array tells the tracker which writes cause a rerun. false means the query is not
    // wrapped in a transaction. Writes to order_items alone do not refresh this LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"restaurant_orders"}, false, new Callable<RestaurantOrderEntity>() {
      @Override
      @Nullable
      public RestaurantOrderEntity call() throws Exception {
        // Each run opens and closes its own cursor. The bound query is kept, because later
        // invalidations run call() again with the same arguments.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
          final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
          final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
          final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
          final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
          final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
          final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
          final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          final RestaurantOrderEntity _result;
          if (_cursor.moveToFirst()) {
            _result = new RestaurantOrderEntity();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _result.userEmail = null;
            } else {
              _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _result.label = null;
            } else {
              _result.label = _cursor.getString(_cursorIndexOfLabel);
            }
            _result.guests = _cursor.getInt(_cursorIndexOfGuests);
            _result.status = _cursor.getInt(_cursorIndexOfStatus);
            if (_cursor.isNull(_cursorIndexOfWaiterName)) {
              _result.waiterName = null;
            } else {
              _result.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
            }
            _result.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
            _result.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
            _result.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
            _result.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
            _result.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
            _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
            _result.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _result.syncId = null;
            } else {
              _result.syncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
            _result.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
          } else {
            // The LiveData emits null when no row matches, for example after the order's syncId or
            // email changes. Observers must handle null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is garbage collected. Observation of
      // the LiveData has no end that the code is told about, so this is where it is handed back.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData of the user's orders whose status is 0 or 1, oldest openedAt first. It reruns on any
  // change to restaurant_orders, so an order leaves the list as soon as its status moves outside 0
  // and 1.
  @Override
  public LiveData<List<RestaurantOrderEntity>> observeOpenOrders(final String userEmail) {
    // Orders with equal openedAt have no tie-breaker in ORDER BY, so their relative order is left
    // to SQLite.
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND status IN (0, 1) ORDER BY openedAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"restaurant_orders"}, false, new Callable<List<RestaurantOrderEntity>>() {
      @Override
      @Nullable
      public List<RestaurantOrderEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
          final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
          final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
          final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
          final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
          final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
          final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
          final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // The list is sized from the row count. An empty result gives an empty list, never null.
          final List<RestaurantOrderEntity> _result = new ArrayList<RestaurantOrderEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row once, in the
          // ORDER BY order.
          while (_cursor.moveToNext()) {
            final RestaurantOrderEntity _item;
            _item = new RestaurantOrderEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _item.label = null;
            } else {
              _item.label = _cursor.getString(_cursorIndexOfLabel);
            }
            _item.guests = _cursor.getInt(_cursorIndexOfGuests);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            if (_cursor.isNull(_cursorIndexOfWaiterName)) {
              _item.waiterName = null;
            } else {
              _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
            }
            _item.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
            _item.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
            _item.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
            _item.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
            _item.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
            _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
            _item.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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

  // Blocking version of observeOpenOrders with the same filter and order. It returns a snapshot
  // list that does not follow later changes.
  @Override
  public List<RestaurantOrderEntity> getOpenOrders(final String userEmail) {
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND status IN (0, 1) ORDER BY openedAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
      final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
      final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<RestaurantOrderEntity> _result = new ArrayList<RestaurantOrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RestaurantOrderEntity _item;
        _item = new RestaurantOrderEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfLabel);
        }
        _item.guests = _cursor.getInt(_cursorIndexOfGuests);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _item.waiterName = null;
        } else {
          _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        _item.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
        _item.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        _item.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
        _item.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
        _item.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
        _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        _item.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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

  // Returns the earliest-opened order with status 0 or 1 on one table, or null. For example, if
  // table 5 has open orders with openedAt 100 and 250, the one opened at 100 is returned.
  @Override
  public RestaurantOrderEntity openOrderForTable(final String userEmail, final int table) {
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND status IN (0, 1) AND tableNumber = ? ORDER BY openedAt LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // The int table number is bound as a long to match tableNumber in the WHERE clause.
    _statement.bindLong(_argIndex, table);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
      final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
      final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final RestaurantOrderEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new RestaurantOrderEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _result.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _result.label = null;
        } else {
          _result.label = _cursor.getString(_cursorIndexOfLabel);
        }
        _result.guests = _cursor.getInt(_cursorIndexOfGuests);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _result.waiterName = null;
        } else {
          _result.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        _result.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
        _result.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        _result.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
        _result.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
        _result.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
        _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        _result.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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

  // Fetches one item by local id, limited to the user's rows. It returns null when the id is
  // missing or belongs to another email, and it returns cancelled items too, since it has no
  // cancelled filter.
  @Override
  public OrderItemEntity getItem(final String userEmail, final long id) {
    final String _sql = "SELECT * FROM order_items WHERE userEmail = ? AND id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      // Item column positions are looked up by name, like the order readers; a missing column
      // throws here before any row is read.
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfProductSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "productSyncId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfKitchenStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenStatus");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
      final int _cursorIndexOfReadyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readyAt");
      final int _cursorIndexOfCancelled = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelled");
      final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final OrderItemEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new OrderItemEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _result.orderSyncId = null;
        } else {
          _result.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfProductSyncId)) {
          _result.productSyncId = null;
        } else {
          _result.productSyncId = _cursor.getString(_cursorIndexOfProductSyncId);
        }
        _result.productId = _cursor.getLong(_cursorIndexOfProductId);
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _result.productName = null;
        } else {
          _result.productName = _cursor.getString(_cursorIndexOfProductName);
        }
        if (_cursor.isNull(_cursorIndexOfOptions)) {
          _result.options = null;
        } else {
          _result.options = _cursor.getString(_cursorIndexOfOptions);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _result.note = null;
        } else {
          _result.note = _cursor.getString(_cursorIndexOfNote);
        }
        _result.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _result.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
        // The integer flag becomes a boolean by testing against 0, so a stored 1, or any other
        // non-zero value, reads as true.
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _result.priceIncludesIva = _tmp != 0;
        _result.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _result.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _result.kitchenStatus = _cursor.getInt(_cursorIndexOfKitchenStatus);
        _result.sentAt = _cursor.getLong(_cursorIndexOfSentAt);
        _result.readyAt = _cursor.getLong(_cursorIndexOfReadyAt);
        // cancelled and paid use the same non-zero test as priceIncludesIva.
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCancelled);
        _result.cancelled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPaid);
        _result.paid = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _result.waiterName = null;
        } else {
          _result.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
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
      // A new OrderItemEntity, or null when moveToFirst found no row.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // LiveData of the uncancelled items of one order, in createdAt order with id breaking ties. For
  // example, two items both created at 500 with ids 9 and 4 come out as 4, then 9.
  @Override
  public LiveData<List<OrderItemEntity>> observeItems(final String userEmail,
      final String orderSyncId) {
    final String _sql = "SELECT * FROM order_items WHERE userEmail = ? AND orderSyncId = ? AND cancelled = 0 ORDER BY createdAt, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (orderSyncId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderSyncId);
    }
    // Only order_items is watched, so a status change on the order itself does not rerun this
    // query. An item marked cancelled drops out on the next rerun.
    return __db.getInvalidationTracker().createLiveData(new String[]{"order_items"}, false, new Callable<List<OrderItemEntity>>() {
      @Override
      @Nullable
      public List<OrderItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
          final int _cursorIndexOfProductSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "productSyncId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
          final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
          final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
          final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
          final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
          final int _cursorIndexOfKitchenStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenStatus");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfReadyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readyAt");
          final int _cursorIndexOfCancelled = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelled");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // Empty result means an empty list. The list holds new entity objects on each emission.
          final List<OrderItemEntity> _result = new ArrayList<OrderItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OrderItemEntity _item;
            _item = new OrderItemEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
              _item.orderSyncId = null;
            } else {
              _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
            }
            if (_cursor.isNull(_cursorIndexOfProductSyncId)) {
              _item.productSyncId = null;
            } else {
              _item.productSyncId = _cursor.getString(_cursorIndexOfProductSyncId);
            }
            _item.productId = _cursor.getLong(_cursorIndexOfProductId);
            if (_cursor.isNull(_cursorIndexOfProductName)) {
              _item.productName = null;
            } else {
              _item.productName = _cursor.getString(_cursorIndexOfProductName);
            }
            if (_cursor.isNull(_cursorIndexOfOptions)) {
              _item.options = null;
            } else {
              _item.options = _cursor.getString(_cursorIndexOfOptions);
            }
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
            _item.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
            _item.priceIncludesIva = _tmp != 0;
            _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
            _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
            _item.kitchenStatus = _cursor.getInt(_cursorIndexOfKitchenStatus);
            _item.sentAt = _cursor.getLong(_cursorIndexOfSentAt);
            _item.readyAt = _cursor.getLong(_cursorIndexOfReadyAt);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCancelled);
            _item.cancelled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPaid);
            _item.paid = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfWaiterName)) {
              _item.waiterName = null;
            } else {
              _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
            }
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

      // As in the other observed queries, the pooled query is released when the callable is
      // collected, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking snapshot of the same uncancelled, ordered item list as observeItems.
  @Override
  public List<OrderItemEntity> getItems(final String userEmail, final String orderSyncId) {
    final String _sql = "SELECT * FROM order_items WHERE userEmail = ? AND orderSyncId = ? AND cancelled = 0 ORDER BY createdAt, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (orderSyncId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderSyncId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfProductSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "productSyncId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
      final int _cursorIndexOfKitchenStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenStatus");
      final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
      final int _cursorIndexOfReadyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readyAt");
      final int _cursorIndexOfCancelled = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelled");
      final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<OrderItemEntity> _result = new ArrayList<OrderItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderItemEntity _item;
        _item = new OrderItemEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _item.orderSyncId = null;
        } else {
          _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfProductSyncId)) {
          _item.productSyncId = null;
        } else {
          _item.productSyncId = _cursor.getString(_cursorIndexOfProductSyncId);
        }
        _item.productId = _cursor.getLong(_cursorIndexOfProductId);
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _item.productName = null;
        } else {
          _item.productName = _cursor.getString(_cursorIndexOfProductName);
        }
        if (_cursor.isNull(_cursorIndexOfOptions)) {
          _item.options = null;
        } else {
          _item.options = _cursor.getString(_cursorIndexOfOptions);
        }
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _item.note = null;
        } else {
          _item.note = _cursor.getString(_cursorIndexOfNote);
        }
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        _item.priceIncludesIva = _tmp != 0;
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
        _item.kitchenStatus = _cursor.getInt(_cursorIndexOfKitchenStatus);
        _item.sentAt = _cursor.getLong(_cursorIndexOfSentAt);
        _item.readyAt = _cursor.getLong(_cursorIndexOfReadyAt);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCancelled);
        _item.cancelled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPaid);
        _item.paid = _tmp_2 != 0;
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _item.waiterName = null;
        } else {
          _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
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

  // LiveData of every uncancelled item belonging to any of the user's orders with status 0 or 1,
  // matched through the order's syncId. Items are ordered by sentAt, then id.
  @Override
  public LiveData<List<OrderItemEntity>> observeOpenItems(final String userEmail) {
    // SELECT i.* returns only item columns, so the by-name lookups below find the item's id and
    // syncId, not the order's. The email filter is applied to the item row only.
    final String _sql = "SELECT i.* FROM order_items i JOIN restaurant_orders o ON o.syncId = i.orderSyncId WHERE i.userEmail = ? AND o.status IN (0, 1) AND i.cancelled = 0 ORDER BY i.sentAt, i.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Both tables are watched, so an order moving to another status removes its items from the
    // result even when no item row changed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"order_items",
        "restaurant_orders"}, false, new Callable<List<OrderItemEntity>>() {
      @Override
      @Nullable
      public List<OrderItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
          final int _cursorIndexOfProductSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "productSyncId");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
          final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
          final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
          final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
          final int _cursorIndexOfCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "costCents");
          final int _cursorIndexOfKitchenStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenStatus");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _cursorIndexOfReadyAt = CursorUtil.getColumnIndexOrThrow(_cursor, "readyAt");
          final int _cursorIndexOfCancelled = CursorUtil.getColumnIndexOrThrow(_cursor, "cancelled");
          final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
          final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // The result can mix items from several orders; orderSyncId on each item shows which
          // order it came from.
          final List<OrderItemEntity> _result = new ArrayList<OrderItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OrderItemEntity _item;
            _item = new OrderItemEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
              _item.orderSyncId = null;
            } else {
              _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
            }
            if (_cursor.isNull(_cursorIndexOfProductSyncId)) {
              _item.productSyncId = null;
            } else {
              _item.productSyncId = _cursor.getString(_cursorIndexOfProductSyncId);
            }
            _item.productId = _cursor.getLong(_cursorIndexOfProductId);
            if (_cursor.isNull(_cursorIndexOfProductName)) {
              _item.productName = null;
            } else {
              _item.productName = _cursor.getString(_cursorIndexOfProductName);
            }
            if (_cursor.isNull(_cursorIndexOfOptions)) {
              _item.options = null;
            } else {
              _item.options = _cursor.getString(_cursorIndexOfOptions);
            }
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
            _item.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
            _item.priceIncludesIva = _tmp != 0;
            _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
            _item.costCents = _cursor.getLong(_cursorIndexOfCostCents);
            _item.kitchenStatus = _cursor.getInt(_cursorIndexOfKitchenStatus);
            _item.sentAt = _cursor.getLong(_cursorIndexOfSentAt);
            _item.readyAt = _cursor.getLong(_cursorIndexOfReadyAt);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfCancelled);
            _item.cancelled = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPaid);
            _item.paid = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfWaiterName)) {
              _item.waiterName = null;
            } else {
              _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
            }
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the user's orders with status 3 whose closedAt lies between from and to, both ends
  // included, sorted by closedAt. For example, from 1000 and to 2000 include orders closed at
  // exactly 1000 or 2000. If from is greater than to, BETWEEN matches nothing and the list is
  // empty.
  @Override
  public List<RestaurantOrderEntity> paidOrders(final String userEmail, final long from,
      final long to) {
    // Orders with equal closedAt have no tie-breaker, so their relative order is left to SQLite.
    final String _sql = "SELECT * FROM restaurant_orders WHERE userEmail = ? AND status = 3 AND closedAt BETWEEN ? AND ? ORDER BY closedAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfTableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "tableNumber");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfGuests = CursorUtil.getColumnIndexOrThrow(_cursor, "guests");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfWaiterName = CursorUtil.getColumnIndexOrThrow(_cursor, "waiterName");
      final int _cursorIndexOfOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "openedAt");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closedAt");
      final int _cursorIndexOfSplitParts = CursorUtil.getColumnIndexOrThrow(_cursor, "splitParts");
      final int _cursorIndexOfPaidParts = CursorUtil.getColumnIndexOrThrow(_cursor, "paidParts");
      final int _cursorIndexOfPaidCents = CursorUtil.getColumnIndexOrThrow(_cursor, "paidCents");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfStockDone = CursorUtil.getColumnIndexOrThrow(_cursor, "stockDone");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final List<RestaurantOrderEntity> _result = new ArrayList<RestaurantOrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RestaurantOrderEntity _item;
        _item = new RestaurantOrderEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.tableNumber = _cursor.getInt(_cursorIndexOfTableNumber);
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _item.label = null;
        } else {
          _item.label = _cursor.getString(_cursorIndexOfLabel);
        }
        _item.guests = _cursor.getInt(_cursorIndexOfGuests);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfWaiterName)) {
          _item.waiterName = null;
        } else {
          _item.waiterName = _cursor.getString(_cursorIndexOfWaiterName);
        }
        _item.openedAt = _cursor.getLong(_cursorIndexOfOpenedAt);
        _item.closedAt = _cursor.getLong(_cursorIndexOfClosedAt);
        _item.splitParts = _cursor.getInt(_cursorIndexOfSplitParts);
        _item.paidParts = _cursor.getInt(_cursorIndexOfPaidParts);
        _item.paidCents = _cursor.getLong(_cursorIndexOfPaidCents);
        _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        _item.stockDone = _cursor.getInt(_cursorIndexOfStockDone);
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

  // Sums uncancelled items of orders with status 3 closed in the inclusive range, grouped by
  // product name. qty is the total quantity and amount is the sum of quantity times
  // unitPriceCents. For example, Soup lines of 2 and 1 at 350 give qty 3 and amount 1050. Only the
  // 15 largest qty groups are returned, with ties broken by name.
  @Override
  public List<RestaurantDao.Row> topDishes(final String userEmail, final long from, final long to) {
    // amount uses only quantity and unitPriceCents; priceIncludesIva, ivaRate and costCents play
    // no part in this sum. Grouping is by name, so two products that share a name are merged into
    // one row.
    final String _sql = "SELECT i.productName AS name, SUM(i.quantity) AS qty, SUM(i.quantity * i.unitPriceCents) AS amount FROM order_items i JOIN restaurant_orders o ON o.syncId = i.orderSyncId WHERE i.userEmail = ? AND o.status = 3 AND o.closedAt BETWEEN ? AND ? AND i.cancelled = 0 GROUP BY i.productName ORDER BY qty DESC, name LIMIT 15";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Result columns are read by position 0, 1 and 2, which match name, qty and amount in the
      // SELECT. Reordering the SELECT list would silently swap these fields.
      final List<RestaurantDao.Row> _result = new ArrayList<RestaurantDao.Row>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RestaurantDao.Row _item;
        _item = new RestaurantDao.Row();
        // Items with a NULL productName form one group, and that row's name is returned as null.
        if (_cursor.isNull(0)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(0);
        }
        _item.qty = _cursor.getLong(1);
        _item.amount = _cursor.getLong(2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Per waiter, counts the user's orders with status 3 closed in the inclusive range and sums
  // their paidCents, largest amount first. COALESCE merges a null waiter and an empty name into
  // one group. For example, a null-waiter order of 1000 and an empty-name order of 500 give one
  // row with name empty, qty 2 and amount 1500.
  @Override
  public List<RestaurantDao.Row> byWaiter(final String userEmail, final long from, final long to) {
    // qty here counts orders, not item quantities as in topDishes, even though both fill
    // RestaurantDao.Row. amount here comes from paidCents, not from item prices.
    final String _sql = "SELECT COALESCE(waiterName, '') AS name, COUNT(*) AS qty, SUM(paidCents) AS amount FROM restaurant_orders WHERE userEmail = ? AND status = 3 AND closedAt BETWEEN ? AND ? GROUP BY COALESCE(waiterName, '') ORDER BY amount DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<RestaurantDao.Row> _result = new ArrayList<RestaurantDao.Row>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RestaurantDao.Row _item;
        _item = new RestaurantDao.Row();
        // COALESCE in the query means name is never NULL here, so this null branch does not fire
        // for this query. The same row-building code is used as in topDishes.
        if (_cursor.isNull(0)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(0);
        }
        _item.qty = _cursor.getLong(1);
        _item.amount = _cursor.getLong(2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Totals totalCents of invoices with status 0 created in the inclusive range. This reads the
  // invoices table, not restaurant_orders, so it can differ from sums over paid orders.
  @Override
  public long salesTotal(final String userEmail, final long from, final long to) {
    // COALESCE turns the NULL that SUM gives over no rows into 0. For example, a range with no
    // invoices returns 0 instead of null.
    final String _sql = "SELECT COALESCE(SUM(totalCents), 0) FROM invoices WHERE userEmail = ? AND status = 0 AND createdAt BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An aggregate query without GROUP BY always yields exactly one row, so the 0 in the else
      // branch is a fallback that normal results do not reach.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts invoices with status 0 created in the inclusive range for the user. COUNT(*) gives 0
  // over no rows, so no COALESCE is needed here.
  @Override
  public int salesCount(final String userEmail, final long from, final long to) {
    final String _sql = "SELECT COUNT(*) FROM invoices WHERE userEmail = ? AND status = 0 AND createdAt BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // The count is read as int; the value comes from COUNT(*) on the single result row.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Totals tipCents of invoices with status 0 in the inclusive createdAt range, with 0 when none
  // match. It uses the same filter as salesTotal and salesCount, so the three values describe the
  // same set of invoices.
  @Override
  public long tipsTotal(final String userEmail, final long from, final long to) {
    final String _sql = "SELECT COALESCE(SUM(tipCents), 0) FROM invoices WHERE userEmail = ? AND status = 0 AND createdAt BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every mapped field is a primitive, a boolean or a String, all bound and read
  // directly by the code above, so no type converter classes are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
