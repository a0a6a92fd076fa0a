/*
 * Builds a credit note against an invoice the SRI has authorized. It first checks the reason and
 * the electronic-invoicing settings. Then, inside one database transaction, it adds up what
 * earlier credit notes already returned on each invoice line and prices each requested quantity
 * through CreditNoteCalc. Finally it stores the note and its items and, if asked, puts the stock
 * back. returnedByLine feeds create and is also public, so callers can show what is still
 * returnable. The note is inserted before its items because each item needs the note's generated
 * id.
 */
package com.example.fredtechsystem;

import android.content.Context;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.sri.AccessKey;
import com.example.fredtechsystem.sri.CreditNoteCalc;
import com.example.fredtechsystem.sri.CreditNoteXmlBuilder;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriSettings;
import com.example.fredtechsystem.sync.SyncPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Creación de notas de crédito: cálculo de totales, stock y correlativo. */
public final class CreditNoteService {

    /**
     * Static methods only; there are no instances.
     */
    private CreditNoteService() {}

    /** Cantidades ya devueltas por ítem de factura (para calcular lo que queda). */
    public static Map<Long, CreditNoteCalc.Returned> returnedByLine(
            AppDatabase db, long invoiceId, String email) {
        Map<Long, CreditNoteCalc.Returned> map = new HashMap<>();
        for (CreditNoteItemEntity it : db.creditNoteDao().getReturnedItems(invoiceId, email)) {
            CreditNoteCalc.Returned r = map.get(it.invoiceItemId);
            if (r == null) { r = new CreditNoteCalc.Returned(); map.put(it.invoiceItemId, r); }
            r.quantity += it.quantity;
            r.discountCents += it.discountCents;
            r.subtotalCents += it.subtotalCents;
            r.ivaCents += it.ivaCents;
        }
        return map;
    }

    /**
     * The stored note, with its generated id, plus its item rows, each already pointing to that
     * id.
     */
    public static final class Result {
        public final CreditNoteEntity note;
        public final List<CreditNoteItemEntity> items;
        Result(CreditNoteEntity note, List<CreditNoteItemEntity> items) {
            this.note = note; this.items = items;
        }
    }

