/*
 * Robolectric tests of the sales history screen; each test signs in before it and resets shared
 * test state after it. Sales are made without the cart screen: sell copies and clears
 * CartManager's lines, then runs SaleService.performSale off the main thread with a detected
 * customer document and $50.00 cash. authorizedSale also turns the SRI on and writes the
 * authorized state straight into the invoice row. open starts InvoiceListActivity and waits for an
 * expected row count; row, detail and action then reach rows and dialogs. Shared PDFs are checked
 * only by their first bytes, under the PDF shadows set in Config.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.SalesScreens.EMAIL;
import static com.example.fredtechsystem.SalesScreens.awaitShare;
import static com.example.fredtechsystem.SalesScreens.product;
import static com.example.fredtechsystem.ScreenKit.awaitToast;
import static com.example.fredtechsystem.ScreenKit.choose;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.message;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static com.example.fredtechsystem.TestSupport.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;
import com.example.fredtechsystem.sri.SriSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The sales history: the live list, a sale's detail and PDF, SRI actions, annulment and credit notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfStandIn.Document.class, PdfStandIn.PageCanvas.class})
public class InvoiceListActivityTest {

    // Set by open; row and awaitRows read it, so they work only after open.
    private InvoiceListActivity history;

    @Before
    public void signIn() {
        TestSupport.signIn(app(), EMAIL);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Sells what the cart holds, cash, to {@code document} (empty: consumidor final). */
    private InvoiceEntity sell(String document, String name) throws Exception {
        DocumentValidator.Result doc = DocumentValidator.detect(document);
        SaleService.CustomerInput customer = new SaleService.CustomerInput();
        customer.idType = doc.type;
        customer.document = doc.document;
        customer.name = name;
        SaleService.PaymentInput cash = new SaleService.PaymentInput();
        // 5000 cents is $50.00 received; against an $11.50 total the detail shows $38.50 change.
        cash.receivedCents = 5000;
        // The lines are copied and the cart cleared before the sale, so the next sale holds only
        // lines added after this one.
        List<CartManager.CartItem> lines = CartManager.snapshot();
        CartManager.clearCart();
        return TestSupport.bg(() -> SaleService.performSale(app(), EMAIL, customer, cash, lines)).invoice;
    }

    /** An electronic sale to a customer, then authorized as the SRI queue would leave it. */
    private InvoiceEntity authorizedSale() throws Exception {
        SalesScreens.sriOn();
        InvoiceEntity inv = sell("1710034065", "Ana Pérez");
        TestSupport.bg(() -> {
            // Status 3 with the access key and the current time is the state the list later shows
            // as AUTORIZADA.
            db().invoiceDao().updateSri(inv.id, 3, inv.sriAccessKey, null, System.currentTimeMillis(), 0);
            return null;
        });
        return inv;
    }

    private void open(int rows) {
        // setup drives the activity through create, start and resume before rows are awaited.
        history = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        awaitRows(rows);
    }

    private void awaitRows(int n) {
        RecyclerView list = history.findViewById(R.id.recyclerViewInvoices);
        // The list fills asynchronously, so the test polls the adapter count instead of reading it
        // once.
        TestSupport.await(() -> list.getAdapter().getItemCount() == n);
    }

    private View row(int i) {
        return ScreenKit.row(history.findViewById(R.id.recyclerViewInvoices), i);
    }

    /** Taps the first sale and waits for its detail. */
    private void detail(String title) {
        row(0).performClick();
        dialog(title);
    }

    /** Runs one of the detail's extra actions, listed under "Más…". */
    private void action(String label) {
        // The neutral button opens the extra-actions menu, and the label is then chosen from it.
        press(DialogInterface.BUTTON_NEUTRAL);
        choose(label);
    }

    @Test
    public void theHistoryFollowsNewSalesAndTheirSriState() throws Exception {
        open(0);
        View empty = history.findViewById(R.id.tvEmptyInvoices);
        TestSupport.await(() -> empty.getVisibility() == View.VISIBLE);
        // As the totals below show: 1000 cents at 15% IVA, stock 5, one unit in the cart, so 1000
        // + 150 = 1150 cents, shown as $11.50.
        product("Cuaderno", 1000, 15, 5, 1);
        sell("", "CONSUMIDOR FINAL");
        awaitRows(1);
        assertEquals(View.GONE, empty.getVisibility());
        // A sale without the SRI is numbered as a six-digit sequence, unlike the
        // establishment-point-sequence numbers of the electronic sale below.
        assertEquals("N° 000001 · CONSUMIDOR FINAL", text(row(0), R.id.tvInvoiceClientName));
        assertEquals("Consumidor final: 9999999999999", text(row(0), R.id.tvInvoiceDoc));
        assertEquals("$11.50", text(row(0), R.id.tvInvoiceTotal));
        // Without the SRI the status line stays hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.tvInvoiceStatus).getVisibility());

        // Pan is added at 0% IVA for the second, electronic sale, which then sits on top of the
        // list.
        product("Pan", 150, 0, 9, 2);
        authorizedSale();
        awaitRows(2);
        assertEquals("N° 001-001-000000001 · Ana Pérez", text(row(0), R.id.tvInvoiceClientName));
        // The status text changes after the row first appears, so it is awaited.
        TestSupport.await(() -> "AUTORIZADA".equals(text(row(0), R.id.tvInvoiceStatus)));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tvInvoiceStatus).getVisibility());
    }

    @Test
    public void aSalesDetailShowsItAndSharesItsPdf() throws Exception {
        product("Cuaderno", 1000, 15, 5, 1);
        sell("", "CONSUMIDOR FINAL");
        open(1);
        detail("Nota de Venta N° 000001");
        String shown = message(dialog());
        // Base $10.00 plus 15% gives $1.50 IVA and $11.50; $50.00 received minus $11.50 leaves
        // $38.50 change.
        assertTrue(shown, shown.contains("• 1 × Cuaderno\n   Base $10.00 + IVA 15% $1.50 = $11.50"));
        assertTrue(shown, shown.contains("💳 Pago: Efectivo\n   Recibido $50.00 · Cambio $38.50"));
        // On a sale with no SRI state the neutral button annuls directly instead of opening the
        // actions menu.
        assertEquals("Anular venta", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        press(DialogInterface.BUTTON_POSITIVE);

        // awaitShare waits for a share intent of that MIME type; EXTRA_STREAM carries the file's
        // URI.
        Uri pdf = awaitShare(history, "application/pdf").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("NotaVenta_000001.pdf", pdf.getLastPathSegment());
        assertEquals("%PDF", SalesScreens.pdfHead(pdf));
    }

    @Test
    public void annullingASaleKeepsTheReasonAndReturnsTheStock() throws Exception {
        // Two of the five units are sold, which leaves 3; the annulment must bring the stock back
        // to 5.
        ProductEntity book = product("Cuaderno", 1000, 15, 5, 2);
        InvoiceEntity sale = sell("", "CONSUMIDOR FINAL");
        open(1);
        detail("Nota de Venta N° 000001");
        press(DialogInterface.BUTTON_NEUTRAL);
        dialog("Anular venta N° 000001");
        type(dialog(), R.id.etAnnulReason, "Cliente arrepentido");
        press(DialogInterface.BUTTON_POSITIVE);

        awaitToast("Venta anulada y stock devuelto");
        InvoiceEntity annulled = TestSupport.bg(() -> db().invoiceDao().getInvoice(sale.id, EMAIL));
        assertTrue(annulled.isAnnulled());
        assertEquals("Cliente arrepentido", annulled.annulReason);
        assertEquals(5, stock(book));
        // Two movements, the sale's and the annulment's, newest first, so index 0 is the +2
        // return.
        List<StockMovementEntity> moves = TestSupport.await(db().stockMovementDao().getRecent(EMAIL),
                l -> l.size() == 2);
        assertEquals(3, moves.get(0).type);
        assertEquals(2, moves.get(0).quantityDelta);
        TestSupport.await(() -> "ANULADA".equals(text(row(0), R.id.tvInvoiceStatus)));
    }

    @Test
    public void aPendingInvoiceIsSentAgain() throws Exception {
        SalesScreens.sriOn();
        product("Cuaderno", 1000, 15, 5, 1);
        sell("1710034065", "Ana Pérez");
        open(1);
        detail("Factura 001-001-000000001");
        // The SRI is on but no signature is loaded, so the retry leaves the invoice pending and
        // the toast says how to load the .p12.
        action("Reintentar envío al SRI");
        awaitToast("Enviando al SRI…");
        awaitToast("🕓 PENDIENTE de enviar al SRI\nCarga tu firma electrónica (.p12) en Ajustes › Facturación electrónica");
    }

    @Test
    public void theAuthorizedXmlIsShared() throws Exception {
        product("Cuaderno", 1000, 15, 5, 1);
        InvoiceEntity inv = authorizedSale();
        // Writes the authorized XML where SriSettings says the app finds it; its parent
        // directories may not exist yet.
        File xml = SriSettings.authorizedXml(app(), inv.sriAccessKey);
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), "<?xml version=\"1.0\"?><autorizacion/>".getBytes(StandardCharsets.UTF_8));
        open(1);
        detail("Factura 001-001-000000001");
        action("Compartir XML autorizado");

        Uri shared = awaitShare(history, "text/xml").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(inv.sriAccessKey + ".xml", shared.getLastPathSegment());
        // The first five characters of the shared file, resolved under the XML directory, must
        // start an XML declaration.
        assertEquals("<?xml", SalesScreens.head(shared, SriSettings.xmlDir(app()), 5));

        // The RIDE of an authorized invoice goes out together with its XML.
        detail("Factura 001-001-000000001");
        press(DialogInterface.BUTTON_POSITIVE);
        List<Uri> both = awaitShare(history, "*/*").getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("%PDF", SalesScreens.pdfHead(both.get(0)));
        assertEquals(shared, both.get(1));
    }

    @Test
    public void anInvoiceAtTheSriExplainsHowToAnnulIt() throws Exception {
        product("Cuaderno", 1000, 15, 5, 1);
        authorizedSale();
        open(1);
        detail("Factura 001-001-000000001");
        action("¿Cómo anular esta factura?");
        // An authorized invoice is annulled by credit note, which this help dialog points to.
        assertTrue(message(dialog("Anular factura 001-001-000000001")).contains("Emitir nota de crédito"));
    }

    @Test
    public void aCreditNoteReturnsSomeLinesOfAnAuthorizedInvoice() throws Exception {
        ProductEntity book = product("Cuaderno", 1000, 15, 5, 2);
        // Pan is a second invoice line; only the first line, Cuaderno, is returned.
        product("Pan", 150, 0, 9, 1);
        InvoiceEntity inv = authorizedSale();
        open(1);
        detail("Factura 001-001-000000001");
        action("Emitir nota de crédito (devolución)");
        View form = dialog("Nota de crédito").getWindow().getDecorView();
        View line = ((LinearLayout) form.findViewById(R.id.llCreditLines)).getChildAt(0);
        // Cuaderno has 2 sold and none returned yet.
        assertEquals("Vendidas 2 · quedan 2", text(line, R.id.tvCreditLineInfo));
        // One tap on plus returns one unit: 1 × $11.50.
        click(line, R.id.btnCreditPlus);
        assertEquals("A devolver al cliente: $11.50", text(form, R.id.tvCreditTotal));
        type(form, R.id.etCreditReason, "Producto fallado");
        press(DialogInterface.BUTTON_POSITIVE);

        awaitToast("Nota de crédito 001-001-000000001 creada. Enviando al SRI…");
        Uri pdf = awaitShare(history, "application/pdf").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("NotaCredito_001-001-000000001.pdf", pdf.getLastPathSegment());
        assertEquals("%PDF", SalesScreens.pdfHead(pdf));
        CreditNoteEntity note = SalesScreens.only(TestSupport.bg(() -> db().creditNoteDao().getForInvoice(inv.id, EMAIL)));
        assertEquals(1150, note.totalCents);
        assertEquals("Producto fallado", note.reason);
        CreditNoteItemEntity back = SalesScreens.only(TestSupport.bg(() -> db().creditNoteDao().getItems(note.id)));
        assertEquals(1, back.quantity);
        // Stock: 5 − 2 sold + 1 returned = 4.
        assertEquals(4, stock(book));
        // Three movements, two sale lines and then the return, with the return newest.
        TestSupport.await(db().stockMovementDao().getRecent(EMAIL), l -> l.size() == 3 && l.get(0).type == 5);
    }

    @Test
    public void aFullyReturnedInvoiceListsItsCreditNotes() throws Exception {
        product("Cuaderno", 1000, 15, 5, 1);
        InvoiceEntity inv = authorizedSale();
        long lineId = TestSupport.bg(() -> db().invoiceDao().getItems(inv.id)).get(0).id;
        // A credit note for the invoice's only line, quantity 1, made through the service, so the
        // invoice is fully returned before the screen opens.
        TestSupport.bg(() -> CreditNoteService.create(app(), EMAIL, inv.id, Collections.singletonMap(lineId, 1),
                "Devolución total", true, "Dueña"));
        open(1);
        detail("Factura 001-001-000000001");
        action("Emitir nota de crédito (devolución)");
        // Nothing is left to return, so the action shows a toast instead of the form.
        awaitToast("Ya se devolvió todo lo de esta factura");

        detail("Factura 001-001-000000001");
        // The detail now ends with the returned total and the note count.
        assertTrue(message(dialog()).endsWith("↩ Devuelto con 1 nota de crédito: $11.50"));
        action("Notas de crédito (1)");
        // The note was never sent, so its label shows it pending.
        choose("001-001-000000001 · $11.50\n🕓 PENDIENTE de enviar al SRI");
        String shown = message(dialog("Nota de crédito 001-001-000000001"));
        // The issuer name given at creation appears in the note's detail.
        assertTrue(shown, shown.contains("Motivo: Devolución total\nEmitida/autorizada por: Dueña"));
        press(DialogInterface.BUTTON_POSITIVE);
        Uri pdf = awaitShare(history, "application/pdf").getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("%PDF", SalesScreens.pdfHead(pdf));
    }
}
