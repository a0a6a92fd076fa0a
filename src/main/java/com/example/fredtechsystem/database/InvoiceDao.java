package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * InvoiceEntity status constants are spliced into the SQL text, so renumbering them changes these
 * queries and the meaning of stored rows. Ranges are half-open (createdAt >= start and < end), so
 * adjacent ranges never count a sale twice. COALESCE makes empty sums and maxima return 0.
 * profitSince has no COALESCE and yields null when no lines match. Example of its per-line profit:
 * total 1150, cost 400, quantity 2 gives 350. Annulled invoices still count toward both max
 * sequentials, so their numbers are not reused.
 */
@Dao
public interface InvoiceDao {

    /**
     * Returns the new row id. Items point to the invoice through invoiceId, so that id must be set
     * on each item before insertItems.
     */
    @Insert long insertInvoice(InvoiceEntity invoice);

    @Insert void insertItems(List<InvoiceItemEntity> items);

    /** Máximo número local emitido (secuencia del comprobante interno del dispositivo). */
    @Query("SELECT COALESCE(MAX(sequential), 0) FROM invoices " +
            "WHERE userEmail = :userEmail AND deviceSeries = :series")
    int getMaxSequential(String userEmail, String series);

    /** Máximo secuencial SRI ya generado para esta serie/ambiente. */
    @Query("SELECT COALESCE(MAX(sriSequential), 0) FROM invoices " +
            "WHERE userEmail = :userEmail AND sriSeries = :sriSeries " +
            "AND sriEnvironment = :sriEnvironment")
    int getMaxSriSequential(String userEmail, String sriSeries, int sriEnvironment);

    /** Facturas de un rango ordenadas cronológicamente. */
    @Query("SELECT * FROM invoices WHERE userEmail = :userEmail AND createdAt >= :start " +
            "AND createdAt < :end ORDER BY createdAt ASC")
    List<InvoiceEntity> getInvoicesBetween(String userEmail, long start, long end);

    /** Ítems de las ventas no anuladas de un rango. */
    @Query("SELECT i.* FROM invoice_items i INNER JOIN invoices v ON v.id = i.invoiceId " +
            "WHERE v.userEmail = :userEmail AND v.status = " + InvoiceEntity.STATUS_ACTIVE +
            " AND v.createdAt >= :start AND v.createdAt < :end")
    List<InvoiceItemEntity> getActiveItemsBetween(String userEmail, long start, long end);

    /**
     * Marca una factura activa como anulada con su motivo. Devuelve las filas afectadas.
     */
    @Query("UPDATE invoices SET status = " + InvoiceEntity.STATUS_ANNULLED +
            ", annulledAt = :annulledAt, annulledBy = :annulledBy, annulReason = :annulReason " +
            "WHERE id = :id AND userEmail = :userEmail AND status = " +
            InvoiceEntity.STATUS_ACTIVE)
    int annulInvoice(long id, String userEmail, long annulledAt, String annulledBy,
                     String annulReason);

    /**
     * Newest first; the LiveData re-emits after writes to invoices.
     */
    @Query("SELECT * FROM invoices WHERE userEmail = :userEmail ORDER BY createdAt DESC")
    LiveData<List<InvoiceEntity>> getInvoicesByUser(String userEmail);

    /** Igual que el historial pero cronológico. */
    @Query("SELECT * FROM invoices WHERE userEmail = :userEmail ORDER BY createdAt ASC")
    LiveData<List<InvoiceEntity>> getInvoicesByUserAsc(String userEmail);

    /**
     * Scoped by user, so an id owned by another user returns null.
     */
    @Query("SELECT * FROM invoices WHERE id = :id AND userEmail = :userEmail LIMIT 1")
    InvoiceEntity getInvoiceById(long id, String userEmail);

    /** Cabecera de una venta del usuario. */
    @Query("SELECT * FROM invoices WHERE id = :id AND userEmail = :userEmail LIMIT 1")
    InvoiceEntity getInvoice(long id, String userEmail);

