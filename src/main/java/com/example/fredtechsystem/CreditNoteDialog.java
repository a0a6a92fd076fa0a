/*
 * Builds the credit-note screens for an invoice: a dialog to choose how many units of each line
 * come back, a list of notes already issued, and a detail view that can send a note to the SRI
 * again. Database reads and the creation call run on AppExecutors.db and hand results to
 * AppExecutors.main, where callbacks that reach the activity after a background step first check
 * that it is not finishing or destroyed. showCreate loads earlier returns per line, build turns
 * them into per-line counters with a running refund total, and emit passes the chosen units to
 * CreditNoteService.create, then sends the new note through SriQueue and shares its PDF. showList
 * leads to showOne, and statusText gives the status label used throughout.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.facturasPDF.PdfInvoiceGenerator;
import com.example.fredtechsystem.sri.CreditNoteCalc;
import com.example.fredtechsystem.sri.SriQueue;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pantallas de las notas de crédito: emitir una devolución, ver las ya
 * hechas de una factura y reintentar su envío al SRI.
 */
public final class CreditNoteDialog {

    /**
     * The private constructor leaves the class as a holder of static methods only.
     */
    private CreditNoteDialog() {}

    /**
     * Emitir nota de crédito. Muestra, por cada línea de la factura, un selector
     * de cuántas unidades devuelve (dentro de lo aún no devuelto).
     */
    public static void showCreate(final Activity a, final InvoiceEntity inv,
                                  final List<InvoiceItemEntity> items) {
        String email = Session.getEmail(a);
        // Without a session email nothing is shown; the email scopes the lookup of earlier returns
        // and is later passed to creation.
        if (email == null) return;
        AppExecutors.db(() -> {
            // Keyed by invoice line id; a line with no earlier returns can have no entry, so
            // prev.get may yield null, which is passed as is to CreditNoteCalc.
            Map<Long, CreditNoteCalc.Returned> prev = CreditNoteService.returnedByLine(
                    AppDatabase.getDatabase(a), inv.id, email);
            AppExecutors.main(() -> {
                // The activity may have closed while the query ran, so the result is dropped
                // instead of building a dialog on it.
                if (a.isFinishing() || a.isDestroyed()) return;
                build(a, email, inv, items, prev);
            });
        });
    }

