/*
 * Builds sale documents as A4 PDFs with Android's PdfDocument and hands them to a share chooser.
 * The two generateAndShare entry points copy the item list, run createPdf or createCreditNotePdf
 * through AppExecutors.db, then go back through AppExecutors.main to call share or shareFiles.
 * Both builders draw in the same order: a header from SharedPreferences or SriConfig, an optional
 * RIDE block, a client box, a paginated item table whose header is redrawn on every new page, and
 * a tax breakdown sorted from highest rate to lowest; they then write the file under the app's
 * Documents folder. Drawing state is local to each call: one open page and its Canvas at a time, a
 * reused fill Paint p, and a running y baseline that the helpers advance and return. A page must
 * be numbered and finished before the next startPage and before writeTo.
 */
package com.example.fredtechsystem.facturasPDF;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.sri.Code128;
import com.example.fredtechsystem.sri.SriConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Genera la NOTA DE VENTA en PDF con la API nativa de Android ({@link PdfDocument}), con el
 * negocio, RUC y logo tomados de SharedPreferences, el detalle de la venta y el desglose
 * de IVA, y lo comparte.
 *
 * <p>Si la venta es electrónica, el documento se emite como <b>RIDE</b> (representación
 * impresa del comprobante electrónico SRI): datos del emisor, clave de acceso con código de
 * barras Code-128, autorización, ambiente y leyendas tributarias. Si no, conserva el formato
 * de Nota de Venta.</p>
 *
 * Los montos son céntimos enteros (Money); el IVA varía por ítem y se desglosa por tasa en
 * el PDF. La paginación es dinámica (salta de página al llegar al pie), la descripción se
 * recorta con elipsis y los textos largos hacen wrap.
 */
public final class PdfInvoiceGenerator {

    // A4 en puntos PostScript (72 pt por pulgada).
    private static final int PAGE_W = 595;
    private static final int PAGE_H = 842;
    /**
     * Left, right and top inset. It is also the baseline distance from the bottom edge for the
     * closing thanks line and the page number.
     */
    private static final int MARGIN = 36;
    // Posiciones X de las columnas (alineación derecha en las numéricas).
    private static final int COL_QTY = 36, COL_DESC = 76, COL_UNIT_DISC_RIGHT = 368,
            COL_DISC_RIGHT = 432, COL_IVA = 440, COL_TOTAL_RIGHT = PAGE_W - MARGIN;
    /**
     * Vertical step between item rows. The zebra band drawn around each baseline covers exactly
     * this height, 12 points above it and 6 below.
     */
    private static final int ROW_H = 18;
    private static final int FOOTER_SPACE = 150; // reserva para el bloque de totales + pie
    /**
     * Shared palette. LIGHT fills the client box, the RIDE block and every second table row; BLUE
     * fills the title box and the total box.
     */
    private static final int DARK = Color.rgb(30, 41, 59);
    private static final int BLUE = Color.rgb(79, 125, 243);
    private static final int GREY = Color.rgb(100, 116, 139);
    private static final int LIGHT = Color.rgb(238, 243, 252);

    /**
     * Private constructor: the class only exposes static methods and is never instantiated.
     */
    private PdfInvoiceGenerator() {}

