/*
 * Opens one shared Room database for all the listed entity tables and upgrades older on-device
 * files one version at a time. getDatabase builds the instance once under a class lock and
 * registers migrations from 20 up to 29, so a file at version 24 runs 24→25 through 28→29 in
 * order. A file with no registered path is recreated empty by the destructive fallback. The sync
 * callback runs its statements after every open, and closeInstance drops the instance so the next
 * getDatabase call builds a new one.
 */
package com.example.fredtechsystem.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.example.fredtechsystem.sync.SyncSchema;

/**
 * The schema version comes from VERSION. Raising it without adding a matching migration to the
 * builder sends existing files through the destructive fallback, which drops their data.
 * exportSchema is false, so no schema file is written at build time.
 */
@Database(
        entities = {
                InvoiceEntity.class,
                InvoiceItemEntity.class,
                ProductEntity.class,
                CustomerEntity.class,
                RestaurantOrderEntity.class,
                OrderItemEntity.class,
                NoteEntity.class,
                StockMovementEntity.class,
                StaffEntity.class,
                CreditNoteEntity.class,
                CreditNoteItemEntity.class
        },
        version = AppDatabase.VERSION, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // Volatile so that a thread reading it outside the lock in getDatabase sees a fully built
    // instance, not a partly initialised one.
    private static volatile AppDatabase INSTANCE;

    // Must equal the end version of the last migration in the chain, currently 28→29. Otherwise
    // existing files have no upgrade path and lose their data through the destructive fallback.
    public static final int VERSION = 29;
    // File name on the device; changing it opens a new, empty database instead of the existing
    // one.
    public static final String DATABASE_NAME = "fredtech_database";

    /** Versión más antigua desde la que existe cadena de migraciones incrementales. */
    public static final int MIN_MIGRATABLE_VERSION = 20;

    public abstract InvoiceDao invoiceDao();
    public abstract ProductDao productDao();
    public abstract CustomerDao customerDao();
    public abstract RestaurantDao restaurantDao();
    public abstract NoteDao noteDao();
    public abstract StockMovementDao stockMovementDao();
    public abstract StaffDao staffDao();
    public abstract CreditNoteDao creditNoteDao();

    /**
     * Construye/abre la instancia ÚNICA de la base de datos, con todas las migraciones
     * incrementales y el callback de sincronización.
     */
    public static AppDatabase getDatabase(Context context) {
        // This first check runs without the lock, so once the instance exists later calls skip the
        // lock entirely.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock because another thread may have built the instance
                // while this one was waiting.
                if (INSTANCE == null) {
                    // The application context is used so that the singleton does not keep a
                    // reference to whatever shorter-lived context the caller passed in.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DATABASE_NAME)
                            .addMigrations(
                                    MIGRATION_20_21,
                                    MIGRATION_21_22,
                                    MIGRATION_22_23,
                                    MIGRATION_23_24,
                                    MIGRATION_24_25,
                                    MIGRATION_25_26,
                                    MIGRATION_26_27,
                                    MIGRATION_27_28,
                                    MIGRATION_28_29)
                            .addCallback(SYNC_CALLBACK)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        // Every caller gets the same object until closeInstance clears the field.
        return INSTANCE;
    }
    /** Libera la BD; la próxima llamada a {@link #getDatabase} la reabre. */
    public static void closeInstance() {
        // Uses the same lock as getDatabase, so a close cannot interleave with a build.
        synchronized (AppDatabase.class) {
            if (INSTANCE != null) {
                // The instance is closed only if it is still open. The field is cleared in both
                // cases, so the next getDatabase call builds a fresh instance.
                if (INSTANCE.isOpen()) INSTANCE.close();
                INSTANCE = null;
            }
        }
    }

    /** v20 → v21: precio con IVA incluido, PU en micro-céntimos y total por línea. */
    static final Migration MIGRATION_20_21 = new Migration(20, 21) {
        // Each NOT NULL column needs a DEFAULT so that existing rows get a value. With
        // priceIncludesIva set to 0, all stored prices read as excluding IVA.
        @Override public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE products ADD COLUMN priceIncludesIva INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN priceIncludesIva INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN unitPriceMicros INTEGER NOT NULL DEFAULT 0");
            // These columns must exist before the backfill UPDATE that follows. That UPDATE sets
            // unitPriceMicros to cents times 10,000, so 150 cents becomes 1,500,000 micros, and
            // sets totalCents to subtotal plus IVA.
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN totalCents INTEGER NOT NULL DEFAULT 0");
            // Rellena los valores nuevos de las líneas existentes a partir de las columnas previas.
            db.execSQL("UPDATE invoice_items SET unitPriceMicros = unitPriceCents * 10000, totalCents = subtotalCents + ivaCents");
        }
    };

    /** v21 → v22: descuentos por línea, caja y estado de la venta. */
    static final Migration MIGRATION_21_22 = new Migration(21, 22) {
        // The new numeric line columns default to 0, so every existing line reads as having no
        // discount.
        @Override public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN grossSubtotalCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN discountCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN discountType INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN discountValue INTEGER NOT NULL DEFAULT 0");
            // Existing lines have discountCents 0, so copying the subtotal into the gross subtotal
            // keeps gross minus discount equal to subtotal.
            db.execSQL("UPDATE invoice_items SET grossSubtotalCents = subtotalCents");
            // Caja y estado de la venta.
            db.execSQL("ALTER TABLE invoices ADD COLUMN discountCents INTEGER NOT NULL DEFAULT 0");
            // Text columns without NOT NULL are left as NULL on existing invoices.
            db.execSQL("ALTER TABLE invoices ADD COLUMN paymentMethod TEXT");
            db.execSQL("ALTER TABLE invoices ADD COLUMN amountReceivedCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN changeCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN status INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN annulledAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN annulReason TEXT");
        }
    };

    /** v22 → v23: costos y kárdex ({@code stock_movements}). */
    static final Migration MIGRATION_22_23 = new Migration(22, 23) {
        // Adds the cost columns first. Then it creates the movement table and its indexes with IF
        // NOT EXISTS, and finally seeds one opening row per product.
        @Override public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE products ADD COLUMN costCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoice_items ADD COLUMN unitCostCents INTEGER NOT NULL DEFAULT 0");
            db.execSQL("CREATE TABLE IF NOT EXISTS `stock_movements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `productId` INTEGER NOT NULL, `productName` TEXT NOT NULL, `type` INTEGER NOT NULL, `quantityDelta` INTEGER NOT NULL, `stockAfter` INTEGER NOT NULL, `unitCostCents` INTEGER NOT NULL, `note` TEXT, `invoiceId` INTEGER, `createdAt` INTEGER NOT NULL)");
            // The two indexes support filtering by user together with a product, or by user
            // together with a creation time.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_productId` ON `stock_movements` (`userEmail`, `productId`)");
            // The seed INSERT below needs this table to exist. Each product gets type 0, with
            // quantityDelta and stockAfter both equal to its current stock (stock 12 gives +12 and
            // 12), and cost 0. createdAt is the current Unix time in seconds multiplied by 1000,
            // so it is in milliseconds with a zero sub-second part.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_createdAt` ON `stock_movements` (`userEmail`, `createdAt`)");
            // Cada producto existente arranca su kárdex con un movimiento que fija
            // stockAfter = stock actual.
            db.execSQL("INSERT INTO stock_movements (userEmail, productId, productName, type, quantityDelta, stockAfter, unitCostCents, note, invoiceId, createdAt) SELECT userEmail, id, name, 0, stock, stock, 0, 'Saldo al activar el kárdex', NULL, CAST(strftime('%s','now') AS INTEGER) * 1000 FROM products");
        }
    };

    /** v23 → v24: personal con PIN y auditoría de quién vende, anula o mueve stock. */
    static final Migration MIGRATION_23_24 = new Migration(23, 24) {
        // Creates the staff table with a PIN hash and salt, then adds the audit columns. Existing
        // invoices get sellerId 0 and NULL names.
        @Override public void migrate(SupportSQLiteDatabase db) {
            // ── Personal (con PIN) ──
            db.execSQL("CREATE TABLE IF NOT EXISTS `staff` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `name` TEXT NOT NULL, `role` INTEGER NOT NULL, `pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `canDiscount` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_userEmail` ON `staff` (`userEmail`)");
            // ── Auditoría en la venta ──
            db.execSQL("ALTER TABLE invoices ADD COLUMN sellerId INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sellerName TEXT");
            db.execSQL("ALTER TABLE invoices ADD COLUMN annulledBy TEXT");
            // stock_movements already exists at this point, because the 22→23 step always runs
            // before this one in the chain.
            db.execSQL("ALTER TABLE stock_movements ADD COLUMN userName TEXT");
        }
    };

    /**
     * v24 → v25: facturación electrónica SRI. Añade a {@code invoices} el ciclo de vida SRI
     * (estado, clave de acceso, serie, secuencial, ambiente, autorización, mensaje y
     * reintentos).
     */
    static final Migration MIGRATION_24_25 = new Migration(24, 25) {
        // Existing invoices get 0 or NULL in every SRI column, so each one starts with sriStatus
        // 0, sequential 0 and zero attempts.
        @Override public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriStatus INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriAccessKey TEXT");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriSeries TEXT");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriSequential INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriEnvironment INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriAuthorizedAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriMessage TEXT");
            db.execSQL("ALTER TABLE invoices ADD COLUMN sriAttempts INTEGER NOT NULL DEFAULT 0");
        }
    };

    /** v25 → v26: notas de crédito ({@code credit_notes} y {@code credit_note_items}). */
    static final Migration MIGRATION_25_26 = new Migration(25, 26) {
        // Both tables are created with IF NOT EXISTS. Headers are indexed by userEmail and
        // invoiceId, matching the DAO filters.
        @Override public void migrate(SupportSQLiteDatabase db) {
            // ── credit_notes (cabecera + ciclo SRI) ──
            db.execSQL("CREATE TABLE IF NOT EXISTS `credit_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `invoiceId` INTEGER NOT NULL, `invoiceNumber` TEXT NOT NULL, `invoiceDate` INTEGER NOT NULL, `paymentMethod` TEXT, `createdAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `clientIdType` TEXT NOT NULL, `clientDocument` TEXT NOT NULL, `clientName` TEXT NOT NULL, `clientEmail` TEXT, `clientAddress` TEXT, `subtotal0Cents` INTEGER NOT NULL, `subtotalTaxedCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `returnedStock` INTEGER NOT NULL, `createdBy` TEXT, `sriStatus` INTEGER NOT NULL, `sriAccessKey` TEXT, `sriSeries` TEXT, `sriSequential` INTEGER NOT NULL, `sriEnvironment` INTEGER NOT NULL, `sriAuthorizedAt` INTEGER NOT NULL, `sriMessage` TEXT, `sriAttempts` INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_notes_userEmail` ON `credit_notes` (`userEmail`)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_notes_invoiceId` ON `credit_notes` (`invoiceId`)");
            // ── credit_note_items (detalle por línea; invoiceItemId = invoice_items.id origen) ──
            db.execSQL("CREATE TABLE IF NOT EXISTS `credit_note_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `creditNoteId` INTEGER NOT NULL, `invoiceItemId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `productCode` TEXT, `productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitPriceMicros` INTEGER NOT NULL, `ivaRate` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL, `subtotalCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL)");
            // Indexes creditNoteId, because detail rows are read and joined through their header
            // id.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_credit_note_items_creditNoteId` ON `credit_note_items` (`creditNoteId`)");
        }
    };

    /** v26 → v27: aplica las sentencias de {@link SyncSchema#migration26To27()}. */
    static final Migration MIGRATION_26_27 = new Migration(26, 27) {
        // Runs the statements in the order SyncSchema returns them. A statement that throws stops
        // the rest from running.
        @Override public void migrate(SupportSQLiteDatabase db) {
            for (String stmt : SyncSchema.migration26To27()) {
                db.execSQL(stmt);
            }
        }
    };

    /** v27 → v28: aplica las sentencias de {@link SyncSchema#migration27To28()}. */
    static final Migration MIGRATION_27_28 = new Migration(27, 28) {
        @Override public void migrate(SupportSQLiteDatabase db) {
            for (String stmt : SyncSchema.migration27To28()) {
                db.execSQL(stmt);
            }
        }
    };

    /** v28 → v29: aplica las sentencias de {@link SyncSchema#migration28To29()}. */
    static final Migration MIGRATION_28_29 = new Migration(28, 29) {
        @Override public void migrate(SupportSQLiteDatabase db) {
            for (String stmt : SyncSchema.migration28To29()) {
                db.execSQL(stmt);
            }
        }
    };

    /** En cada apertura ejecuta las sentencias de {@link SyncSchema#onOpen()}. */
    static final RoomDatabase.Callback SYNC_CALLBACK = new RoomDatabase.Callback() {
        // Room calls onOpen on every open, including after creation or migration. These statements
        // therefore run again each time and must succeed on a database that already has them
        // applied.
        @Override public void onOpen(@NonNull SupportSQLiteDatabase db) {
            for (String stmt : SyncSchema.onOpen()) {
                db.execSQL(stmt);
            }
        }
    };
}
