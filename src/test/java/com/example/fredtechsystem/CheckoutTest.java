/*
 * Runs the checkout dialog opened from the cart's share-invoice button and checks what a finished
 * sale leaves behind. That covers the toast, the shared PDF intent, the stored invoice and its
 * items, stock levels, and stock movements. The @Config shadows from PdfStandIn replace the PDF
 * document and page canvas, so a file is still written and its header can be read. checkout() must
 * run after products are seeded and sets both cart and form, which the other helpers read.
 * savedSale polls the invoice DAO until a sale appears instead of reading it once.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.SalesScreens.EMAIL;
import static com.example.fredtechsystem.SalesScreens.awaitShare;
import static com.example.fredtechsystem.SalesScreens.product;
import static com.example.fredtechsystem.ScreenKit.awaitToast;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static com.example.fredtechsystem.TestSupport.stock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.example.fredtechsystem.database.CustomerEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** "Cobrar" on the cart: the checkout dialog, the saved sale and its shared PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfStandIn.Document.class, PdfStandIn.PageCanvas.class})
public class CheckoutTest {

    private CartActivity cart;
    private View form;

    @Before
    public void signIn() {
        TestSupport.signIn(app(), EMAIL);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private void checkout() {
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        click(cart, R.id.btnShareInvoice);
        // form is the dialog window's decor view, so fields are looked up by id inside the dialog
        // and not in the activity.
        form = dialog().getWindow().getDecorView();
    }

    private CharSequence errorOn(int id) {
        // Each validation check taps Cobrar first and then reads back the error placed on the
        // given field.
        click(form, R.id.btnGeneratePdfDialog);
        return ((EditText) form.findViewById(id)).getError();
    }

    private InvoiceEntity savedSale() {
        // Waits until the account's invoice list is non-empty, then passes it to
        // SalesScreens.only.
        return SalesScreens.only(TestSupport.await(db().invoiceDao().getInvoicesByUser(EMAIL), l -> !l.isEmpty()));
    }

    @Test
    public void cashWithChangeSavesTheSaleAndSharesTheSalesNote() throws Exception {
        ProductEntity book = product("Cuaderno", 1000, 15, 5, 1);
        ProductEntity bread = product("Pan", 150, 0, 9, 2);
        checkout();
        // Worked: 1 × $11.50 (1000 cents + 15%) plus 2 × $1.50 at 0% gives $14.50.
        assertEquals("Total: $14.50", text(form, R.id.tvCheckoutTotal));
        type(form, R.id.etCashReceived, "20");
        // Change is 20.00 − 14.50 = $5.50, shown while typing, before the sale is saved.
        assertEquals("Cambio: $5.50", text(form, R.id.tvChange));
        click(form, R.id.btnGeneratePdfDialog);

        // The account's first sale is numbered 000001, and the same number names the shared PDF.
        awaitToast("Venta N° 000001 guardada. Cambio: $5.50");
        Intent send = awaitShare(cart, "application/pdf");
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("NotaVenta_000001.pdf", pdf.getLastPathSegment());
        assertEquals("%PDF", SalesScreens.pdfHead(pdf));
        assertTrue(CartManager.isEmpty());

        InvoiceEntity inv = savedSale();
        // No client data was entered, so the sale is stored as CONSUMIDOR FINAL with id type "07"
        // and payment code "01".
        assertEquals("CONSUMIDOR FINAL", inv.clientName);
        assertEquals("07", inv.clientIdType);
        assertEquals("01", inv.paymentMethod);
        // Amounts are in cents. Taxed subtotal 1000 is the Cuaderno net price, the zero-rate
        // subtotal 300 is two Pan, and IVA 150 is 15% of 1000. That makes a total of 1450, with
        // 2000 received and 550 change.
        assertEquals(1000, inv.subtotalTaxedCents);
        assertEquals(300, inv.subtotal0Cents);
        assertEquals(150, inv.ivaCents);
        assertEquals(1450, inv.totalCents);
        assertEquals(2000, inv.amountReceivedCents);
        assertEquals(550, inv.changeCents);
        List<InvoiceItemEntity> items = TestSupport.bg(() -> db().invoiceDao().getItems(inv.id));
        assertEquals(2, items.size());
        // Items are in cart order, and the Cuaderno line carries all 150 cents of IVA.
        assertEquals(150, items.get(0).ivaCents);
        // Stock drops by the quantity sold: 5 − 1 = 4 and 9 − 2 = 7.
        assertEquals(4, stock(book));
        assertEquals(7, stock(bread));
        // The test waits for exactly two recent movements, one per sold line. Both have type 2 and
        // point back to the saved invoice.
        List<StockMovementEntity> moves = TestSupport.await(db().stockMovementDao().getRecent(EMAIL),
                l -> l.size() == 2);
        for (StockMovementEntity m : moves) {
            assertEquals(2, m.type);
            assertEquals(Long.valueOf(inv.id), m.invoiceId);
        }
    }

    @Test
    public void aSavedCustomerFoundByDocumentPaysByCardAndGetsTheRide() throws Exception {
        // With SRI switched on, the sale gets a 001-001-000000001 invoice number instead of a
        // sales-note number.
        SalesScreens.sriOn();
        CustomerEntity ana = new CustomerEntity();
        ana.userEmail = EMAIL;
        ana.document = "1710034065";
        ana.name = "Ana Pérez";
        ana.email = "ana@correo.ec";
        // The customer is inserted through bg and its generated id kept, so the invoice's
        // customerId can be compared with it.
        ana.id = TestSupport.bg(() -> db().customerDao().insertCustomer(ana));
        product("Cuaderno", 1000, 15, 5, 1);
        checkout();

        MaterialAutoCompleteTextView method = form.findViewById(R.id.actvPaymentMethod);
        // The third dropdown entry is chosen. setText with false sets it without filtering, and
        // idle() lets the listener hide the cash-received field.
        String card = method.getAdapter().getItem(2).toString();
        method.setText(card, false);
        TestSupport.idle();
        assertEquals(View.GONE, form.findViewById(R.id.tilCashReceived).getVisibility());
        // Typing a stored document looks the customer up, fills name and email, and shows the
        // toast.
        type(form, R.id.etClientDocument, "1710034065");
        awaitToast("Cliente encontrado");
        assertEquals("Ana Pérez", text(form, R.id.etClientName));
        assertEquals("ana@correo.ec", text(form, R.id.etClientEmail));
        click(form, R.id.btnGeneratePdfDialog);

        awaitToast("Factura 001-001-000000001 guardada. Enviando al SRI…");
        // No .p12 signature is loaded, so sending to the SRI stops at this pending message while
        // the PDF is still shared.
        awaitToast("Pendiente: Carga tu firma electrónica (.p12) en Ajustes › Facturación electrónica");
        Intent send = awaitShare(cart, "application/pdf");
        // The customer's email is carried into the share intent's EXTRA_EMAIL.
        assertArrayEquals(new String[]{"ana@correo.ec"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri ride = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Factura_001-001-000000001.pdf", ride.getLastPathSegment());
        assertEquals("%PDF", SalesScreens.pdfHead(ride));

        InvoiceEntity inv = savedSale();
        // The stored code "19" maps back through PaymentMethods.label to the label chosen in the
        // dropdown.
        assertEquals(card, PaymentMethods.label(inv.paymentMethod));
        assertEquals("19", inv.paymentMethod);
        assertEquals(Long.valueOf(ana.id), inv.customerId);
        assertEquals("05", inv.clientIdType);
        assertEquals(1, inv.sriStatus);
        // A 49-digit access key is stored even though the submission is pending, with sriStatus 1.
        assertTrue(inv.sriAccessKey.matches("\\d{49}"));
    }

    @Test
    public void checkoutRefusesWithItsOwnMessages() throws Exception {
        SalesScreens.sriOn();
        // One unit at $50.00 and 0% IVA puts the total exactly at the $50.00 limit checked below.
        product("Mochila", 5000, 0, 5, 1);
        checkout();
        type(form, R.id.etCashReceived, "10");
        // Worked: 10.00 − 50.00 leaves $40.00 missing, and Cobrar is refused with an error on the
        // cash field.
        assertEquals("Faltan $40.00", text(form, R.id.tvChange));
        assertEquals("Es menor que el total", errorOn(R.id.etCashReceived));
        // Cash is cleared so the next submissions reach the client checks in order: document, then
        // name, then email.
        type(form, R.id.etCashReceived, "");
        type(form, R.id.etClientDocument, "1710034066");
        // This number differs from the accepted 1710034065 only in its last digit and is rejected.
        assertEquals("Cédula no válida", errorOn(R.id.etClientDocument));
        type(form, R.id.etClientDocument, "1710034065");
        // Once the document is valid, a name becomes required.
        assertEquals("El nombre es obligatorio", errorOn(R.id.etClientName));
        type(form, R.id.etClientName, "Ana");
        type(form, R.id.etClientEmail, "ana@");
        assertEquals("Correo no válido", errorOn(R.id.etClientEmail));

        // A consumidor final at the $50.00 limit is refused by the sale itself.
        type(form, R.id.etClientDocument, "");
        type(form, R.id.etClientName, "");
        type(form, R.id.etClientEmail, "");
        click(form, R.id.btnGeneratePdfDialog);
        awaitToast("Desde $50.00 la factura debe llevar los datos del cliente (cédula, RUC o pasaporte).");
        // After the refusal the button reads Cobrar again, no invoice is stored and the cart line
        // is untouched.
        assertEquals("Cobrar", text(form, R.id.btnGeneratePdfDialog));
        assertEquals(0, (int) TestSupport.bg(() -> db().invoiceDao().countInvoices(EMAIL)));
        assertEquals(1, CartManager.quantityInCart(CartManager.getCartItems().get(0).productId));
    }
}