    /**
     * Genera la nota de venta en un hilo de fondo y comparte el PDF desde el hilo principal.
     * Evita congelar la UI y otorga permiso de lectura a la app receptora con
     * {@link Intent#addFlags} {@code FLAG_GRANT_READ_URI_PERMISSION}.
     *
     * @param activity actividad desde la que se comparte el PDF
     * @param invoice  factura con cliente y totales
     * @param items    partidas de {@code invoice}
     */
    public static void generateAndShareInvoice(final Activity activity,
                                                final InvoiceEntity invoice,
                                                final List<InvoiceItemEntity> items) {
        // Toasts use the application context because they can run after the activity is gone.
        final Context appCtx = activity.getApplicationContext();
        // The copy is taken on the calling thread, so later changes to the caller's list do not
        // reach the background rendering.
        final List<InvoiceItemEntity> itemsCopy = new ArrayList<>(items);
        AppExecutors.db(() -> {
            try {
                // All file and bitmap work happens inside createPdf. Any exception it throws,
                // IOException included, goes to the outer catch.
                File pdf = createPdf(appCtx, invoice, itemsCopy);
                AppExecutors.main(() -> {
                    // The activity may have closed while the PDF was rendering. In that case the
                    // chooser is not started and the file stays on disk unshared.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        // FileProvider.getUriForFile throws IllegalArgumentException when the file
                        // lies outside the provider's configured paths. That exception is caught
                        // here so it does not crash the main thread.
                        share(activity, pdf, invoice);
                    } catch (IllegalArgumentException ex) {
                        Toast.makeText(appCtx, "No se pudo compartir el PDF",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                // The failure message is posted to the main thread, where a Toast has to be shown.
                AppExecutors.main(() ->
                        Toast.makeText(appCtx, "No se pudo generar el PDF", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Escribe el PDF y devuelve el archivo. Si la venta es electrónica emite el RIDE; si no,
     * la nota de venta.
     */
    public static File createPdf(Context ctx, InvoiceEntity inv, List<InvoiceItemEntity> items)
            throws IOException {
        // Business data comes from the session preferences with empty-string defaults, so biz, ruc
        // and addr are never null below.
        SharedPreferences prefs = Session.prefs(ctx);
        String biz = prefs.getString("business_name", "");
        String ruc = prefs.getString("business_ruc", "");
        String addr = prefs.getString("business_address", "");
        String warranty = prefs.getString("business_warranty", "");
        // The logo is decoded once here and recycled in the finally block after the document has
        // been written.
        Bitmap logo = loadLogo(ctx, prefs.getString("business_logo", ""));

        // Una factura electrónica sale como RIDE con los datos del emisor. La config se lee
        // una sola vez y se reusa como switch entre RIDE y nota de venta.
        SriConfig sri = inv.isElectronic() ? com.example.fredtechsystem.sri.SriSettings.load(ctx) : null;
        // sri is non-null only for electronic sales. From here on it alone chooses between the
        // RIDE and nota de venta versions of the title, the footer legend and the file name.
        if (sri != null) {
            // For a RIDE the issuer data replaces the preference values. The name is the trade
            // name when it is not blank, otherwise the legal name, and the address becomes the
            // prefixed head-office address.
            biz = sri.nombreComercial.trim().isEmpty() ? sri.razonSocial : sri.nombreComercial;
            ruc = sri.ruc;
            addr = "Matriz: " + sri.dirMatriz;
        }

        // Paints t (body), b (bold body) and s (small grey) are shared by every page and helper of
        // this document.
        PdfDocument doc = new PdfDocument();
        Paint t = paint(10f, DARK, false);
        Paint b = paint(10f, DARK, true);
        Paint s = paint(8f, GREY, false);
        Paint headerPaint = paint(9f, Color.rgb(53, 99, 217), true);

        // Unstyled fill paint reused for every background shape. Each block sets its colour right
        // before drawing, so a previous block's colour never carries over.
        Paint p = new Paint();
        // Page 1. Later pages take their number from pageNumber, both in the row loop and before
        // the totals.
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create());
        Canvas c = page.getCanvas();
        c.drawColor(Color.WHITE);

        // --- Encabezado: logo + negocio (izq) / Nota de Venta (der) ---
        int headerLeft = MARGIN;
        // The logo is drawn 60 points high, with its width taken from the aspect ratio and capped
        // at 120. A 300x150 logo gets 120 and a 100x100 logo gets 60; the header text then starts
        // 14 points to the right of it.
        if (logo != null) {
            int lh = 60;
            int lw = Math.min(120, Math.round(lh * ((float) logo.getWidth() / logo.getHeight())));
            c.drawBitmap(logo, null, new RectF(MARGIN, MARGIN, MARGIN + lw, MARGIN + lh), null);
            headerLeft = MARGIN + lw + 14;
        }
        // Razón social / negocio en negrita; RUC y dirección debajo.
        float recW = 180f, recLeft = PAGE_W - MARGIN - recW;
        // The title may use the width left of the blue box. recLeft is 595 - 36 - 180 = 379, so
        // without a logo the name gets 379 - 36 - 10 = 333 points, and with a 120-point logo it
        // gets 379 - 170 - 10 = 199.
        c.drawText(ellipsize(nonEmpty(biz, "Mi negocio"), paint(15f, DARK, true), recLeft - headerLeft - 10), headerLeft, MARGIN + 16, paint(15f, DARK, true));
        int hy = MARGIN + 32;
        // When the trade name is the title, the legal name goes on the next line. hy advances 13
        // per printed line, so the RUC and address stack below whatever was actually drawn.
        if (sri != null && !sri.nombreComercial.trim().isEmpty()) {
            c.drawText(ellipsize(sri.razonSocial, t, recLeft - headerLeft - 10), headerLeft, hy, t);
            hy += 13;
        }
        if (!ruc.isEmpty()) { c.drawText("RUC: " + ruc, headerLeft, hy, t); hy += 13; }
        if (!addr.isEmpty()) c.drawText(ellipsize(addr, t, recLeft - headerLeft - 10), headerLeft, hy, t);

        p.setColor(BLUE);
        // Blue box in the top-right corner, 180 wide and 60 high. It holds the document type, the
        // number and the creation time.
        c.drawRoundRect(new RectF(recLeft, MARGIN, PAGE_W - MARGIN, MARGIN + 60), 8, 8, p);
        c.drawText(sri != null ? "FACTURA" : "NOTA DE VENTA", recLeft + 12, MARGIN + 20, paint(12f, Color.WHITE, true));
        c.drawText("N° " + inv.displayNumber(), recLeft + 12, MARGIN + 37, paint(11f, Color.WHITE, true));
        c.drawText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(new Date(inv.createdAt)), recLeft + 12, MARGIN + 52, paint(9f, Color.WHITE, false));

        // --- RIDE (autorización, ambiente, clave de acceso + Code-128) ---
        // --- Bloque cliente ---
        int y = MARGIN + 80;
        // The RIDE block sits between the header and the client box. It returns the new y, which
        // pushes the client box down by the block's height.
        if (sri != null) {
            y = drawRideBlock(c, y, inv, sri, p);
        }
        p.setColor(LIGHT);
        // The client box is 62 points tall with four fixed baselines. The contact and address
        // lines are skipped when absent, and their space is left empty.
        c.drawRoundRect(new RectF(MARGIN, y, PAGE_W - MARGIN, y + 62), 6, 6, p);
        c.drawText("Cliente: " + inv.clientName, MARGIN + 10, y + 16, b);
        c.drawText(DocumentValidator.typeLabel(inv.clientIdType) + ": " + inv.clientDocument,
                MARGIN + 10, y + 31, t);
        // join drops missing parts, giving phone only, email only, both, or an empty string that
        // suppresses the line.
        String contact = join(inv.clientPhone != null ? "Telf: " + inv.clientPhone : null, inv.clientEmail);
        if (!contact.isEmpty()) c.drawText(contact, MARGIN + 10, y + 45, t);
        if (inv.clientAddress != null) {
            c.drawText(ellipsize("Dirección: " + inv.clientAddress, t, PAGE_W - 2f * MARGIN - 20), MARGIN + 10, y + 58, t);
        }
        // y advances past the box plus an 18-point gap, whichever optional lines were drawn.
        y += 80;

        // --- Aviso de venta anulada (si aplica) ---
        if (inv.isAnnulled()) {
            // Pink banner from y-8 to y+22 around the text baseline y+11. The text is ellipsized
            // to the inner width so a long reason cannot overflow the banner.
            p.setColor(Color.rgb(255, 227, 236));
            c.drawRoundRect(new RectF(MARGIN, y - 8, PAGE_W - MARGIN, y + 22), 6, 6, p);
            String when = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(inv.annulledAt));
            String reason = inv.annulReason != null ? "  ·  Motivo: " + inv.annulReason : "";
            c.drawText(ellipsize("VENTA ANULADA el " + when + reason, paint(11f, Color.rgb(204, 74, 117), true),
                    PAGE_W - 2f * MARGIN - 20), MARGIN + 10, y + 11, paint(11f, Color.rgb(204, 74, 117), true));
            y += 40;
        }

        // --- Encabezado de la tabla (repetido en cada página) ---
        boolean hasLineDiscounts = false;
        // The discount column appears only if some line has a positive discount. The same flag
        // goes to every drawTableHeader call, so headers on later pages match the rows.
        for (InvoiceItemEntity it : items) {
            if (it.discountCents > 0) { hasLineDiscounts = true; break; }
        }
        y = drawTableHeader(c, y, headerPaint, p, hasLineDiscounts);

        // --- Filas (paginadas dinámicamente) ---
        int pageNumber = 1;
        boolean zebra = false;
        for (InvoiceItemEntity it : items) {
            // The page break is checked before each row: a row is placed only while y + 18 <= 692,
            // which keeps the bottom 150 points free. The current page gets its number before
            // finishPage, because its canvas cannot be drawn on afterwards, and only then is the
            // next page started.
            if (y + ROW_H > PAGE_H - FOOTER_SPACE) {
                drawPageNumber(c, pageNumber, s);
                doc.finishPage(page);
                pageNumber++;
                page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create());
                c = page.getCanvas();
                c.drawColor(Color.WHITE);
                // Each new page starts with a fresh table header at the top margin. The zebra flag
                // is not reset, so striping continues across the break.
                y = drawTableHeader(c, MARGIN, headerPaint, p, hasLineDiscounts);
            }
            if (zebra) {
                p.setColor(LIGHT);
                // Band from 12 points above the text baseline to 6 below it, exactly one row high.
                c.drawRect(MARGIN, y - 12, PAGE_W - MARGIN, y + 6, p);
            }
            zebra = !zebra;
            // The description is the product code plus a separator when a code exists; otherwise
            // it is just the product name.
            String desc = (it.productCode != null && !it.productCode.isEmpty() ? it.productCode + " · " : "")
                    + it.productName;
            // The unit price is right-aligned at 368 when the discount column exists. Without it
            // the price ends at 430 and takes the discount column's place.
            int descRight = hasLineDiscounts ? COL_UNIT_DISC_RIGHT : COL_DISC_RIGHT - 2;
            c.drawText(String.valueOf(it.quantity), COL_QTY + 4, y, t);
            // The description width leaves 108 points for the price: 368 - 40 - 108 = 220 with
            // discounts, and 430 - 40 - 108 = 282 without.
            c.drawText(ellipsize(desc, t, descRight - (COL_DESC - MARGIN) - 108), COL_DESC, y, t);
            // Precio unitario ANTES del IVA (con su precisión a micros).
            drawRight(c, Money.formatMicros(it.unitPriceMicros > 0 ? it.unitPriceMicros : it.unitPriceCents * 10_000L), descRight, y, t);
            if (hasLineDiscounts) {
                drawRight(c, it.discountCents > 0 ? "−" + Money.format(it.discountCents) : "—", COL_DISC_RIGHT, y, t);
            }
            // The rate prints as an integer percent, just after the start of the IVA column.
            c.drawText(it.ivaRate + "%", COL_IVA + 8, y, t);
            // Line subtotal before IVA, exactly as stored on the item; nothing is recomputed here.
            drawRight(c, Money.format(it.subtotalCents), COL_TOTAL_RIGHT - 4, y, t);
            y += ROW_H;
        }

        // --- Desglose por tasa de IVA ---
        java.util.TreeMap<Integer, long[]> tax = new java.util.TreeMap<>(Collections.<Integer>reverseOrder());
        // Items are grouped by ivaRate into {subtotal, iva} pairs in a TreeMap ordered by
        // descending rate, so rate 15 prints before rate 0. Example: two 15% items with subtotals
        // 1000 and 500 and IVA 150 and 75, plus one 0% item of 300, give 15 -> {1500, 225} and 0
        // -> {300, 0}.
        for (InvoiceItemEntity it : items) {
            long[] v = tax.get(it.ivaRate);
            if (v == null) { v = new long[2]; tax.put(it.ivaRate, v); } // sub, iva
            v[0] += it.subtotalCents;
            v[1] += it.ivaCents;
        }
        // With no items, the breakdown still shows a single 0% subtotal taken from the invoice
        // entity.
        if (tax.isEmpty()) tax.put(0, new long[]{inv.subtotal0Cents, 0});

        // Counts the total lines: two per positive rate (subtotal and IVA), one per 0% rate, plus
        // one each for a discount and a tip. Rates 15 and 0 with a discount give 4 lines, so
        // totalsH = 4 * 16 + 140 = 204.
        int totalsLines = 0;
        for (Integer key : tax.keySet()) totalsLines += (key > 0 ? 2 : 1);
        if (inv.discountCents > 0) totalsLines += 1;
        if (inv.tipCents > 0) totalsLines += 1;
        int totalsH = totalsLines * 16 + 140;

        // If the totals would pass 786 (842 - 56), they move to a fresh page with no table header,
        // starting near the top margin. The current page is numbered and finished first.
        if (y + totalsH > PAGE_H - 56) {
            drawPageNumber(c, pageNumber, s);
            doc.finishPage(page);
            pageNumber++;
            page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create());
            c = page.getCanvas();
            c.drawColor(Color.WHITE);
            y = MARGIN + 10;
        }
        y += 10;
        // Left edge of the totals column. totalLine right-aligns the amounts at 551.
        int totX = 359;
        // The order is fixed: the base discount (shown negative), every subtotal, IVA for positive
        // rates only, then the tip. Each line advances y by 16.
        if (inv.discountCents > 0) y = totalLine(c, "Descuento (base)", -inv.discountCents, totX, y, t);
        for (Map.Entry<Integer, long[]> e : tax.entrySet())
            y = totalLine(c, "Subtotal " + e.getKey() + "%", e.getValue()[0], totX, y, t);
        for (Map.Entry<Integer, long[]> e : tax.entrySet())
            if (e.getKey() > 0) y = totalLine(c, "IVA " + e.getKey() + "%", e.getValue()[1], totX, y, t);
        if (inv.tipCents > 0) y = totalLine(c, "Servicio (propina)", inv.tipCents, totX, y, t);

        p.setColor(BLUE);
        // The total box runs from 8 points left of the labels to the right margin, around the text
        // baseline y+13.
        c.drawRoundRect(new RectF(totX - 8, y - 4, PAGE_W - MARGIN, y + 22), 6, 6, p);
        c.drawText("TOTAL", totX, y + 13, paint(12f, Color.WHITE, true));
        // The printed total is inv.totalCents as stored, not a sum of the lines drawn above.
        drawRight(c, Money.format(inv.totalCents), PAGE_W - MARGIN - 8, y + 13, paint(12f, Color.WHITE, true));

        y += 40;
        c.drawText("Forma de pago: " + PaymentMethods.label(inv.paymentMethod), totX, y, t);
        y += 14;
        // Received and change appear only when an amount received was recorded.
        if (inv.amountReceivedCents > 0) {
            c.drawText("Recibido: " + Money.format(inv.amountReceivedCents)
                    + "   Cambio: " + Money.format(inv.changeCents), totX, y, t);
            y += 14;
        }
        // Quién atendió la venta.
        if (inv.sellerName != null && !inv.sellerName.trim().isEmpty()) {
            c.drawText("Atendido por: " + inv.sellerName.trim(), totX, y, t);
            y += 14;
        }

        // --- Garantía + nota fiscal ---
        y += 12;
        // The warranty text is wrapped to the full inner width of 523 points, one line every 13
        // points below the payment info.
        if (warranty != null && !warranty.trim().isEmpty()) {
            for (String line : wrap(warranty.trim(), t, PAGE_W - 2f * MARGIN)) {
                c.drawText(line, MARGIN, y, t);
                y += 13;
            }
        }
        // Estado 3: comprobante autorizado por el SRI.
        c.drawText(sri == null
                        ? "Documento interno de venta. No reemplaza a la factura electrónica autorizada por el SRI."
                        : (inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                        ? "RIDE · Representación impresa de un comprobante electrónico autorizado por el SRI."
                        : "RIDE · Comprobante electrónico aún NO autorizado por el SRI."),
                MARGIN, PAGE_H - 48, s);
        // The fiscal legend and the thanks line sit at fixed positions, 48 and 36 points above the
        // bottom edge, whatever y has reached.
        c.drawText("Gracias por su compra.", MARGIN, PAGE_H - MARGIN, s);

        // Only the last page is finished here; every earlier page was finished at a break.
        drawPageNumber(c, pageNumber, s);
        doc.finishPage(page);

        // getExternalFilesDir can return null when shared storage is unavailable. The fallback is
        // a Documents folder in the app's internal files directory.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) dir = new File(ctx.getFilesDir(), "Documents");
        // A missing folder that mkdirs cannot create is the only explicit error, and it reaches
        // the caller as an IOException.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta");
        // The file name depends only on the document type and displayNumber, so generating the
        // same sale again overwrites the earlier file.
        File out = new File(dir, (sri != null ? "Factura_" : "NotaVenta_") + inv.displayNumber() + ".pdf");
        // In the finally block the document is closed and the logo recycled, whether writing
        // succeeds or throws.
        try (FileOutputStream os = new FileOutputStream(out)) {
            doc.writeTo(os);
        } finally {
            doc.close();
            if (logo != null) logo.recycle();
        }
        return out;
    }

    /** Comparte el PDF vía FileProvider. Un RIDE autorizado va junto con su XML (un solo share). */
    private static void share(Activity a, File pdf, InvoiceEntity inv) {
        // The authority must match a FileProvider registered for this package; otherwise
        // getUriForFile throws IllegalArgumentException, which the caller catches.
        String authority = a.getPackageName() + ".fileprovider";
        Uri pdfUri = FileProvider.getUriForFile(a, authority, pdf);
        // El XML autorizado acompaña al PDF solo si la factura está autorizada.
        File xml = inv.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                && inv.sriAccessKey != null
                ? com.example.fredtechsystem.sri.SriSettings.authorizedXml(a, inv.sriAccessKey) : null;
        Intent send;
        // The XML is attached only when the invoice is authorized, has an access key and the file
        // exists on disk. Otherwise a single-PDF share is sent.
        if (xml != null && xml.exists()) {
            Uri xmlUri = FileProvider.getUriForFile(a, authority, xml);
            ArrayList<Uri> streams = new ArrayList<>();
            streams.add(pdfUri);
            streams.add(xmlUri);
            // Two files of different types need ACTION_SEND_MULTIPLE with a wildcard type and an
            // ArrayList of streams.
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("*/*");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            // Both URIs also go into ClipData, because FLAG_GRANT_READ_URI_PERMISSION applies to
            // the intent's data and ClipData URIs. That way the receiving app gets read access to
            // each file.
            android.content.ClipData clip = android.content.ClipData.newRawUri("", pdfUri);
            clip.addItem(new android.content.ClipData.Item(xmlUri));
            send.setClipData(clip);
        } else {
            send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, pdfUri);
            send.setClipData(android.content.ClipData.newRawUri("", pdfUri));
        }
        // The client's email, if any, is pre-filled as the recipient.
        if (inv.clientEmail != null && !inv.clientEmail.isEmpty()) {
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{inv.clientEmail});
        }
        // The subject follows isElectronic, which matches the title chosen in createPdf.
        send.putExtra(Intent.EXTRA_SUBJECT,
                (inv.isElectronic() ? "Factura N° " : "Nota de venta N° ") + inv.displayNumber());
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no app can handle the share, the user is shown where the PDF was saved instead.
        try {
            a.startActivity(Intent.createChooser(send, "Compartir nota de venta"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(a, "PDF guardado en: " + pdf.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    // ===== RIDE de nota de crédito (comprobante electrónico SRI) =====

    /**
     * Genera la nota de crédito en un hilo de fondo y comparte el PDF (con el XML autorizado
     * pegado si el documento lo está). Misma receta que {@link #generateAndShareInvoice}.
     */
    public static void generateAndShareCreditNote(final Activity activity,
                                                   final com.example.fredtechsystem.database.CreditNoteEntity nc,
                                                   final List<com.example.fredtechsystem.database.CreditNoteItemEntity> items) {
        // Same threading as generateAndShareInvoice: the application context is used for toasts,
        // and the list is copied before it is handed to the background.
        final Context appCtx = activity.getApplicationContext();
        final List<com.example.fredtechsystem.database.CreditNoteItemEntity> itemsCopy = new ArrayList<>(items);
        AppExecutors.db(() -> {
            try {
                File pdf = createCreditNotePdf(appCtx, nc, itemsCopy);
                AppExecutors.main(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        // The authorized XML is looked up on the main thread after rendering, and
                        // only for authorized notes that have an access key. shareFiles still
                        // checks that the file exists.
                        shareFiles(activity, pdf,
                                nc.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                                        && nc.sriAccessKey != null
                                    ? com.example.fredtechsystem.sri.SriSettings.authorizedXml(activity, nc.sriAccessKey) : null,
                                nc.clientEmail, "Nota de crédito N° " + nc.displayNumber());
                    } catch (IllegalArgumentException ex) {
                        Toast.makeText(appCtx, "No se pudo compartir el PDF", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ex) {
                AppExecutors.main(() -> Toast.makeText(appCtx, "No se pudo generar el PDF", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * RIDE de nota de crédito: emisor + clave de acceso, cliente, documento que se modifica
     * y su fecha, motivo, detalle y totales. IVA por ítem.
     */
    public static File createCreditNotePdf(Context ctx,
                                            com.example.fredtechsystem.database.CreditNoteEntity nc,
                                            List<com.example.fredtechsystem.database.CreditNoteItemEntity> items) throws IOException {
        // The SRI config is loaded unconditionally, because a credit note is always drawn as a
        // RIDE; its fields are used directly below.
        SharedPreferences prefs = Session.prefs(ctx);
        com.example.fredtechsystem.sri.SriConfig sri =
                com.example.fredtechsystem.sri.SriSettings.load(ctx);
        Bitmap logo = loadLogo(ctx, prefs.getString("business_logo", ""));

        PdfDocument doc = new PdfDocument();
        Paint t = paint(10f, DARK, false);
        Paint b = paint(10f, DARK, true);
        Paint s = paint(8f, GREY, false);
        Paint headerPaint = paint(9f, Color.rgb(53, 99, 217), true);

        Paint p = new Paint();
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create());
        Canvas c = page.getCanvas();
        c.drawColor(Color.WHITE);

        // Encabezado: logo + emisor (izq) / "NOTA DE CRÉDITO" (der) — mismo layout que la factura.
        int headerLeft = MARGIN;
        if (logo != null) {
            // Same logo sizing as the invoice: 60 points high, with the width from the aspect
            // ratio capped at 120.
            int lh = 60, lw = Math.min(120, Math.round(lh * ((float) logo.getWidth() / logo.getHeight())));
            c.drawBitmap(logo, null, new RectF(MARGIN, MARGIN, MARGIN + lw, MARGIN + lh), null);
            headerLeft = MARGIN + lw + 14;
        }
        float recW = 180f, recLeft = PAGE_W - MARGIN - recW;
        // The issuer name falls back to the legal name when the trade name is blank, and the legal
        // name then appears only once.
        String emisor = sri.nombreComercial.trim().isEmpty() ? sri.razonSocial : sri.nombreComercial;
        c.drawText(ellipsize(nonEmpty(emisor, "Mi negocio"), paint(15f, DARK, true),
                recLeft - headerLeft - 10), headerLeft, MARGIN + 16, paint(15f, DARK, true));
        int hy = MARGIN + 32;
        if (!sri.nombreComercial.trim().isEmpty()) {
            c.drawText(ellipsize(sri.razonSocial, t, recLeft - headerLeft - 10), headerLeft, hy, t);
            hy += 13;
        }
        // The RUC and head-office lines are always printed here, whereas the invoice skips empty
        // values.
        c.drawText("RUC: " + sri.ruc, headerLeft, hy, t); hy += 13;
        c.drawText(ellipsize("Matriz: " + sri.dirMatriz, t, recLeft - headerLeft - 10), headerLeft, hy, t);

        p.setColor(BLUE);
        c.drawRoundRect(new RectF(recLeft, MARGIN, PAGE_W - MARGIN, MARGIN + 60), 8, 8, p);
        c.drawText("NOTA DE CRÉDITO", recLeft + 12, MARGIN + 20, paint(12f, Color.WHITE, true));
        c.drawText("N° " + nc.displayNumber(), recLeft + 12, MARGIN + 37, paint(11f, Color.WHITE, true));
        c.drawText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                .format(new Date(nc.createdAt)), recLeft + 12, MARGIN + 52, paint(9f, Color.WHITE, false));

        // RIDE (autorización + clave de acceso + Code-128).
        int y = drawRideBlock(c, MARGIN + 80, nc.sriAccessKey, nc.sriStatus, nc.sriAuthorizedAt,
                nc.sriEnvironment, sri, p);

        // Cliente + comprobante que se modifica + motivo.
        p.setColor(LIGHT);
        // The box is 76 points tall for four lines: client, ID, the modified invoice with its
        // issue date, and the reason. y then advances by 96.
        c.drawRoundRect(new RectF(MARGIN, y, PAGE_W - MARGIN, y + 76), 6, 6, p);
        c.drawText(ellipsize("Cliente: " + nc.clientName, b, PAGE_W - 2f * MARGIN - 20), MARGIN + 10, y + 16, b);
        c.drawText(DocumentValidator.typeLabel(nc.clientIdType) + ": " + nc.clientDocument, MARGIN + 10, y + 31, t);
        // The original invoice date uses a date-only pattern with Locale.US, while the header date
        // uses the default locale.
        c.drawText("Comprobante que se modifica: FACTURA " + nc.invoiceNumber
                + "   ·   Emitida el " + new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                .format(new Date(nc.invoiceDate)), MARGIN + 10, y + 46, t);
        c.drawText(ellipsize("Razón de modificación: " + nc.reason, b, PAGE_W - 2f * MARGIN - 20),
                MARGIN + 10, y + 63, b);
        y += 96;

        // Tabla de detalle con IVA por ítem (siempre con columna de desc. unitario).
        y = drawTableHeader(c, y, headerPaint, p, true);
        // Rows paginate exactly as in createPdf, except that the discount column is always
        // present.
        int pageNumber = 1;
        boolean zebra = false;
        for (com.example.fredtechsystem.database.CreditNoteItemEntity it : items) {
            if (y + ROW_H > PAGE_H - FOOTER_SPACE) {
                drawPageNumber(c, pageNumber, s);
                doc.finishPage(page);
                pageNumber++;
                page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create());
                c = page.getCanvas(); c.drawColor(Color.WHITE);
                y = drawTableHeader(c, MARGIN, headerPaint, p, true);
            }
            if (zebra) { p.setColor(LIGHT); c.drawRect(MARGIN, y - 12, PAGE_W - MARGIN, y + 6, p); }
            zebra = !zebra;
            String desc = (it.productCode != null && !it.productCode.isEmpty() ? it.productCode + " · " : "")
                    + it.productName;
            c.drawText(String.valueOf(it.quantity), COL_QTY + 4, y, t);
            // The description width is fixed at 368 - 40 - 108 = 220 points.
            c.drawText(ellipsize(desc, t, COL_UNIT_DISC_RIGHT - (COL_DESC - MARGIN) - 108), COL_DESC, y, t);
            // The unit price is formatted from micros only; unlike the invoice rows, there is no
            // cents fallback.
            drawRight(c, Money.formatMicros(it.unitPriceMicros), COL_UNIT_DISC_RIGHT, y, t);
            drawRight(c, it.discountCents > 0 ? "−" + Money.format(it.discountCents) : "—", COL_DISC_RIGHT, y, t);
            c.drawText(it.ivaRate + "%", COL_IVA + 8, y, t);
            drawRight(c, Money.format(it.subtotalCents), COL_TOTAL_RIGHT - 4, y, t);
            y += ROW_H;
        }

        // Desglose por tasa + total (la nota de crédito se emite sin propina ni forma de pago).
        java.util.TreeMap<Integer, long[]> tax = new java.util.TreeMap<>(Collections.<Integer>reverseOrder());
        // Same descending-rate grouping as the invoice. With no items the map stays empty, so only
        // the total box is drawn.
        for (com.example.fredtechsystem.database.CreditNoteItemEntity it : items) {
            long[] v = tax.get(it.ivaRate);
            if (v == null) { v = new long[2]; tax.put(it.ivaRate, v); }
            v[0] += it.subtotalCents; v[1] += it.ivaCents;
        }
        // A fixed 140-point reserve is used instead of a line count. The totals move to a new page
        // when y + 140 would pass 786.
        if (y + 140 > PAGE_H - 56) {
            drawPageNumber(c, pageNumber, s);
            doc.finishPage(page); pageNumber++;
            page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create());
            c = page.getCanvas(); c.drawColor(Color.WHITE); y = MARGIN + 10;
        }
        y += 10;
        int totX = 359;
        for (Map.Entry<Integer, long[]> e : tax.entrySet())
            y = totalLine(c, "Subtotal " + e.getKey() + "%", e.getValue()[0], totX, y, t);
        for (Map.Entry<Integer, long[]> e : tax.entrySet())
            if (e.getKey() > 0) y = totalLine(c, "IVA " + e.getKey() + "%", e.getValue()[1], totX, y, t);
        p.setColor(BLUE);
        c.drawRoundRect(new RectF(totX - 8, y - 4, PAGE_W - MARGIN, y + 22), 6, 6, p);
        c.drawText("VALOR TOTAL", totX, y + 13, paint(12f, Color.WHITE, true));
        // The printed total is nc.totalCents as stored.
        drawRight(c, Money.format(nc.totalCents), PAGE_W - MARGIN - 8, y + 13, paint(12f, Color.WHITE, true));

        // The legend depends only on authorization status; there is no non-RIDE variant for credit
        // notes.
        c.drawText(nc.sriStatus == InvoiceEntity.SRI_AUTHORIZED
                        ? "RIDE · Representación impresa de una nota de crédito electrónica autorizada por el SRI."
                        : "RIDE · Nota de crédito electrónica aún NO autorizada por el SRI.",
                MARGIN, PAGE_H - 48, s);

        drawPageNumber(c, pageNumber, s);
        doc.finishPage(page);

        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) dir = new File(ctx.getFilesDir(), "Documents");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta");
        // Credit notes use the same folder logic as createPdf, with their own name prefix.
        File out = new File(dir, "NotaCredito_" + nc.displayNumber() + ".pdf");
        try (FileOutputStream os = new FileOutputStream(out)) {
            doc.writeTo(os);
        } finally {
            doc.close();
            if (logo != null) logo.recycle();
        }
        return out;
    }

    /** Comparte uno o dos archivos (PDF, y XML autorizado si viene) con un correo sugerido. */
    private static void shareFiles(Activity a, File pdf, File xml, String email, String subject) {
        // Same share construction as share, but the caller supplies the XML file, recipient and
        // subject, and the chooser title is generic.
        String authority = a.getPackageName() + ".fileprovider";
        Uri pdfUri = FileProvider.getUriForFile(a, authority, pdf);
        Intent send;
        if (xml != null && xml.exists()) {
            Uri xmlUri = FileProvider.getUriForFile(a, authority, xml);
            ArrayList<Uri> streams = new ArrayList<>();
            streams.add(pdfUri);
            streams.add(xmlUri);
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("*/*");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            android.content.ClipData clip = android.content.ClipData.newRawUri("", pdfUri);
            clip.addItem(new android.content.ClipData.Item(xmlUri));
            send.setClipData(clip);
        } else {
            send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, pdfUri);
            send.setClipData(android.content.ClipData.newRawUri("", pdfUri));
        }
        if (email != null && !email.isEmpty()) send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(send, "Compartir"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(a, "PDF guardado en: " + pdf.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    /** Azúcar: deriva los datos de autorización del entity de factura y delega. */
    private static int drawRideBlock(Canvas c, int y, InvoiceEntity inv, SriConfig sri, Paint p) {
        // Passes the invoice's authorization fields to the general overload, so invoices and
        // credit notes draw the same RIDE block.
        return drawRideBlock(c, y, inv.sriAccessKey, inv.sriStatus, inv.sriAuthorizedAt, inv.sriEnvironment, sri, p);
    }

    /**
     * Bloque "RIDE" del comprobante electrónico: estado de autorización, ambiente, emisión
     * normal, obligado a llevar contabilidad, leyendas tributarias del emisor y el código
     * Code-128 de la clave de acceso. Devuelve {@code y} al final del bloque.
     */
    private static int drawRideBlock(Canvas c, int y, String accessKey, int sriStatus, long sriAuthorizedAt,
                                      int sriEnvironment, SriConfig sri, Paint p) {
        // The block has a fixed height of 108 and the method returns y + 122, leaving a 14-point
        // gap before the next block. The left column holds text at offsets 16 to 91, and the right
        // column holds the barcode.
        p.setColor(LIGHT);
        int blockH = 108;
        c.drawRoundRect(new RectF(MARGIN, y, PAGE_W - MARGIN, y + blockH), 6, 6, p);
        Paint small = paint(7.5f, GREY, true);
        Paint line = paint(8.5f, DARK, false);
        // Estado 3: autorizado por el SRI.
        boolean autorizado = sriStatus == InvoiceEntity.SRI_AUTHORIZED;
        c.drawText("NÚMERO DE AUTORIZACIÓN", MARGIN + 10, y + 16, small);
        // The access key is printed in full, or a dash when it is null.
        c.drawText(accessKey != null ? accessKey : "—", MARGIN + 10, y + 27, paint(7.5f, DARK, false));
        c.drawText("FECHA Y HORA DE AUTORIZACIÓN", MARGIN + 10, y + 42, small);
        // The authorization time is shown only for SRI_AUTHORIZED. Any other status prints a
        // pending notice in pink bold.
        c.drawText(autorizado ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
                .format(new Date(sriAuthorizedAt)) : "PENDIENTE DE AUTORIZACIÓN",
                MARGIN + 10, y + 53, paint(8.5f, autorizado ? DARK : Color.rgb(204, 74, 117), true));

        // Ambiente 2: producción.
        boolean prod = sriEnvironment == SriConfig.ENV_PRODUCTION;
        // Any environment other than ENV_PRODUCTION is labelled as tests.
        c.drawText("AMBIENTE: " + (prod ? "PRODUCCIÓN" : "PRUEBAS") + "     EMISIÓN: NORMAL",
                MARGIN + 10, y + 67, line);
        c.drawText("OBLIGADO A LLEVAR CONTABILIDAD: " + (sri.obligadoContabilidad ? "SI" : "NO"),
                MARGIN + 10, y + 79, line);
        // The legend joins the RIMPE text, the special taxpayer number and the withholding agent
        // resolution with a dot separator, skipping any part that is null or blank. It is then
        // ellipsized to 243 points, so it ends before the barcode at x 299.
        StringBuilder leg = new StringBuilder();
        if (sri.rimpeLegend() != null) leg.append(sri.rimpeLegend());
        if (!sri.contribuyenteEspecial.trim().isEmpty()) {
            if (leg.length() > 0) leg.append(" · ");
            leg.append("Contribuyente especial N° ").append(sri.contribuyenteEspecial.trim());
        }
        if (!sri.agenteRetencion.trim().isEmpty()) {
            if (leg.length() > 0) leg.append(" · ");
            leg.append("Agente de retención Res. ").append(sri.agenteRetencion.trim());
        }
        if (leg.length() > 0) {
            c.drawText(ellipsize(leg.toString(), paint(7.5f, DARK, true), 243f),
                    MARGIN + 10, y + 91, paint(7.5f, DARK, true));
        }

        // Código de barras Code-128 de la clave de acceso (columna derecha del bloque).
        if (accessKey != null && accessKey.matches("\\d{49}")) {
            // The barcode is drawn only when the key is exactly 49 digits. Each true module
            // becomes a black bar, and the module width is 250 divided by the module count, so the
            // bars always fill 250 points whatever their number.
            boolean[] mods = Code128.modules(accessKey);
            float barX = 299, barY = y + 22, barW = 250, barH = 52;
            float mw = barW / mods.length;
            Paint black = new Paint(); black.setColor(Color.BLACK);
            // The label starts ten module widths in from the barcode's left edge.
            c.drawText("CLAVE DE ACCESO", barX + 10 * mw, y + 16, small);
            for (int i = 0; i < mods.length; i++) {
                if (mods[i]) c.drawRect(barX + i * mw, barY, barX + (i + 1) * mw, barY + barH, black);
            }
            Paint mono = paint(7f, DARK, false);
            // The key text is centred under the bars, 11 points below their bottom.
            float tw = mono.measureText(accessKey);
            c.drawText(accessKey, barX + (barW - tw) / 2f, barY + barH + 11, mono);
        }
        return y + blockH + 14;
    }

    /** Encabezado de la tabla (cant./desc./P.U./IVA/subtotal); devuelve la y de la primera fila. */
    private static int drawTableHeader(Canvas c, int y, Paint headerPaint, Paint p, boolean hasLineDiscounts) {
        // The header band is 20 points tall with its text at y+14. The returned y+36 is the first
        // row's baseline, 22 points below the header text.
        p.setColor(Color.rgb(220, 232, 255));
        c.drawRoundRect(new RectF(MARGIN, y, PAGE_W - MARGIN, y + 20), 6, 6, p);
        c.drawText("Cant.", COL_QTY + 4, y + 14, headerPaint);
        c.drawText("Descripción", COL_DESC, y + 14, headerPaint);
        // Without line discounts the unit price header moves to 430, the same right edge the rows
        // use.
        if (hasLineDiscounts) {
            drawRight(c, "P. Unit. s/IVA", COL_UNIT_DISC_RIGHT, y + 14, headerPaint);
            drawRight(c, "Desc.", COL_DISC_RIGHT, y + 14, headerPaint);
        } else {
            drawRight(c, "P. Unit. s/IVA", COL_DISC_RIGHT - 2, y + 14, headerPaint);
        }
        c.drawText("IVA", COL_IVA + 8, y + 14, headerPaint);
        drawRight(c, "Subtotal s/IVA", COL_TOTAL_RIGHT - 4, y + 14, headerPaint);
        return y + 14 + 22;
    }

    /** Línea de totales: etiqueta a la izquierda, monto alineado a la derecha. */
    private static int totalLine(Canvas c, String label, long cents, int x, int y, Paint t) {
        c.drawText(label, x, y, t);
        drawRight(c, Money.format(cents), PAGE_W - MARGIN - 8, y, t);
        // Each total line advances y by 16, the factor totalsLines is multiplied by in createPdf.
        return y + 16;
    }

    /**
     * The page number is right-aligned at the bottom margin, on the same baseline as the closing
     * thanks line.
     */
    private static void drawPageNumber(Canvas c, int n, Paint s) {
        drawRight(c, "Página " + n, PAGE_W - MARGIN, PAGE_H - MARGIN, s);
    }

    /** Texto alineado a la derecha terminando en {@code right}. */
    private static void drawRight(Canvas c, String text, float right, float y, Paint p) {
        // The start x is right minus the text width measured with the same paint, so the text ends
        // exactly at right.
        c.drawText(text, right - p.measureText(text), y, p);
    }

    /**
     * Returns a new anti-aliased Paint on each call. The size is in page points, and bold selects
     * the bold style of the default typeface.
     */
    private static Paint paint(float sp, int color, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(sp);
        p.setColor(color);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        return p;
    }

    /** Recorta {@code text} con elipsis para que su ancho no supere {@code maxWidth}. */
    private static String ellipsize(String text, Paint p, float maxWidth) {
        // Null becomes an empty string, and text that already fits is returned unchanged.
        if (text == null) return "";
        if (p.measureText(text) <= maxWidth) return text;
        String ell = "…";
        // breakText counts how many leading characters fit in the width left after reserving room
        // for the ellipsis. Example: with 100 points available and an ellipsis 8 wide, characters
        // are kept until they fill 92 points.
        int n = p.breakText(text, true, maxWidth - p.measureText(ell), null);
        return text.substring(0, Math.max(0, n)) + ell;
    }

    /** Parte {@code text} en líneas que no superen {@code maxWidth} (por palabras). */
    private static List<String> wrap(String text, Paint p, float maxWidth) {
        // Greedy word wrap on runs of whitespace: a line is closed when adding the next word would
        // exceed maxWidth. A single word wider than maxWidth still goes on its own line uncut,
        // because the break needs a non-empty current line.
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String test = cur.length() == 0 ? word : cur + " " + word;
            if (p.measureText(test) > maxWidth && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(test);
            }
        }
        // The last pending line is flushed after the loop.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /**
     * Joins two optional parts with a wide bar separator. Whichever part is present is returned
     * alone, and an empty string is returned when neither is.
     */
    private static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + "   |   " + b;
    }

    /**
     * Blank or whitespace-only values use the fallback; any other value is returned untrimmed.
     */
    private static String nonEmpty(String v, String fallback) {
        return (v == null || v.trim().isEmpty()) ? fallback : v;
    }

    /**
     * Loads the logo from a content URI in two passes: first only the bounds, then a decode with a
     * power-of-two inSampleSize so that neither side exceeds 600 pixels. A 2400x1200 image gets
     * sample 4, giving about 600x300. Any failure returns null, and the document is then drawn
     * without a logo.
     */
    private static Bitmap loadLogo(Context ctx, String uriString) {
        if (uriString == null || uriString.isEmpty()) return null;
        try {
            Uri uri = Uri.parse(uriString);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds-only decode consumes the first one.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1, target = 600;
            while (bounds.outWidth / sample > target || bounds.outHeight / sample > target) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
