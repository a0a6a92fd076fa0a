/*
 * Stores and reads credit notes and their line items in the SQLite tables credit_notes and
 * credit_note_items through a RoomDatabase, implementing CreditNoteDao. Writes go through two
 * insertion adapters and one shared UPDATE statement built in the constructor, and each write runs
 * in its own transaction, so a failure rolls back that call's changes. Reads bind their arguments
 * into pooled RoomSQLiteQuery objects, map each cursor row field by field into CreditNoteEntity or
 * CreditNoteItemEntity, and close the cursor and release the query in finally blocks. Items link
 * to a note only through creditNoteId, so the note is inserted first and its returned id is copied
 * into each item before insertItems. Most queries are scoped by userEmail, and one count is
 * exposed as LiveData that refreshes when credit_notes changes.
 */
package com.example.fredtechsystem.database;

import android.database.Cursor;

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
 * All fields are final and set once in the constructor, and no method keeps state between calls.
 * Calls share only the database and the three statement helpers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CreditNoteDao_Impl implements CreditNoteDao {
  // Database that every query and transaction runs against. It also supplies the invalidation
  // tracker that drives observeUnauthorized.
  private final RoomDatabase __db;

  // Supplies and binds the INSERT for credit_notes. insert uses it to get back the row id of the
  // new note.
  private final EntityInsertionAdapter<CreditNoteEntity> __insertionAdapterOfCreditNoteEntity;

  // Supplies and binds the INSERT for credit_note_items. insertItems passes it a whole list inside
  // one transaction.
  private final EntityInsertionAdapter<CreditNoteItemEntity> __insertionAdapterOfCreditNoteItemEntity;

  // Holds one compiled UPDATE that updateSri reuses. Each call acquires it and must release it
  // afterwards so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSri;

  // Only builds the statement helpers. No SQL is compiled or run here; each statement is compiled
  // when an adapter or the shared statement is first acquired.
  public CreditNoteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies only the SQL text and the binding. EntityInsertionAdapter
    // handles statement reuse and execution.
    this.__insertionAdapterOfCreditNoteEntity = new EntityInsertionAdapter<CreditNoteEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR ABORT makes a constraint violation, such as a duplicate id, fail with an
        // exception instead of replacing the row. nullif(?, 0) turns an unset id of 0 into NULL so
        // the database assigns the key. For example, an entity with id 0 gets a new key, while id
        // 17 is stored as 17. The 32 columns must stay in the same order as the bind indexes
        // below.
        return "INSERT OR ABORT INTO `credit_notes` (`id`,`userEmail`,`invoiceId`,`invoiceNumber`,`invoiceDate`,`paymentMethod`,`createdAt`,`reason`,`clientIdType`,`clientDocument`,`clientName`,`clientEmail`,`clientAddress`,`subtotal0Cents`,`subtotalTaxedCents`,`ivaCents`,`totalCents`,`returnedStock`,`createdBy`,`sriStatus`,`sriAccessKey`,`sriSeries`,`sriSequential`,`sriEnvironment`,`sriAuthorizedAt`,`sriMessage`,`sriAttempts`,`originDevice`,`invoiceSyncId`,`syncId`,`syncUpdatedAt`,`syncDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CreditNoteEntity value) {
        // Index 1 is the placeholder inside nullif. The other indexes follow the column list one
        // to one.
        stmt.bindLong(1, value.id);
        // A null String is bound as SQL NULL because bindString does not accept null. Every
        // nullable text field below follows this pattern.
        if (value.userEmail == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userEmail);
        }
        // invoiceId is a plain long, so it is always bound. Unlike id, a 0 here is stored as 0,
        // not NULL.
        stmt.bindLong(3, value.invoiceId);
        if (value.invoiceNumber == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.invoiceNumber);
        }
        stmt.bindLong(5, value.invoiceDate);
        if (value.paymentMethod == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.paymentMethod);
        }
        stmt.bindLong(7, value.createdAt);
        if (value.reason == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.reason);
        }
        if (value.clientIdType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.clientIdType);
        }
        if (value.clientDocument == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.clientDocument);
        }
        if (value.clientName == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.clientName);
        }
        if (value.clientEmail == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.clientEmail);
        }
        if (value.clientAddress == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.clientAddress);
        }
        stmt.bindLong(14, value.subtotal0Cents);
        stmt.bindLong(15, value.subtotalTaxedCents);
        stmt.bindLong(16, value.ivaCents);
        stmt.bindLong(17, value.totalCents);
        // The boolean is stored as 1 or 0. The readers turn any nonzero value back into true.
        final int _tmp = value.returnedStock ? 1 : 0;
        stmt.bindLong(18, _tmp);
        if (value.createdBy == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.createdBy);
        }
        // Numeric fields are all bound with bindLong. Int fields widen to long without loss.
        stmt.bindLong(20, value.sriStatus);
        if (value.sriAccessKey == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.sriAccessKey);
        }
        if (value.sriSeries == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.sriSeries);
        }
        // sriSequential and sriEnvironment are always bound as numbers. getMaxSequential later
        // filters on sriEnvironment and takes the maximum of sriSequential.
        stmt.bindLong(23, value.sriSequential);
        stmt.bindLong(24, value.sriEnvironment);
        stmt.bindLong(25, value.sriAuthorizedAt);
        if (value.sriMessage == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.sriMessage);
        }
        // sriAttempts is stored as the entity holds it at insert time. After that, updateSri only
        // adds to the stored value.
        stmt.bindLong(27, value.sriAttempts);
        if (value.originDevice == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.originDevice);
        }
        if (value.invoiceSyncId == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.invoiceSyncId);
        }
        if (value.syncId == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.syncId);
        }
        // No statement in this class updates syncUpdatedAt or syncDirty, so they change only
        // through what insert writes.
        stmt.bindLong(31, value.syncUpdatedAt);
        stmt.bindLong(32, value.syncDirty);
      }
    };
    // Each CreditNoteItemEntity field maps to one column of credit_note_items in list order. The
    // 14 placeholders and bind indexes must stay aligned, and an id of 0 again becomes NULL
    // through nullif.
    this.__insertionAdapterOfCreditNoteItemEntity = new EntityInsertionAdapter<CreditNoteItemEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `credit_note_items` (`id`,`creditNoteId`,`invoiceItemId`,`productId`,`productCode`,`productName`,`quantity`,`unitPriceMicros`,`ivaRate`,`discountCents`,`subtotalCents`,`ivaCents`,`totalCents`,`invoiceItemLine`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CreditNoteItemEntity value) {
        stmt.bindLong(1, value.id);
        // creditNoteId is written as given. It must hold the id that insert returned for the
        // parent note, because getItems and getReturnedItems find items only through this value.
        stmt.bindLong(2, value.creditNoteId);
        stmt.bindLong(3, value.invoiceItemId);
        stmt.bindLong(4, value.productId);
        if (value.productCode == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.productCode);
        }
        if (value.productName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.productName);
        }
        stmt.bindLong(7, value.quantity);
        // unitPriceMicros and the amounts ending in Cents are bound as integers, so no
        // floating-point values are written to the table.
        stmt.bindLong(8, value.unitPriceMicros);
        stmt.bindLong(9, value.ivaRate);
        stmt.bindLong(10, value.discountCents);
        stmt.bindLong(11, value.subtotalCents);
        stmt.bindLong(12, value.ivaCents);
        stmt.bindLong(13, value.totalCents);
        stmt.bindLong(14, value.invoiceItemLine);
      }
    };
    this.__preparedStmtOfUpdateSri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Attempts are added in SQL rather than set, so no prior read of the row is needed. With
        // sriAttempts at 2 and addAttempt 1, the row ends at 3; addAttempt 0 leaves the count
        // unchanged. The other four columns are overwritten with whatever is bound, including
        // NULL. Only id selects the row, and userEmail is not checked.
        final String _query = "UPDATE credit_notes SET sriStatus = ?, sriAccessKey = ?, sriMessage = ?, sriAuthorizedAt = ?, sriAttempts = sriAttempts + ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts one note and returns the row id from insertAndReturnId. That id is what the caller
  // copies into each item's creditNoteId before insertItems.
  @Override
  public long insert(final CreditNoteEntity note) {
    // Throws if called from a context inherited from a suspending Room transaction while not
    // inside that transaction. This blocking call is refused there instead of deadlocking.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfCreditNoteEntity.insertAndReturnId(note);
      // Success is marked only after the insert returns. If the insert throws, the transaction
      // stays unmarked, endTransaction in finally rolls it back, and the exception reaches the
      // caller.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts every item in one transaction. If any row violates a constraint,
  // setTransactionSuccessful is never reached and all items from this call are rolled back
  // together. An empty list inserts nothing and commits an empty transaction. The parent note is
  // not touched here.
  @Override
  public void insertItems(final List<CreditNoteItemEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter loops over the list and reuses one compiled statement for every row.
      __insertionAdapterOfCreditNoteItemEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces sriStatus, sriAccessKey, sriMessage and sriAuthorizedAt on one note and adds
  // addAttempt to sriAttempts. Binding happens before the transaction opens. If no row has the
  // given id, nothing changes and no error is raised, because the affected-row count from
  // executeUpdateDelete is not used.
  @Override
  public void updateSri(final long id, final int status, final String accessKey, final String message,
      final long authorizedAt, final int addAttempt) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the shared compiled statement when it is free, or a new one if another call
    // holds it. The outer finally returns it with release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSri.acquire();
    int _argIndex = 1;
    // status is written as given. It decides whether the note falls into the 1 or 2 set that
    // getSriQueue lists and the 1, 2, 4 or 5 set that observeUnauthorized counts.
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    // A null accessKey or message sets the column to NULL rather than keeping the old value.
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
    // authorizedAt always overwrites the stored value, so passing 0 replaces an earlier time with
    // 0.
    _stmt.bindLong(_argIndex, authorizedAt);
    _argIndex = 5;
    // Index 5 feeds the sriAttempts + ? term, so this value is a change to the count, not a new
    // total.
    _stmt.bindLong(_argIndex, addAttempt);
    _argIndex = 6;
    // id is bound last because WHERE id = ? holds the sixth placeholder.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        // Room checks for table changes when the outermost transaction ends. Observers of
        // credit_notes, such as the LiveData from observeUnauthorized, are notified after this
        // commit.
        __db.endTransaction();
      }
    } finally {
      // release runs even when beginTransaction or the update throws, so the statement is always
      // returned for the next updateSri call.
      __preparedStmtOfUpdateSri.release(_stmt);
    }
  }

  // Returns all notes for one invoice and user in ascending id order, or an empty list when none
  // match. The filter is userEmail = ?, so a null userEmail binds NULL, which equals nothing in
  // SQL. That case also gives an empty list, not the notes that have no user.
  @Override
  public List<CreditNoteEntity> getForInvoice(final long invoiceId, final String userEmail) {
    final String _sql = "SELECT * FROM credit_notes WHERE invoiceId = ? AND userEmail = ? ORDER BY id";
    // Takes a query object for two arguments from Room's shared pool. The finally block releases
    // it back to the pool for reuse.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are bound in placeholder order: invoiceId first, then userEmail.
    _statement.bindLong(_argIndex, invoiceId);
    _argIndex = 2;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    __db.assertNotSuspendingTransaction();
    // DBUtil.query runs the query. false means the cursor is not copied into memory, so rows are
    // read straight from it and it stays open until the loop ends.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per call, so the mapping does not depend on
      // the table's column order. A missing column makes getColumnIndexOrThrow throw before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
      final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfReturnedStock = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedStock");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // getCount presizes the list. The loop then adds one entity per row in cursor order, which
      // here is id order.
      final List<CreditNoteEntity> _result = new ArrayList<CreditNoteEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CreditNoteEntity _item;
        _item = new CreditNoteEntity();
        // Numeric and boolean fields are read with no null check. Each String column is checked
        // with isNull so SQL NULL becomes Java null.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
          _item.invoiceNumber = null;
        } else {
          _item.invoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
        }
        _item.invoiceDate = _cursor.getLong(_cursorIndexOfInvoiceDate);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _item.paymentMethod = null;
        } else {
          _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _item.reason = null;
        } else {
          _item.reason = _cursor.getString(_cursorIndexOfReason);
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
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _item.clientAddress = null;
        } else {
          _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReturnedStock);
        // Any nonzero stored value maps to true, matching the 1 or 0 that the insert adapter
        // writes. For example, a stored 2 would also read as true.
        _item.returnedStock = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _item.createdBy = null;
        } else {
          _item.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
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
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _item.originDevice = null;
        } else {
          _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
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
      // The list is a new ArrayList built on this call, so the caller can change it without
      // affecting stored rows.
      return _result;
    } finally {
      // Both cleanups sit in finally, so a failed column lookup or read still closes the cursor
      // and releases the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the note with this id only if it belongs to userEmail. An unknown id, a note owned by
  // another user and a null userEmail all give null. LIMIT 1 stops after the first row.
  @Override
  public CreditNoteEntity getById(final long id, final String userEmail) {
    final String _sql = "SELECT * FROM credit_notes WHERE id = ? AND userEmail = ? LIMIT 1";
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
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
      final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfReturnedStock = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedStock");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      final CreditNoteEntity _result;
      // moveToFirst is false on an empty result. That takes the else branch and returns null
      // rather than an empty entity.
      if (_cursor.moveToFirst()) {
        _result = new CreditNoteEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _result.userEmail = null;
        } else {
          _result.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _result.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
          _result.invoiceNumber = null;
        } else {
          _result.invoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
        }
        _result.invoiceDate = _cursor.getLong(_cursorIndexOfInvoiceDate);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _result.paymentMethod = null;
        } else {
          _result.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _result.reason = null;
        } else {
          _result.reason = _cursor.getString(_cursorIndexOfReason);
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
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _result.clientAddress = null;
        } else {
          _result.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _result.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _result.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _result.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _result.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReturnedStock);
        _result.returnedStock = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _result.createdBy = null;
        } else {
          _result.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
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
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _result.originDevice = null;
        } else {
          _result.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
        }
        if (_cursor.isNull(_cursorIndexOfInvoiceSyncId)) {
          _result.invoiceSyncId = null;
        } else {
          _result.invoiceSyncId = _cursor.getString(_cursorIndexOfInvoiceSyncId);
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
      _statement.release();
    }
  }

  // Lists the items stored under one credit note id in id order, or an empty list if there are
  // none. Unlike getById, no userEmail filter is applied here, so this method does no ownership
  // check.
  @Override
  public List<CreditNoteItemEntity> getItems(final long creditNoteId) {
    final String _sql = "SELECT * FROM credit_note_items WHERE creditNoteId = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, creditNoteId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Item rows map the same way as notes: column names resolve to indexes once, and each row
      // then becomes one CreditNoteItemEntity with null checks only on the two text columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreditNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "creditNoteId");
      final int _cursorIndexOfInvoiceItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceItemId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductCode = CursorUtil.getColumnIndexOrThrow(_cursor, "productCode");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceMicros");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfInvoiceItemLine = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceItemLine");
      final List<CreditNoteItemEntity> _result = new ArrayList<CreditNoteItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CreditNoteItemEntity _item;
        _item = new CreditNoteItemEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.creditNoteId = _cursor.getLong(_cursorIndexOfCreditNoteId);
        _item.invoiceItemId = _cursor.getLong(_cursorIndexOfInvoiceItemId);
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
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.unitPriceMicros = _cursor.getLong(_cursorIndexOfUnitPriceMicros);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        _item.subtotalCents = _cursor.getLong(_cursorIndexOfSubtotalCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _item.invoiceItemLine = _cursor.getInt(_cursorIndexOfInvoiceItemLine);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Gathers every item from every credit note this user holds against one invoice, by joining each
  // item to its parent note on creditNoteId. Items whose creditNoteId matches no such note are
  // dropped by the inner join. There is no ORDER BY, so row order is whatever SQLite returns and
  // is not fixed. A null userEmail matches nothing and gives an empty list.
  @Override
  public List<CreditNoteItemEntity> getReturnedItems(final long invoiceId, final String userEmail) {
    // Selecting i.* keeps only item columns, so the cursor has the same column names as getItems
    // and the same mapping by name works. The note's own id column is not part of the result, so
    // it cannot clash with the item id.
    final String _sql = "SELECT i.* FROM credit_note_items i INNER JOIN credit_notes n ON n.id = i.creditNoteId WHERE n.invoiceId = ? AND n.userEmail = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, invoiceId);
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
      final int _cursorIndexOfCreditNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "creditNoteId");
      final int _cursorIndexOfInvoiceItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceItemId");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final int _cursorIndexOfProductCode = CursorUtil.getColumnIndexOrThrow(_cursor, "productCode");
      final int _cursorIndexOfProductName = CursorUtil.getColumnIndexOrThrow(_cursor, "productName");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfUnitPriceMicros = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPriceMicros");
      final int _cursorIndexOfIvaRate = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaRate");
      final int _cursorIndexOfDiscountCents = CursorUtil.getColumnIndexOrThrow(_cursor, "discountCents");
      final int _cursorIndexOfSubtotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfInvoiceItemLine = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceItemLine");
      final List<CreditNoteItemEntity> _result = new ArrayList<CreditNoteItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CreditNoteItemEntity _item;
        _item = new CreditNoteItemEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.creditNoteId = _cursor.getLong(_cursorIndexOfCreditNoteId);
        _item.invoiceItemId = _cursor.getLong(_cursorIndexOfInvoiceItemId);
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
        _item.quantity = _cursor.getInt(_cursorIndexOfQuantity);
        _item.unitPriceMicros = _cursor.getLong(_cursorIndexOfUnitPriceMicros);
        _item.ivaRate = _cursor.getInt(_cursorIndexOfIvaRate);
        _item.discountCents = _cursor.getLong(_cursorIndexOfDiscountCents);
        _item.subtotalCents = _cursor.getLong(_cursorIndexOfSubtotalCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        _item.invoiceItemLine = _cursor.getInt(_cursorIndexOfInvoiceItemLine);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the highest sriSequential this user has in one series and environment, or 0 when there
  // is none. MAX over no rows is NULL, and COALESCE turns that into 0, so the first note in a new
  // series sees 0. With stored values 5 and 9 in the series, it returns 9. A null userEmail or
  // series matches no rows and also gives 0.
  @Override
  public int getMaxSequential(final String userEmail, final String series, final int environment) {
    final String _sql = "SELECT COALESCE(MAX(sriSequential), 0) FROM credit_notes WHERE userEmail = ? AND sriSeries = ? AND sriEnvironment = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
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
    _argIndex = 3;
    _statement.bindLong(_argIndex, environment);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An aggregate query returns exactly one row, and COALESCE keeps its value from being NULL.
      // The else branch is reached only if the cursor comes back empty.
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

  // Lists this user's notes whose sriStatus is 1 or 2, lowest id first, limited to notes with no
  // originDevice or one equal to device. With device "A", notes from "A" and from no device are
  // included, but notes from "B" are not. When device is null, the equality test is never true, so
  // only notes with a NULL originDevice come back.
  @Override
  public List<CreditNoteEntity> getSriQueue(final String userEmail, final String device) {
    final String _sql = "SELECT * FROM credit_notes WHERE userEmail = ? AND sriStatus IN (1, 2) AND (originDevice IS NULL OR originDevice = ?) ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    if (device == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, device);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
      final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfReturnedStock = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedStock");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // Rows are mapped exactly as in getForInvoice. A change to CreditNoteEntity's columns must
      // be repeated in all four note readers and in the insert binding.
      final List<CreditNoteEntity> _result = new ArrayList<CreditNoteEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CreditNoteEntity _item;
        _item = new CreditNoteEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
          _item.invoiceNumber = null;
        } else {
          _item.invoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
        }
        _item.invoiceDate = _cursor.getLong(_cursorIndexOfInvoiceDate);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _item.paymentMethod = null;
        } else {
          _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _item.reason = null;
        } else {
          _item.reason = _cursor.getString(_cursorIndexOfReason);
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
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _item.clientAddress = null;
        } else {
          _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReturnedStock);
        _item.returnedStock = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _item.createdBy = null;
        } else {
          _item.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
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
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _item.originDevice = null;
        } else {
          _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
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
      _statement.release();
    }
  }

  // Returns a LiveData with the number of this user's notes whose sriStatus is 1, 2, 4 or 5. The
  // query does not run here. The Callable runs on Room's query executor when the LiveData becomes
  // active, and again whenever the invalidation tracker reports a change to credit_notes, so an
  // insert or updateSri refreshes the count.
  @Override
  public LiveData<Integer> observeUnauthorized(final String userEmail) {
    final String _sql = "SELECT COUNT(*) FROM credit_notes WHERE userEmail = ? AND sriStatus IN (1, 2, 4, 5)";
    // The statement is bound once, when the LiveData is created. The LiveData keeps counting for
    // the userEmail given to this call; another user needs a new call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // The table array names what to watch. false means the Callable does not run inside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"credit_notes"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Each run opens and closes its own cursor but reuses the same bound _statement. That is
        // why the statement is not released after each run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns one row with a number, so a user with no matching notes reads 0. The
          // null branches apply only if that row or value were missing.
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

      // The statement is released only when the Callable is garbage collected, because the
      // LiveData can run the query again at any time while it is alive.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the user's notes created from fromMillis inclusive up to toMillis exclusive, ordered
  // by createdAt. With fromMillis 1000 and toMillis 2000, notes at 1000 and 1999 are included and
  // a note at 2000 is not. Ranges that share a bound therefore count each note once. If toMillis
  // is not greater than fromMillis, the list is empty. Notes with the same createdAt have no fixed
  // order among themselves.
  @Override
  public List<CreditNoteEntity> getBetween(final String userEmail, final long fromMillis, final long toMillis) {
    final String _sql = "SELECT * FROM credit_notes WHERE userEmail = ? AND createdAt >= ? AND createdAt < ? ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    _argIndex = 2;
    // The lower bound is bound to the >= placeholder and the upper bound to the < placeholder, so
    // swapping the two arguments returns nothing.
    _statement.bindLong(_argIndex, fromMillis);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMillis);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
      final int _cursorIndexOfInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceId");
      final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
      final int _cursorIndexOfInvoiceDate = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceDate");
      final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      final int _cursorIndexOfClientIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "clientIdType");
      final int _cursorIndexOfClientDocument = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDocument");
      final int _cursorIndexOfClientName = CursorUtil.getColumnIndexOrThrow(_cursor, "clientName");
      final int _cursorIndexOfClientEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEmail");
      final int _cursorIndexOfClientAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "clientAddress");
      final int _cursorIndexOfSubtotal0Cents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal0Cents");
      final int _cursorIndexOfSubtotalTaxedCents = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotalTaxedCents");
      final int _cursorIndexOfIvaCents = CursorUtil.getColumnIndexOrThrow(_cursor, "ivaCents");
      final int _cursorIndexOfTotalCents = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCents");
      final int _cursorIndexOfReturnedStock = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedStock");
      final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
      final int _cursorIndexOfSriStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sriStatus");
      final int _cursorIndexOfSriAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAccessKey");
      final int _cursorIndexOfSriSeries = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSeries");
      final int _cursorIndexOfSriSequential = CursorUtil.getColumnIndexOrThrow(_cursor, "sriSequential");
      final int _cursorIndexOfSriEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "sriEnvironment");
      final int _cursorIndexOfSriAuthorizedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAuthorizedAt");
      final int _cursorIndexOfSriMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "sriMessage");
      final int _cursorIndexOfSriAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "sriAttempts");
      final int _cursorIndexOfOriginDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "originDevice");
      final int _cursorIndexOfInvoiceSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceSyncId");
      final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
      final int _cursorIndexOfSyncUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncUpdatedAt");
      final int _cursorIndexOfSyncDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDirty");
      // Rows arrive already sorted by createdAt, and the list keeps that order while each row is
      // mapped as in the other note readers.
      final List<CreditNoteEntity> _result = new ArrayList<CreditNoteEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CreditNoteEntity _item;
        _item = new CreditNoteEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserEmail)) {
          _item.userEmail = null;
        } else {
          _item.userEmail = _cursor.getString(_cursorIndexOfUserEmail);
        }
        _item.invoiceId = _cursor.getLong(_cursorIndexOfInvoiceId);
        if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
          _item.invoiceNumber = null;
        } else {
          _item.invoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
        }
        _item.invoiceDate = _cursor.getLong(_cursorIndexOfInvoiceDate);
        if (_cursor.isNull(_cursorIndexOfPaymentMethod)) {
          _item.paymentMethod = null;
        } else {
          _item.paymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
        }
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        if (_cursor.isNull(_cursorIndexOfReason)) {
          _item.reason = null;
        } else {
          _item.reason = _cursor.getString(_cursorIndexOfReason);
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
        if (_cursor.isNull(_cursorIndexOfClientAddress)) {
          _item.clientAddress = null;
        } else {
          _item.clientAddress = _cursor.getString(_cursorIndexOfClientAddress);
        }
        _item.subtotal0Cents = _cursor.getLong(_cursorIndexOfSubtotal0Cents);
        _item.subtotalTaxedCents = _cursor.getLong(_cursorIndexOfSubtotalTaxedCents);
        _item.ivaCents = _cursor.getLong(_cursorIndexOfIvaCents);
        _item.totalCents = _cursor.getLong(_cursorIndexOfTotalCents);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfReturnedStock);
        _item.returnedStock = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
          _item.createdBy = null;
        } else {
          _item.createdBy = _cursor.getString(_cursorIndexOfCreatedBy);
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
        if (_cursor.isNull(_cursorIndexOfOriginDevice)) {
          _item.originDevice = null;
        } else {
          _item.originDevice = _cursor.getString(_cursorIndexOfOriginDevice);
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
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converters. Every field is bound and read directly as a
  // String, a number or a boolean stored as an integer. Collections.emptyList returns an immutable
  // shared list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