    /**
     * Crea la nota de crédito. {@code quantities} = idDetalleFactura → cantidad
     * a devolver (solo valores > 0).
     *
     * @param returnStock true = vuelve al inventario.
     */
    public static Result create(Context ctx, String email, long invoiceId,
                                Map<Long, Integer> quantities, String reason,
                                boolean returnStock, String createdBy) {
        // A blank or whitespace-only reason is rejected before any settings or database work. The
        // trimmed text is the one that gets stored.
        if (reason == null || reason.trim().isEmpty()) {
            throw new SaleService.SaleException("Escribe el motivo de la devolución.");
        }
        SriConfig cfg = SriSettings.load(ctx);
        if (!cfg.enabled) {
            throw new SaleService.SaleException(
                    "Activa la facturación electrónica para emitir notas de crédito.");
        }
        // Only the first reported settings problem is shown to the user.
        if (!cfg.problems().isEmpty()) {
            throw new SaleService.SaleException(
                    "Revisa Ajustes › Facturación electrónica: " + cfg.problems().get(0));
        }

        AppDatabase db = AppDatabase.getDatabase(ctx);
        // Every check and write below shares one transaction, so a SaleException or failed insert
        // leaves no partial note, items or stock movement.
        return db.runInTransaction(() -> {
            InvoiceEntity inv = db.invoiceDao().getInvoice(invoiceId, email);
            if (inv == null || inv.isAnnulled()) {
                throw new SaleService.SaleException("La factura no existe o está anulada.");
            }
            // 3 = autorizada por el SRI
            if (inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED) {
                throw new SaleService.SaleException(
                        "Solo se hace nota de crédito a facturas AUTORIZADAS por el SRI.");
            }
            // CreditNoteXmlBuilder decides from the invoice's client id type whether a credit note
            // may be issued.
            if (!CreditNoteXmlBuilder.allowedFor(inv.clientIdType)) {
                throw new SaleService.SaleException(
                        "El SRI no permite notas de crédito a facturas de consumidor final.");
            }

            // Prior returns are read in the same transaction as the new inserts, so the
            // remaining-quantity checks see a consistent state.
            Map<Long, CreditNoteCalc.Returned> returned = returnedByLine(db, invoiceId, email);
            List<CreditNoteItemEntity> items = new ArrayList<>();
            long sub0 = 0, subT = 0, ivaT = 0, totalT = 0;

            // The loop walks the invoice's own lines. Keys in quantities that match no line of
            // this invoice are ignored, and missing, zero or negative quantities are skipped.
            for (InvoiceItemEntity ii : db.invoiceDao().getItems(invoiceId)) {
                Integer req = quantities.get(ii.id);
                if (req == null || req <= 0) continue;

                CreditNoteCalc.Returned prev = returned.get(ii.id);
                // The request may not exceed what CreditNoteCalc says is left after earlier
                // returns. One such line aborts the whole note.
                if (req > CreditNoteCalc.remaining(ii, prev)) {
                    throw new SaleService.SaleException(
                            "No puedes devolver más de lo vendido: " + ii.productName);
                }
                // CreditNoteCalc.line derives this line's discount, subtotal, IVA and total for
                // req units, taking into account what prev already returned.
                CreditNoteCalc.Line line = CreditNoteCalc.line(ii, req, prev);

                CreditNoteItemEntity it = new CreditNoteItemEntity();
                it.invoiceItemId = ii.id;
                it.productId = ii.productId;
                it.productCode = ii.productCode;
                it.productName = ii.productName;
                it.quantity = req;
                // Falls back to cents scaled to micros when no micros price is set. For example,
                // 250 cents gives 2,500,000 micros.
                it.unitPriceMicros = ii.unitPriceMicros > 0
                        ? ii.unitPriceMicros : ii.unitPriceCents * 10_000L;
                it.ivaRate = ii.ivaRate;
                it.discountCents = line.discountCents;
                it.subtotalCents = line.subtotalCents;
                it.ivaCents = line.ivaCents;
                it.totalCents = line.totalCents;
                items.add(it);

                // Zero-rate lines add to the 0% subtotal and every other rate adds to the taxed
                // subtotal. IVA and total are summed over all lines.
                if (ii.ivaRate == 0) sub0 += line.subtotalCents;
                else subT += line.subtotalCents;
                ivaT += line.ivaCents;
                totalT += line.totalCents;
            }
            // Reached with no items when every quantity was missing or non-positive, or when no
            // key matched this invoice.
            if (items.isEmpty()) {
                throw new SaleService.SaleException("Elige al menos un producto a devolver.");
            }

            // The header copies client, payment and invoice-number data from the invoice, so the
            // note does not depend on later edits to the customer.
            CreditNoteEntity cn = new CreditNoteEntity();
            cn.userEmail = email;
            cn.invoiceId = inv.id;
            cn.invoiceNumber = inv.displayNumber();
            cn.invoiceDate = inv.createdAt;
            cn.paymentMethod = inv.paymentMethod;
            cn.createdAt = System.currentTimeMillis();
            cn.reason = reason.trim();
            cn.clientIdType = inv.clientIdType;
            cn.clientDocument = inv.clientDocument;
            cn.clientName = inv.clientName;
            cn.clientEmail = inv.clientEmail;
            cn.clientAddress = inv.clientAddress;
            cn.subtotal0Cents = sub0;
            cn.subtotalTaxedCents = subT;
            cn.ivaCents = ivaT;
            cn.totalCents = totalT;
            cn.returnedStock = returnStock;
            cn.createdBy = createdBy;
            // 1 = por enviar al SRI
            cn.sriStatus = InvoiceEntity.SRI_PENDING;
            // Series and environment scope the sequential lookup. The next number is the larger of
            // the configured start and that scope's highest + 1. For example, start 100 with a
            // highest of 41 gives 100, and a highest of 120 gives 121. The access key is built
            // from this number and createdAt.
            cn.sriSeries = cfg.series();
            cn.sriEnvironment = cfg.environment;
            // Secuencial propio, independiente del de facturas.
            cn.sriSequential = Math.max(cfg.startSequentialCreditNote,
                    db.creditNoteDao().getMaxSequential(email, cn.sriSeries, cfg.environment) + 1);
            // "04" = tipo de comprobante nota de crédito
            cn.sriAccessKey = AccessKey.build(cn.createdAt,
                    "04", cfg.ruc, cfg.environment,
                    cfg.estab, cfg.ptoEmi, cn.sriSequential,
                    AccessKey.numericCode(cn.sriSequential, cn.createdAt));
            cn.sriMessage = "Por enviar al SRI";
            cn.originDevice = SyncPrefs.deviceId(ctx);

            // The insert returns the row id, which every item must carry before the items can be
            // inserted.
            cn.id = db.creditNoteDao().insert(cn);
            for (CreditNoteItemEntity i : items) i.creditNoteId = cn.id;
            db.creditNoteDao().insertItems(items);

            // Only when returnStock is set does each item's quantity go back through RecipeStock,
            // with a text naming the note and invoice and the invoice id attached.
            if (returnStock) {
                String note = "Nota de crédito " + cn.displayNumber()
                        + " (factura " + cn.invoiceNumber + ")";
                for (CreditNoteItemEntity i : items) {
                    RecipeStock.returnProduct(db, email, i.productId, i.productName,
                            i.quantity, 5, note, inv.id);
                }
            }
            return new Result(cn, items);
        });
    }
}
