/*
 * Lists the signed-in user's invoices and opens a detail dialog for any tapped row. A database
 * observer refills the shared invoiceList, and the adapter holds that same list and draws each
 * row. A tap runs showInvoiceDetail, which loads the invoice's items and credit notes on the
 * database executor, then builds the dialog on the main thread. The dialog collects its optional
 * actions (SRI retry, XML sharing, credit notes, annulment) as pairs of labels and Runnables. Each
 * time the screen returns, onResume restarts the SRI send queue.
 */
package com.example.fredtechsystem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.facturasPDF.PdfInvoiceGenerator;
import com.example.fredtechsystem.sri.CreditNoteXmlBuilder;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriQueue;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InvoiceListActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the session, then used to scope the invoice query, the credit-note
     * lookup and annulSale.
     */
    private String userEmail;
    /**
     * The adapter keeps a reference to this exact list rather than a copy, so the observer must
     * change it in place and never replace it with a new list.
     */
    private final List<InvoiceEntity> invoiceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userEmail = Session.requireEmail(this);
        // With no session email, onCreate stops before setContentView, so no layout, toolbar,
        // adapter or observer is set up for this instance.
        if (userEmail == null) return;
        setContentView(R.layout.activity_invoice_list);

        Toolbar toolbar = findViewById(R.id.toolbarInvoices);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerViewInvoices);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The method reference sends row taps to showInvoiceDetail, which receives the
        // InvoiceEntity at the clicked position.
        InvoiceAdapter adapter = new InvoiceAdapter(invoiceList, this::showInvoiceDetail);
        TextView empty = findViewById(R.id.tvEmptyInvoices);
        recyclerView.setAdapter(adapter);

        AppDatabase.getDatabase(getApplicationContext())
                .invoiceDao()
                .getInvoicesByUser(userEmail)
                .observe(this, invoices -> {
                    // Clearing and refilling, rather than swapping lists, keeps the adapter and
                    // this activity pointing at one list. A null emission leaves the list empty,
                    // which shows the empty-state text.
                    invoiceList.clear();
                    if (invoices != null) invoiceList.addAll(invoices);
                    // With no diffing, every emission redraws the whole list.
                    adapter.notifyDataSetChanged();
                    empty.setVisibility(invoiceList.isEmpty() ? View.VISIBLE : View.GONE);
                });
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. Output
     * uses a 24-hour clock in the device's default time zone and locale.
     */
    static String formatDate(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** Número a mostrar de la factura (lista, detalle, títulos). */
    static String number(InvoiceEntity inv) {
        // Every screen title and row label goes through this helper, so changing the displayed
        // number only needs a change here.
        return inv.displayNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reactiva la cola de envíos al SRI al volver a la pantalla.
        SriQueue.kick(this);
    }

    /** Texto de estado SRI para mostrar al vendedor. */
    static String sriStatusText(InvoiceEntity inv) {
        // Any sriStatus value not listed, including unknown ones, falls to the default and reads
        // as pending. Only the authorized case appends a date, taken from sriAuthorizedAt.
        switch (inv.sriStatus) {
            case InvoiceEntity.SRI_PENDING: return "🕓 PENDIENTE de enviar al SRI";
            case InvoiceEntity.SRI_RECEIVED: return "⏳ RECIBIDA por el SRI, esperando la autorización";
            case InvoiceEntity.SRI_AUTHORIZED: return "✅ AUTORIZADA por el SRI el " + formatDate(inv.sriAuthorizedAt);
            case InvoiceEntity.SRI_RETURNED: return "⚠ DEVUELTA por el SRI";
            case InvoiceEntity.SRI_NOT_AUTHORIZED: return "⛔ NO AUTORIZADA por el SRI";
            default: return "🕓 PENDIENTE de enviar al SRI";
        }
    }

    /**
     * Reads straight from the activity's invoiceList, so getItemCount and onBindViewHolder always
     * reflect the latest observer emission once notifyDataSetChanged has run.
     */
    private static class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {
        interface OnInvoiceClick { void onClick(InvoiceEntity invoice); }

        private final List<InvoiceEntity> items;
        private final OnInvoiceClick click;

        InvoiceAdapter(List<InvoiceEntity> items, OnInvoiceClick click) {
            this.items = items;
            this.click = click;
        }

        @NonNull
        @Override
        public InvoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_invoice, parent, false);
            return new InvoiceViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull InvoiceViewHolder h, int position) {
            InvoiceEntity inv = items.get(position);
            h.tvName.setText("N° " + number(inv) + " · " + inv.clientName);
            // The identification type code is turned into a label by DocumentValidator before the
            // document number is appended.
            h.tvDoc.setText(DocumentValidator.typeLabel(inv.clientIdType) + ": " + inv.clientDocument);
            String total = Money.format(inv.totalCents);
            // An annulled sale keeps its total visible but struck through with a span over the
            // whole formatted string.
            if (inv.isAnnulled()) {
                android.text.SpannableString struck = new android.text.SpannableString(total);
                struck.setSpan(new android.text.style.StrikethroughSpan(), 0, total.length(), 0);
                h.tvTotal.setText(struck);
            } else {
                h.tvTotal.setText(total);
            }
            // The paint flag is cleared on every bind, so any strikethrough on a row comes only
            // from the span above. Recycled holders therefore never carry a strike over to a valid
            // sale.
            h.tvTotal.setPaintFlags(h.tvTotal.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            bindStatus(h.tvStatus, inv);
            h.tvDate.setText(formatDate(inv.createdAt)); // fecha + hora real
            // A missing phone or email is shown as a dash, so the row text never contains the word
            // null.
            h.tvPhoneEmail.setText("Telf: " + (inv.clientPhone != null ? inv.clientPhone : "—")
                    + " | " + (inv.clientEmail != null ? inv.clientEmail : "—"));
            // The listener reads the holder's position at click time instead of capturing
            // position. If rows changed after binding, the tap still maps to the row now shown.
            // NO_POSITION, for a row being removed or laid out, is ignored.
            h.itemView.setOnClickListener(v -> {
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) click.onClick(items.get(pos));
            });
        }

        /** Colores suaves (pasteles) según el estado. */
        private static void bindStatus(TextView chip, InvoiceEntity inv) {
            android.content.Context ctx = chip.getContext();
            int bgRes, fgRes;
            String label;
            // Annulment takes precedence over SRI status, so an annulled electronic invoice shows
            // ANULADA whatever its sriStatus is.
            if (inv.isAnnulled()) {
                label = "ANULADA"; bgRes = R.color.pastel_rose; fgRes = R.color.pastel_rose_ink;
            } else if (inv.isElectronic()) {
                switch (inv.sriStatus) {
                    case InvoiceEntity.SRI_PENDING: label = "PENDIENTE SRI"; bgRes = R.color.pastel_peach; fgRes = R.color.pastel_peach_ink; break;
                    case InvoiceEntity.SRI_RECEIVED: label = "RECIBIDA"; bgRes = R.color.pastel_blue; fgRes = R.color.pastel_blue_ink; break;
                    case InvoiceEntity.SRI_AUTHORIZED: label = "AUTORIZADA"; bgRes = R.color.pastel_mint; fgRes = R.color.pastel_mint_ink; break;
                    case InvoiceEntity.SRI_RETURNED: label = "DEVUELTA"; bgRes = R.color.pastel_rose; fgRes = R.color.pastel_rose_ink; break;
                    // Every status not matched above, including SRI_NOT_AUTHORIZED and unknown
                    // values, falls here as NO AUTORIZADA in rose.
                    default: label = "NO AUTORIZADA"; bgRes = R.color.pastel_rose; fgRes = R.color.pastel_rose_ink; break;
                }
            } else {
                // Non-electronic sales get no chip at all, and the method returns before any label
                // or color is applied.
                chip.setVisibility(View.GONE);
                return;
            }
            // The chip is shown explicitly because the recycled view may have been hidden for a
            // non-electronic row.
            chip.setVisibility(View.VISIBLE);
            chip.setText(label);
            // The background is tinted rather than replaced, so the chip keeps its drawable shape
            // from the layout and only its color changes with the state.
            chip.setBackgroundTintList(ContextCompat.getColorStateList(ctx, bgRes));
            chip.setTextColor(ContextCompat.getColor(ctx, fgRes));
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Looks the row views up once per inflated view, so rebinding a recycled holder does no
         * findViewById calls.
         */
        static class InvoiceViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvDoc, tvTotal, tvDate, tvPhoneEmail, tvStatus;
            InvoiceViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvInvoiceClientName);
                tvDoc = itemView.findViewById(R.id.tvInvoiceDoc);
                tvTotal = itemView.findViewById(R.id.tvInvoiceTotal);
                tvDate = itemView.findViewById(R.id.tvInvoiceDate);
                tvPhoneEmail = itemView.findViewById(R.id.tvInvoicePhoneEmail);
                tvStatus = itemView.findViewById(R.id.tvInvoiceStatus);
            }
        }
    }

    // 🔍 Ver detalle completo de una factura/nota, abrir su PDF o COMPARTIRLA.
    private void showInvoiceDetail(InvoiceEntity inv) {
        // Both queries run on the database executor. The UI work is then posted to the main thread
        // with the results captured in the lambda.
        AppExecutors.db(() -> {
            List<InvoiceItemEntity> items = AppDatabase.getDatabase(getApplicationContext())
                    .invoiceDao().getItems(inv.id);
            List<CreditNoteEntity> creditNotes = AppDatabase.getDatabase(getApplicationContext())
                    .creditNoteDao().getForInvoice(inv.id, userEmail);
            AppExecutors.main(() -> {
                // The query can finish after the user has left the screen. Showing a dialog on a
                // finishing or destroyed activity would fail, so the result is dropped.
                if (isFinishing() || isDestroyed()) return;
                StringBuilder itemsText = new StringBuilder();
                for (InvoiceItemEntity it : items) {
                    // Older lines can have a stored total of zero, so the total is rebuilt from
                    // base plus IVA. For example, subtotalCents 1000 with ivaCents 150 shows a
                    // line total of 1150 cents.
                    long lineTotal = it.totalCents > 0
                            ? it.totalCents : (it.subtotalCents + it.ivaCents);
                    itemsText.append("• ").append(it.quantity).append(" × ").append(it.productName)
                            .append("\n   Base ").append(Money.format(it.subtotalCents))
                            .append(" + IVA ").append(it.ivaRate).append("% ")
                            .append(Money.format(it.ivaCents))
                            .append(" = ").append(Money.format(lineTotal));
                    // Descuento por línea sobre la base, si lo hubo.
                    if (it.discountCents > 0) {
                        itemsText.append("\n   Descuento (base): −")
                                .append(Money.format(it.discountCents));
                    }
                    itemsText.append('\n');
                }
                // An invoice with no stored lines still gets a placeholder under the Productos
                // heading.
                if (items.isEmpty()) itemsText.append("Sin detalle de productos\n");

                // Aviso si es anulada.
                String annulBanner = "";
                // Reason and authorizer are each left out when null, and the banner is placed
                // first in the message.
                if (inv.isAnnulled()) {
                    annulBanner = "⛔ ANULADA el " + formatDate(inv.annulledAt)
                            + (inv.annulReason != null ? "\n   Motivo: " + inv.annulReason : "")
                            + (inv.annulledBy != null ? "\n   Anuló / autorizó: " + inv.annulledBy : "")
                            + "\n\n";
                }

                // Método de pago + recibido/cambio si hay monto recibido.
                StringBuilder payText = new StringBuilder("\n💳 Pago: ").append(PaymentMethods.label(inv.paymentMethod));
                // Received and change appear only when a received amount was recorded, so a zero
                // means no cash-tendered data.
                if (inv.amountReceivedCents > 0) {
                    payText.append("\n   Recibido ").append(Money.format(inv.amountReceivedCents))
                            .append(" · Cambio ").append(Money.format(inv.changeCents));
                }

                StringBuilder msg = new StringBuilder();
                // The message is built top to bottom in this order: date, seller, client, items,
                // tax breakdown, tip, total and payment. Lines for zero discount, zero tip or a
                // null phone are skipped.
                msg.append(annulBanner)
                        .append("📅 Fecha: ").append(formatDate(inv.createdAt)).append("\n");
                if (inv.sellerName != null) msg.append("🧑‍💼 Vendedor: ").append(inv.sellerName).append("\n");
                msg.append("\n👤 Cliente: ").append(inv.clientName).append("\n")
                        .append("🆔 ").append(DocumentValidator.typeLabel(inv.clientIdType)).append(": ")
                        .append(inv.clientDocument).append("\n")
                        .append(inv.clientPhone != null ? "📞 Telf: " + inv.clientPhone + "\n" : "")
                        .append("\n🛒 Productos:\n").append(itemsText)
                        .append("\nSubtotal 0%: ").append(Money.format(inv.subtotal0Cents))
                        .append("\nSubtotal con IVA: ").append(Money.format(inv.subtotalTaxedCents))
                        .append(inv.discountCents > 0
                                ? "\nDescuentos (base): −" + Money.format(inv.discountCents) : "")
                        .append("\nIVA: ").append(Money.format(inv.ivaCents))
                        // Propina (servicio), solo si la hubo.
                        .append(inv.tipCents > 0
                                ? "\nServicio (propina): " + Money.format(inv.tipCents) : "")
                        .append("\n💰 Total: ").append(Money.format(inv.totalCents))
                        .append(payText);

                // Electrónica: estado SRI + clave de acceso.
                if (inv.isElectronic()) {
                    // Inserting at index 0 puts the SRI block above everything else, including the
                    // annul banner. Any environment value other than ENV_PRODUCTION reads PRUEBAS.
                    // The SRI message is hidden once the invoice is authorized.
                    msg.insert(0, "🧾 " + sriStatusText(inv)
                            + "\nAmbiente: " + (inv.sriEnvironment == SriConfig.ENV_PRODUCTION ? "PRODUCCIÓN" : "PRUEBAS")
                            + (inv.sriAccessKey != null ? "\nClave de acceso:\n" + inv.sriAccessKey : "")
                            + (inv.sriMessage != null && inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED ? "\n" + inv.sriMessage : "")
                            + "\n\n");
                }
                // Devolución: notas de crédito ligadas a esta venta.
                if (!creditNotes.isEmpty()) {
                    // The amount returned is the sum of all linked credit-note totals. For
                    // example, notes of 500 and 250 cents show 750 cents returned.
                    long devuelto = 0;
                    for (CreditNoteEntity cn : creditNotes) devuelto += cn.totalCents;
                    msg.append("\n\n↩ Devuelto con ")
                            .append(creditNotes.size() == 1 ? "1 nota de crédito: " : creditNotes.size() + " notas de crédito: ")
                            .append(Money.format(devuelto));
                }

                // Lista de acciones disponibles para esta factura. Más de una va en
                // "Más", para que el diálogo no se llene de botones.
                java.util.List<String> choiceLabels = new java.util.ArrayList<>();
                // The two lists are parallel: the label at index i runs the action at index i, so
                // every add to one must be paired with an add to the other.
                java.util.List<Runnable> choiceActions = new java.util.ArrayList<>();

                // Received or authorized counts as already in the SRI, which blocks local
                // annulment further down.
                boolean sentToSri = inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED || inv.sriStatus == InvoiceEntity.SRI_RECEIVED;

                // Retry is offered only for live electronic invoices not yet authorized. For a
                // RECEIVED invoice the label asks for authorization instead of resending, but both
                // labels run retrySri.
                if (!inv.isAnnulled() && inv.isElectronic() && inv.sriStatus != InvoiceEntity.SRI_AUTHORIZED) {
                    choiceLabels.add(inv.sriStatus == InvoiceEntity.SRI_RECEIVED ? "Consultar autorización" : "Reintentar envío al SRI");
                    choiceActions.add(() -> retrySri(inv));
                }
                // Sharing needs the access key, because the XML file is located by that key.
                if (inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED && inv.sriAccessKey != null) {
                    choiceLabels.add("Compartir XML autorizado");
                    choiceActions.add(() -> shareXml(inv));
                }
                // Devolución: solo se ofrece si el tipo de cliente admite nota de crédito.
                if (!inv.isAnnulled() && inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                        && CreditNoteXmlBuilder.allowedFor(inv.clientIdType)) {
                    choiceLabels.add("Emitir nota de crédito (devolución)");
                    choiceActions.add(() -> CreditNoteDialog.showCreate(this, inv, items));
                }
                if (!creditNotes.isEmpty()) {
                    choiceLabels.add("Notas de crédito (" + creditNotes.size() + ")");
                    choiceActions.add(() -> CreditNoteDialog.showList(this, inv, creditNotes));
                }
                // An annulled sale offers no annul option. A sale already sent to the SRI only
                // gets an explanation, and any other sale goes through Access.ownerOnly. Whatever
                // that check passes to the callback becomes the authorizer recorded by
                // confirmAnnul.
                if (!inv.isAnnulled()) {
                    if (sentToSri) {
                        // En el SRI solo se anula por su sistema: explicar sin permitir.
                        choiceLabels.add("¿Cómo anular esta factura?");
                        choiceActions.add(() -> explainElectronicAnnul(inv));
                    } else {
                        choiceLabels.add("Anular venta");
                        choiceActions.add(() -> Access.ownerOnly(this,
                                "Para anular la venta N° " + number(inv) + ".",
                                authorizer -> confirmAnnul(inv, authorizer)));
                    }
                }

                // The positive button always produces a document from the already-loaded items: a
                // RIDE for an electronic invoice, a PDF for a sales note.
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialog =
                        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle((inv.isElectronic() ? "Factura " : "Nota de Venta N° ") + number(inv))
                        .setMessage(msg.toString())
                        .setPositiveButton(inv.isElectronic() ? "Ver RIDE" : "Ver PDF",
                                (dlg, w) -> PdfInvoiceGenerator.generateAndShareInvoice(this, inv, items))
                        .setNegativeButton("Cerrar", null);
                // Zero actions means no neutral button. One action becomes the neutral button
                // itself. Two or more go into a "Más…" list. For example, an authorized invoice
                // with credit notes offers XML, credit notes list and the annul explanation, so it
                // shows the list.
                if (choiceLabels.size() == 1) {
                    dialog.setNeutralButton(choiceLabels.get(0),
                            (dlg, w) -> choiceActions.get(0).run());
                } else if (choiceLabels.size() > 1) {
                    dialog.setNeutralButton("Más…", (dlg, w) ->
                            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                                    .setTitle("Factura " + number(inv))
                                    .setItems(choiceLabels.toArray(new String[0]),
                                            (d, which) -> choiceActions.get(which).run())
                                    .show());
                }
                dialog.show();
            });
        });
    }

    /** Solo el celular que emitió la factura reintenta su envío; en los demás
     *  se muestra el estado sincronizado. */
    private void retrySri(InvoiceEntity inv) {
        // Only the device whose id matches originDevice retries. Other phones show a toast naming
        // the seller, or a generic phrase when sellerName is null, and send nothing.
        if (!SyncPrefs.isMine(this, inv.originDevice)) {
            android.widget.Toast.makeText(this,
                    "Esta factura la envía al SRI el celular de "
                            + (inv.sellerName != null ? inv.sellerName : "quien la emitió")
                            + ". Se actualizará sola aquí.",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        android.widget.Toast.makeText(this, "Enviando al SRI…", android.widget.Toast.LENGTH_SHORT).show();
        // Reintento manual; el resultado llega en el callback.
        SriQueue.retry(this, inv.id, updated -> {
            // The callback can arrive after the screen closes, or with no updated row. In either
            // case nothing is shown.
            if (isFinishing() || isDestroyed() || updated == null) return;
            android.widget.Toast.makeText(this,
                    sriStatusText(updated) + (updated.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                            && updated.sriMessage != null ? "\n" + updated.sriMessage : ""),
                    android.widget.Toast.LENGTH_LONG).show();
        });
    }

    /** Comparte el XML autorizado por el SRI como archivo adjunto. */
    private void shareXml(InvoiceEntity inv) {
        // The file path is derived from the access key. The file exists only on a phone that
        // stored it, so a missing file ends with a toast.
        java.io.File xml = com.example.fredtechsystem.sri.SriSettings.authorizedXml(this, inv.sriAccessKey);
        if (!xml.exists()) {
            android.widget.Toast.makeText(this,
                    "No se encontró el XML autorizado en este teléfono",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", xml);
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/xml");
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Factura " + number(inv) + " (XML)");
        // Without this flag, the receiving app could not open the content URI.
        share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // createChooser is wrapped so that a device with no app accepting text/xml gets a toast
        // instead of a crash.
        try {
            startActivity(android.content.Intent.createChooser(share, "Compartir XML"));
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(this, "No hay una app para compartir", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /** Las facturas a consumidor final no se pueden anular, y las demás que ya
     *  están en el SRI se anulan en su sistema (hasta el día 7 del mes
     *  siguiente). Explica el proceso en vez de ofrecer un botón que no serviría.
     *  Lo que sí puede hacer el negocio es emitir una nota de crédito. */
    private void explainElectronicAnnul(InvoiceEntity inv) {
        // An id type of "07" selects the consumer-final text. Every other type gets the
        // instructions for the SRI portal and the credit-note alternative.
        String mensaje = "07".equals(inv.clientIdType)
                ? "Esta factura es a CONSUMIDOR FINAL. Desde 2026 el SRI no permite anular estas facturas."
                : "Esta factura ya está en el SRI, así que no se puede anular solo en la app.\n\n"
                + "• Si el cliente acepta, se anula en SRI en línea › Facturación electrónica › "
                + "Anulación de comprobantes, hasta el día 7 del mes siguiente.\n"
                + "• Para una devolución (total o parcial), usa \"Emitir nota de crédito\": "
                + "devuelve el dinero al cliente y, si quieres, los productos al inventario.";
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Anular factura " + number(inv))
                .setMessage(mensaje)
                .setPositiveButton("Entendido", null)
                .show();
    }

    /** Diálogo de confirmación de anulación, con el motivo. */
    private void confirmAnnul(InvoiceEntity inv, String authorizedBy) {
        // Inflated with a null parent because the dialog attaches the view itself through setView.
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_annul, null);
        TextInputEditText etReason = dv.findViewById(R.id.etAnnulReason);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Anular venta N° " + number(inv))
                .setMessage("La venta quedará marcada como ANULADA y los productos volverán "
                        + "al inventario. No se puede deshacer.")
                .setView(dv)
                .setPositiveButton("Anular venta", (d, w) -> {
                    // A null Editable becomes an empty reason, so annulSale never receives null
                    // for it.
                    String reason = etReason.getText() != null ? etReason.getText().toString() : "";
                    // The annulment runs on the database executor. A SaleException shows its own
                    // message, and any other RuntimeException gets a generic retry text. This
                    // method itself does not refresh the list or the detail dialog that was open
                    // before.
                    AppExecutors.db(() -> {
                        try {
                            SaleService.annulSale(getApplicationContext(), userEmail,
                                    inv.id, reason, authorizedBy);
                            AppExecutors.main(() -> android.widget.Toast.makeText(this,
                                    "Venta anulada y stock devuelto", android.widget.Toast.LENGTH_LONG).show());
                        } catch (SaleService.SaleException e) {
                            AppExecutors.main(() -> android.widget.Toast.makeText(this, e.getMessage(),
                                    android.widget.Toast.LENGTH_LONG).show());
                        } catch (RuntimeException e) {
                            AppExecutors.main(() -> android.widget.Toast.makeText(this,
                                    "No se pudo anular la venta. Intenta de nuevo.",
                                    android.widget.Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

}
