package com.example.fredtechsystem.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.example.fredtechsystem.database.AppDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Capa de acceso que traduce entre Room (filas) y la representación de documento
 * (mapas) usada en la sincronización. Todo el SQL dinámico y la lógica de
 * lectura/escritura pasan por aquí. Las escrituras remotas se aplican con SQL directo
 * y con el guard {@code applying} activo.
 */
final class SyncStore {

    private static final String TAG = "SyncStore";

    /** Campos de una línea de factura que se recalculan localmente y no viajan en el doc. */
    private static final Set<String> ITEM_LOCAL =
            new HashSet<>(Arrays.asList("id", "invoiceId", "productId"));

    /** Campos de una línea de nota de crédito que se recalculan localmente. */
    private static final Set<String> CREDIT_ITEM_LOCAL =
            new HashSet<>(Arrays.asList("id", "creditNoteId", "invoiceItemId", "productId"));

    /** Metadatos de una columna de Room (resuelto con PRAGMA). */
    private static final class ColumnInfo {
        final String type;
        final boolean notNull;
        /** Tiene DEFAULT en el esquema: funciona al insertar sin incluir la columna. */
        final boolean hasDefault;

        ColumnInfo(String type, boolean notNull, boolean hasDefault) {
            this.type = type;
            this.notNull = notNull;
            this.hasDefault = hasDefault;
        }
    }

    private final AppDatabase room;
    private final String email;
    private final String deviceId;
    private final Set<String> adopted;

    /** Caché (tabla → columnas con metadatos): el esquema local no cambia en runtime. */
    private final Map<String, Map<String, ColumnInfo>> columns = new HashMap<>();

    SyncStore(AppDatabase room, String email, String deviceId, Set<String> adopted) {
        this.room = room;
        this.email = email;
        this.deviceId = deviceId;
        this.adopted = adopted;
    }

    private SupportSQLiteDatabase db() {
        return room.getOpenHelper().getWritableDatabase();
    }

    // ----------------------------------------------------------------- lectura

