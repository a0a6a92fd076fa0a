/*
 * Finishes a sale by showing its number and any change, then sharing the invoice PDF.
 * Non-electronic invoices share the PDF at once. Electronic ones are sent through SriQueue.sendNow
 * first, and the callback reports the SRI status and shares the PDF built from the updated
 * invoice.
 */
package com.example.fredtechsystem.restaurant;

import android.app.Activity;
import android.widget.Toast;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.facturasPDF.PdfInvoiceGenerator;
import com.example.fredtechsystem.sri.SriQueue;

/**
 * Remate común de una venta: avisa lo que pasó, manda la electrónica al SRI
 * y comparte el PDF de la factura.
 */
final class SaleFinisher {

    private SaleFinisher() {
    }

    static void finish(Activity activity, SaleService.SaleResult result) {
        // Change is mentioned only when it is positive; otherwise the suffix is empty.
        String changeNote = result.invoice.changeCents > 0
                ? ". Cambio: " + Money.format(result.invoice.changeCents) : "";
        if (!result.invoice.isElectronic()) {
            Toast.makeText(activity, "Venta N° " + result.invoice.displayNumber()
                    + " guardada" + changeNote, Toast.LENGTH_LONG).show();
            PdfInvoiceGenerator.generateAndShareInvoice(activity, result.invoice, result.items);
            return;
        }
        Toast.makeText(activity, "Factura " + result.invoice.displayNumber()
                + " guardada" + changeNote + ". Enviando al SRI…", Toast.LENGTH_LONG).show();
        SriQueue.sendNow(activity, result.invoice.id, updated -> {
            // The reply can come after the screen has closed, and then no toast or share is
            // attempted.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // A null reply falls back to the invoice as saved, so the PDF is still shared.
            InvoiceEntity inv = updated != null ? updated : result.invoice;
            String status;
            // Authorized, received and pending each get their own text; any other status shows a
            // warning with the SRI message.
            if (inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED) status = "✅ Autorizada por el SRI";
            else if (inv.sriStatus == InvoiceEntity.SRI_RECEIVED) status = "Recibida por el SRI, falta la autorización";
            else if (inv.sriStatus == InvoiceEntity.SRI_PENDING) status = "Pendiente: " + inv.sriMessage;
            else status = "⚠ " + inv.sriMessage;
            Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
            // The PDF uses the updated invoice, so it carries whatever the SRI call changed.
            PdfInvoiceGenerator.generateAndShareInvoice(activity, inv, result.items);
        });
    }
}
