package com.example.fredtechsystem.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Esquema de sincronización: por cada tabla sincronizada se agregan las
 * columnas {@code syncId} (identidad universal), {@code syncUpdatedAt}
 * (versión) y {@code syncDirty} (pendiente de empuje), y se generan los
 * triggers:
 *
 * <ul>
 *   <li><b>INSERT</b>: asigna un syncId si la fila no trae uno, sella una
 *       versión monótona y marca dirty.</li>
 *   <li><b>UPDATE</b>: re-sella la versión y marca dirty.</li>
 *   <li><b>UPDATE de syncId a NULL</b>: restaura el syncId anterior.</li>
 *   <li><b>DELETE</b> (tablas borrables): registra una lápida y el syncId en
 *       {@code sync_gone}.</li>
 * </ul>
 *
 * Los triggers callan mientras {@code sync_meta} tenga {@code applying = 1}
 * en la fila 1 o en la fila 2.
 */
public final class SyncSchema {

    private SyncSchema() {
    }

    /**
     * Una tabla sincronizada: [name] = tabla local; [collection] = colección
     * remota; [watched] = columnas cuyo cambio dispara el trigger de UPDATE
     * (null = cualquier cambio); [localOnly] = columnas solo locales (id,
     * userEmail, syncUpdatedAt, syncDirty y las indicadas).
     */
    public static final class Table {
        public final String name;
        public final String collection;
        public final boolean deletable;
        public final List<String> watched;
        public final Set<String> localOnly;

        Table(String name, String collection, boolean deletable, List<String> watched, String... localOnly) {
            this.name = name;
            this.collection = collection;
            this.deletable = deletable;
            this.watched = watched;
            // These four columns are always local-only, whatever is passed. Repeating one in
            // localOnly has no effect because it is a Set.
            Set<String> lo = new HashSet<>(Arrays.asList("id", "userEmail", "syncUpdatedAt", "syncDirty"));
            lo.addAll(Arrays.asList(localOnly));
            this.localOnly = Collections.unmodifiableSet(lo);
        }
    }

    public static final String COL_ID = "syncId";
    public static final String COL_VERSION = "syncUpdatedAt";
    public static final String COL_DIRTY = "syncDirty";

    /** Activan/desactivan la compuerta 2, con la que los triggers envuelven sus propias escrituras. */
    private static final String LOCK = "UPDATE sync_meta SET applying = 1 WHERE id = 2; ";
    private static final String UNLOCK = "UPDATE sync_meta SET applying = 0 WHERE id = 2; ";

    /** Condición de los triggers: ninguna de las dos compuertas de sync_meta está activa. */
    private static final String NOT_APPLYING =
            "(SELECT applying FROM sync_meta WHERE id = 1) = 0"
                    + " AND (SELECT applying FROM sync_meta WHERE id = 2) = 0";

    /** Identificador aleatorio de 32 caracteres hex. */
    private static final String NEW_ID = "lower(hex(randomblob(16)))";

