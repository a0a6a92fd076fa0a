package com.example.fredtechsystem.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Locale;

/**
 * Nota de crédito SRI (devolución) emitida sobre una factura; tabla {@code credit_notes}.
 */
@Entity(tableName = "credit_notes", indices = {
        @Index(value = "userEmail"),
        @Index(value = "invoiceId")
})
public class CreditNoteEntity {

    // An id of 0 lets Room generate the key on insert.
    @PrimaryKey(autoGenerate = true) public long id = 0;

    // Identidad y estado de sincronización.
    public String syncId;
    // There is no default, yet the column is NOT NULL, so it must be set before insert.
    @androidx.annotation.NonNull public String originDevice;
    public long syncUpdatedAt;
    public int syncDirty;

    // The empty defaults keep the NOT NULL columns insertable.
    @androidx.annotation.NonNull public String userEmail = "";

    /** Factura a la que se aplica la devolución. */
    public long invoiceId;
    /** Identidad de sincronización (sync_id) de la factura origen. */
    public String invoiceSyncId;
    /** Número de la factura origen. */
    @androidx.annotation.NonNull public String invoiceNumber = "";
    /** Fecha de emisión de la factura origen. */
    public long invoiceDate;
    /** Forma de pago de la factura origen. */
    public String paymentMethod;
    /** Fecha local de registro de la nota. */
    public long createdAt;
    /** Motivo de la devolución. */
    @androidx.annotation.NonNull public String reason = "";

    // ── Receptor (datos de la factura origen) ──
    @androidx.annotation.NonNull public String clientIdType = "";
    @androidx.annotation.NonNull public String clientDocument = "";
    @androidx.annotation.NonNull public String clientName = "";
    public String clientEmail;
    public String clientAddress;

    // ── Totales, en centavos ──
    public long subtotal0Cents;
    public long subtotalTaxedCents;
    public long ivaCents;
    public long totalCents;

    /** true si la mercadería devuelta volvió al inventario. */
    public boolean returnedStock;

    /** Quién registró la nota. */
    public String createdBy;

    // ── Ciclo SRI ──
    public int sriStatus = InvoiceEntity.SRI_NONE;
    public String sriAccessKey;
    /** Serie SRI (establecimiento-punto de emisión). */
    public String sriSeries;
    /** Secuencial SRI de la nota. */
    public int sriSequential;
    /** Ambiente SRI. */
    public int sriEnvironment;
    // A value of 0 means not yet authorized. The DAO's queue and pending counter select on that.
    public long sriAuthorizedAt;
    public String sriMessage;
    public int sriAttempts;

    /** Número legible de la nota: {@code serie-secuencial} con secuencial de 9 dígitos. */
    public String displayNumber() {
        // A null series shows as 001-001. Example: series 001-002 with sequential 57 gives
        // 001-002-000000057.
        String ser = (sriSeries != null) ? sriSeries : "001-001";
        return ser + "-" + String.format(Locale.US, "%09d", sriSequential);
    }
}
