package com.example.fredtechsystem.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Locale;

/** Cabecera de factura (electrónica o solo local). */
@Entity(tableName = "invoices")
public class InvoiceEntity {
    // Estado SRI. NONE = venta solo local; el resto es el ciclo electrónico.
    public static final int SRI_NONE = 0;
    /**
     * These values are stored in sriStatus and inlined into InvoiceDao queries. The SRI queue
     * reads 1 and 2; the unauthorized count excludes 0 and 3.
     */
    public static final int SRI_PENDING = 1;        // aún sin enviar
    public static final int SRI_RECEIVED = 2;       // recibida, pendiente de autorización
    public static final int SRI_AUTHORIZED = 3;     // AUTORIZADO
    public static final int SRI_RETURNED = 4;       // DEVUELTA
    public static final int SRI_NOT_AUTHORIZED = 5; // NO AUTORIZADO

    @PrimaryKey(autoGenerate = true) public long id;

    public String userEmail = "";
    /** Secuencial por dispositivo. */
    public int sequential;
    /** Serie del dispositivo; comprobante visible = serie + secuencial. */
    public String deviceSeries = "";
    public long createdAt;
    public long syncUpdatedAt;
    /** Id lógico para sincronizar con la nube. */
    public String syncId;
    /** 1 si hay cambios locales pendientes de subir a la nube. */
    public int syncDirty;

    public long subtotal0Cents;      // base con tarifa 0
    public long subtotalTaxedCents;  // base gravada con IVA
    public long ivaCents;
    public long tipCents;            // propina
    /** Descuento total de la factura. */
    public long discountCents;
    public long totalCents;
    /** Control de caja: cuánto entregó el cliente y el cambio. */
    public long amountReceivedCents;
    public long changeCents;

    /** Método de pago. */
    public String paymentMethod;

    /** Vendedor que registró la venta. */
    public long sellerId;
    public String sellerName;

    /**
     * Vínculo opcional al encargo de donde vino la venta; puede ser null.
     */
    public String orderSyncId;

    /** Comprador (copia de los datos al momento de la venta). */
    public String clientIdType = "07";
    public String clientDocument = "";
    public String clientName = "";
    public String clientEmail;
    public String clientPhone;
    public String clientAddress;
    /**
     * Boxed so it can be null when the sale has no saved customer.
     */
    public Long customerId;

    /** Estado local: activa o anulada. */
    public int status;
    public long annulledAt;
    public String annulledBy;
    public String annulReason;

    /** Electrónica SRI. */
    public int sriSequential;           // secuencial SRI (9 dígitos)
    public String sriSeries;            // establecimiento + punto de emisión
    public String sriAccessKey;         // clave de acceso
    public String originDevice;         // dispositivo que emitió
    public int sriStatus = SRI_NONE;
    public String sriMessage;           // último mensaje del SRI / backend
    public long sriAuthorizedAt;
    public int sriEnvironment;          // ambiente SRI con el que se emitió
    public int sriAttempts;

    /**
     * Any nonzero status counts as electronic, including returned and not authorized.
     */
    public boolean isElectronic() { return sriStatus != SRI_NONE; }

    /** Número de comprobante: SRI si lo hay, si no el secuencial del dispositivo. */
    public String displayNumber() {
        // An electronic invoice without sriSeries falls back to the local number.
        if (isElectronic() && sriSeries != null) {
            // sriSeries "001-002" with sequential 45 gives "001-002-000000045". Numbers wider than
            // 9 digits print in full.
            return sriSeries + "-" + String.format(Locale.US, "%09d", sriSequential);
        }
        // Sequential 12 gives "000012", or "A-000012" with device series "A".
        String local = String.format(Locale.US, "%06d", sequential);
        return deviceSeries.isEmpty() ? local : deviceSeries + "-" + local;
    }

    // --- Anulación: status = ACTIVE por defecto; ANNULLED = anulada.
    public static final int STATUS_ACTIVE = 0;
    /**
     * Active is 0, so a new entity starts active because status defaults to 0.
     */
    public static final int STATUS_ANNULLED = 1;

    public boolean isAnnulled() { return status == STATUS_ANNULLED; }
}
