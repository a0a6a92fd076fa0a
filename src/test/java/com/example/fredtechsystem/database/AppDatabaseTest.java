/*
 * Opens AppDatabase on files written by hand with plain SQLite, to check what Room does when it
 * opens them. A file marked below version 20 is expected to be recreated empty. A file at version
 * 20 is expected to migrate to 29, keeping its rows and gaining sync ids and an opening stock
 * movement. A fresh database is expected to answer the queries the screens use. The V20 statements
 * build the four tables with only their original columns and one row each; reads go through
 * TestSupport.bg or its LiveData await.
 */
package com.example.fredtechsystem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.example.fredtechsystem.TestSupport.await;
import static com.example.fredtechsystem.TestSupport.bg;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.example.fredtechsystem.InventoryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /** The four tables a version 20 database holds, with only the columns no migration adds. */
    private static final String[] V20 = {
            "CREATE TABLE invoices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userEmail TEXT, sequential INTEGER NOT NULL, createdAt INTEGER NOT NULL, customerId INTEGER, clientIdType TEXT, clientDocument TEXT, clientName TEXT, clientEmail TEXT, clientPhone TEXT, clientAddress TEXT, subtotal0Cents INTEGER NOT NULL, subtotalTaxedCents INTEGER NOT NULL, ivaCents INTEGER NOT NULL, totalCents INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX index_invoices_userEmail_sequential ON invoices (userEmail, sequential)",
            "CREATE TABLE invoice_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, invoiceId INTEGER NOT NULL, productId INTEGER NOT NULL, productCode TEXT, productName TEXT, quantity INTEGER NOT NULL, unitPriceCents INTEGER NOT NULL, ivaRate INTEGER NOT NULL, subtotalCents INTEGER NOT NULL, ivaCents INTEGER NOT NULL)",
            "CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userEmail TEXT, code TEXT, photoUri TEXT, name TEXT, description TEXT, priceCents INTEGER NOT NULL, ivaRate INTEGER NOT NULL, stock INTEGER NOT NULL, createdAt INTEGER NOT NULL)",
            "CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userEmail TEXT, idType TEXT, document TEXT, name TEXT, email TEXT, phone TEXT, address TEXT)",
            "INSERT INTO invoices (userEmail, sequential, createdAt, subtotal0Cents, subtotalTaxedCents, ivaCents, totalCents) VALUES ('a@b', 1, 1, 0, 100, 15, 115)",
            "INSERT INTO invoice_items (invoiceId, productId, quantity, unitPriceCents, ivaRate, subtotalCents, ivaCents) VALUES (1, 1, 1, 100, 15, 100, 15)",
            "INSERT INTO products (userEmail, code, name, priceCents, ivaRate, stock, createdAt) VALUES ('a@b', 'P1', 'Pan', 100, 15, 7, 1)",
            "INSERT INTO customers (userEmail, document) VALUES ('a@b', '0102')"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Closing the shared instance after each test makes the next getDatabase open the file that
     * test prepared.
     */
    @After
    public void close() {
        AppDatabase.closeInstance();
    }

    @Test
    public void aNewOrPre20DatabaseOpensEmptyAtVersion29AndValidates() {
        // An old install leaves a file below version 20: it is recreated empty.
        SQLiteDatabase old = app.openOrCreateDatabase(AppDatabase.DATABASE_NAME, 0, null);
        // The file is written without Room, so it has no room_master_table, and only setVersion
        // marks it as an old install.
        for (String sql : V20) old.execSQL(sql);
        old.setVersion(19);
        old.close();
        // getWritableDatabase forces the open, and with it the recreate or migrate step, which
        // Room otherwise runs lazily.
        SupportSQLiteDatabase db = AppDatabase.getDatabase(app).getOpenHelper().getWritableDatabase();
        assertEquals(29, db.getVersion());
        try (Cursor c = db.query("SELECT COUNT(*) FROM products")) {
            c.moveToFirst();
            // The row V20 inserted is gone, so the file was rebuilt rather than migrated.
            assertEquals(0, c.getInt(0));
        }
        // Without the identity row Room validates the schema on the next open.
        db.execSQL("DROP TABLE room_master_table");
        AppDatabase.closeInstance();
        // The test passes if this second open completes without an exception.
        AppDatabase.getDatabase(app).getOpenHelper().getWritableDatabase();
    }

    @Test
    public void version20DatabaseMigratesKeepingItsRows() throws Exception {
        SQLiteDatabase old = app.openOrCreateDatabase(AppDatabase.DATABASE_NAME, 0, null);
        for (String sql : V20) old.execSQL(sql);
        // At version 20 the same tables are migrated instead of being dropped.
        old.setVersion(20);
        old.close();

        AppDatabase db = AppDatabase.getDatabase(app);
        SupportSQLiteDatabase raw = db.getOpenHelper().getWritableDatabase();
        assertEquals(29, raw.getVersion());
        // Each table still holds the one row V20 inserted.
        for (String table : new String[] {"invoices", "invoice_items", "products", "customers"}) {
            try (Cursor c = raw.query("SELECT COUNT(*) FROM " + table)) {
                c.moveToFirst();
                assertEquals(table, 1, c.getInt(0));
            }
        }
        ProductEntity p = bg(() -> db.productDao().getProductByCode("a@b", "P1"));
        assertEquals(7, p.stock);
        // The migration fills in a sync id for the existing product.
        assertNotNull(p.syncId);
        // The migration also gives the product an opening movement matching its stock of 7; await
        // observes the LiveData until the list is non-empty.
        List<StockMovementEntity> kardex = await(db.stockMovementDao().getByProduct("a@b", p.id), l -> !l.isEmpty());
        assertEquals(7, kardex.get(0).stockAfter);
    }

    @Test
    public void productsStaffAndMovementsComeBackThroughTheScreensQueries() throws Exception {
        AppDatabase db = AppDatabase.getDatabase(app);
        ProductEntity p = new ProductEntity();
        p.userEmail = "a@b";
        p.name = "Cafe";
        p.stock = 5;
        // InventoryService.createProduct returns the new id and, as checked below, records a
        // movement of +5 for the starting stock.
        long id = bg(() -> InventoryService.createProduct(app, p));
        StaffEntity owner = new StaffEntity();
        owner.userEmail = "a@b";
        owner.name = "Ana";
        owner.pinHash = "h";
        owner.pinSalt = "s";
        // The staff row is inserted straight through the DAO without a role set; getOwners below
        // is still expected to find one row.
        bg(() -> db.staffDao().insert(owner));

        List<ProductEntity> products = await(db.productDao().getProductsByUser("a@b"), l -> !l.isEmpty());
        assertEquals("Cafe", products.get(0).name);
        assertNotNull(products.get(0).syncId);
        List<StockMovementEntity> moves = await(db.stockMovementDao().getRecent("a@b"), l -> !l.isEmpty());
        assertEquals(id, moves.get(0).productId);
        assertEquals(5, moves.get(0).quantityDelta);
        assertEquals("Ana", await(db.staffDao().observeAll("a@b"), l -> !l.isEmpty()).get(0).name);
        assertEquals(1, bg(() -> db.staffDao().getOwners("a@b")).size());
        // Taking 6 from a stock of 5 is expected to return 0.
        assertEquals(0, (int) bg(() -> db.productDao().decrementStock(id, "a@b", 6)));
    }
}