    /** ms epoch actuales (julianday 2440587.5 = 1970-01-01). */
    static final String NOW_MS = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)";

    /** Colección remota de las fotos de productos. */
    public static final String PHOTOS_COLLECTION = "productPhotos";

    /**
     * stock and photoUri are local-only and not watched, so a stock-only or photo-only change does
     * not re-stamp the product. Photo changes go through the photo queue instead.
     */
    public static final Table PRODUCTS = new Table("products", "products", true,
            Arrays.asList("code", "name", "priceCents", "priceIncludesIva", "ivaRate",
                    "costCents", "description", "isService", "category", "optionsSpec",
                    "recipeSpec", "unit", "minStock"),
            "stock", "photoUri");
    public static final Table CUSTOMERS = new Table("customers", "customers", true, null);
    public static final Table STAFF = new Table("staff", "staff", true, null);
    public static final Table INVOICES = new Table("invoices", "invoices", false, null,
            "customerId", "sellerId");
    public static final Table MOVEMENTS = new Table("stock_movements", "movements", false, null,
            "productId", "invoiceId");
    public static final Table CREDIT_NOTES = new Table("credit_notes", "creditNotes", false, null,
            "invoiceId");
    public static final Table ORDERS = new Table("restaurant_orders", "orders", false, null);
    public static final Table ORDER_ITEMS = new Table("order_items", "orderItems", false, null,
            "productId");
    public static final Table NOTES = new Table("notes", "notes", true, null);

    /** Todas las tablas sincronizadas. */
    public static final List<Table> TABLES = Collections.unmodifiableList(Arrays.asList(
            PRODUCTS, CUSTOMERS, STAFF, INVOICES, CREDIT_NOTES, MOVEMENTS, ORDERS, ORDER_ITEMS, NOTES));

    /** Prefijos de triggers obsoletos que se eliminan en cada apertura. */
    private static final String[] OLD_PREFIXES = {"sync1_ins_", "sync1_upd_", "sync1_keep_", "sync1_del_"};

    /** Tabla local de una colección remota, o null si no hay ninguna. */
    public static Table byCollection(String collection) {
        for (Table t : TABLES) {
            // The first table in TABLES whose collection matches wins. A null argument matches
            // none.
            if (t.collection.equals(collection)) return t;
        }
        return null;
    }

    /**
     * SQL de la migración 26→27: columnas de sync, backfill de las filas
     * existentes (syncId nuevo, versión 1, dirty) e índices únicos, más las
     * columnas nuevas de facturas, notas de crédito y movimientos.
     */
    public static List<String> migration26To27() {
        List<String> sql = new ArrayList<>();
        for (Table t : TABLES) {
            if (t == ORDERS || t == ORDER_ITEMS || t == NOTES) continue;
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_ID + "` TEXT");
            // SQLite requires a non-null default to add a NOT NULL column to a table that already
            // has rows.
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_VERSION + "` INTEGER NOT NULL DEFAULT 0");
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_DIRTY + "` INTEGER NOT NULL DEFAULT 0");
            // Identidad, versión 1 y dirty para los registros existentes.
            sql.add("UPDATE `" + t.name + "` SET `" + COL_ID + "` = " + NEW_ID
                    + ", `" + COL_DIRTY + "` = 1, `" + COL_VERSION + "` = 1");
            // Built after the backfill, when every existing row has its own random syncId. SQLite
            // unique indexes allow several NULLs, so rows without a syncId do not collide.
            sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_" + t.name + "_" + COL_ID
                    + "` ON `" + t.name + "` (`" + COL_ID + "`)");
        }
        // La numeración de facturas pasa a ser única por serie de dispositivo.
        sql.add("ALTER TABLE `invoices` ADD COLUMN `originDevice` TEXT");
        // With the default '' every existing invoice falls into the same series. Their old
        // (userEmail, sequential) uniqueness therefore still holds under the new three-column
        // index.
        sql.add("ALTER TABLE `invoices` ADD COLUMN `deviceSeries` TEXT NOT NULL DEFAULT ''");
        // The old index is dropped first. Otherwise sequential would stay unique per user across
        // all device series.
        sql.add("DROP INDEX IF EXISTS `index_invoices_userEmail_sequential`");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_invoices_userEmail_deviceSeries_sequential`"
                + " ON `invoices` (`userEmail`, `deviceSeries`, `sequential`)");
        sql.add("ALTER TABLE `credit_notes` ADD COLUMN `originDevice` TEXT");
        sql.add("ALTER TABLE `credit_notes` ADD COLUMN `invoiceSyncId` TEXT");
        // Existing credit-note items get -1 in invoiceItemLine.
        sql.add("ALTER TABLE `credit_note_items` ADD COLUMN `invoiceItemLine` INTEGER NOT NULL DEFAULT -1");
        sql.add("ALTER TABLE `stock_movements` ADD COLUMN `invoiceSyncId` TEXT");
        return sql;
    }

    /**
     * Migración 27→28: columnas nuevas de productos y facturas, y las tablas
     * de comandas y sus ítems con su índice único de identidad.
     */
    public static List<String> migration27To28() {
        List<String> sql = new ArrayList<>();
        sql.add("ALTER TABLE `products` ADD COLUMN `isService` INTEGER NOT NULL DEFAULT 0");
        sql.add("ALTER TABLE `products` ADD COLUMN `category` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `optionsSpec` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `recipeSpec` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `unit` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `minStock` INTEGER NOT NULL DEFAULT 0");
        sql.add("ALTER TABLE `invoices` ADD COLUMN `tipCents` INTEGER NOT NULL DEFAULT 0");
        // vínculo factura↔comanda por el syncId de la comanda.
        sql.add("ALTER TABLE `invoices` ADD COLUMN `orderSyncId` TEXT");
        sql.add("CREATE TABLE IF NOT EXISTS `restaurant_orders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `tableNumber` INTEGER NOT NULL DEFAULT 0, `label` TEXT, `guests` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `openedAt` INTEGER NOT NULL DEFAULT 0, `closedAt` INTEGER NOT NULL DEFAULT 0, `splitParts` INTEGER NOT NULL DEFAULT 0, `paidParts` INTEGER NOT NULL DEFAULT 0, `paidCents` INTEGER NOT NULL DEFAULT 0, `tipCents` INTEGER NOT NULL DEFAULT 0, `stockDone` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_restaurant_orders_userEmail_status` ON `restaurant_orders` (`userEmail`, `status`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_restaurant_orders_syncId` ON `restaurant_orders` (`syncId`)");
        sql.add("CREATE TABLE IF NOT EXISTS `order_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `orderSyncId` TEXT NOT NULL, `productSyncId` TEXT, `productId` INTEGER NOT NULL DEFAULT 0, `productName` TEXT NOT NULL, `options` TEXT, `note` TEXT, `quantity` INTEGER NOT NULL DEFAULT 1, `unitPriceCents` INTEGER NOT NULL DEFAULT 0, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL DEFAULT 0, `costCents` INTEGER NOT NULL DEFAULT 0, `kitchenStatus` INTEGER NOT NULL DEFAULT 0, `sentAt` INTEGER NOT NULL DEFAULT 0, `readyAt` INTEGER NOT NULL DEFAULT 0, `cancelled` INTEGER NOT NULL DEFAULT 0, `paid` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `createdAt` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_order_items_userEmail_orderSyncId` ON `order_items` (`userEmail`, `orderSyncId`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_order_items_syncId` ON `order_items` (`syncId`)");
        return sql;
    }

    /** Migración 28→29: la tabla de notas con su índice único de identidad. */
    public static List<String> migration28To29() {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `text` TEXT NOT NULL, `color` INTEGER NOT NULL DEFAULT 0, `remindAt` INTEGER NOT NULL DEFAULT 0, `done` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL DEFAULT 0, `createdBy` TEXT, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_notes_userEmail` ON `notes` (`userEmail`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_syncId` ON `notes` (`syncId`)");
        return sql;
    }

    /**
     * Se ejecuta en cada apertura: crea sync_meta y reinicia sus dos
     * compuertas, crea las tablas de lápidas, elimina los triggers obsoletos
     * y crea los vigentes. Todo es idempotente.
     */
    public static List<String> onOpen() {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE IF NOT EXISTS sync_meta ("
                + "id INTEGER PRIMARY KEY, applying INTEGER NOT NULL DEFAULT 0)");
        // Dos compuertas independientes: filas 1 y 2.
        sql.add("INSERT OR IGNORE INTO sync_meta (id, applying) VALUES (1, 0)");
        sql.add("INSERT OR IGNORE INTO sync_meta (id, applying) VALUES (2, 0)");
        // Una compuerta que quedó activa por un cierre abrupto se libera al abrir.
        sql.add("UPDATE sync_meta SET applying = 0 WHERE id IN (1, 2)");

        // Lápidas de borrados y syncIds eliminados.
        sql.add("CREATE TABLE IF NOT EXISTS sync_tombstones ("
                + "tbl TEXT NOT NULL, syncId TEXT NOT NULL, userEmail TEXT NOT NULL,"
                + " PRIMARY KEY (tbl, syncId))");
        sql.add("CREATE TABLE IF NOT EXISTS sync_gone (syncId TEXT PRIMARY KEY NOT NULL)");

        for (Table t : TABLES) {
            for (String p : OLD_PREFIXES) {
                // The sync2_ triggers are created with IF NOT EXISTS, so changing their SQL does
                // not replace a trigger that already exists under the same name.
                sql.add("DROP TRIGGER IF EXISTS " + p + t.name);
            }
            sql.addAll(triggers(t));
        }
        sql.addAll(photoTriggers());
        return sql;
    }

    /**
     * Triggers de fotos de productos: encolan en {@code sync_photo_queue} los
     * productos cuya foto se agregó o cambió.
     */
    static List<String> photoTriggers() {
        List<String> sql = new ArrayList<>();
        // productId is the key, so repeated changes to one product collapse into a single queue
        // entry through INSERT OR REPLACE.
        sql.add("CREATE TABLE IF NOT EXISTS sync_photo_queue (productId INTEGER PRIMARY KEY NOT NULL)");
        sql.add("CREATE TABLE IF NOT EXISTS sync_photo_pending (syncId TEXT PRIMARY KEY NOT NULL, uri TEXT)");
        // INSERT con foto inicial.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_photo_ins AFTER INSERT ON `products`"
                + " WHEN " + NOT_APPLYING + " AND NEW.photoUri IS NOT NULL"
                + " BEGIN INSERT OR REPLACE INTO sync_photo_queue (productId) VALUES (NEW.id); END");
        // photoUri cambiado o quitado.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_photo_upd AFTER UPDATE OF photoUri ON `products`"
                + " WHEN " + NOT_APPLYING + " AND NEW.photoUri IS NOT OLD.photoUri"
                + " BEGIN INSERT OR REPLACE INTO sync_photo_queue (productId) VALUES (NEW.id); END");
        return sql;
    }

    /**
     * Los triggers de sync de una tabla: inserción, actualización,
     * conservación del syncId y, si la tabla es borrable, borrado.
     */
    static List<String> triggers(Table t) {
        String T = t.name;
        List<String> sql = new ArrayList<>();

            // INSERT local: asigna syncId si no lo trae, sella versión monótona
            // y marca dirty. La compuerta 2 evita que su propio UPDATE dispare
            // el trigger de actualización.
            sql.add("CREATE TRIGGER IF NOT EXISTS sync2_ins_" + T + " AFTER INSERT ON `" + T + "`"
                    + " WHEN " + NOT_APPLYING
                    + " BEGIN UPDATE sync_meta SET applying = 1 WHERE id = 2; UPDATE `" + T + "` SET"
                    + " " + COL_ID + " = COALESCE(NEW." + COL_ID + ", " + NEW_ID + "),"
                    + " " + COL_DIRTY + " = 1,"
                    + " " + COL_VERSION + " = MAX(NEW." + COL_VERSION + " + 1, " + NOW_MS + ")"
                    + " WHERE id = NEW.id;"
                    + " UPDATE sync_meta SET applying = 0 WHERE id = 2; END");

            // UPDATE: re-sella versión y marca dirty, salvo cuando solo se
            // limpia syncDirty sin cambiar la versión. Si la tabla tiene
            // columnas vigiladas, solo cuenta el cambio de alguna de ellas.
            StringBuilder watchExpr = new StringBuilder();
            // With watched null no filter is added, and any UPDATE that passes the dirty/version
            // check re-stamps the row.
            if (t.watched != null) {
                watchExpr.append(" AND (");
                for (int i = 0; i < t.watched.size(); i++) {
                    String c = t.watched.get(i);
                    if (i > 0) watchExpr.append(" OR ");
                    // IS NOT treats NULL as a value, so a change from NULL to a value or back
                    // counts as a change.
                    watchExpr.append("NEW.").append(c).append(" IS NOT OLD.").append(c);
                }
                watchExpr.append(")");
            }
            // Fires when syncDirty is left as is or the version changes, so an UPDATE that only
            // clears syncDirty (1 to 0) and keeps the version is skipped. The new version is
            // MAX(OLD+1, now): with OLD 5000 and now 4000 (clock behind) it becomes 5001, so
            // versions only rise.
            sql.add("CREATE TRIGGER IF NOT EXISTS sync2_upd_" + T + " AFTER UPDATE ON `" + T + "`"
                    + " WHEN " + NOT_APPLYING
                    + " AND (NEW." + COL_DIRTY + " = OLD." + COL_DIRTY
                    + " OR NEW." + COL_VERSION + " IS NOT OLD." + COL_VERSION + ")" + watchExpr
                    + " BEGIN UPDATE sync_meta SET applying = 1 WHERE id = 2; UPDATE `" + T + "` SET"
                    + " " + COL_ID + " = COALESCE(NEW." + COL_ID + ", OLD." + COL_ID + "),"
                    + " " + COL_DIRTY + " = 1,"
                    + " " + COL_VERSION + " = MAX(OLD." + COL_VERSION + " + 1, " + NOW_MS + ")"
                    + " WHERE id = NEW.id;"
                    + " UPDATE sync_meta SET applying = 0 WHERE id = 2; END");

            // Un syncId puesto a NULL recupera su valor anterior; solo lo
            // detiene la compuerta 2.
            sql.add("CREATE TRIGGER IF NOT EXISTS sync2_keep_" + T + " AFTER UPDATE OF " + COL_ID
                    + " ON `" + T + "` WHEN NEW." + COL_ID + " IS NULL AND OLD." + COL_ID + " IS NOT NULL"
                    + " AND (SELECT applying FROM sync_meta WHERE id = 2) = 0"
                    + " BEGIN UPDATE sync_meta SET applying = 1 WHERE id = 2; UPDATE `" + T
                    + "` SET " + COL_ID + " = OLD." + COL_ID + " WHERE id = NEW.id;"
                    + " UPDATE sync_meta SET applying = 0 WHERE id = 2; END");

            // Tablas borrables: el DELETE deja lápida con el userEmail de la
            // fila borrada y registra el syncId en sync_gone.
            if (t.deletable) {
                // Rows without a syncId leave no tombstone. Deleting the same syncId again
                // replaces its tombstone row, keyed by (tbl, syncId), and leaves sync_gone
                // unchanged.
                sql.add("CREATE TRIGGER IF NOT EXISTS sync2_del_" + T + " AFTER DELETE ON `" + T + "`"
                        + " WHEN " + NOT_APPLYING + " AND OLD." + COL_ID + " IS NOT NULL"
                        + " BEGIN INSERT OR REPLACE INTO sync_tombstones (tbl, syncId, userEmail)"
                        + " VALUES ('" + T + "', OLD." + COL_ID + ", OLD.userEmail);"
                        + " INSERT OR IGNORE INTO sync_gone (syncId) VALUES (OLD." + COL_ID + "); END");
            }
        return sql;
    }
}
