/*
 * Runs RestaurantCheckoutActivity for the order that setUp opens at table 1 with two guests. The
 * tests cover three ways to collect: the whole bill, even parts and chosen dishes. Each collection
 * opens the payment dialog through payDialog and is confirmed with that dialog's button, after
 * which the test waits for the dialog to close. Results are read back from the database: invoices
 * in id order, stock, and the order's status and paid cents. In each test the order reaches status
 * 3 once everything is collected.
 */
package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.await;
import static com.example.fredtechsystem.TestSupport.db;
import static com.example.fredtechsystem.TestSupport.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.CustomerEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.TreeMap;

/** Checkout of a table: all at once, in even parts or by dish, each part collected with PaymentDialog. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantCheckoutActivityTest {

    private String order;

    @Before
    public void setUp() throws Exception {
        Resto.open();
        order = Resto.table(1, 2);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void wholeBillWithServiceBecomesASaleThatTakesItsStockAndRecipe() throws Exception {
        // The burger's ingredients have their own stock; the recipe takes one pan and two carne
        // per burger.
        ProductEntity pan = Resto.dish("Pan", 25, 0, p -> { p.isService = false; p.stock = 50; });
        ProductEntity carne = Resto.dish("Carne", 100, 0, p -> { p.isService = false; p.stock = 40; });
        ProductEntity burger = Resto.dish("Hamburguesa", 575, 15, p -> {
            p.isService = false;
            p.stock = 10;
            // The recipe lists syncId*quantity entries separated by ';'.
            p.recipeSpec = pan.syncId + "*1;" + carne.syncId + "*2";
        });
        Resto.add(order, burger, 2);
        Resto.add(order, Resto.dish("Jugo", 200, 0, null), 1);
        CustomerEntity known = new CustomerEntity();
        known.userEmail = Resto.EMAIL;
        known.idType = "05";
        known.document = "1710034065";
        known.name = "Rosa Quispe";
        TestSupport.bg(() -> db().customerDao().insertCustomer(known));
        RestaurantCheckoutActivity a = checkout();
        // The lines cost 2 × 575 + 200 = 1350 cents; with a service charge of 120, the bill totals
        // 1470.
        assertTrue(text(a, R.id.tvCheckoutTotals).contains("Servicio 10%: $1.20\nTotal de la cuenta: $14.70"));

        Dialog pay = payDialog(a);
        assertEquals("Mesa 1 · Total: $14.70", text(pay, R.id.tvCheckoutTotal));
        type(pay, R.id.etCashReceived, "20");
        // 2000 received - 1470 = 530 change, shown as $5.30.
        assertEquals("Cambio: $5.30", text(pay, R.id.tvChange));
        type(pay, R.id.etClientDocument, "1710034065");
        // Typing the document of a saved customer fills in that customer's name.
        await(() -> "Rosa Quispe".equals(text(pay, R.id.etClientName)));
        assertEquals("Cliente encontrado", ShadowToast.getTextOfLatestToast());
        confirm(pay);
        await(() -> Resto.order(order).status == 3);

        InvoiceEntity sale = invoices().get(0);
        // The service charge is stored as tipCents, 120 here, and the change as 530.
        assertEquals("Rosa Quispe · 1470 · 120 · 530",
                sale.clientName + " · " + sale.totalCents + " · " + sale.tipCents + " · " + sale.changeCents);
        // The burger drops by its quantity, 10 - 2 = 8; the ingredients drop by the recipe: pan 50
        // - 2×1 = 48, carne 40 - 2×2 = 36.
        assertEquals(8, stock(burger));
        assertEquals(48, stock(pan));
        assertEquals(36, stock(carne));
        await(() -> ShadowToast.showedToast("Venta N° " + sale.displayNumber() + " guardada. Cambio: $5.30"));
        // Once the bill is collected, the pay button becomes a return button that finishes the
        // screen.
        await(() -> "Volver a las mesas".equals(text(a, R.id.btnCheckoutPay)));
        Resto.click(a, R.id.btnCheckoutPay);
        assertTrue(a.isFinishing());
    }

    @Test
    public void evenPartsAreChargedOneByOneAndAddUpToTheBill() throws Exception {
        Resto.add(order, Resto.dish("Lomo", 1003, 15, null), 1);
        Resto.add(order, Resto.dish("Jugo", 250, 0, null), 1);
        // The reference bill is computed from the same lines with service on at 10, for comparison
        // with the parts.
        RestaurantService.Bill bill = RestaurantService.bill(Resto.items(order), true, 10);
        RestaurantCheckoutActivity a = checkout();
        Resto.click(a, R.id.btnSplitEven);
        // After this press, the loop below collects exactly three parts.
        Resto.click(a, R.id.btnPartsPlus);
        // The hint lists each part's amount and is later compared with the three invoice totals.
        String hint = text(a, R.id.tvCheckoutHint);

        for (int part = 1; part <= 3; part++) {
            int paid = part;
            confirm(payDialog(a));
            await(() -> invoices().size() == paid);
            // After part 1, what is owed is the two parts left.
            if (part == 1) {
                await(() -> text(a, R.id.tvCheckoutTotals).contains("Falta por cobrar: "
                        + Money.format(bill.totalCents - RestaurantService.evenPartAmount(bill, 3, 0))));
                // A dish cancelled or changed now would change the parts left: both are refused.
                long jugo = Resto.items(order).get(1).id;
                refused(() -> RestaurantService.cancelItem(TestSupport.app(), Resto.EMAIL, jugo));
                refused(() -> RestaurantService.editItem(TestSupport.app(), Resto.EMAIL, jugo, 2, null));
            }
            Resto.click(a, R.id.btnPartsMinus);
        }
        assertEquals(3, Resto.order(order).status);
        List<InvoiceEntity> parts = invoices();
        StringBuilder listed = new StringBuilder();
        Map<Integer, Long> byRate = new TreeMap<>();
        long service = 0;
        for (int i = 0; i < 3; i++) {
            InvoiceEntity inv = parts.get(i);
            listed.append(i > 0 ? "\n" : "").append("Parte ").append(i + 1).append(": ").append(Money.format(inv.totalCents));
            // Parts differ by at most one cent, since the total need not divide evenly by three.
            assertTrue(Math.abs(inv.totalCents - parts.get(0).totalCents) <= 1);
            service += inv.tipCents;
            for (InvoiceItemEntity it : TestSupport.bg(() -> db().invoiceDao().getItems(inv.id))) {
                // Each part is invoiced as consumption lines labelled with its part number and the
                // part count.
                assertTrue(it.productName.startsWith("Consumo Mesa 1 (parte " + (i + 1) + " de 3)"));
                // Sums the invoiced amounts per ivaRate across all parts.
                byRate.merge(it.ivaRate, it.totalCents, Long::sum);
            }
        }
        assertEquals(hint, listed.toString());
        // Together the parts must reproduce the bill's amounts per rate and its service charge
        // exactly.
        assertEquals(bill.totalByRate, byRate);
        assertEquals(bill.serviceCents, service);
    }

    @Test
    public void dishesArePaidOneByOneWithoutService() throws Exception {
        Resto.add(order, Resto.dish("Lomo", 1150, 15, null), 1);
        Resto.add(order, Resto.dish("Jugo", 200, 0, null), 1);
        RestaurantCheckoutActivity a = checkout();
        Resto.click(a, R.id.btnSplitItems);
        // Turns the service charge off, so the totals show no service line.
        Resto.click(a, R.id.swService);
        assertFalse(text(a, R.id.tvCheckoutTotals).contains("Servicio"));
        ((LinearLayout) a.findViewById(R.id.llCheckoutLines)).getChildAt(0).performClick();
        assertEquals("Cobrar seleccionados · $11.50", text(a, R.id.btnCheckoutPay));
        confirm(payDialog(a));
        // Only the selected dish is paid, with no service; the order stays at status 0 while a
        // line is left.
        await(() -> Resto.order(order).paidCents == 1150);
        assertEquals(0, invoices().get(0).tipCents);
        assertEquals(0, Resto.order(order).status);

        // Waits for the remaining line to be rebuilt as a checkbox before selecting it.
        await(() -> ((LinearLayout) a.findViewById(R.id.llCheckoutLines)).getChildAt(1)
                instanceof com.google.android.material.checkbox.MaterialCheckBox);
        ((LinearLayout) a.findViewById(R.id.llCheckoutLines)).getChildAt(1).performClick();
        confirm(payDialog(a));
        await(() -> Resto.order(order).status == 3);
        // 1150 + 200 = 1350 cents paid in all.
        assertEquals(1350, Resto.order(order).paidCents);
    }

    /** The checkout once it shows the order's bill. */
    private RestaurantCheckoutActivity checkout() {
        RestaurantCheckoutActivity a = Resto.screen(RestaurantCheckoutActivity.class, order);
        // The pay button is enabled once the bill has loaded.
        await(() -> a.findViewById(R.id.btnCheckoutPay).isEnabled());
        return a;
    }

    private static Dialog payDialog(RestaurantCheckoutActivity a) {
        Resto.click(a, R.id.btnCheckoutPay);
        return dialog();
    }

    private static void confirm(Dialog pay) {
        // Clicking this button confirms the payment; the wait below ends when the dialog has
        // closed.
        pay.findViewById(R.id.btnGeneratePdfDialog).performClick();
        await(() -> !pay.isShowing());
    }

    private static void refused(Runnable change) throws Exception {
        // bg wraps the thrown exception in ExecutionException, so the refusal message is read from
        // its cause.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> TestSupport.bg(() -> { change.run(); return null; }));
        assertEquals("Ya se están cobrando partes de esta cuenta.", e.getCause().getMessage());
    }

    private static List<InvoiceEntity> invoices() throws Exception {
        List<InvoiceEntity> all = TestSupport.bg(() -> db().invoiceDao()
                .getInvoicesBetween(Resto.EMAIL, 0, Long.MAX_VALUE));
        // Sorted by id, so index i is the i-th invoice created.
        all.sort((x, y) -> Long.compare(x.id, y.id));
        return all;
    }
}
