/*
 * Room access to credit notes and their detail lines. It inserts headers and items, reads headers
 * per user, sums the quantities already returned per invoice line, finds the highest sequential
 * per series and environment, and feeds the SRI transmission queue. Header queries filter by
 * userEmail, while item queries go through creditNoteId or a join to the header.
 */
package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CreditNoteDao {

    /** Inserta la cabecera; devuelve el id generado. */
    @Insert long insert(CreditNoteEntity creditNote);

    /**
     * Each item's creditNoteId must already hold the id returned by insert, because this call
     * stores the rows exactly as given.
     */
    @Insert void insertItems(List<CreditNoteItemEntity> items);

    /** Notas de crédito de una factura. */
    @Query("SELECT * FROM credit_notes WHERE invoiceId = :invoiceId AND userEmail = :userEmail ORDER BY id")
    List<CreditNoteEntity> getForInvoice(long invoiceId, String userEmail);

    /**
     * BETWEEN includes both ends, and results come newest first.
     */
    @Query("SELECT * FROM credit_notes WHERE userEmail = :userEmail AND createdAt BETWEEN :fromMillis AND :toMillis ORDER BY createdAt DESC")
    List<CreditNoteEntity> getBetween(String userEmail, long fromMillis, long toMillis);

    /**
     * Returns null when the id does not exist or belongs to another user.
     */
    @Query("SELECT * FROM credit_notes WHERE id = :id AND userEmail = :userEmail")
    CreditNoteEntity getById(long id, String userEmail);

    /**
     * Not filtered by user. Ordering by id returns the lines in insertion order.
     */
    @Query("SELECT * FROM credit_note_items WHERE creditNoteId = :creditNoteId ORDER BY id")
    List<CreditNoteItemEntity> getItems(long creditNoteId);

    /** Cantidades ya devueltas por línea de la factura origen (invoice_items.id). */
    @Query("SELECT id.invoiceItemId AS invoiceItemId, SUM(id.quantity) AS quantity "
            + "FROM credit_note_items AS id "
            + "INNER JOIN credit_notes AS cn ON cn.id = id.creditNoteId "
            + "WHERE cn.invoiceId = :invoiceId AND cn.userEmail = :userEmail "
            + "GROUP BY id.invoiceItemId")
    List<CreditNoteItemEntity> getReturnedItems(long invoiceId, String userEmail);

    /** Mayor secuencial usado por (usuario, serie, ambiente). */
    @Query("SELECT COALESCE(MAX(sriSequential), 0) FROM credit_notes "
            + "WHERE userEmail = :userEmail AND sriSeries = :sriSeries AND sriEnvironment = :sriEnvironment")
    int getMaxSequential(String userEmail, String sriSeries, int sriEnvironment);

    /**
     * Counts every note with sriAuthorizedAt 0, whatever its sriStatus. The LiveData re-queries
     * whenever credit_notes changes.
     */
    @Query("SELECT COUNT(*) FROM credit_notes WHERE userEmail = :userEmail "
            + "AND sriAuthorizedAt = 0")
    LiveData<Integer> observeUnauthorized(String userEmail);

    /** Cola de transmisión de la serie, por secuencial. */
    @Query("SELECT * FROM credit_notes WHERE userEmail = :userEmail "
            + "AND sriSeries = :sriSeries AND sriAuthorizedAt = 0 "
            + "ORDER BY sriSequential")
    List<CreditNoteEntity> getSriQueue(String userEmail, String sriSeries);

    /**
     * Overwrites all five SRI fields at once, so callers must pass the current values of any
     * fields they mean to keep.
     */
    @Query("UPDATE credit_notes SET sriStatus = :status, sriAccessKey = :accessKey, "
            + "sriMessage = :message, sriAuthorizedAt = :authorizedAt, sriAttempts = :attempts WHERE id = :id")
    void updateSri(long id, int status, String accessKey, String message, long authorizedAt, int attempts);
}
