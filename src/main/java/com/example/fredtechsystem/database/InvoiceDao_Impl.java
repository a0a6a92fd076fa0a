/*
 * Stores invoices and their item lines in two SQLite tables through Room, and reads them back
 * mostly filtered by the userEmail column. Writes go through two insertion adapters and two shared
 * UPDATE statements built in the constructor. Each write runs in its own transaction on the
 * RoomDatabase kept in __db. Reads either run once on the calling thread and return entities or
 * numbers, or are wrapped in LiveData that re-runs the query whenever a watched table changes. Row
 * reads look up cursor columns by name, so the columns each SQL string returns must match the
 * entity fields bound and read here.
 */
package com.example.fredtechsystem.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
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
 * Implements the InvoiceDao methods against one RoomDatabase. An instance holds four reusable
 * statement holders for its whole life, so the insert and update SQL is prepared at most once per
 * instance rather than once per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InvoiceDao_Impl implements InvoiceDao {
  // Database that every statement and query runs against. It also supplies the transaction calls
  // and the invalidation tracker that drives the LiveData reads.
  private final RoomDatabase __db;

  // Holds the 40-column INSERT for the invoices table together with its binder; insertInvoice
  // reuses it for every call.
  private final EntityInsertionAdapter<InvoiceEntity> __insertionAdapterOfInvoiceEntity;

  // Holds the 18-column INSERT for the invoice_items table together with its binder; insertItems
  // runs it once per list element.
  private final EntityInsertionAdapter<InvoiceItemEntity> __insertionAdapterOfInvoiceItemEntity;

  // Reusable UPDATE that moves an invoice from status 0 to status 1. It is acquired before and
  // released after each annulInvoice call.
  private final SharedSQLiteStatement __preparedStmtOfAnnulInvoice;

  // Reusable UPDATE that writes the SRI result columns and adds to the attempt counter. It is
  // acquired before and released after each updateSri call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSri;

  // Only stores the database and creates the four statement holders. Their SQL is handed over
  // later through the createQuery overrides, so no statement is compiled here.
  public InvoiceDao_Impl(@NonNull final RoomDatabase __db) {
    // Must be assigned before the adapters are created, because every query method reads __db
    // directly.
    this.__db = __db;
    // The anonymous subclass supplies the column list and the field-to-placeholder mapping for
    // InvoiceEntity.
    this.__insertionAdapterOfInvoiceEntity = new EntityInsertionAdapter<InvoiceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR ABORT makes a constraint conflict fail the statement with an exception instead
        // of replacing or skipping the row. nullif on the first placeholder turns an id of 0 into
        // NULL, so an entity whose id was left at 0 does not store a literal 0 key; the row id
        // SQLite ends up with is what insertAndReturnId returns.
        return "INSERT OR ABORT INTO `invoices` (`id`,`userEmail`,`sequential`,`createdAt`,`customerId`,`clientIdType`,`clientDocument`,`clientName`,`clientEmail`,`clientPhone`,`clientAddress`,`subtotal0Cents`,`subtotalTaxedCents`,`ivaCents`,`totalCents`,`discountCents`,`paymentMethod`,`amountReceivedCents`,`changeCents`,`status`,`annulledAt`,`annulReason`,`annulledBy`,`sellerId`,`sellerName`,`sriStatus`,`sriAccessKey`,`sriSeries`,`sriSequential`,`sriEnvironment`,`sriAuthorizedAt`,`sriMessage`,`sriAttempts`,`tipCents`,`orderSyncId`,`originDevice`,`deviceSeries`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all 40 indexes on every call, so no value from the previous invoice can carry over
      // into the next row written with the same compiled statement.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InvoiceEntity entity) {
        // Placeholder numbers must follow the column order in the SQL above, with 1 as id and 40
        // as syncDirty. Shifting one column without its bind would silently write values into the
        // neighbouring column.
        statement.bindLong(1, entity.id);
        // Each String field is checked first because a missing value has to be bound with
        // bindNull. The column then holds NULL, and the read mappers turn that back into null.
        if (entity.userEmail == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.userEmail);
        }
        // sequential and createdAt are bound without a null check, so they are always stored as
        // numbers. getMaxSequential and the date-range queries later rely on these values.
        statement.bindLong(3, entity.sequential);
        statement.bindLong(4, entity.createdAt);
        // customerId is the only numeric invoice field with a null check. An invoice without a
        // customer therefore stores NULL instead of 0, and it reads back as null.
        if (entity.customerId == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.customerId);
        }
        if (entity.clientIdType == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.clientIdType);
        }
        if (entity.clientDocument == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.clientDocument);
        }
        if (entity.clientName == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.clientName);
        }
        if (entity.clientEmail == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.clientEmail);
        }
        if (entity.clientPhone == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.clientPhone);
        }
        if (entity.clientAddress == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.clientAddress);
        }
        // The amounts go in as integers exactly as they sit on the entity. Nothing here scales,
        // rounds or checks that subtotal, tax, discount and total add up.
        statement.bindLong(12, entity.subtotal0Cents);
        statement.bindLong(13, entity.subtotalTaxedCents);
        statement.bindLong(14, entity.ivaCents);
        statement.bindLong(15, entity.totalCents);
        statement.bindLong(16, entity.discountCents);
        // A null paymentMethod is stored as NULL; no default is put in its place.
        if (entity.paymentMethod == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.paymentMethod);
        }
        // amountReceivedCents and changeCents are stored as given, and this class never checks
        // them against totalCents.
        statement.bindLong(18, entity.amountReceivedCents);
        statement.bindLong(19, entity.changeCents);
        // status and annulledAt are written as the entity holds them. Afterwards only annulInvoice
        // changes them, and only for a row still at status 0.
        statement.bindLong(20, entity.status);
        statement.bindLong(21, entity.annulledAt);
        if (entity.annulReason == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.annulReason);
        }
        if (entity.annulledBy == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.annulledBy);
        }
        // sellerId has no null check, so a value of 0 is stored as 0 rather than NULL.
        statement.bindLong(24, entity.sellerId);
        if (entity.sellerName == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.sellerName);
        }
        // Of the SRI columns written here, updateSri later overwrites sriStatus, sriAccessKey,
        // sriMessage, sriAuthorizedAt and sriAttempts. sriSeries, sriSequential and sriEnvironment
        // keep their inserted values, because no method here updates them.
        statement.bindLong(26, entity.sriStatus);
        if (entity.sriAccessKey == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.sriAccessKey);
        }
        if (entity.sriSeries == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.sriSeries);
        }
        // sriSequential is stored as a plain number, and getMaxSriSequential later takes the
        // maximum of it per series and environment.
        statement.bindLong(29, entity.sriSequential);
        statement.bindLong(30, entity.sriEnvironment);
        statement.bindLong(31, entity.sriAuthorizedAt);
        if (entity.sriMessage == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.sriMessage);
        }
        statement.bindLong(33, entity.sriAttempts);
        statement.bindLong(34, entity.tipCents);
        // orderSyncId and the following device and sync text columns accept null, which is stored
        // as NULL.
        if (entity.orderSyncId == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.orderSyncId);
        }
        // A NULL originDevice makes the invoice show up in getSriQueue whatever device is asked
        // for, while a set value limits it to that one device.
        if (entity.originDevice == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.originDevice);
        }
        // deviceSeries is the column that getMaxSequential filters on. A row stored with NULL here
        // never matches that lookup.
        if (entity.deviceSeries == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.deviceSeries);
        }
        // syncId accepts null; nothing in this class looks invoices up by it.
        if (entity.syncId == null) {
          statement.bindNull(38);
        } else {
          statement.bindString(38, entity.syncId);
        }
        // syncUpdatedAt and syncDirty are stored as given. No update statement in this class
        // touches them after the insert.
        statement.bindLong(39, entity.syncUpdatedAt);
        statement.bindLong(40, entity.syncDirty);
      }
    };
    // Second adapter, for invoice lines, built on the same database.
    this.__insertionAdapterOfInvoiceItemEntity = new EntityInsertionAdapter<InvoiceItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Uses the same OR ABORT and nullif(?, 0) handling as the invoice insert. Lines whose id
        // is 0 get a key chosen by SQLite, and a conflict throws out of insertItems.
        return "INSERT OR ABORT INTO `invoice_items` (`id`,`invoiceId`,`productId`,`productCode`,`productName`,`quantity`,`unitPriceCents`,`priceIncludesIva`,`unitPriceMicros`,`ivaRate`,`unitCostCents`,`grossSubtotalCents`,`discountCents`,`discountType`,`discountValue`,`subtotalCents`,`ivaCents`,`totalCents`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all 18 indexes for every line, in the column order of the SQL above.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InvoiceItemEntity entity) {
        // An id of 0 here reaches the nullif in the SQL and becomes NULL.
        statement.bindLong(1, entity.id);
        // invoiceId is bound as given. It must already hold the id returned by insertInvoice, or
        // getItems and the joins with invoices will not find this line.
        statement.bindLong(2, entity.invoiceId);
        statement.bindLong(3, entity.productId);
        if (entity.productCode == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.productCode);
        }
        if (entity.productName == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.productName);
        }
        // quantity is bound as a long but read back later with getInt, so it survives the round
        // trip only within int range.
        statement.bindLong(6, entity.quantity);
        statement.bindLong(7, entity.unitPriceCents);
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers treat any
        // non-zero value as true.
        final int _tmp;
        _tmp = entity.priceIncludesIva ? 1 : 0;
        statement.bindLong(8, _tmp);
        // unitPriceMicros and ivaRate are stored next to the cent amounts unchanged. Nothing here
        // checks that they agree with unitPriceCents or ivaCents.
        statement.bindLong(9, entity.unitPriceMicros);
        statement.bindLong(10, entity.ivaRate);
        statement.bindLong(11, entity.unitCostCents);
        statement.bindLong(12, entity.grossSubtotalCents);
        statement.bindLong(13, entity.discountCents);
        // discountType, discountValue and discountCents are stored side by side. discountCents is
        // the column the totals use, and nothing here derives it from the other two.
        statement.bindLong(14, entity.discountType);
        statement.bindLong(15, entity.discountValue);
        statement.bindLong(16, entity.subtotalCents);
        statement.bindLong(17, entity.ivaCents);
        statement.bindLong(18, entity.totalCents);
      }
    };
    // Only rows at status 0 match, so a second annul call on the same invoice changes nothing.
    // annulInvoice then returns 0, and the first reason and timestamp are kept.
    this.__preparedStmtOfAnnulInvoice = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // In order, the placeholders are annulledAt, annulReason, annulledBy, then the id and
        // userEmail filters. annulInvoice binds them in exactly that order.
        final String _query = "UPDATE invoices SET status = 1, annulledAt = ?, annulReason = ?, annulledBy = ? WHERE id = ? AND userEmail = ? AND status = 0";
        return _query;
      }
    };
    // Statement holder for updateSri; like the annul holder, its SQL is supplied through
    // createQuery.
    this.__preparedStmtOfUpdateSri = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // sriAttempts is increased by the bound amount rather than replaced. With 2 stored and 1
        // passed the row holds 3, and passing 0 leaves 2. The row is chosen by id alone, without
        // any userEmail condition.
        final String _query = "UPDATE invoices SET sriStatus = ?, sriAccessKey = ?, sriMessage = ?, sriAuthorizedAt = ?, sriAttempts = sriAttempts + ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts one invoice and returns its row id. Lines are not written here, so a caller puts the
  // returned id into each line's invoiceId before insertItems. Each of the two calls commits on
  // its own unless the caller wraps both in an outer transaction.
  @Override
  public long insertInvoice(final InvoiceEntity invoice) {
    // Room's guard against running this blocking call inside a suspending transaction; it throws
    // instead of running.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the entity through the adapter above and returns the new row id. An id of 0 on the
      // entity lets SQLite pick it.
      final long _result = __insertionAdapterOfInvoiceEntity.insertAndReturnId(invoice);
      // Marks the work for commit only after the insert returns. If the insert throws, this line
      // is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path; it commits only when the transaction was marked successful.
      __db.endTransaction();
    }
  }

  // Stores the whole list in one transaction, so either every line is saved or, if any insert
  // throws, none is. An empty list commits an empty transaction and stores nothing.
  @Override
  public void insertItems(final List<InvoiceItemEntity> items) {
    // Same guard as in insertInvoice: refuses to run inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter walks the list and reuses one compiled statement for each element.
      __insertionAdapterOfInvoiceItemEntity.insert(items);
      // Reached only when every line inserted without an exception.
      __db.setTransactionSuccessful();
    } finally {
      // Rolls back all lines of this call when the commit mark was never set.
      __db.endTransaction();
    }
  }

  // Marks one invoice as annulled and returns the number of changed rows. The result is 0 for an
  // unknown id, another user's invoice, an invoice already at status 1, or a null userEmail,
  // because comparing a column with NULL is never true in SQL.
  @Override
  public int annulInvoice(final long id, final String userEmail, final long when,
      final String reason, final String by) {
    // Checked before acquiring the statement, so a refused call does not hold the shared
    // statement.
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement for this call; the outer finally below must give it back so later
    // calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfAnnulInvoice.acquire();
    int _argIndex = 1;
    // when becomes annulledAt and is bound first to match the SET clause.
    _stmt.bindLong(_argIndex, when);
    _argIndex = 2;
    // reason and by may be null, and are then stored as NULL in annulReason and annulledBy.
    if (reason == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, reason);
    }
    _argIndex = 3;
    if (by == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, by);
    }
    // id and userEmail come last because the WHERE clause follows the three SET values in the SQL.
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 5;
    // A null userEmail is bound as NULL, which makes the WHERE clause match no row.
    if (userEmail == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userEmail);
    }
    // The transaction sits inside the try whose finally releases the statement, so the statement
    // goes back even when the update or the commit throws.
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the count of changed rows, and that count becomes the
        // result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        // Returning inside the try still runs both finally blocks: the transaction ends first,
        // then the statement is released.
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Hands the statement back to the holder so the next annulInvoice call can reuse it.
      __preparedStmtOfAnnulInvoice.release(_stmt);
    }
  }

  // Records an SRI outcome on one invoice chosen by id. status, accessKey, message and
  // authorizedAt overwrite the stored values, and null for accessKey or message clears them to
  // NULL. addAttempt is added to sriAttempts. Nothing is returned, so an id with no row passes
  // silently.
  @Override
  public void updateSri(final long id, final int status, final String accessKey,
      final String message, final long authorizedAt, final int addAttempt) {
    // Refuses to run inside a suspending transaction, just like the other blocking writes.
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement; it is released in the outer finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSri.acquire();
    int _argIndex = 1;
    // Placeholder 1 is sriStatus, and the following binds follow the SET order up to id at 6.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    // A null accessKey overwrites any stored key with NULL; it does not leave the old key in
    // place.
    if (accessKey == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accessKey);
    }
    _argIndex = 3;
    if (message == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, message);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, authorizedAt);
    _argIndex = 5;
    // The addition happens in SQL on the stored value, so two calls in a row each count even if
    // the caller never reread the row in between.
    _stmt.bindLong(_argIndex, addAttempt);
    _argIndex = 6;
    // id is bound last for the WHERE clause; no other condition limits which row changes.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The changed-row count is dropped, so callers cannot tell whether the id existed.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Returns the statement to its holder on every path, including a failed update.
      __preparedStmtOfUpdateSri.release(_stmt);
    }
  }

  // Returns a LiveData list of every invoice of the user, annulled ones included, newest createdAt
  // first. While the LiveData is observed, the query runs again whenever the invoices table
  // changes.
  @Override
  public LiveData<List<InvoiceEntity>> getInvoicesByUser(final String userEmail) {
    // No status filter, unlike getInvoicesByUserAsc; equal createdAt values come back in no fixed
    // order.
    final String _sql = "SELECT * FROM invoices WHERE userEmail = ? ORDER BY createdAt DESC";
    // The statement is bound once here and reused for every re-run, so it is released only in
    // finalize and not after the first query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userEmail is bound as NULL and matches no rows, so the list is empty.
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Only the invoices table is watched, so a change to invoice_items alone does not refresh this
    // list. The false flag runs each query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoices"}, false, new Callable<List<InvoiceEntity>>() {
      @Override
      @Nullable
      public List<InvoiceEntity> call() throws Exception {
        // Called on Room's query executor, not on the caller's thread, each time the tracker
        // reports a change. The false and null arguments ask for no cursor copy and no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, before the loop.
          // getColumnIndexOrThrow throws if the result lacks a column the entity expects.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
          final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
          final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
          final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
          final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
          final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
          final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
          final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
          final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
          final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
          final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
          final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
          final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
          final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
          final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
          final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
          final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
          final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
          final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
          final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
          final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
          final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
          final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
          final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
          final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
          final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // Sized to the cursor's row count; no matching rows gives an empty list, never null.
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          // Each pass moves to the next row; the loop ends after the last one.
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            // A fresh entity per row, so the list holds separate objects that the caller may
            // change without affecting other rows.
            _item = new InvoiceEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _item.sequential = _cursor.getInt(_cursorIndexOfSequential);
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The null check keeps a NULL customerId as null instead of reading it as 0.
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _item.customerId = null;
            } else {
              _item.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            if (_cursor.isNull(_cursorIndexOfClientIdType)) {
              _item.clientIdType = null;
            } else {
              _item.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
            }
            if (_cursor.isNull(_cursorIndexOfClientDocument)) {
              _item.clientDocument = null;
            } else {
              _item.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
            }
            if (_cursor.isNull(_cursorIndexOfClientName)) {
              _item.clientName = null;
            } else {
              _item.clientName = _cursor.getString(_cursorIndexOfClientName);
            }
            if (_cursor.isNull(_cursorIndexOfClientEmail)) {
              _item.clientEmail = null;
            } else {
              _item.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
            }
            if (_cursor.isNull(_cursorIndexOfClientPhone)) {
              _item.clientPhone = null;
            } else {
              _item.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
            }
            if (_cursor.isNull(_cursorIndexOfClientAddress)) {
              _item.clientAddress = null;
            } else {
              _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
            }
            _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
            _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
            _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
            _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
            _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
            if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
              _item.paymentMethod = null;
            } else {
              _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            }
            _item.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
            _item.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
            // status is read as stored. annulInvoice writes 1, and the filtered queries here
            // select 0.
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _item.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
            if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
              _item.annulReason = null;
            } else {
              _item.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
            }
            if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
              _item.annulledBy = null;
            } else {
              _item.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
            }
            _item.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
            if (_cursor.isNull(_cursorIndexOfSellerName)) {
              _item.sellerName = null;
            } else {
              _item.sellerName = _cursor.getString(_cursorIndexOfSellerName);
            }
            _item.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
            if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
              _item.sriAccessKey = null;
            } else {
              _item.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
            }
            if (_cursor.isNull(_cursorIndexOfSriSeries)) {
              _item.sriSeries = null;
            } else {
              _item.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
            }
            // sriSequential, like the other int columns, is read without a null check, so the
            // entity field is set directly from the column.
            _item.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
            _item.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
            _item.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
            if (_cursor.isNull(_cursorIndexOfSriMessage)) {
              _item.sriMessage = null;
            } else {
              _item.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
            }
            _item.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
            _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
            if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
              _item.orderSyncId = null;
            } else {
              _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
            }
            if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
              _item.originDevice = null;
            } else {
              _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
              _item.deviceSeries = null;
            } else {
              _item.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
            }
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _item.syncId = null;
            } else {
              _item.syncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
            _item.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
            // Rows are added in cursor order, which is the ORDER BY of the SQL.
            _result.add(_item);
          }
          // Each run hands the LiveData a new list rather than changing the previous one.
          return _result;
        } finally {
          // The cursor is closed after every run, while the statement stays bound for the next
          // one.
          _cursor.close();
        }
      }

      // Releases the statement back to Room only when this Callable is collected, because the
      // LiveData may re-run the query any number of times until then.
      @Override
      protected void finalize() {
        // After this call the bound statement must not be used again.
        _statement.release();
      }
    });
  }

  // Unlike getInvoicesByUser, returns only status 0 invoices and orders them oldest first. An
  // invoice leaves this list on the next re-run after annulInvoice commits.
  @Override
  public LiveData<List<InvoiceEntity>> getInvoicesByUserAsc(final String userEmail) {
    // status = 0 drops annulled invoices; ascending createdAt puts the oldest first.
    final String _sql = "SELECT * FROM invoices WHERE userEmail = ? AND status = 0 ORDER BY createdAt ASC";
    // One placeholder, for userEmail, bound once and kept for all re-runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Watches the invoices table, so both new inserts and annulments trigger a re-run.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoices"}, false, new Callable<List<InvoiceEntity>>() {
      @Override
      @Nullable
      public List<InvoiceEntity> call() throws Exception {
        // Runs off the caller's thread on each change; the mapping below matches getInvoicesByUser
        // field for field.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
          final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
          final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
          final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
          final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
          final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
          final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
          final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
          final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
          final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
          final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
          final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
          final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
          final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
          final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
          final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
          final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
          final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
          final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
          final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
          final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
          final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
          final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
          final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
          final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
          final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
          final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
          final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
          final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
          // Presized from the row count; with no active invoices the list is empty.
          final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InvoiceEntity _item;
            _item = new InvoiceEntity();
            // id is read as a long with no null check.
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _item.userEmail = null;
            } else {
              _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            _item.sequential = _cursor.getInt(_cursorIndexOfSequential);
            _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            if (_cursor.isNull(_cursorIndexOfCustomerId)) {
              _item.customerId = null;
            } else {
              _item.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
            }
            if (_cursor.isNull(_cursorIndexOfClientIdType)) {
              _item.clientIdType = null;
            } else {
              _item.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
            }
            if (_cursor.isNull(_cursorIndexOfClientDocument)) {
              _item.clientDocument = null;
            } else {
              _item.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
            }
            if (_cursor.isNull(_cursorIndexOfClientName)) {
              _item.clientName = null;
            } else {
              _item.clientName = _cursor.getString(_cursorIndexOfClientName);
            }
            if (_cursor.isNull(_cursorIndexOfClientEmail)) {
              _item.clientEmail = null;
            } else {
              _item.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
            }
            if (_cursor.isNull(_cursorIndexOfClientPhone)) {
              _item.clientPhone = null;
            } else {
              _item.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
            }
            if (_cursor.isNull(_cursorIndexOfClientAddress)) {
              _item.clientAddress = null;
            } else {
              _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
            }
            _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
            _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
            _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
            _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
            _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
            if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
              _item.paymentMethod = null;
            } else {
              _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            }
            _item.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
            _item.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
            // status is always 0 here because of the WHERE clause.
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _item.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
            if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
              _item.annulReason = null;
            } else {
              _item.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
            }
            if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
              _item.annulledBy = null;
            } else {
              _item.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
            }
            _item.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
            if (_cursor.isNull(_cursorIndexOfSellerName)) {
              _item.sellerName = null;
            } else {
              _item.sellerName = _cursor.getString(_cursorIndexOfSellerName);
            }
            _item.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
            if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
              _item.sriAccessKey = null;
            } else {
              _item.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
            }
            if (_cursor.isNull(_cursorIndexOfSriSeries)) {
              _item.sriSeries = null;
            } else {
              _item.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
            }
            _item.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
            _item.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
            _item.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
            if (_cursor.isNull(_cursorIndexOfSriMessage)) {
              _item.sriMessage = null;
            } else {
              _item.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
            }
            _item.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
            _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
            if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
              _item.orderSyncId = null;
            } else {
              _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
            }
            if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
              _item.originDevice = null;
            } else {
              _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
              _item.deviceSeries = null;
            } else {
              _item.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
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
          // The newly built list is what the LiveData publishes to observers.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Frees the statement once nothing can re-run this query any more.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads one invoice on the calling thread, and only if it belongs to userEmail. Returns null
  // when no row matches, including when userEmail is null.
  @Override
  public InvoiceEntity getInvoiceById(final long id, final String userEmail) {
    // Both conditions must hold, so a valid id owned by another user still gives null.
    final String _sql = "SELECT * FROM invoices WHERE id = ? AND userEmail = ? LIMIT 1";
    // Two placeholders, id first and userEmail second, in the order of the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Checked after binding and before touching the database.
    __db.assertNotSuspendingTransaction();
    // A one-off query whose cursor and statement are both released in the finally below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
      final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
      final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
      final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
      final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
      final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // Assigned on both branches below, so the method returns either a full entity or null.
      final InvoiceEntity _result;
      // LIMIT 1 together with moveToFirst reads at most one row; an empty cursor takes the else
      // branch.
      if (_cursor.moveToFirst()) {
        _result = new InvoiceEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _result.sequential = _cursor.getInt(_cursorIndexOfSequential);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
          _result.customerId = null;
        } else {
          _result.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
        }
        if (_cursor.isNull(_cursorIndexOfClientIdType)) {
          _result.clientIdType = null;
        } else {
          _result.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
        }
        if (_cursor.isNull(_cursorIndexOfClientDocument)) {
          _result.clientDocument = null;
        } else {
          _result.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
        }
        if (_cursor.isNull(_cursorIndexOfClientName)) {
          _result.clientName = null;
        } else {
          _result.clientName = _cursor.getString(_cursorIndexOfClientName);
        }
        if (_cursor.isNull(_cursorIndexOfClientEmail)) {
          _result.clientEmail = null;
        } else {
          _result.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
        }
        if (_cursor.isNull(_cursorIndexOfClientPhone)) {
          _result.clientPhone = null;
        } else {
          _result.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
        }
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _result.clientAddress = null;
        } else {
          _result.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _result.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _result.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _result.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _result.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _result.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _result.paymentMethod = null;
        } else {
          _result.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _result.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
        _result.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
        if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
          _result.annulReason = null;
        } else {
          _result.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
        }
        if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
          _result.annulledBy = null;
        } else {
          _result.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
        }
        _result.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
        if (_cursor.isNull(_cursorIndexOfSellerName)) {
          _result.sellerName = null;
        } else {
          _result.sellerName = _cursor.getString(_cursorIndexOfSellerName);
        }
        _result.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
        if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
          _result.sriAccessKey = null;
        } else {
          _result.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
        }
        if (_cursor.isNull(_cursorIndexOfSriSeries)) {
          _result.sriSeries = null;
        } else {
          _result.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
        }
        _result.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
        _result.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
        _result.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
        if (_cursor.isNull(_cursorIndexOfSriMessage)) {
          _result.sriMessage = null;
        } else {
          _result.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
        }
        _result.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
        _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _result.orderSyncId = null;
        } else {
          _result.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _result.originDevice = null;
        } else {
          _result.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
          _result.deviceSeries = null;
        } else {
          _result.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
        }
        if (_cursor.isNull(_cursorIndexOfSyncId)) {
          _result.syncId = null;
        } else {
          _result.syncId = _cursor.getString(_cursorIndexOfSyncId);
        }
        _result.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
        _result.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
      } else {
        // No match is reported as null rather than as an exception.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor before releasing the statement it came from.
      _cursor.close();
      // Unlike the LiveData reads, this statement serves one query only, so it goes back right
      // away.
      _statement.release();
    }
  }

  // Returns the lines of one invoice in ascending line id. No userEmail is checked, so the caller
  // must pass an invoice id it has already checked. An id without lines gives an empty list.
  @Override
  public List<InvoiceItemEntity> getItems(final long invoiceId) {
    // Ordering by id keeps line order stable between calls.
    final String _sql = "SELECT * FROM invoice_items WHERE invoiceId = ? ORDER BY id";
    // One placeholder, for the invoice id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, invoiceId);
    // Guard against being called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // Blocking read on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductCode = CursorUtil.getColumnIndexOrThrow(_cursor, "productCode");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnitPriceMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceMicros");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfUnitCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitCostCents");
      final int _cursorIndexOfGrossSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "grossSubtotalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
      final int _cursorIndexOfSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      // Presized; no lines gives an empty list.
      final List<InvoiceItemEntity> _result = new ArrayList<InvoiceItemEntity>(_cursor.getCount());
      // One InvoiceItemEntity per row, filled from the indexes looked up above.
      while (_cursor.moveToNext()) {
        final InvoiceItemEntity _item;
        _item = new InvoiceItemEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        _item.productId = _cursor.getLong(_cursorIndexOfProductId);
        if (_cursor.isNull(_cursorIndexOfProductCode)) {
          _item.productCode = null;
        } else {
          _item.productCode = _cursor.getString(_cursorIndexOfProductCode);
        }
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _item.productName = null;
        } else {
          _item.productName = _cursor.getString(_cursorIndexOfProductName);
        }
        // Read with getInt, so a value stored beyond int range would not come back intact.
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
        final int _tmp;
        // The stored flag is read as an integer first.
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        // Any non-zero value counts as true, so the 1 written by the insert adapter reads back as
        // true.
        _item.priceIncludesIva = _tmp != 0;
        _item.unitPriceMicros = _cursor.getLong(_cursorIndexOfUnitPriceMicros);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _item.unitCostCents = _cursor.getLong(_cursorIndexOfUnitCostCents);
        _item.grossSubtotalCents = _cursor.getLong(_cursorIndexOfGrossSubtotalCents);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        _item.discountType = _cursor.getInt(_cursorIndexOfDiscountType);
        _item.discountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
        _item.subtotalCents = _cursor.getLong(_cursorIndexOfSubtotalCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _result.add(_item);
      }
      // The caller receives a new list on every call.
      return _result;
    } finally {
      _cursor.close();
      // Released here because the statement is not reused after this call.
      _statement.release();
    }
  }

  // LiveData sum of totalCents over status 0 invoices of the user created at or after fromMillis.
  // Two such invoices of 1500 and 2500 give 4000; none give 0. An annul removes an invoice's total
  // on the next re-run.
  @Override
  public LiveData<Long> salesSince(final String userEmail, final long fromMillis) {
    // COALESCE turns the SUM of no rows, which is NULL in SQL, into 0, so observers get 0 instead
    // of null when nothing was sold.
    final String _sql = "SELECT COALESCE(SUM(totalCents), 0) FROM invoices WHERE userEmail = ? AND status = 0 AND createdAt >= ?";
    // Two placeholders: userEmail, then fromMillis, which is inclusive.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    // Watches only invoices, because the sum comes from that table alone.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoices"}, false, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        // Runs on Room's executor each time the tracker reports a change.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate returns exactly one row even when no invoice matches, so moveToFirst
          // succeeds.
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // With COALESCE in place the column is never NULL, so the value read is the sum.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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

      // Keeps the statement until the Callable is collected, because it is reused on every re-run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // LiveData count of status 0 invoices of the user created at or after fromMillis. It uses the
  // same filter as salesSince, so both values cover the same invoices. COUNT(*) gives 0, never
  // NULL, when nothing matches.
  @Override
  public LiveData<Integer> countSalesSince(final String userEmail, final long fromMillis) {
    // Same WHERE clause as salesSince, with COUNT(*) in place of the sum.
    final String _sql = "SELECT COUNT(*) FROM invoices WHERE userEmail = ? AND status = 0 AND createdAt >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    // Re-runs whenever invoices change, including an annul that drops a row from the count.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoices"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The single aggregate row is always present.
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

  // LiveData margin over the lines of the user's status 0 invoices created at or after fromMillis.
  // Only lines with a cost above zero take part.
  @Override
  public LiveData<Long> profitSince(final String userEmail, final long fromMillis) {
    // Each line adds subtotalCents minus unitCostCents times quantity. Subtotal 3000, cost 800 and
    // quantity 3 add 3000 - 2400 = 600. COALESCE gives 0 when no line qualifies. A line priced
    // below its cost adds a negative amount.
    final String _sql = "SELECT COALESCE(SUM(i.subtotalCents - i.unitCostCents * i.quantity), 0) FROM invoice_items i INNER JOIN invoices v ON v.id = i.invoiceId WHERE v.userEmail = ? AND v.status = 0 AND v.createdAt >= ? AND i.unitCostCents > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    // Both tables are watched, because a new line, or an invoice changing status, can change the
    // total.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoice_items","invoices"}, false, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // With COALESCE in the SQL the value is never NULL; the branch only guards the read.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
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

  // Counts lines with unitCostCents exactly 0 under the same invoice filter as profitSince, that
  // is, the lines profitSince leaves out. A line with a negative cost falls into neither result.
  @Override
  public LiveData<Integer> linesWithoutCostSince(final String userEmail, final long fromMillis) {
    // i.unitCostCents = 0 is the complement of the > 0 condition in profitSince for costs that are
    // not negative.
    final String _sql = "SELECT COUNT(*) FROM invoice_items i INNER JOIN invoices v ON v.id = i.invoiceId WHERE v.userEmail = ? AND v.status = 0 AND v.createdAt >= ? AND i.unitCostCents = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    // Watches both tables for the same reason as profitSince.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoice_items","invoices"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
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

  // Returns, on the calling thread, every invoice of the user, annulled ones included, with
  // createdAt from fromMillis up to but not including toMillis. With 1000 and 2000, createdAt 1000
  // is in and 2000 is out. A toMillis at or below fromMillis gives an empty list.
  @Override
  public List<InvoiceEntity> getInvoicesBetween(final String userEmail, final long fromMillis,
      final long toMillis) {
    // Ties on createdAt are broken by sequential, so invoices created in the same millisecond come
    // back in a fixed order.
    final String _sql = "SELECT * FROM invoices WHERE userEmail = ? AND createdAt >= ? AND createdAt < ? ORDER BY createdAt ASC, sequential ASC";
    // Three placeholders: userEmail, the inclusive lower bound and the exclusive upper bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMillis);
    // Blocking call; refused inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
      final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
      final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
      final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
      final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
      final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // Presized; an empty range gives an empty list.
      final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InvoiceEntity _item;
        _item = new InvoiceEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        // sequential is the second sort key of this query.
        _item.sequential = _cursor.getInt(_cursorIndexOfSequential);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
          _item.customerId = null;
        } else {
          _item.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
        }
        if (_cursor.isNull(_cursorIndexOfClientIdType)) {
          _item.clientIdType = null;
        } else {
          _item.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
        }
        if (_cursor.isNull(_cursorIndexOfClientDocument)) {
          _item.clientDocument = null;
        } else {
          _item.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
        }
        if (_cursor.isNull(_cursorIndexOfClientName)) {
          _item.clientName = null;
        } else {
          _item.clientName = _cursor.getString(_cursorIndexOfClientName);
        }
        if (_cursor.isNull(_cursorIndexOfClientEmail)) {
          _item.clientEmail = null;
        } else {
          _item.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
        }
        if (_cursor.isNull(_cursorIndexOfClientPhone)) {
          _item.clientPhone = null;
        } else {
          _item.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
        }
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _item.clientAddress = null;
        } else {
          _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _item.paymentMethod = null;
        } else {
          _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _item.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
        _item.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
        // status is passed through, so callers can tell annulled invoices apart from active ones
        // in the list.
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
        if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
          _item.annulReason = null;
        } else {
          _item.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
        }
        if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
          _item.annulledBy = null;
        } else {
          _item.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
        }
        _item.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
        if (_cursor.isNull(_cursorIndexOfSellerName)) {
          _item.sellerName = null;
        } else {
          _item.sellerName = _cursor.getString(_cursorIndexOfSellerName);
        }
        _item.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
        if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
          _item.sriAccessKey = null;
        } else {
          _item.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
        }
        if (_cursor.isNull(_cursorIndexOfSriSeries)) {
          _item.sriSeries = null;
        } else {
          _item.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
        }
        _item.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
        _item.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
        _item.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
        if (_cursor.isNull(_cursorIndexOfSriMessage)) {
          _item.sriMessage = null;
        } else {
          _item.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
        }
        _item.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
        _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _item.orderSyncId = null;
        } else {
          _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _item.originDevice = null;
        } else {
          _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
          _item.deviceSeries = null;
        } else {
          _item.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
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
      // Rows stay in the order of the SQL: createdAt first, then sequential.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lines of the user's status 0 invoices whose createdAt lies in the same half-open range as
  // getInvoicesBetween, in ascending line id.
  @Override
  public List<InvoiceItemEntity> getActiveItemsBetween(final String userEmail,
      final long fromMillis, final long toMillis) {
    // Selecting i.* returns only invoice_items columns. Names that both tables share, such as id,
    // discountCents, ivaCents and totalCents, therefore resolve to the line's values in the
    // lookups below.
    final String _sql = "SELECT i.* FROM invoice_items i INNER JOIN invoices v ON v.id = i.invoiceId WHERE v.userEmail = ? AND v.status = 0 AND v.createdAt >= ? AND v.createdAt < ? ORDER BY i.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMillis);
    __db.assertNotSuspendingTransaction();
    // Blocking read; the joined invoice columns filter rows but are not returned.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductCode = CursorUtil.getColumnIndexOrThrow(_cursor, "productCode");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceCents");
      final int _cursorIndexOfPriceIncludesIva = CursorUtil.getColumnIndexOrThrow(_cursor, "priceIncludesIva");
      final int _cursorIndexOfUnitPriceMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceMicros");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfUnitCostCents = CursorUtil.getColumnIndexOrThrow(_cursor, "unitCostCents");
      final int _cursorIndexOfGrossSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "grossSubtotalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
      final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
      final int _cursorIndexOfSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      // Presized; no active invoices in range gives an empty list.
      final List<InvoiceItemEntity> _result = new ArrayList<InvoiceItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InvoiceItemEntity _item;
        _item = new InvoiceItemEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        _item.productId = _cursor.getLong(_cursorIndexOfProductId);
        if (_cursor.isNull(_cursorIndexOfProductCode)) {
          _item.productCode = null;
        } else {
          _item.productCode = _cursor.getString(_cursorIndexOfProductCode);
        }
        if (_cursor.isNull(_cursorIndexOfProductName)) {
          _item.productName = null;
        } else {
          _item.productName = _cursor.getString(_cursorIndexOfProductName);
        }
        // Same getInt read of quantity as in getItems.
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.unitPriceCents = _cursor.getLong(_cursorIndexOfUnitPriceCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPriceIncludesIva);
        // Non-zero means the price includes tax, matching the 1/0 written at insert.
        _item.priceIncludesIva = _tmp != 0;
        _item.unitPriceMicros = _cursor.getLong(_cursorIndexOfUnitPriceMicros);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _item.unitCostCents = _cursor.getLong(_cursorIndexOfUnitCostCents);
        _item.grossSubtotalCents = _cursor.getLong(_cursorIndexOfGrossSubtotalCents);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        _item.discountType = _cursor.getInt(_cursorIndexOfDiscountType);
        _item.discountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
        _item.subtotalCents = _cursor.getLong(_cursorIndexOfSubtotalCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the highest sriSequential among the user's invoices with this sriSeries and
  // sriEnvironment whose sriStatus is not 0. Invoice status is not checked, so annulled invoices
  // count.
  @Override
  public int getMaxSriSequential(final String userEmail, final String series, final int environment) {
    // COALESCE makes the result 0 when nothing matches. Stored values 5 and 7 give 7; no rows give
    // 0.
    final String _sql = "SELECT COALESCE(MAX(sriSequential), 0) FROM invoices WHERE userEmail = ? AND sriSeries = ? AND sriEnvironment = ? AND sriStatus != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // A null series is bound as NULL and matches nothing, so the result is 0.
    if (series == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, series);
    }
    _argIndex = 3;
    // environment is compared as an integer with sriEnvironment.
    _statement.bindLong(_argIndex, environment);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The aggregate yields one row, and getInt reads its only column by position.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Reached only if the cursor has no row, and gives the same 0 as an empty match.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the user's status 0 invoices with sriStatus 1 or 2, oldest id first. Only rows with no
  // originDevice, or with originDevice equal to device, are included.
  @Override
  public List<InvoiceEntity> getSriQueue(final String userEmail, final String device) {
    // The OR lets rows with a NULL originDevice through for every device; all other rows must
    // equal the bound device.
    final String _sql = "SELECT * FROM invoices WHERE userEmail = ? AND status = 0 AND sriStatus IN (1, 2) AND (originDevice IS NULL OR originDevice = ?) ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // With a null device, originDevice = NULL is never true, so only rows whose originDevice is
    // NULL come back.
    if (device == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, device);
    }
    // Blocking read on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
      final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
      final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
      final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
      final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
      final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // Presized; an empty queue gives an empty list.
      final List<InvoiceEntity> _result = new ArrayList<InvoiceEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final InvoiceEntity _item;
        _item = new InvoiceEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.sequential = _cursor.getInt(_cursorIndexOfSequential);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
          _item.customerId = null;
        } else {
          _item.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
        }
        if (_cursor.isNull(_cursorIndexOfClientIdType)) {
          _item.clientIdType = null;
        } else {
          _item.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
        }
        if (_cursor.isNull(_cursorIndexOfClientDocument)) {
          _item.clientDocument = null;
        } else {
          _item.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
        }
        if (_cursor.isNull(_cursorIndexOfClientName)) {
          _item.clientName = null;
        } else {
          _item.clientName = _cursor.getString(_cursorIndexOfClientName);
        }
        if (_cursor.isNull(_cursorIndexOfClientEmail)) {
          _item.clientEmail = null;
        } else {
          _item.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
        }
        if (_cursor.isNull(_cursorIndexOfClientPhone)) {
          _item.clientPhone = null;
        } else {
          _item.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
        }
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _item.clientAddress = null;
        } else {
          _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _item.paymentMethod = null;
        } else {
          _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _item.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
        _item.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
        // Always 0 here because of the status filter.
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
        if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
          _item.annulReason = null;
        } else {
          _item.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
        }
        if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
          _item.annulledBy = null;
        } else {
          _item.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
        }
        _item.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
        if (_cursor.isNull(_cursorIndexOfSellerName)) {
          _item.sellerName = null;
        } else {
          _item.sellerName = _cursor.getString(_cursorIndexOfSellerName);
        }
        _item.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
        if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
          _item.sriAccessKey = null;
        } else {
          _item.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
        }
        if (_cursor.isNull(_cursorIndexOfSriSeries)) {
          _item.sriSeries = null;
        } else {
          _item.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
        }
        _item.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
        _item.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
        _item.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
        if (_cursor.isNull(_cursorIndexOfSriMessage)) {
          _item.sriMessage = null;
        } else {
          _item.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
        }
        _item.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
        _item.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _item.orderSyncId = null;
        } else {
          _item.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _item.originDevice = null;
        } else {
          // Either NULL or equal to device, per the WHERE clause.
          _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
          _item.deviceSeries = null;
        } else {
          _item.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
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
      _statement.release();
    }
  }

  // Runs the same query and mapping as getInvoiceById: one invoice by id that also belongs to
  // userEmail, or null when there is none.
  @Override
  public InvoiceEntity getInvoice(final long id, final String userEmail) {
    // id and userEmail must both match; LIMIT 1 stops after the first row.
    final String _sql = "SELECT * FROM invoices WHERE id = ? AND userEmail = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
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
      final int _cursorIndexOfSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sequential");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "clientPhone");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfAmountReceivedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "amountReceivedCents");
      final int _cursorIndexOfChangeCents = CursorUtil.getColumnIndexOrThrow(_cursor, "changeCents");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAnnulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledAt");
      final int _cursorIndexOfAnnulReason = CursorUtil.getColumnIndexOrThrow(_cursor, "annulReason");
      final int _cursorIndexOfAnnulledBy = CursorUtil.getColumnIndexOrThrow(_cursor, "annulledBy");
      final int _cursorIndexOfSellerId = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerId");
      final int _cursorIndexOfSellerName = CursorUtil.getColumnIndexOrThrow(_cursor, "sellerName");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfTipCents = CursorUtil.getColumnIndexOrThrow(_cursor, "tipCents");
      final int _cursorIndexOfOrderSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderSyncId");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfDeviceSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceSeries");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final InvoiceEntity _result;
      // An empty cursor leaves the result null.
      if (_cursor.moveToFirst()) {
        _result = new InvoiceEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _result.sequential = _cursor.getInt(_cursorIndexOfSequential);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
          _result.customerId = null;
        } else {
          _result.customerId = _cursor.getLong(_cursorIndexOfCustomerId);
        }
        if (_cursor.isNull(_cursorIndexOfClientIdType)) {
          _result.clientIdType = null;
        } else {
          _result.clientIdType = _cursor.getString(_cursorIndexOfClientIdType);
        }
        if (_cursor.isNull(_cursorIndexOfClientDocument)) {
          _result.clientDocument = null;
        } else {
          _result.clientDocument = _cursor.getString(_cursorIndexOfClientDocument);
        }
        if (_cursor.isNull(_cursorIndexOfClientName)) {
          _result.clientName = null;
        } else {
          _result.clientName = _cursor.getString(_cursorIndexOfClientName);
        }
        if (_cursor.isNull(_cursorIndexOfClientEmail)) {
          _result.clientEmail = null;
        } else {
          _result.clientEmail = _cursor.getString(_cursorIndexOfClientEmail);
        }
        if (_cursor.isNull(_cursorIndexOfClientPhone)) {
          _result.clientPhone = null;
        } else {
          _result.clientPhone = _cursor.getString(_cursorIndexOfClientPhone);
        }
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _result.clientAddress = null;
        } else {
          _result.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _result.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _result.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _result.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _result.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _result.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _result.paymentMethod = null;
        } else {
          _result.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _result.amountReceivedCents = _cursor.getLong(_cursorIndexOfAmountReceivedCents);
        _result.changeCents = _cursor.getLong(_cursorIndexOfChangeCents);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.annulledAt = _cursor.getLong(_cursorIndexOfAnnulledAt);
        if (_cursor.isNull(_cursorIndexOfAnnulReason)) {
          _result.annulReason = null;
        } else {
          _result.annulReason = _cursor.getString(_cursorIndexOfAnnulReason);
        }
        if (_cursor.isNull(_cursorIndexOfAnnulledBy)) {
          _result.annulledBy = null;
        } else {
          _result.annulledBy = _cursor.getString(_cursorIndexOfAnnulledBy);
        }
        _result.sellerId = _cursor.getLong(_cursorIndexOfSellerId);
        if (_cursor.isNull(_cursorIndexOfSellerName)) {
          _result.sellerName = null;
        } else {
          _result.sellerName = _cursor.getString(_cursorIndexOfSellerName);
        }
        _result.sriStatus = _cursor.getInt(_cursorIndexOfSriStatus);
        if (_cursor.isNull(_cursorIndexOfSriAccessKey)) {
          _result.sriAccessKey = null;
        } else {
          _result.sriAccessKey = _cursor.getString(_cursorIndexOfSriAccessKey);
        }
        if (_cursor.isNull(_cursorIndexOfSriSeries)) {
          _result.sriSeries = null;
        } else {
          _result.sriSeries = _cursor.getString(_cursorIndexOfSriSeries);
        }
        _result.sriSequential = _cursor.getInt(_cursorIndexOfSriSequential);
        _result.sriEnvironment = _cursor.getInt(_cursorIndexOfSriEnvironment);
        _result.sriAuthorizedAt = _cursor.getLong(_cursorIndexOfSriAuthorizedAt);
        if (_cursor.isNull(_cursorIndexOfSriMessage)) {
          _result.sriMessage = null;
        } else {
          _result.sriMessage = _cursor.getString(_cursorIndexOfSriMessage);
        }
        _result.sriAttempts = _cursor.getInt(_cursorIndexOfSriAttempts);
        _result.tipCents = _cursor.getLong(_cursorIndexOfTipCents);
        if (_cursor.isNull(_cursorIndexOfOrderSyncId)) {
          _result.orderSyncId = null;
        } else {
          _result.orderSyncId = _cursor.getString(_cursorIndexOfOrderSyncId);
        }
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _result.originDevice = null;
        } else {
          _result.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSeries)) {
          _result.deviceSeries = null;
        } else {
          _result.deviceSeries = _cursor.getString(_cursorIndexOfDeviceSeries);
        }
        if (_cursor.isNull(_cursorIndexOfSyncId)) {
          _result.syncId = null;
        } else {
          _result.syncId = _cursor.getString(_cursorIndexOfSyncId);
        }
        _result.syncUpdatedAt = _cursor.getLong(_cursorIndexOfSyncUpdatedAt);
        _result.syncDirty = _cursor.getInt(_cursorIndexOfSyncDirty);
      } else {
        // Null covers an unknown id, another user's id, and a null userEmail.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // LiveData count of the user's status 0 invoices whose sriStatus is 1, 2, 4 or 5; rows at
  // sriStatus 0 or 3 are not counted. It re-runs on every change to invoices, so an updateSri that
  // moves a row out of that set lowers the count.
  @Override
  public LiveData<Integer> observeSriUnauthorized(final String userEmail) {
    // Annulled invoices are left out by status = 0, whatever their sriStatus.
    final String _sql = "SELECT COUNT(*) FROM invoices WHERE userEmail = ? AND status = 0 AND sriStatus IN (1, 2, 4, 5)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Watches invoices only; updateSri and annulInvoice both write there and so trigger re-runs.
    return __db.getInvalidationTracker().createLiveData(new String[]{"invoices"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always gives one row, holding 0 when nothing matches.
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

  // Counts every invoice row of the user, annulled ones included, on the calling thread. A null
  // userEmail gives 0.
  @Override
  public int countInvoices(final String userEmail) {
    // No status or SRI filter, so this is the total number of stored rows for the user.
    final String _sql = "SELECT COUNT(*) FROM invoices WHERE userEmail = ?";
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
      final int _result;
      // The count row is always present; the else branch is only a guard.
      if (_cursor.moveToFirst()) {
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

  // Counts the user's invoices with sriStatus 3 in the given environment. This is a one-time read,
  // and unlike observeSriUnauthorized it does not leave out annulled rows.
  @Override
  public int countSriAuthorized(final String userEmail, final int environment) {
    // sriEnvironment must equal the bound integer, so counts for different environments stay
    // apart.
    final String _sql = "SELECT COUNT(*) FROM invoices WHERE userEmail = ? AND sriStatus = 3 AND sriEnvironment = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // environment is bound as a long, to match the integer column.
    _statement.bindLong(_argIndex, environment);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  // Returns the sriMessage of the highest-id invoice of the user whose sriStatus is 4 or 5 and
  // whose message is not NULL. A null result means no such row exists.
  @Override
  public String lastSriRejection(final String userEmail) {
    // ORDER BY id DESC with LIMIT 1 picks the most recently inserted match, since ids are compared
    // and not createdAt.
    final String _sql = "SELECT sriMessage FROM invoices WHERE userEmail = ? AND sriStatus IN (4, 5) AND sriMessage IS NOT NULL ORDER BY id DESC LIMIT 1";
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
      final String _result;
      // An empty cursor means no matching row, and the else branch returns null.
      if (_cursor.moveToFirst()) {
        // The SQL already excludes NULL messages, so a returned row holds text.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        // No matching row maps to null rather than an empty string.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the highest sequential stored for the user under one deviceSeries, across all statuses
  // and SRI states.
  @Override
  public int getMaxSequential(final String userEmail, final String series) {
    // Filters by deviceSeries, not sriSeries. Sequential values 3 and 9 in the series give 9. A
    // series without invoices, or a null series, gives 0 through COALESCE.
    final String _sql = "SELECT COALESCE(MAX(sequential), 0) FROM invoices WHERE userEmail = ? AND deviceSeries = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (series == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, series);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The aggregate returns one row, and getInt reads the maximum from its only column.
      if (_cursor.moveToFirst()) {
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

  // Every column maps to a primitive, a boxed number, a String, or a boolean stored as an integer,
  // so this DAO declares no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list means Room supplies no converter instances to this DAO.
    return Collections.emptyList();
  }
}