    /**
     * Ordered by item id, so lines come back in insertion order.
     */
    @Query("SELECT * FROM invoice_items WHERE invoiceId = :invoiceId ORDER BY id ASC")
    List<InvoiceItemEntity> getItems(long invoiceId);

    /** Ventas ACTIVAS desde una marca de tiempo (las anuladas no suman). */
    @Query("SELECT COALESCE(SUM(totalCents), 0) FROM invoices WHERE userEmail = :userEmail " +
            "AND status = " + InvoiceEntity.STATUS_ACTIVE + " AND createdAt >= :since")
    LiveData<Long> salesSince(String userEmail, long since);

    /** Ganancia (Σ ítems) de las ventas ACTIVAS desde una marca de tiempo. */
    @Query("SELECT SUM(i.totalCents - i.unitCostCents * i.quantity) FROM invoice_items i " +
            "INNER JOIN invoices v ON v.id = i.invoiceId " +
            "WHERE v.userEmail = :u AND v.status = " + InvoiceEntity.STATUS_ACTIVE +
            " AND v.createdAt >= :since")
    LiveData<Long> profitSince(String u, long since);

    /** Líneas sin costo desde una marca de tiempo. */
    @Query("SELECT COUNT(*) FROM invoice_items i INNER JOIN invoices v ON v.id = i.invoiceId " +
            "WHERE v.userEmail = :u AND v.status = " + InvoiceEntity.STATUS_ACTIVE +
            " AND i.unitCostCents <= 0 AND v.createdAt >= :since")
    LiveData<Integer> linesWithoutCostSince(String u, long since);

    /** Nº de ventas activas desde una marca de tiempo. */
    @Query("SELECT COUNT(*) FROM invoices WHERE userEmail = :userEmail " +
            "AND status = " + InvoiceEntity.STATUS_ACTIVE + " AND createdAt >= :since")
    LiveData<Integer> countSalesSince(String userEmail, long since);

    /**
     * Counts every invoice of the user, annulled ones included.
     */
    @Query("SELECT COUNT(*) FROM invoices WHERE userEmail = :userEmail")
    int countInvoices(String userEmail);

    // --- Facturación electrónica SRI ----------------------------------------

    /** Actualiza el estado SRI de una factura. */
    @Query("UPDATE invoices SET sriStatus = :sriStatus, sriAccessKey = :accessKey, " +
            "sriMessage = :message, sriAuthorizedAt = :authorizedAt, " +
            "sriAttempts = :attempts WHERE id = :id")
    void updateSri(long id, int sriStatus, String accessKey, String message,
                   long authorizedAt, int attempts);

    /** Cola de reenvío: ventas electrónicas de una serie que aún no se autorizan. */
    @Query("SELECT * FROM invoices WHERE userEmail = :userEmail AND sriSeries = :sriSeries " +
            "AND sriStatus IN (" + InvoiceEntity.SRI_PENDING + "," + InvoiceEntity.SRI_RECEIVED +
            ") ORDER BY createdAt ASC")
    List<InvoiceEntity> getSriQueue(String userEmail, String sriSeries);

    /** Ventas electrónicas sin autorizar. */
    @Query("SELECT COUNT(*) FROM invoices WHERE userEmail = :userEmail " +
            "AND sriStatus NOT IN (" + InvoiceEntity.SRI_AUTHORIZED + "," + InvoiceEntity.SRI_NONE + ")")
    LiveData<Integer> observeSriUnauthorized(String userEmail);

    /** Cantidad autorizada en un ambiente. */
    @Query("SELECT COUNT(*) FROM invoices WHERE userEmail = :userEmail AND sriEnvironment = :environment " +
            "AND sriStatus = " + InvoiceEntity.SRI_AUTHORIZED)
    int countSriAuthorized(String userEmail, int environment);

    /** Última razón de rechazo SRI. */
    @Query("SELECT sriMessage FROM invoices WHERE userEmail = :userEmail " +
            "AND sriStatus = " + InvoiceEntity.SRI_NOT_AUTHORIZED +
            " AND sriMessage IS NOT NULL ORDER BY id DESC LIMIT 1")
    String lastSriRejection(String userEmail);
}