    private List<Map<String, Object>> query(String sql, Object... args) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor c = db().query(sql, args)) {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    // BLOB values are skipped, so their column names are absent from the map, not
                    // mapped to null.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(names[i], null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(names[i], c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(names[i], c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(names[i], c.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, Object> one(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Long longOf(String sql, Object... args) {
        try (Cursor c = db().query(sql, args)) {
            // Returns null both for no row and for a NULL first column.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    private String stringOf(String sql, Object... args) {
        try (Cursor c = db().query(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    /** Resuelve (y cachea) los metadatos de las columnas REALES de una tabla. */
    private Map<String, ColumnInfo> columnInfo(String table) {
        Map<String, ColumnInfo> cols = columns.get(table);
        if (cols == null) {
            cols = new LinkedHashMap<>();
            try (Cursor c = db().query("PRAGMA table_info(`" + table + "`)")) {
                int iName = c.getColumnIndex("name");
                int iType = c.getColumnIndex("type");
                int iNotNull = c.getColumnIndex("notnull");
                int iDefault = c.getColumnIndex("dflt_value");
                while (c.moveToNext()) {
                    cols.put(c.getString(iName), new ColumnInfo(
                            c.getString(iType),
                            c.getInt(iNotNull) == 1,
                            !c.isNull(iDefault)));
                }
            }
            columns.put(table, cols);
        }
        return cols;
    }

    /** Columnas reales de una tabla local, resueltas con PRAGMA. */
    private Set<String> cols(String table) {
        return columnInfo(table).keySet();
    }

    /** id local de la fila con este syncId, o null si aún no está aterrizada. */
    Long idOf(String table, String syncId) {
        if (syncId == null) {
            return null;
        }
        return longOf("SELECT id FROM `" + table + "` WHERE syncId = ? AND userEmail = ?",
                syncId, email);
    }

    /** syncId de la fila con este id local, o null. */
    String syncIdOf(String table, Long id) {
        // An id of 0 means no reference, because unresolved products are stored as productId 0.
        if (id == null || id == 0L) {
            return null;
        }
        return stringOf("SELECT syncId FROM `" + table + "` WHERE id = ?", id);
    }

    // ------------------------------------------------------------ lápidas locales

    private boolean isGone(String syncId) {
        return syncId != null && longOf("SELECT 1 FROM sync_gone WHERE syncId = ?", syncId) != null;
    }

    private void markGone(String syncId) {
        if (syncId != null) {
            db().execSQL("INSERT OR IGNORE INTO sync_gone (syncId) VALUES (?)", new Object[] {syncId});
        }
    }

    // ----------------------------------------------------------------- push

    /** Filas con cambios locales pendientes de una tabla (syncDirty = 1). */
    List<Map<String, Object>> dirty(SyncSchema.Table t, int limit) {
        // ORDER BY id keeps batches in a stable order. Rows without a syncId are not pushed until
        // markAllDirty gives them one.
        return query("SELECT * FROM `" + t.name + "` WHERE userEmail = ? AND syncDirty = 1"
                + " AND syncId IS NOT NULL ORDER BY id LIMIT " + limit, email);
    }

    /** Cuántos cambios locales siguen pendientes de subir (aproximación). */
    int pendingCount() {
        long total = 0L;
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            Long n = longOf("SELECT COUNT(*) FROM `" + t.name + "` WHERE userEmail = ?"
                    + " AND syncDirty = 1", email);
            total += n != null ? n : 0L;
        }
        Long tomb = longOf("SELECT COUNT(*) FROM sync_tombstones WHERE userEmail = ?", email);
        // Counts from every table plus tombstones, narrowed to int.
        return (int) (total + (tomb != null ? tomb : 0L));
    }

    /** Líneas de factura locales, ordenadas (el índice es la línea). */
    List<Map<String, Object>> invoiceItems(long invoiceId) {
        return query("SELECT * FROM invoice_items WHERE invoiceId = ? ORDER BY id", invoiceId);
    }

    /** Líneas de nota de crédito locales, ordenadas. */
    List<Map<String, Object>> creditItems(long creditNoteId) {
        return query("SELECT * FROM credit_note_items WHERE creditNoteId = ? ORDER BY id",
                creditNoteId);
    }

    /** Línea (0..n) de una factura-item local, para que la nota la referencie por línea. */
    int lineOf(long invoiceId, long invoiceItemId) {
        Long n = longOf("SELECT COUNT(*) FROM invoice_items WHERE invoiceId = ? AND id < ?",
                invoiceId, invoiceItemId);
        return n != null ? n.intValue() : -1;
    }

    /** Pendientes de borrado por propagar: pares {tabla, syncId}. */
    List<String[]> tombstones(int limit) {
        List<String[]> out = new ArrayList<>();
        for (Map<String, Object> r : query(
                "SELECT tbl, syncId FROM sync_tombstones WHERE userEmail = ? LIMIT " + limit,
                email)) {
            out.add(new String[] {(String) r.get("tbl"), (String) r.get("syncId")});
        }
        return out;
    }

    /**
     * Marca limpia una fila solo si NO cambió desde que se leyó su {@code version}. Si el
     * usuario editó mientras subíamos, queda sucia y va en el siguiente ciclo.
     */
    void markClean(String table, long id, long version) {
        // When syncUpdatedAt no longer equals the version read, no row matches. The flag stays 1
        // and no error is raised.
        db().execSQL("UPDATE `" + table + "` SET syncDirty = 0 WHERE id = ? AND syncUpdatedAt = ?",
                new Object[] {id, version});
    }

    /** Borra la lápida de un borrado ya propagado al servidor. */
    void dropTombstone(String table, String syncId) {
        db().execSQL("DELETE FROM sync_tombstones WHERE tbl = ? AND syncId = ?",
                new Object[] {table, syncId});
    }

    /** Construye el documento a subir a partir de una fila local con la codificación centralizada. */
    Map<String, Object> pushDoc(SyncSchema.Table t, Map<String, Object> row, boolean owner,
                                XmlSource xmls) {
        if (t == SyncSchema.STAFF) {
            // El staff solo lo sube un gerente; el resto lo recibe en pull y no debe poder
            // pisar el documento de todo el equipo.
            return owner ? SyncCodec.toDoc(t, row) : null;
        }
        if (t == SyncSchema.INVOICES) {
            boolean mine = SyncCodec.isMine((String) row.get("originDevice"), deviceId);
            Map<String, Object> doc = SyncCodec.invoicePushDoc(row, mine);
            if (!mine) {
                return doc; // factura ajena: sin items ni XML
            }
            doc.put("originDevice", deviceId);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> it : invoiceItems((Long) row.get("id"))) {
                Map<String, Object> d = SyncCodec.itemToDoc(it, "invoiceId", "productId");
                d.put("productSyncId", syncIdOf("products", (Long) it.get("productId")));
                items.add(d);
            }
            doc.put("items", items);
            putXml(doc, row, xmls);
            return doc;
        }
        if (t == SyncSchema.CREDIT_NOTES) {
            if (!SyncCodec.isMine((String) row.get("originDevice"), deviceId)) {
                return null; // las notas ajenas no se suben
            }
            Map<String, Object> doc = SyncCodec.toDoc(t, row);
            doc.put("originDevice", deviceId);
            long invId = SyncCodec.asLong(row.get("invoiceId"));
            // A syncId already stored in the row wins over the one looked up from invoiceId.
            if (doc.get("invoiceSyncId") == null) {
                doc.put("invoiceSyncId", syncIdOf("invoices", invId));
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> it : creditItems((Long) row.get("id"))) {
                Map<String, Object> d = SyncCodec.itemToDoc(it, "creditNoteId", "invoiceItemId",
                        "productId");
                d.put("productSyncId", syncIdOf("products", (Long) it.get("productId")));
                // Referencia por línea de la factura; si ya trae una línea válida se conserva.
                if (SyncCodec.asLong(it.get("invoiceItemLine")) < 0 && invId > 0) {
                    d.put("invoiceItemLine", (long) lineOf(invId,
                            SyncCodec.asLong(it.get("invoiceItemId"))));
                }
                items.add(d);
            }
            doc.put("items", items);
            putXml(doc, row, xmls);
            return doc;
        }
        Map<String, Object> doc = SyncCodec.toDoc(t, row);
        if (t == SyncSchema.MOVEMENTS) {
            doc.put("productSyncId", syncIdOf("products", (Long) row.get("productId")));
            if (doc.get("invoiceSyncId") == null) {
                Object invoiceId = row.get("invoiceId");
                // A NULL invoiceId reads back as null rather than a Long, so no lookup is made.
                doc.put("invoiceSyncId", invoiceId instanceof Long
                        ? syncIdOf("invoices", (Long) invoiceId) : null);
            }
        }
        return doc;
    }

    /** Adjunta el XML firmado si la fila tiene sriStatus 3 y clave de acceso (best-effort). */
    private static void putXml(Map<String, Object> doc, Map<String, Object> row, XmlSource xmls) {
        Object accessKey = row.get("sriAccessKey");
        // The XML is attached only for sriStatus 3 with a String access key. A missing file leaves
        // the doc without "xml".
        if (xmls != null && SyncCodec.asLong(row.get("sriStatus")) == 3
                && accessKey instanceof String) {
            String xml = xmls.read((String) accessKey);
            if (xml != null) {
                doc.put("xml", xml);
            }
        }
    }

    // ----------------------------------------------------------------- pull

    /**
     * Aplica documentos remotos de una tabla sobre la base local. Toda la tanda corre en
     * una transacción con el guard {@code applying} activo, de modo que ninguna escritura
     * aquí se registre como cambio local. Devuelve los XML firmados para aterrizar en disco
     * al confirmar la transacción.
     */
    List<PendingFile> apply(SyncSchema.Table t, List<Map<String, Object>> docs) {
        List<PendingFile> files = new ArrayList<>();
        room.runInTransaction(() -> {
            // The guard is set inside the transaction and cleared in finally, so an exception from
            // any document still resets it. The reset is part of the same commit or rollback.
            db().execSQL("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                for (Map<String, Object> doc : docs) {
                    // Cada documento va en su propio savepoint: si falla, no deja escrituras a medias.
                    db().execSQL("SAVEPOINT sync_doc");
                    try {
                        applyOne(t, doc, files);
                        db().execSQL("RELEASE sync_doc");
                    } catch (SQLiteConstraintException e) {
                        db().execSQL(";ROLLBACK TO sync_doc");
                        db().execSQL("RELEASE sync_doc");
                        // Un documento malformado no debe tumbar toda la tanda.
                        Log.w(TAG, "No se aplicó " + t.collection + "/" + doc.get("_id"), e);
                    }
                }
            } finally {
                db().execSQL("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
        });
        return files;
    }

    private void applyOne(SyncSchema.Table t, Map<String, Object> doc, List<PendingFile> files) {
        if (t == SyncSchema.MOVEMENTS) {
            applyMovement(doc);
        } else if (t == SyncSchema.INVOICES) {
            applyInvoice(doc, files);
        } else if (t == SyncSchema.CREDIT_NOTES) {
            applyCreditNote(doc, files);
        } else if (t == SyncSchema.CUSTOMERS) {
            applyCustomer(doc);
        } else if (t == SyncSchema.ORDERS) {
            applyMonotonic(t, doc, SyncCodec.ORDER_MONOTONIC);
        } else if (t == SyncSchema.ORDER_ITEMS) {
            applyOrderItem(doc);
        } else {
            applySimple(t, doc);
        }
    }

    /** Upsert por syncId con mezcla monotónica de los campos indicados. */
    private void applyMonotonic(SyncSchema.Table t, Map<String, Object> doc, List<String> mono) {
        String syncId = (String) doc.get("_id");
        Map<String, Object> incoming = SyncCodec.toRow(t, doc, cols(t.name));
        Map<String, Object> local = one("SELECT * FROM `" + t.name + "` WHERE syncId = ?", syncId);
        if (local == null) {
            if (isGone(syncId)) {
                return;
            }
            incoming.put("userEmail", email);
            insert(t.name, incoming, syncId);
        } else {
            boolean dirty = SyncCodec.asLong(local.get("syncDirty")) != 0;
            Map<String, Object> changed = SyncCodec.monotonicMerge(local, incoming, mono, dirty);
            // An empty merge result means no write at all.
            if (!changed.isEmpty()) {
                update(t.name, (Long) local.get("id"), changed);
            }
        }
    }

    /** Línea de un pedido: monotónica + resolución del producto local. */
    private void applyOrderItem(Map<String, Object> doc) {
        Object remoteProduct = doc.get("productSyncId");
        Long productId = remoteProduct instanceof String ? idOf("products",
                (String) remoteProduct) : null;
        // Producto desconocido: la línea queda con productId 0.
        Map<String, Object> copy = new LinkedHashMap<>(doc);
        applyMonotonic(SyncSchema.ORDER_ITEMS, copy, SyncCodec.ITEM_MONOTONIC);
        String syncId = (String) doc.get("_id");
        // This runs after every apply, insert or update alike. A productSyncId that does not
        // resolve resets productId to 0, even if the row was linked before.
        db().execSQL("UPDATE order_items SET productId = ? WHERE syncId = ?",
                new Object[] {productId != null ? productId : 0L, syncId});
    }

    /** Catálogo simple: upsert por syncId + eliminación vía lápida. */
    private void applySimple(SyncSchema.Table t, Map<String, Object> doc) {
        String syncId = (String) doc.get("_id");
        Map<String, Object> local = one(
                "SELECT id, syncDirty FROM `" + t.name + "` WHERE syncId = ?", syncId);
        boolean deleted = SyncCodec.asBool(doc.get("deleted"));
        if (deleted) {
            if (local != null) {
                delete(t.name, (Long) local.get("id"));
            }
            // The syncId is marked gone even when no local row exists, so a later non-deleted doc
            // with the same id is not inserted.
            markGone(syncId);
            return;
        }
        Map<String, Object> row = SyncCodec.toRow(t, doc, cols(t.name));
        if (local == null) {
            if (isGone(syncId)) {
                return; // ya borrado localmente: no se resucita
            }
            row.put("userEmail", email);
            if (t == SyncSchema.PRODUCTS) {
                // Stock starts at 0 because movements add their deltas in applyMovement.
                row.put("stock", 0L); // el stock lo llevan los movimientos, no el documento
            }
            insert(t.name, row, syncId);
            if (t == SyncSchema.PRODUCTS) {
                attachPendingPhoto(syncId);
            }
        } else if (SyncCodec.asLong(local.get("syncDirty")) == 0) {
            update(t.name, (Long) local.get("id"), row);
        }
        // Fila local sucia: se conserva el cambio local.
    }

    /** Cliente: el ruc/cédula se queda con UN dueño por cuenta; los duplicados se funden. */
    private void applyCustomer(Map<String, Object> doc) {
        String syncId = (String) doc.get("_id");
        // A known syncId or a deleted doc takes the plain path without document matching.
        if (one("SELECT id, syncDirty FROM customers WHERE syncId = ?", syncId) != null
                || SyncCodec.asBool(doc.get("deleted"))) {
            applySimple(SyncSchema.CUSTOMERS, doc); // conocido o borrado: camino normal
            return;
        }
        if (isGone(syncId)) {
            return;
        }
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.CUSTOMERS, doc, cols("customers"));
        // A NULL document never matches with "=" in SQL, so a customer without a document is
        // always inserted as new.
        Map<String, Object> local = one("SELECT id, syncId, syncDirty FROM customers"
                + " WHERE userEmail = ? AND document = ?", email, row.get("document"));
        if (local == null) {
            row.put("userEmail", email);
            insert("customers", row, syncId);
            return;
        }
        // Dos clientes con el mismo documento: se decide cuál id se queda.
        String localSid = (String) local.get("syncId");
        if (SyncCodec.adoptRemoteId(localSid, syncId)) {
            if (localSid != null) { // el id local se abandona: se propaga su borrado
                // The abandoned local id is queued for remote deletion and marked gone, so a later
                // pull of it is not inserted again.
                db().execSQL("INSERT OR REPLACE INTO sync_tombstones (tbl, syncId, userEmail)"
                        + " VALUES ('customers', ?, ?)", new Object[] {localSid, email});
                markGone(localSid);
            }
            if (SyncCodec.asLong(local.get("syncDirty")) != 0) {
                // If the local row is dirty, only syncId is written, so the local edits survive
                // the id change.
                row = new HashMap<>(); // sus datos editados ganan; solo se cambia el id
            }
            row.put("syncId", syncId);
            update("customers", (Long) local.get("id"), row);
        } else {
            // Marking the remote id gone makes later pulls of it skip the insert.
            markGone(syncId); // se queda el id local; el remoto se descarta
        }
    }

    /** Movimiento de stock: append-only. El ajuste de stock se aplica solo al crearlo. */
    private void applyMovement(Map<String, Object> doc) {
        String syncId = (String) doc.get("_id");
        // The existence check does not filter by account.
        if (longOf("SELECT 1 FROM stock_movements WHERE syncId = ?", syncId) != null) {
            return;
        }
        Long productId = resolveProduct((String) doc.get("productSyncId"), (String) doc.get("productName"));
        String invoiceSyncId = (String) doc.get("invoiceSyncId");
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.MOVEMENTS, doc, cols("stock_movements"));
        row.put("userEmail", email);
        row.put("productId", productId != null ? productId : 0L);
        row.put("invoiceId", idOf("invoices", invoiceSyncId));
        row.put("invoiceSyncId", invoiceSyncId);
        insert("stock_movements", row, syncId);
        long delta = SyncCodec.asLong(doc.get("quantityDelta"));
        // The delta is applied only in the run that inserts the movement, so re-pulling the same
        // doc never adds it twice. For example, a delta of -3 on stock 10 gives 7 once. With no
        // product the movement is kept with productId 0 and no stock changes.
        if (productId != null && delta != 0) {
            db().execSQL("UPDATE products SET stock = stock + ? WHERE id = ?",
                    new Object[] {delta, productId});
        }
    }

    // ------------------------------------------------------- fotos (queue en Room)

    /** Producto de referencia a local: existente, o uno mudo pendiente de su propio doc. */
    private Long resolveProduct(String syncId, String nameFallback) {
        if (syncId == null) {
            return null;
        }
        Long id = idOf("products", syncId);
        // The placeholder product is inserted clean with the remote syncId. When the product's own
        // doc arrives, applySimple finds it and overwrites it. A syncId in sync_gone yields null,
        // and no product is created.
        if (id == null && !isGone(syncId)) {
            Map<String, Object> mute = new LinkedHashMap<>();
            mute.put("userEmail", email);
            mute.put("name", nameFallback != null ? nameFallback : "Producto");
            mute.put("priceCents", 0L);
            mute.put("ivaRate", 15L);
            mute.put("stock", 0L);
            mute.put("createdAt", System.currentTimeMillis());
            id = insert("products", mute, syncId);
            attachPendingPhoto(syncId); // si la foto llegó antes que el producto
        }
        return id;
    }

    /** Pendientes de subir: productos con foto local encolada. */
    List<Object[]> photoQueue(int limit) {
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> r : query(
                "SELECT q.productId AS pid, p.syncId AS sid, p.photoUri AS uri,"
                        + " p.userEmail AS mail"
                        + " FROM sync_photo_queue q LEFT JOIN products p ON p.id = q.productId"
                        + " LIMIT " + limit)) {
            // Solo se sube lo propio: un pendiente de otra cuenta se ignora.
            Object mail = r.get("mail");
            // A queue entry with no matching product has a null mail. It is still returned, with
            // null sid and uri.
            if (mail != null && !email.equals(mail)) {
                continue;
            }
            out.add(new Object[] {r.get("pid"), r.get("sid"), r.get("uri")});
        }
        return out;
    }

    void dropPhotoQueue(long productId) {
        db().execSQL("DELETE FROM sync_photo_queue WHERE productId = ?", new Object[] {productId});
    }

    /** Encola las fotos de los productos propios que tienen foto. */
    void seedPhotos() {
        db().execSQL("INSERT OR IGNORE INTO sync_photo_queue (productId)"
                + " SELECT id FROM products WHERE userEmail = ? AND photoUri IS NOT NULL",
                new Object[] {email});
    }

    /**
     * Aplica una URL de foto remota: la asigna al producto o la guarda pendiente de su
     * syncId. Devuelve la URI anterior.
     */
    String applyPhoto(String syncId, String url) {
        String[] prev = {null};
        room.runInTransaction(() -> {
            db().execSQL("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                Map<String, Object> local = one("SELECT id, photoUri FROM products WHERE syncId = ?",
                        syncId);
                if (local == null) {
                    // With no product yet, the previous value is the pending URL, which is
                    // replaced. attachPendingPhoto moves it onto the product when the product
                    // lands.
                    prev[0] = stringOf("SELECT uri FROM sync_photo_pending WHERE syncId = ?", syncId);
                    db().execSQL("INSERT OR REPLACE INTO sync_photo_pending (syncId, uri)"
                            + " VALUES (?, ?)", new Object[] {syncId, url});
                } else {
                    prev[0] = (String) local.get("photoUri");
                    db().execSQL("UPDATE products SET photoUri = ? WHERE id = ?",
                            new Object[] {url, local.get("id")});
                }
            } finally {
                db().execSQL("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
        });
        return prev[0];
    }

    private void attachPendingPhoto(String syncId) {
        String uri = stringOf("SELECT uri FROM sync_photo_pending WHERE syncId = ?", syncId);
        if (uri == null) {
            return;
        }
        db().execSQL("UPDATE products SET photoUri = ? WHERE syncId = ?", new Object[] {uri, syncId});
        // The pending entry is removed once copied, so it is attached only once.
        db().execSQL("DELETE FROM sync_photo_pending WHERE syncId = ?", new Object[] {syncId});
    }

    /** Factura: cabecera con reglas de conflicto; los items solo se crean con la factura. */
    private void applyInvoice(Map<String, Object> doc, List<PendingFile> files) {
        String syncId = (String) doc.get("_id");
        Map<String, Object> incoming = SyncCodec.toRow(SyncSchema.INVOICES, doc, cols("invoices"));
        adoptOrigin(incoming);
        Map<String, Object> local = one("SELECT * FROM invoices WHERE syncId = ?", syncId);
        if (local == null) {
            // A doc without totals creates nothing and also skips its XML.
            if (!incoming.containsKey("totalCents")) {
                return; // documento sin totales: no se crea la factura
            }
            incoming.put("userEmail", email);
            incoming.put("sellerId", 0L);
            // This is null when no customer of this account has that document.
            incoming.put("customerId", longOf(
                    "SELECT id FROM customers WHERE userEmail = ? AND document = ?", email,
                    incoming.get("clientDocument")));
            long id = insert("invoices", incoming, syncId);
            Object items = doc.get("items");
            if (items instanceof List) {
                for (Object io : (List<?>) items) {
                    // Entries that are not maps are skipped without failing the document.
                    if (!(io instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> im = (Map<String, Object>) io;
                    Map<String, Object> item = SyncCodec.toRow(ITEM_LOCAL, im, cols("invoice_items"));
                    item.put("invoiceId", id);
                    Long productId = resolveProduct((String) im.get("productSyncId"),
                            (String) im.get("productName"));
                    item.put("productId", productId != null ? productId : 0L);
                    insertPlain("invoice_items", item);
                }
            }
            // Items are inserted before this call so that linkCreditItems can find them by their
            // line offset. Calling it earlier would leave waiting credit notes unlinked.
            linkInvoice(id, syncId);
        } else {
            Map<String, Object> update = SyncCodec.invoiceRemoteUpdate(local, incoming,
                    SyncCodec.isMine((String) local.get("originDevice"), deviceId));
            if (!update.isEmpty()) {
                update("invoices", (Long) local.get("id"), update);
            }
        }
        Object xml = doc.get("xml");
        Object accessKey = incoming.get("sriAccessKey");
        if (xml instanceof String && accessKey instanceof String) {
            files.add(new PendingFile((String) accessKey, (String) xml));
        }
    }

    /** Engancha movimientos y notas huérfanos a la factura recién aterrizada. */
    private void linkInvoice(long invoiceId, String syncId) {
        // Unresolved movements store invoiceId as NULL, while unresolved credit notes store 0.
        // That is why the two lookups use different conditions.
        db().execSQL("UPDATE stock_movements SET invoiceId = ? WHERE invoiceSyncId = ?"
                + " AND invoiceId IS NULL", new Object[] {invoiceId, syncId});
        for (Map<String, Object> cn : query(
                "SELECT id FROM credit_notes WHERE invoiceSyncId = ? AND invoiceId = 0", syncId)) {
            long creditNoteId = (Long) cn.get("id");
            db().execSQL("UPDATE credit_notes SET invoiceId = ? WHERE id = ?",
                    new Object[] {invoiceId, creditNoteId});
            linkCreditItems(creditNoteId, invoiceId);
        }
    }

    /** Resuelve el índice de línea de una nota contra los items locales de su factura. */
    private void linkCreditItems(long creditNoteId, long invoiceId) {
        for (Map<String, Object> it : query("SELECT id, invoiceItemLine FROM credit_note_items"
                + " WHERE creditNoteId = ? AND invoiceItemLine >= 0", creditNoteId)) {
            Long itemId = longOf("SELECT id FROM invoice_items WHERE invoiceId = ?"
                    + " ORDER BY id LIMIT 1 OFFSET ?", invoiceId, it.get("invoiceItemLine"));
            if (itemId != null) {
                db().execSQL("UPDATE credit_note_items SET invoiceItemId = ? WHERE id = ?",
                        new Object[] {itemId, it.get("id")});
            }
        }
    }

    /** Nota de crédito: solo se actualizan las ajenas; los items solo se crean con la nota. */
    private void applyCreditNote(Map<String, Object> doc, List<PendingFile> files) {
        String syncId = (String) doc.get("_id");
        Map<String, Object> incoming = SyncCodec.toRow(SyncSchema.CREDIT_NOTES, doc,
                cols("credit_notes"));
        adoptOrigin(incoming);
        Map<String, Object> local = one("SELECT id, originDevice FROM credit_notes"
                + " WHERE syncId = ?", syncId);
        if (local == null) {
            Long invoiceId = idOf("invoices", (String) incoming.get("invoiceSyncId"));
            incoming.put("userEmail", email);
            incoming.put("invoiceId", invoiceId != null ? invoiceId : 0L);
            long id = insert("credit_notes", incoming, syncId);
            Object items = doc.get("items");
            if (items instanceof List) {
                for (Object io : (List<?>) items) {
                    if (!(io instanceof Map)) {
                        continue;
                    }
                    Map<String, Object> im = (Map<String, Object>) io;
                    Map<String, Object> item = SyncCodec.toRow(CREDIT_ITEM_LOCAL, im,
                            cols("credit_note_items"));
                    item.put("creditNoteId", id);
                    // invoiceItemId stays 0 until linkCreditItems resolves the line against the
                    // invoice's items.
                    item.put("invoiceItemId", 0L);
                    Long productId = resolveProduct((String) im.get("productSyncId"),
                            (String) im.get("productName"));
                    item.put("productId", productId != null ? productId : 0L);
                    insertPlain("credit_note_items", item);
                }
            }
            // Without a local invoice, the items are linked later by linkInvoice when the invoice
            // lands.
            if (invoiceId != null) {
                linkCreditItems(id, invoiceId);
            }
        } else if (!SyncCodec.isMine((String) local.get("originDevice"), deviceId)) {
            // Las propias no se pisan con lo remoto.
            update("credit_notes", (Long) local.get("id"), incoming);
        }
        Object xml = doc.get("xml");
        Object accessKey = incoming.get("sriAccessKey");
        if (xml instanceof String && accessKey instanceof String) {
            files.add(new PendingFile((String) accessKey, (String) xml));
        }
    }

    /** Un origen adoptado pasa a ser este equipo. */
    private void adoptOrigin(Map<String, Object> incoming) {
        Object origin = incoming.get("originDevice");
        // A doc from an adopted origin is treated as this device's own from then on.
        if (origin instanceof String && adopted.contains(origin)) {
            incoming.put("originDevice", deviceId);
        }
    }

    // ----------------------------------------------------------------- escritura segura

    /** Inserta una fila nueva respetando el syncId remoto y marcándola limpia. */
    private long insert(String table, Map<String, Object> row, String syncId) {
        row.put("syncId", syncId);
        row.put("syncDirty", 0L);
        row.put("syncUpdatedAt", 0L);
        return insertPlain(table, row);
    }

    private long insertPlain(String table, Map<String, Object> row) {
        // Removing id lets SQLite assign the rowid. The caller's map is modified.
        row.remove("id");
        // Las columnas NOT NULL sin DEFAULT necesitan valor al insertar: si no llega, cae
        // su cero ('' en TEXT y 0 en el resto). El `id` se omite para que SQLite lo asigne.
        for (Map.Entry<String, ColumnInfo> e : columnInfo(table).entrySet()) {
            ColumnInfo ci = e.getValue();
            if (ci.notNull && !ci.hasDefault && !"id".equals(e.getKey())
                    && row.get(e.getKey()) == null) {
                // Only declared types containing TEXT get ''. Every other declared type gets 0.
                // For example, a NOT NULL TEXT name without a value becomes ''.
                row.put(e.getKey(), ci.type != null && ci.type.toUpperCase().contains("TEXT")
                        ? "" : 0L);
            }
        }
        // A constraint violation throws SQLiteConstraintException, which apply() catches per
        // document.
        return db().insert(table, SQLiteDatabase.CONFLICT_ABORT, values(row));
    }

    /** Actualiza una fila local por id (la identidad no cambia). */
    private void update(String table, long id, Map<String, Object> row) {
        row.remove("id");
        // userEmail is removed too, so updates never move a row to another account.
        row.remove("userEmail"); // la cuenta de una fila existente no se reasigna
        if (row.isEmpty()) {
            return;
        }
        db().update(table, SQLiteDatabase.CONFLICT_ABORT, values(row), "id = ?", new Object[] {id});
    }

    private void delete(String table, long id) {
        db().execSQL("DELETE FROM `" + table + "` WHERE id = ?", new Object[] {id});
    }

    private static ContentValues values(Map<String, Object> row) {
        ContentValues v = new ContentValues();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object val = e.getValue();
            if (val == null) {
                v.putNull(e.getKey());
            } else if (val instanceof Long) {
                v.put(e.getKey(), (Long) val);
            } else if (val instanceof Integer) {
                v.put(e.getKey(), (Integer) val);
            } else if (val instanceof Double) {
                v.put(e.getKey(), (Double) val);
            } else if (val instanceof Boolean) {
                // Booleans are stored as 1 or 0, and values of types not listed are stored as
                // their String.valueOf text.
                v.put(e.getKey(), ((Boolean) val) ? 1 : 0);
            } else {
                v.put(e.getKey(), String.valueOf(val));
            }
        }
        return v;
    }

    // ----------------------------------------------------------------- limpieza

    /** Borra los datos de la cuenta (tablas y lápidas), en una transacción. */
    void wipeScope() {
        room.runInTransaction(() -> {
            db().execSQL("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                Object[] args = {email};
                // Hijos primero para no dejar huérfanos.
                db().execSQL("DELETE FROM credit_note_items WHERE creditNoteId IN"
                        + " (SELECT id FROM credit_notes WHERE userEmail = ?)", args);
                db().execSQL("DELETE FROM credit_notes WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM invoice_items WHERE invoiceId IN"
                        + " (SELECT id FROM invoices WHERE userEmail = ?)", args);
                db().execSQL("DELETE FROM stock_movements WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM invoices WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM products WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM customers WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM staff WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM order_items WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM restaurant_orders WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM notes WHERE userEmail = ?", args);
                db().execSQL("DELETE FROM sync_tombstones WHERE userEmail = ?", args);
            } finally {
                db().execSQL("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
        });
    }

    /** Marca todo lo local para subir, asignando syncId a las filas que no lo tienen. */
    void markAllDirty() {
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            // syncIds are assigned before rows are marked dirty, because dirty() only returns rows
            // with a syncId. randomblob(16) gives 16 bytes, which is 32 lowercase hex characters.
            db().execSQL("UPDATE `" + t.name + "` SET syncId = COALESCE(syncId,"
                    + " lower(hex(randomblob(16)))) WHERE userEmail = ? AND syncId IS NULL",
                    new Object[] {email});
            // Bumping syncUpdatedAt changes the version, so a markClean still holding the old
            // version cannot clear these rows.
            db().execSQL("UPDATE `" + t.name + "` SET syncDirty = 1, syncUpdatedAt ="
                    + " syncUpdatedAt + 1 WHERE userEmail = ?", new Object[] {email});
        }
    }

    /** Fuente de los XML firmados. */
    interface XmlSource {
        /** Lee el XML firmado de una clave de acceso, o {@code null} si no existe. */
        String read(String accessKey);
    }

    /** XML firmado pendiente de aterrizar en su almacenamiento (diferido al éxito de la tanda). */
    static final class PendingFile {
        final String accessKey;
        final String content;

        PendingFile(String accessKey, String content) {
            this.accessKey = accessKey;
            this.content = content;
        }
    }
}
