package com.example.fredtechsystem.database;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** Detalle de una {@link CreditNoteEntity}: qué se devolvió y a qué valores. */
@Entity(tableName = "credit_note_items", indices = {
        @Index(value = "creditNoteId")
})
public class CreditNoteItemEntity {

    // An id of 0 lets Room generate the key on insert.
    @PrimaryKey(autoGenerate = true) public long id = 0;

    // No foreign key is declared, so items are not removed along with their note.
    public long creditNoteId;

    /** invoice_items.id de la factura origen. */
    public long invoiceItemId;

    public long productId;
    public String productCode;
    @androidx.annotation.NonNull public String productName = "";

    // getReturnedItems also reuses this class, filling only invoiceItemId and a summed quantity.
    public int quantity;
    /** Sin IVA, micro-céntimos. */
    public long unitPriceMicros;
    public int ivaRate;
    public long discountCents;
    public long subtotalCents;
    public long ivaCents;
    public long totalCents;
    /** Nº de línea del item origen; -1 = sin línea. */
    public int invoiceItemLine = -1;
}
