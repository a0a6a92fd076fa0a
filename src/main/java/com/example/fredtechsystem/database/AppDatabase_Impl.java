/*
 * Room's concrete database class. It builds the SQLite open helper, creates or checks the eleven
 * tables of schema version 29, tracks writes to those tables for observed queries, deletes all
 * data on request, and hands out one lazily created instance of each DAO. When the file opens,
 * RoomOpenHelper compares the identity hash stored in room_master_table with the hash given to its
 * constructor. A new file gets createAllTables, and after migrations onValidateSchema reads every
 * table back and fails on any difference. The CREATE statements, the TableInfo expectations and
 * the table lists in dropAllTables, createInvalidationTracker and clearAllTables name the same
 * eleven tables and must change together.
 */
package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Room implementation of {@link AppDatabase}: the version 29 schema as the migrations leave it. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unsynchronized first read in invoiceDao() sees either null or a fully
  // constructed DAO, never a half-built one.
  private volatile InvoiceDao _invoiceDao;

  // Null until productDao() first runs; it then holds the same instance for the life of this
  // database object.
  private volatile ProductDao _productDao;

  // Filled once, on the first call to customerDao().
  private volatile CustomerDao _customerDao;

  // Filled once, on the first call to restaurantDao().
  private volatile RestaurantDao _restaurantDao;

  // Filled on the first noteDao() call; NotesUi reaches it through
  // AppDatabase.getDatabase(...).noteDao().
  private volatile NoteDao _noteDao;

  // Filled once, on the first call to stockMovementDao().
  private volatile StockMovementDao _stockMovementDao;

  // Filled once, on the first call to staffDao().
  private volatile StaffDao _staffDao;

  // Filled once, on the first call to creditNoteDao().
  private volatile CreditNoteDao _creditNoteDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 29 is the version handed to SQLite. A file at a lower version goes through the configured
    // migrations before its schema is checked.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(29) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The DEFAULT clauses matter beyond new rows: the validation below compares default values
        // too. A migration that adds one of these columns must use the same default text, for
        // example DEFAULT '' for deviceSeries. AUTOINCREMENT keeps ids rising and never reuses
        // them after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `invoices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT, `sequential` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `customerId` INTEGER, `clientIdType` TEXT, `clientDocument` TEXT, `clientName` TEXT, `clientEmail` TEXT, `clientPhone` TEXT, `clientAddress` TEXT, `subtotal0Cents` INTEGER NOT NULL, `subtotalTaxedCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL DEFAULT 0, `paymentMethod` TEXT, `amountReceivedCents` INTEGER NOT NULL DEFAULT 0, `changeCents` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0, `annulledAt` INTEGER NOT NULL DEFAULT 0, `annulReason` TEXT, `annulledBy` TEXT, `sellerId` INTEGER NOT NULL DEFAULT 0, `sellerName` TEXT, `sriStatus` INTEGER NOT NULL DEFAULT 0, `sriAccessKey` TEXT, `sriSeries` TEXT, `sriSequential` INTEGER NOT NULL DEFAULT 0, `sriEnvironment` INTEGER NOT NULL DEFAULT 0, `sriAuthorizedAt` INTEGER NOT NULL DEFAULT 0, `sriMessage` TEXT, `sriAttempts` INTEGER NOT NULL DEFAULT 0, `tipCents` INTEGER NOT NULL DEFAULT 0, `orderSyncId` TEXT, `originDevice` TEXT, `deviceSeries` TEXT NOT NULL DEFAULT '', `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        // Two invoices of the same account and device series cannot share a sequential number;
        // such an insert fails with a constraint error. SQLite treats NULLs as distinct in unique
        // indexes, so rows whose userEmail is null are not checked against each other.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_invoices_userEmail_deviceSeries_sequential` ON `invoices` (`userEmail`, `deviceSeries`, `sequential`)");
        // A syncId can appear at most once, while any number of rows may leave it null; the same
        // rule holds for every syncId index below.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_invoices_syncId` ON `invoices` (`syncId`)");
        // Only the primary key is indexed, and the validation below expects no index for this
        // table either.
        db.execSQL("CREATE TABLE IF NOT EXISTS `invoice_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `invoiceId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `productCode` TEXT, `productName` TEXT, `quantity` INTEGER NOT NULL, `unitPriceCents` INTEGER NOT NULL, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `unitPriceMicros` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL, `unitCostCents` INTEGER NOT NULL DEFAULT 0, `grossSubtotalCents` INTEGER NOT NULL DEFAULT 0, `discountCents` INTEGER NOT NULL DEFAULT 0, `discountType` INTEGER NOT NULL DEFAULT 0, `discountValue` INTEGER NOT NULL DEFAULT 0, `subtotalCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL DEFAULT 0)");
        // price and stock have no default and must be supplied on insert; cost, minimum stock and
        // the flags fall back to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT, `code` TEXT, `photoUri` TEXT, `category` TEXT, `name` TEXT, `description` TEXT, `priceCents` INTEGER NOT NULL, `costCents` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `unit` TEXT, `optionsSpec` TEXT, `recipeSpec` TEXT, `stock` INTEGER NOT NULL, `minStock` INTEGER NOT NULL DEFAULT 0, `isService` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_products_syncId` ON `products` (`syncId`)");
        // Apart from id and the sync fields, every customer column may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT, `idType` TEXT, `document` TEXT, `name` TEXT, `email` TEXT, `phone` TEXT, `address` TEXT, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_customers_syncId` ON `customers` (`syncId`)");
        // Unlike invoices, products and customers, userEmail is NOT NULL here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `restaurant_orders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `tableNumber` INTEGER NOT NULL DEFAULT 0, `label` TEXT, `guests` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `openedAt` INTEGER NOT NULL DEFAULT 0, `closedAt` INTEGER NOT NULL DEFAULT 0, `splitParts` INTEGER NOT NULL DEFAULT 0, `paidParts` INTEGER NOT NULL DEFAULT 0, `paidCents` INTEGER NOT NULL DEFAULT 0, `tipCents` INTEGER NOT NULL DEFAULT 0, `stockDone` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        // Non-unique index on (userEmail, status); since userEmail is its leftmost column, SQLite
        // can also use it for lookups by account alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_restaurant_orders_userEmail_status` ON `restaurant_orders` (`userEmail`, `status`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_restaurant_orders_syncId` ON `restaurant_orders` (`syncId`)");
        // Items point to their order through the orderSyncId text rather than the order's integer
        // id. Their userEmail, orderSyncId and productName must be present on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `order_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `orderSyncId` TEXT NOT NULL, `productSyncId` TEXT, `productId` INTEGER NOT NULL DEFAULT 0, `productName` TEXT NOT NULL, `options` TEXT, `note` TEXT, `quantity` INTEGER NOT NULL DEFAULT 1, `unitPriceCents` INTEGER NOT NULL DEFAULT 0, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL DEFAULT 0, `costCents` INTEGER NOT NULL DEFAULT 0, `kitchenStatus` INTEGER NOT NULL DEFAULT 0, `sentAt` INTEGER NOT NULL DEFAULT 0, `readyAt` INTEGER NOT NULL DEFAULT 0, `cancelled` INTEGER NOT NULL DEFAULT 0, `paid` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `createdAt` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        // Serves item lookups by account and order sync id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_items_userEmail_orderSyncId` ON `order_items` (`userEmail`, `orderSyncId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_order_items_syncId` ON `order_items` (`syncId`)");
        // text is NOT NULL, so inserting a note with null text fails; NotesUi rejects empty text
        // before it saves.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `text` TEXT NOT NULL, `color` INTEGER NOT NULL DEFAULT 0, `remindAt` INTEGER NOT NULL DEFAULT 0, `done` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL DEFAULT 0, `createdBy` TEXT, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        // Serves lookups of notes by account.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_userEmail` ON `notes` (`userEmail`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_syncId` ON `notes` (`syncId`)");
        // type, quantityDelta, stockAfter and unitCostCents have no default and must be set on
        // every insert; invoiceId may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stock_movements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `productId` INTEGER NOT NULL, `productName` TEXT NOT NULL, `type` INTEGER NOT NULL, `quantityDelta` INTEGER NOT NULL, `stockAfter` INTEGER NOT NULL, `unitCostCents` INTEGER NOT NULL, `note` TEXT, `invoiceId` INTEGER, `createdAt` INTEGER NOT NULL, `userName` TEXT, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0, `invoiceSyncId` TEXT)");
        // Non-unique; speeds up a product's movement history within an account.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_productId` ON `stock_movements` (`userEmail`, `productId`)");
        // Non-unique; speeds up movements of an account ordered or filtered by time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_createdAt` ON `stock_movements` (`userEmail`, `createdAt`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_stock_movements_syncId` ON `stock_movements` (`syncId`)");
        // pinHash and pinSalt are NOT NULL, so every staff row must carry both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `staff` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `name` TEXT NOT NULL, `role` INTEGER NOT NULL, `pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `canDiscount` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        // Serves lookups of staff by account.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_userEmail` ON `staff` (`userEmail`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_staff_syncId` ON `staff` (`syncId`)");
        // Unlike invoices, the sri* columns here are NOT NULL with no default, so every
        // credit-note insert must provide them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `credit_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `invoiceId` INTEGER NOT NULL, `invoiceNumber` TEXT NOT NULL, `invoiceDate` INTEGER NOT NULL, `paymentMethod` TEXT, `createdAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `clientIdType` TEXT NOT NULL, `clientDocument` TEXT NOT NULL, `clientName` TEXT NOT NULL, `clientEmail` TEXT, `clientAddress` TEXT, `subtotal0Cents` INTEGER NOT NULL, `subtotalTaxedCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `returnedStock` INTEGER NOT NULL, `createdBy` TEXT, `sriStatus` INTEGER NOT NULL, `sriAccessKey` TEXT, `sriSeries` TEXT, `sriSequential` INTEGER NOT NULL, `sriEnvironment` INTEGER NOT NULL, `sriAuthorizedAt` INTEGER NOT NULL, `sriMessage` TEXT, `sriAttempts` INTEGER NOT NULL, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0, `originDevice` TEXT, `invoiceSyncId` TEXT)");
        // Serves lookups of credit notes by account.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_notes_userEmail` ON `credit_notes` (`userEmail`)");
        // Serves lookups of the credit notes issued against one invoice.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_notes_invoiceId` ON `credit_notes` (`invoiceId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_credit_notes_syncId` ON `credit_notes` (`syncId`)");
        // invoiceItemLine defaults to -1 rather than 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `credit_note_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creditNoteId` INTEGER NOT NULL, `invoiceItemId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `productCode` TEXT, `productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitPriceMicros` INTEGER NOT NULL, `ivaRate` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL, `subtotalCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `invoiceItemLine` INTEGER NOT NULL DEFAULT -1)");
        // Serves lookups of a credit note's lines.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_note_items_creditNoteId` ON `credit_note_items` (`creditNoteId`)");
        // Creates Room's bookkeeping table, which holds the schema identity.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Stores the identity hash in the table's single fixed row; each later open reads it back
        // and compares it with the hash given to the RoomOpenHelper constructor below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6e4cfb619b07062bc6848fb32c6ef608')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when Room rebuilds the database from scratch: every table is dropped before the
        // callbacks are told.
        db.execSQL("DROP TABLE IF EXISTS `invoices`");
        db.execSQL("DROP TABLE IF EXISTS `invoice_items`");
        db.execSQL("DROP TABLE IF EXISTS `products`");
        db.execSQL("DROP TABLE IF EXISTS `customers`");
        db.execSQL("DROP TABLE IF EXISTS `restaurant_orders`");
        db.execSQL("DROP TABLE IF EXISTS `order_items`");
        db.execSQL("DROP TABLE IF EXISTS `notes`");
        db.execSQL("DROP TABLE IF EXISTS `stock_movements`");
        db.execSQL("DROP TABLE IF EXISTS `staff`");
        db.execSQL("DROP TABLE IF EXISTS `credit_notes`");
        db.execSQL("DROP TABLE IF EXISTS `credit_note_items`");
        // mCallbacks is read once into a local, and each registered callback is notified after the
        // drops.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Callbacks hear onCreate only after createAllTables has built the schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored before change tracking starts, so the tracker and the DAOs
        // use this connection.
        mDatabase = db;
        // Prepares change tracking on this connection, so observed queries such as the notes
        // LiveData run again after writes to their tables.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS sync triggers before migrations run; none of the tables here is an
        // FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to rebuild after migrations.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each table is checked the same way: a column map sized to its column count (40 here),
        // then foreign keys and indexes, compared with what the file holds. The Column arguments
        // are name, type, not-null, position in the primary key, and default as SQL text.
        final HashMap<String, TableInfo.Column> _columnsInvoices = new HashMap<String, TableInfo.Column>(40);
        // Primary-key position 1 marks id as the only key column; every other column passes 0.
        _columnsInvoices.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sequential", new TableInfo.Column("sequential", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("customerId", new TableInfo.Column("customerId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientIdType", new TableInfo.Column("clientIdType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientDocument", new TableInfo.Column("clientDocument", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientName", new TableInfo.Column("clientName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientEmail", new TableInfo.Column("clientEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientPhone", new TableInfo.Column("clientPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("clientAddress", new TableInfo.Column("clientAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("subtotal0Cents", new TableInfo.Column("subtotal0Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("subtotalTaxedCents", new TableInfo.Column("subtotalTaxedCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("ivaCents", new TableInfo.Column("ivaCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("totalCents", new TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Default "0" has to match DEFAULT 0 in the CREATE statement, since defaults take part in
        // the comparison.
        _columnsInvoices.put("discountCents", new TableInfo.Column("discountCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("paymentMethod", new TableInfo.Column("paymentMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("amountReceivedCents", new TableInfo.Column("amountReceivedCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("changeCents", new TableInfo.Column("changeCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("annulledAt", new TableInfo.Column("annulledAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("annulReason", new TableInfo.Column("annulReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("annulledBy", new TableInfo.Column("annulledBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sellerId", new TableInfo.Column("sellerId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sellerName", new TableInfo.Column("sellerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriStatus", new TableInfo.Column("sriStatus", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriAccessKey", new TableInfo.Column("sriAccessKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriSeries", new TableInfo.Column("sriSeries", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriSequential", new TableInfo.Column("sriSequential", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriEnvironment", new TableInfo.Column("sriEnvironment", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriAuthorizedAt", new TableInfo.Column("sriAuthorizedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriMessage", new TableInfo.Column("sriMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("sriAttempts", new TableInfo.Column("sriAttempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("tipCents", new TableInfo.Column("tipCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("orderSyncId", new TableInfo.Column("orderSyncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("originDevice", new TableInfo.Column("originDevice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // SQLite reports the empty-string default as the quoted literal '', so that exact text is
        // expected.
        _columnsInvoices.put("deviceSeries", new TableInfo.Column("deviceSeries", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoices.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are declared anywhere, so SQLite enforces none of the id links between
        // these tables.
        final HashSet<TableInfo.ForeignKey> _foreignKeysInvoices = new HashSet<TableInfo.ForeignKey>(0);
        // The expected indexes have to match the file's indexes in name, uniqueness, columns and
        // order.
        final HashSet<TableInfo.Index> _indicesInvoices = new HashSet<TableInfo.Index>(2);
        _indicesInvoices.add(new TableInfo.Index("index_invoices_userEmail_deviceSeries_sequential", true, Arrays.asList("userEmail", "deviceSeries", "sequential"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesInvoices.add(new TableInfo.Index("index_invoices_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        // Expected shape of the table, built from the column map, foreign keys and indexes above.
        final TableInfo _infoInvoices = new TableInfo("invoices", _columnsInvoices, _foreignKeysInvoices, _indicesInvoices);
        // Reads the actual columns and indexes of the table from the open file.
        final TableInfo _existingInvoices = TableInfo.read(db, "invoices");
        // The first table that differs ends the check, and Room refuses to open with this
        // Expected/Found text; later tables are not examined.
        if (!_infoInvoices.equals(_existingInvoices)) {
          return new RoomOpenHelper.ValidationResult(false, "invoices(com.example.fredtechsystem.database.InvoiceEntity).\n"
                  + " Expected:\n" + _infoInvoices + "\n"
                  + " Found:\n" + _existingInvoices);
        }
        // invoice_items has 18 expected columns and no indexes.
        final HashMap<String, TableInfo.Column> _columnsInvoiceItems = new HashMap<String, TableInfo.Column>(18);
        _columnsInvoiceItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("invoiceId", new TableInfo.Column("invoiceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("productCode", new TableInfo.Column("productCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("productName", new TableInfo.Column("productName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("unitPriceCents", new TableInfo.Column("unitPriceCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("priceIncludesIva", new TableInfo.Column("priceIncludesIva", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // unitPriceMicros and the discount and cost fields default to 0; quantity, price, rate,
        // subtotal and IVA have none.
        _columnsInvoiceItems.put("unitPriceMicros", new TableInfo.Column("unitPriceMicros", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("ivaRate", new TableInfo.Column("ivaRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("unitCostCents", new TableInfo.Column("unitCostCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("grossSubtotalCents", new TableInfo.Column("grossSubtotalCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("discountCents", new TableInfo.Column("discountCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("discountType", new TableInfo.Column("discountType", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("discountValue", new TableInfo.Column("discountValue", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("subtotalCents", new TableInfo.Column("subtotalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("ivaCents", new TableInfo.Column("ivaCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInvoiceItems.put("totalCents", new TableInfo.Column("totalCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInvoiceItems = new HashSet<TableInfo.ForeignKey>(0);
        // Empty set: the file must not have any extra index on invoice_items either.
        final HashSet<TableInfo.Index> _indicesInvoiceItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInvoiceItems = new TableInfo("invoice_items", _columnsInvoiceItems, _foreignKeysInvoiceItems, _indicesInvoiceItems);
        final TableInfo _existingInvoiceItems = TableInfo.read(db, "invoice_items");
        if (!_infoInvoiceItems.equals(_existingInvoiceItems)) {
          return new RoomOpenHelper.ValidationResult(false, "invoice_items(com.example.fredtechsystem.database.InvoiceItemEntity).\n"
                  + " Expected:\n" + _infoInvoiceItems + "\n"
                  + " Found:\n" + _existingInvoiceItems);
        }
        // products has 21 expected columns.
        final HashMap<String, TableInfo.Column> _columnsProducts = new HashMap<String, TableInfo.Column>(21);
        _columnsProducts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("photoUri", new TableInfo.Column("photoUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("priceCents", new TableInfo.Column("priceCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // costCents has a default of 0, while priceCents has none and must be written explicitly.
        _columnsProducts.put("costCents", new TableInfo.Column("costCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("ivaRate", new TableInfo.Column("ivaRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("priceIncludesIva", new TableInfo.Column("priceIncludesIva", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("unit", new TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("optionsSpec", new TableInfo.Column("optionsSpec", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("recipeSpec", new TableInfo.Column("recipeSpec", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("stock", new TableInfo.Column("stock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("minStock", new TableInfo.Column("minStock", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("isService", new TableInfo.Column("isService", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProducts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProducts = new HashSet<TableInfo.Index>(1);
        _indicesProducts.add(new TableInfo.Index("index_products_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoProducts = new TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
        final TableInfo _existingProducts = TableInfo.read(db, "products");
        if (!_infoProducts.equals(_existingProducts)) {
          return new RoomOpenHelper.ValidationResult(false, "products(com.example.fredtechsystem.database.ProductEntity).\n"
                  + " Expected:\n" + _infoProducts + "\n"
                  + " Found:\n" + _existingProducts);
        }
        // customers has 11 expected columns; only id and the sync counters are not-null.
        final HashMap<String, TableInfo.Column> _columnsCustomers = new HashMap<String, TableInfo.Column>(11);
        _columnsCustomers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("idType", new TableInfo.Column("idType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("document", new TableInfo.Column("document", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomers.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomers = new HashSet<TableInfo.Index>(1);
        _indicesCustomers.add(new TableInfo.Index("index_customers_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoCustomers = new TableInfo("customers", _columnsCustomers, _foreignKeysCustomers, _indicesCustomers);
        final TableInfo _existingCustomers = TableInfo.read(db, "customers");
        if (!_infoCustomers.equals(_existingCustomers)) {
          return new RoomOpenHelper.ValidationResult(false, "customers(com.example.fredtechsystem.database.CustomerEntity).\n"
                  + " Expected:\n" + _infoCustomers + "\n"
                  + " Found:\n" + _existingCustomers);
        }
        // restaurant_orders has 17 expected columns, all of the counters defaulting to 0.
        final HashMap<String, TableInfo.Column> _columnsRestaurantOrders = new HashMap<String, TableInfo.Column>(17);
        _columnsRestaurantOrders.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Not-null is expected here, matching the NOT NULL in the CREATE statement; a file where
        // the column allows null would fail the check.
        _columnsRestaurantOrders.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("tableNumber", new TableInfo.Column("tableNumber", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("guests", new TableInfo.Column("guests", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("waiterName", new TableInfo.Column("waiterName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("openedAt", new TableInfo.Column("openedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("closedAt", new TableInfo.Column("closedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("splitParts", new TableInfo.Column("splitParts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("paidParts", new TableInfo.Column("paidParts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("paidCents", new TableInfo.Column("paidCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("tipCents", new TableInfo.Column("tipCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("stockDone", new TableInfo.Column("stockDone", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRestaurantOrders.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRestaurantOrders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRestaurantOrders = new HashSet<TableInfo.Index>(2);
        // Non-unique composite index on account and status, columns in that order.
        _indicesRestaurantOrders.add(new TableInfo.Index("index_restaurant_orders_userEmail_status", false, Arrays.asList("userEmail", "status"), Arrays.asList("ASC", "ASC")));
        _indicesRestaurantOrders.add(new TableInfo.Index("index_restaurant_orders_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoRestaurantOrders = new TableInfo("restaurant_orders", _columnsRestaurantOrders, _foreignKeysRestaurantOrders, _indicesRestaurantOrders);
        final TableInfo _existingRestaurantOrders = TableInfo.read(db, "restaurant_orders");
        if (!_infoRestaurantOrders.equals(_existingRestaurantOrders)) {
          return new RoomOpenHelper.ValidationResult(false, "restaurant_orders(com.example.fredtechsystem.database.RestaurantOrderEntity).\n"
                  + " Expected:\n" + _infoRestaurantOrders + "\n"
                  + " Found:\n" + _existingRestaurantOrders);
        }
        // order_items has 23 expected columns.
        final HashMap<String, TableInfo.Column> _columnsOrderItems = new HashMap<String, TableInfo.Column>(23);
        _columnsOrderItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("orderSyncId", new TableInfo.Column("orderSyncId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("productSyncId", new TableInfo.Column("productSyncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("productName", new TableInfo.Column("productName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // quantity is the only column in these tables whose default is 1.
        _columnsOrderItems.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("unitPriceCents", new TableInfo.Column("unitPriceCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("priceIncludesIva", new TableInfo.Column("priceIncludesIva", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("ivaRate", new TableInfo.Column("ivaRate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("costCents", new TableInfo.Column("costCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("kitchenStatus", new TableInfo.Column("kitchenStatus", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("sentAt", new TableInfo.Column("sentAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("readyAt", new TableInfo.Column("readyAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("cancelled", new TableInfo.Column("cancelled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("paid", new TableInfo.Column("paid", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("waiterName", new TableInfo.Column("waiterName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsOrderItems.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderItems = new HashSet<TableInfo.Index>(2);
        _indicesOrderItems.add(new TableInfo.Index("index_order_items_userEmail_orderSyncId", false, Arrays.asList("userEmail", "orderSyncId"), Arrays.asList("ASC", "ASC")));
        _indicesOrderItems.add(new TableInfo.Index("index_order_items_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoOrderItems = new TableInfo("order_items", _columnsOrderItems, _foreignKeysOrderItems, _indicesOrderItems);
        final TableInfo _existingOrderItems = TableInfo.read(db, "order_items");
        if (!_infoOrderItems.equals(_existingOrderItems)) {
          return new RoomOpenHelper.ValidationResult(false, "order_items(com.example.fredtechsystem.database.OrderItemEntity).\n"
                  + " Expected:\n" + _infoOrderItems + "\n"
                  + " Found:\n" + _existingOrderItems);
        }
        // notes has 11 expected columns.
        final HashMap<String, TableInfo.Column> _columnsNotes = new HashMap<String, TableInfo.Column>(11);
        _columnsNotes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Not-null text must agree with the CREATE statement; NoteEntity therefore cannot leave
        // text null when saved.
        _columnsNotes.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("color", new TableInfo.Column("color", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("remindAt", new TableInfo.Column("remindAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("done", new TableInfo.Column("done", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotes = new HashSet<TableInfo.Index>(2);
        // One non-unique index on the account and one unique index on syncId.
        _indicesNotes.add(new TableInfo.Index("index_notes_userEmail", false, Arrays.asList("userEmail"), Arrays.asList("ASC")));
        _indicesNotes.add(new TableInfo.Index("index_notes_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoNotes = new TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        final TableInfo _existingNotes = TableInfo.read(db, "notes");
        if (!_infoNotes.equals(_existingNotes)) {
          return new RoomOpenHelper.ValidationResult(false, "notes(com.example.fredtechsystem.database.NoteEntity).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        // stock_movements has 16 expected columns, with invoiceSyncId last, as in the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsStockMovements = new HashMap<String, TableInfo.Column>(16);
        _columnsStockMovements.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("productName", new TableInfo.Column("productName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("quantityDelta", new TableInfo.Column("quantityDelta", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("stockAfter", new TableInfo.Column("stockAfter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("unitCostCents", new TableInfo.Column("unitCostCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // invoiceId is the only nullable INTEGER in this table; a movement can exist with no
        // invoice id.
        _columnsStockMovements.put("invoiceId", new TableInfo.Column("invoiceId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsStockMovements.put("invoiceSyncId", new TableInfo.Column("invoiceSyncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStockMovements = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStockMovements = new HashSet<TableInfo.Index>(3);
        // Three indexes are expected: two non-unique composites on the account, and a unique one
        // on syncId.
        _indicesStockMovements.add(new TableInfo.Index("index_stock_movements_userEmail_productId", false, Arrays.asList("userEmail", "productId"), Arrays.asList("ASC", "ASC")));
        _indicesStockMovements.add(new TableInfo.Index("index_stock_movements_userEmail_createdAt", false, Arrays.asList("userEmail", "createdAt"), Arrays.asList("ASC", "ASC")));
        _indicesStockMovements.add(new TableInfo.Index("index_stock_movements_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoStockMovements = new TableInfo("stock_movements", _columnsStockMovements, _foreignKeysStockMovements, _indicesStockMovements);
        final TableInfo _existingStockMovements = TableInfo.read(db, "stock_movements");
        if (!_infoStockMovements.equals(_existingStockMovements)) {
          return new RoomOpenHelper.ValidationResult(false, "stock_movements(com.example.fredtechsystem.database.StockMovementEntity).\n"
                  + " Expected:\n" + _infoStockMovements + "\n"
                  + " Found:\n" + _existingStockMovements);
        }
        // staff has 11 expected columns.
        final HashMap<String, TableInfo.Column> _columnsStaff = new HashMap<String, TableInfo.Column>(11);
        _columnsStaff.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("role", new TableInfo.Column("role", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both PIN columns must be not-null text in the file.
        _columnsStaff.put("pinHash", new TableInfo.Column("pinHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("pinSalt", new TableInfo.Column("pinSalt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("canDiscount", new TableInfo.Column("canDiscount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsStaff.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStaff = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStaff = new HashSet<TableInfo.Index>(2);
        _indicesStaff.add(new TableInfo.Index("index_staff_userEmail", false, Arrays.asList("userEmail"), Arrays.asList("ASC")));
        _indicesStaff.add(new TableInfo.Index("index_staff_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoStaff = new TableInfo("staff", _columnsStaff, _foreignKeysStaff, _indicesStaff);
        final TableInfo _existingStaff = TableInfo.read(db, "staff");
        if (!_infoStaff.equals(_existingStaff)) {
          return new RoomOpenHelper.ValidationResult(false, "staff(com.example.fredtechsystem.database.StaffEntity).\n"
                  + " Expected:\n" + _infoStaff + "\n"
                  + " Found:\n" + _existingStaff);
        }
        // credit_notes has 32 expected columns.
        final HashMap<String, TableInfo.Column> _columnsCreditNotes = new HashMap<String, TableInfo.Column>(32);
        _columnsCreditNotes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("userEmail", new TableInfo.Column("userEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("invoiceId", new TableInfo.Column("invoiceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("invoiceNumber", new TableInfo.Column("invoiceNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("invoiceDate", new TableInfo.Column("invoiceDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("paymentMethod", new TableInfo.Column("paymentMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("clientIdType", new TableInfo.Column("clientIdType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("clientDocument", new TableInfo.Column("clientDocument", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("clientName", new TableInfo.Column("clientName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("clientEmail", new TableInfo.Column("clientEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("clientAddress", new TableInfo.Column("clientAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("subtotal0Cents", new TableInfo.Column("subtotal0Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("subtotalTaxedCents", new TableInfo.Column("subtotalTaxedCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("ivaCents", new TableInfo.Column("ivaCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("totalCents", new TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("returnedStock", new TableInfo.Column("returnedStock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("createdBy", new TableInfo.Column("createdBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No default here, unlike invoices.sriStatus, which defaults to "0"; the two tables are
        // checked independently.
        _columnsCreditNotes.put("sriStatus", new TableInfo.Column("sriStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriAccessKey", new TableInfo.Column("sriAccessKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriSeries", new TableInfo.Column("sriSeries", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriSequential", new TableInfo.Column("sriSequential", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriEnvironment", new TableInfo.Column("sriEnvironment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriAuthorizedAt", new TableInfo.Column("sriAuthorizedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriMessage", new TableInfo.Column("sriMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("sriAttempts", new TableInfo.Column("sriAttempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("syncId", new TableInfo.Column("syncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("syncDirty", new TableInfo.Column("syncDirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("originDevice", new TableInfo.Column("originDevice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNotes.put("invoiceSyncId", new TableInfo.Column("invoiceSyncId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreditNotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCreditNotes = new HashSet<TableInfo.Index>(3);
        _indicesCreditNotes.add(new TableInfo.Index("index_credit_notes_userEmail", false, Arrays.asList("userEmail"), Arrays.asList("ASC")));
        _indicesCreditNotes.add(new TableInfo.Index("index_credit_notes_invoiceId", false, Arrays.asList("invoiceId"), Arrays.asList("ASC")));
        _indicesCreditNotes.add(new TableInfo.Index("index_credit_notes_syncId", true, Arrays.asList("syncId"), Arrays.asList("ASC")));
        final TableInfo _infoCreditNotes = new TableInfo("credit_notes", _columnsCreditNotes, _foreignKeysCreditNotes, _indicesCreditNotes);
        final TableInfo _existingCreditNotes = TableInfo.read(db, "credit_notes");
        if (!_infoCreditNotes.equals(_existingCreditNotes)) {
          return new RoomOpenHelper.ValidationResult(false, "credit_notes(com.example.fredtechsystem.database.CreditNoteEntity).\n"
                  + " Expected:\n" + _infoCreditNotes + "\n"
                  + " Found:\n" + _existingCreditNotes);
        }
        // credit_note_items has 14 expected columns and a single non-unique index.
        final HashMap<String, TableInfo.Column> _columnsCreditNoteItems = new HashMap<String, TableInfo.Column>(14);
        _columnsCreditNoteItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("creditNoteId", new TableInfo.Column("creditNoteId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("invoiceItemId", new TableInfo.Column("invoiceItemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("productCode", new TableInfo.Column("productCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("productName", new TableInfo.Column("productName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("unitPriceMicros", new TableInfo.Column("unitPriceMicros", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("ivaRate", new TableInfo.Column("ivaRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("discountCents", new TableInfo.Column("discountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("subtotalCents", new TableInfo.Column("subtotalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("ivaCents", new TableInfo.Column("ivaCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCreditNoteItems.put("totalCents", new TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default is the text "-1", matching DEFAULT -1 in the CREATE statement.
        _columnsCreditNoteItems.put("invoiceItemLine", new TableInfo.Column("invoiceItemLine", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCreditNoteItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCreditNoteItems = new HashSet<TableInfo.Index>(1);
        _indicesCreditNoteItems.add(new TableInfo.Index("index_credit_note_items_creditNoteId", false, Arrays.asList("creditNoteId"), Arrays.asList("ASC")));
        final TableInfo _infoCreditNoteItems = new TableInfo("credit_note_items", _columnsCreditNoteItems, _foreignKeysCreditNoteItems, _indicesCreditNoteItems);
        final TableInfo _existingCreditNoteItems = TableInfo.read(db, "credit_note_items");
        if (!_infoCreditNoteItems.equals(_existingCreditNoteItems)) {
          return new RoomOpenHelper.ValidationResult(false, "credit_note_items(com.example.fredtechsystem.database.CreditNoteItemEntity).\n"
                  + " Expected:\n" + _infoCreditNoteItems + "\n"
                  + " Found:\n" + _existingCreditNoteItems);
        }
        // Reached only when all eleven tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6e4cfb619b07062bc6848fb32c6ef608", "6e4cfb619b07062bc6848fb32c6ef608");
    // The file name and the callback come from Room's configuration; the callback above handles
    // create, open, migrate and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration builds the actual helper; Room opens the file through it
    // later, not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to the tables named here notify observed queries; a new table would need to be
    // added to this list for its LiveData to refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "invoices","invoice_items","products","customers","restaurant_orders","order_items","notes","stock_movements","staff","credit_notes","credit_note_items");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since the deletes and VACUUM can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction, so either every table is emptied or, if a delete fails, none is.
      super.beginTransaction();
      // Order does not matter for correctness, because no foreign keys tie the tables together.
      _db.execSQL("DELETE FROM `invoices`");
      _db.execSQL("DELETE FROM `invoice_items`");
      _db.execSQL("DELETE FROM `products`");
      _db.execSQL("DELETE FROM `customers`");
      _db.execSQL("DELETE FROM `restaurant_orders`");
      _db.execSQL("DELETE FROM `order_items`");
      _db.execSQL("DELETE FROM `notes`");
      _db.execSQL("DELETE FROM `stock_movements`");
      _db.execSQL("DELETE FROM `staff`");
      _db.execSQL("DELETE FROM `credit_notes`");
      _db.execSQL("DELETE FROM `credit_note_items`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failure; without setTransactionSuccessful the deletes are rolled back.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log into the main file; the cursor is closed at
      // once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        // Rebuilds the file to give back the pages freed by the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that each required converter is supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InvoiceDao.class, InvoiceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductDao.class, ProductDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CustomerDao.class, CustomerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RestaurantDao.class, RestaurantDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NoteDao.class, NoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StockMovementDao.class, StockMovementDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StaffDao.class, StaffDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CreditNoteDao.class, CreditNoteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // This database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // This class supplies no automatic migrations.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the fast path returns without a lock once the DAO exists, and the
  // recheck under the lock makes concurrent first callers share one InvoiceDao_Impl.
  @Override
  public InvoiceDao invoiceDao() {
    if (_invoiceDao != null) {
      return _invoiceDao;
    } else {
      // Locks on the database object itself, the same lock that every DAO getter here uses.
      synchronized(this) {
        // Another thread may have created the DAO while this one waited for the lock.
        if(_invoiceDao == null) {
          _invoiceDao = new InvoiceDao_Impl(this);
        }
        return _invoiceDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public ProductDao productDao() {
    if (_productDao != null) {
      return _productDao;
    } else {
      synchronized(this) {
        if(_productDao == null) {
          _productDao = new ProductDao_Impl(this);
        }
        return _productDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public CustomerDao customerDao() {
    if (_customerDao != null) {
      return _customerDao;
    } else {
      synchronized(this) {
        if(_customerDao == null) {
          _customerDao = new CustomerDao_Impl(this);
        }
        return _customerDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public RestaurantDao restaurantDao() {
    if (_restaurantDao != null) {
      return _restaurantDao;
    } else {
      synchronized(this) {
        if(_restaurantDao == null) {
          _restaurantDao = new RestaurantDao_Impl(this);
        }
        return _restaurantDao;
      }
    }
  }

  // Same lazy, single-instance pattern; NotesUi calls this for both the live list and its writes.
  @Override
  public NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao_Impl(this);
        }
        return _noteDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public StockMovementDao stockMovementDao() {
    if (_stockMovementDao != null) {
      return _stockMovementDao;
    } else {
      synchronized(this) {
        if(_stockMovementDao == null) {
          _stockMovementDao = new StockMovementDao_Impl(this);
        }
        return _stockMovementDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public StaffDao staffDao() {
    if (_staffDao != null) {
      return _staffDao;
    } else {
      synchronized(this) {
        if(_staffDao == null) {
          _staffDao = new StaffDao_Impl(this);
        }
        return _staffDao;
      }
    }
  }

  // Same lazy, single-instance pattern as invoiceDao().
  @Override
  public CreditNoteDao creditNoteDao() {
    if (_creditNoteDao != null) {
      return _creditNoteDao;
    } else {
      synchronized(this) {
        if(_creditNoteDao == null) {
          _creditNoteDao = new CreditNoteDao_Impl(this);
        }
        return _creditNoteDao;
      }
    }
  }
}