    private static void build(final Activity a, final String email, final InvoiceEntity inv,
                              final List<InvoiceItemEntity> items,
                              final Map<Long, CreditNoteCalc.Returned> prev) {
        // Inflated without a parent because the view becomes the dialog content through setView.
        View v = LayoutInflater.from(a).inflate(R.layout.dialog_credit_note, null);
        LinearLayout cont = v.findViewById(R.id.llCreditLines);
        TextView tvTotal   = v.findViewById(R.id.tvCreditTotal);
        TextInputLayout tilReason = v.findViewById(R.id.tilCreditReason);
        TextInputEditText etReason = v.findViewById(R.id.etCreditReason);
        MaterialSwitch swStock     = v.findViewById(R.id.switchCreditStock);
        ((TextView) v.findViewById(R.id.tvCreditInfo)).setText(
                "Factura " + inv.displayNumber() + " · " + inv.clientName
                        + "\nElige cuántas unidades devuelve el cliente de cada producto.");

        // qty holds the units chosen per line id, seeded to 0 for every line in the loop below;
        // qtyView keeps each line's counter so the return-all button can update it.
        Map<Long, Integer> qty = new HashMap<>();
        Map<Long, TextView> qtyView = new HashMap<>();

        // Recomputes the refund from scratch on each change, summing CreditNoteCalc.line totals in
        // cents only for lines with a positive count, with the line's earlier returns passed
        // along.
        Runnable refreshTotal = () -> {
            long total = 0;
            for (InvoiceItemEntity li : items) {
                Integer q = qty.get(li.id);
                if (q != null && q > 0) {
                    total += CreditNoteCalc.line(li, q, prev.get(li.id)).totalCents;
                }
            }
            tvTotal.setText("A devolver al cliente: " + Money.format(total));
        };

        // Units still returnable across all lines; when it ends at zero the dialog is never
        // created.
        int totalRemaining = 0;
        for (InvoiceItemEntity li : items) {
            // remaining is captured per row and is the upper bound for that row's plus button.
            int remaining = CreditNoteCalc.remaining(li, prev.get(li.id));
            totalRemaining += remaining;
            View row = LayoutInflater.from(a).inflate(R.layout.item_credit_line, cont, false);
            ((TextView) row.findViewById(R.id.tvCreditLineName)).setText(li.productName);
            CreditNoteCalc.Returned pr = prev.get(li.id);
            ((TextView) row.findViewById(R.id.tvCreditLineInfo)).setText(
                    "Vendidas " + li.quantity
                            + (pr != null && pr.quantity > 0 ? " · ya devueltas " + pr.quantity : "")
                            + " · quedan " + remaining);

            TextView tvQty = row.findViewById(R.id.tvCreditQty);
            qtyView.put(li.id, tvQty);
            qty.put(li.id, 0);
            View minus = row.findViewById(R.id.btnCreditMinus);
            View plus  = row.findViewById(R.id.btnCreditPlus);
            // Minus never goes below zero; the label and total are refreshed even when the tap
            // changed nothing.
            minus.setOnClickListener(cl -> {
                int q = qty.get(li.id);
                if (q > 0) qty.put(li.id, q - 1);
                tvQty.setText(String.valueOf(qty.get(li.id)));
                refreshTotal.run();
            });
            // Plus stops at remaining; with remaining 3, a fourth tap leaves the counter at 3.
            plus.setOnClickListener(cl -> {
                int q = qty.get(li.id);
                if (q < remaining) qty.put(li.id, q + 1);
                tvQty.setText(String.valueOf(qty.get(li.id)));
                refreshTotal.run();
            });
            // A fully returned line stays listed for reference, but its buttons are disabled and
            // the row is dimmed.
            if (remaining == 0) {
                minus.setEnabled(false);
                plus.setEnabled(false);
                row.setAlpha(0.5f);
            }
            cont.addView(row);
        }

        // The rows are already built at this point; returning here simply discards the inflated
        // view without showing a dialog.
        if (totalRemaining == 0) {
            Toast.makeText(a, "Ya se devolvió todo lo de esta factura",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Sets every line to its remaining count, 0 for fully returned lines, and fills a default
        // reason only when the field is blank, so a typed reason is kept.
        v.findViewById(R.id.btnCreditAll).setOnClickListener(cl -> {
            for (InvoiceItemEntity li : items) {
                int r = CreditNoteCalc.remaining(li, prev.get(li.id));
                qty.put(li.id, r);
                qtyView.get(li.id).setText(String.valueOf(r));
            }
            if (etReason.getText() == null || etReason.getText().toString().trim().isEmpty()) {
                etReason.setText("Devolución total de la factura " + inv.displayNumber());
            }
            refreshTotal.run();
        });

        // Shows the initial total, which starts from zero units everywhere.
        refreshTotal.run();

        // The positive button gets a null listener here and its real one in the show listener, so
        // failed validation can return while the dialog stays open.
        AlertDialog dialog = new MaterialAlertDialogBuilder(a)
                .setTitle("Nota de crédito")
                .setView(v)
                .setPositiveButton("Emitir", null)
                .setNegativeButton("Cancelar", null)
                .create();
        // getButton returns the button only once the dialog is shown, which is why the listener is
        // attached in onShow.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(btn -> {
            String reason = etReason.getText() != null ? etReason.getText().toString().trim() : "";
            int units = 0;
            // Issuing needs at least one unit and a non-empty trimmed reason.
            for (int q : qty.values()) units += q;
            if (units == 0) {
                Toast.makeText(a, "Elige al menos una unidad a devolver",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (reason.isEmpty()) {
                tilReason.setError("Escribe el motivo (lo exige el SRI)");
                return;
            }
            // Copied so later taps on the still-open dialog cannot change what is sent; untouched
            // lines stay in the copy with 0.
            final Map<Long, Integer> chosen = new HashMap<>(qty);
            final boolean restock = swStock.isChecked();
            // Creation happens only inside the callback given to Access.ownerOnly, and the dialog
            // is dismissed only there.
            Access.ownerOnly(a, "Para emitir una nota de crédito de la factura "
                            + inv.displayNumber() + ".",
                    authorizer -> {
                        dialog.dismiss();
                        // The authorizer is passed on; when it is null, emit falls back to
                        // StaffSession.actorName().
                        emit(a, email, inv, chosen, reason, restock, authorizer);
                    });
        }));
        dialog.show();
    }

    /**
     * Runs creation on the database executor; the recorded actor is the authorizer when given,
     * otherwise StaffSession.actorName().
     */
    private static void emit(final Activity a, final String email, final InvoiceEntity inv,
                             final Map<Long, Integer> qty, final String reason,
                             final boolean restock, final String authorizer) {
        // Shown on the calling thread before the background work starts.
        Toast.makeText(a, "Creando la nota de crédito…", Toast.LENGTH_SHORT).show();
        AppExecutors.db(() -> {
            try {
                CreditNoteService.Result res = CreditNoteService.create(
                        a.getApplicationContext(), email, inv.id, qty, reason, restock,
                        authorizer != null ? authorizer : StaffSession.actorName());
                // Sending starts as soon as the note exists; the callback's note can be null, and
                // then the note returned by create is used for the message and the PDF.
                AppExecutors.main(() -> {
                    Toast.makeText(a, "Nota de crédito " + res.note.displayNumber()
                                    + " creada. Enviando al SRI…", Toast.LENGTH_LONG).show();
                    // Transmitir enseguida, sin hacer esperar la pantalla.
                    SriQueue.sendCreditNow(a, res.note.id, note -> {
                        // SRI sending may outlast the activity, so nothing is shown if it has
                        // closed.
                        if (a.isFinishing() || a.isDestroyed()) return;
                        CreditNoteEntity shown = note != null ? note : res.note;
                        // The SRI message is added only when the note is not authorized and a
                        // message exists.
                        Toast.makeText(a, statusText(shown.sriStatus)
                                + (shown.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                                && shown.sriMessage != null
                                ? "\n" + shown.sriMessage : ""), Toast.LENGTH_LONG).show();
                        // Generar y compartir el PDF automáticamente.
                        PdfInvoiceGenerator.generateAndShareCreditNote(a, shown, res.items);
                    });
                });
            } catch (SaleService.SaleException ex) {
                // A SaleException's own message is shown to the user, while any other runtime
                // error gets a generic message.
                AppExecutors.main(() -> Toast.makeText(a, ex.getMessage(),
                        Toast.LENGTH_LONG).show());
            } catch (RuntimeException ex) {
                AppExecutors.main(() -> Toast.makeText(a,
                        "No se pudo crear la nota de crédito",
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Lista las notas de crédito ya emitidas de una factura y deja verlas/reintentar. */
    public static void showList(final Activity a, final InvoiceEntity inv,
                                final List<CreditNoteEntity> notes) {
        // One two-line label per note, number with total and then status; index i matches notes so
        // the click handler can use notes.get(which).
        String[] lines = new String[notes.size()];
        for (int i = 0; i < notes.size(); i++) {
            CreditNoteEntity nc = notes.get(i);
            lines[i] = nc.displayNumber() + " · " + Money.format(nc.totalCents)
                    + "\n" + statusText(nc.sriStatus);
        }
        new MaterialAlertDialogBuilder(a)
                .setTitle("Notas de crédito de la factura " + inv.displayNumber())
                .setItems(lines, (d, which) -> showOne(a, notes.get(which)))
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /**
     * Loads the note's lines on the database executor, then builds a plain text summary on the
     * main thread.
     */
    private static void showOne(final Activity a, final CreditNoteEntity nc) {
        AppExecutors.db(() -> {
            List<CreditNoteItemEntity> items =
                    AppDatabase.getDatabase(a).creditNoteDao().getItems(nc.id);
            AppExecutors.main(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                StringBuilder sb = new StringBuilder();
                sb.append(statusText(nc.sriStatus)).append('\n');
                // The SRI message is listed only for notes that are not authorized.
                if (nc.sriStatus != InvoiceEntity.SRI_AUTHORIZED && nc.sriMessage != null) {
                    sb.append(nc.sriMessage).append('\n');
                }
                sb.append("\nFecha: ").append(InvoiceListActivity.formatDate(nc.createdAt));
                sb.append("\nMotivo: ").append(nc.reason);
                sb.append(nc.createdBy != null ? "\nEmitida/autorizada por: " + nc.createdBy : "");
                sb.append(nc.returnedStock ? "\nLos productos volvieron al inventario"
                        : "\nSin devolución de stock");
                sb.append("\n\nProductos:\n");
                for (CreditNoteItemEntity li : items) {
                    sb.append("• ").append(li.quantity).append(" × ").append(li.productName)
                            .append("  ").append(Money.format(li.totalCents)).append('\n');
                }
                sb.append(String.format(Locale.US,
                        "\nTotal devuelto: %s", Money.format(nc.totalCents)));
                // The access key line appears only once the note has one.
                if (nc.sriAccessKey != null) {
                    sb.append("\n\nClave de acceso:\n").append(nc.sriAccessKey);
                }

                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a)
                        .setTitle("Nota de crédito " + nc.displayNumber())
                        .setMessage(sb.toString())
                        .setPositiveButton("Ver RIDE", (d, w) ->
                                PdfInvoiceGenerator.generateAndShareCreditNote(a, nc, items))
                        .setNegativeButton("Cerrar", null);
                // The neutral button exists only for non-authorized notes: labelled Consultar when
                // the SRI already received the note, Reintentar otherwise, and both call
                // SriQueue.retryCredit.
                if (nc.sriStatus != InvoiceEntity.SRI_AUTHORIZED) {
                    b.setNeutralButton(nc.sriStatus == InvoiceEntity.SRI_RECEIVED
                            ? "Consultar" : "Reintentar", (d, w) -> {
                        // Sending is limited to the device whose id matches the note's
                        // originDevice according to SyncPrefs.isMine; other devices only get a
                        // notice.
                        if (!SyncPrefs.isMine(a, nc.originDevice)) {
                            Toast.makeText(a, "Esta nota la envía al SRI el celular que "
                                            + "la emitió.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(a, "Enviando al SRI…", Toast.LENGTH_SHORT).show();
                        SriQueue.retryCredit(a, nc.id, note -> {
                            // Unlike emit, a null result here is ignored without any message.
                            if (note == null || a.isFinishing() || a.isDestroyed()) return;
                            Toast.makeText(a, statusText(note.sriStatus)
                                    + (note.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                                    && note.sriMessage != null
                                    ? "\n" + note.sriMessage : ""), Toast.LENGTH_LONG).show();
                        });
                    });
                }
                b.show();
            });
        });
    }

    /**
     * Any code not listed, including unknown values, is shown as pending to send.
     */
    static String statusText(int status) {
        switch (status) {
            case InvoiceEntity.SRI_RECEIVED: return "⏳ RECIBIDA, esperando autorización";
            case InvoiceEntity.SRI_AUTHORIZED: return "✅ AUTORIZADA por el SRI";
            case InvoiceEntity.SRI_RETURNED: return "⚠ DEVUELTA por el SRI";
            case InvoiceEntity.SRI_NOT_AUTHORIZED: return "⛔ NO AUTORIZADA";
            default: return "🕓 PENDIENTE de enviar al SRI";
        }
    }
}
