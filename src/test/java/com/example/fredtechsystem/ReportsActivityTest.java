/*
 * Tests the reports dashboard and the session guard on the report screens.
 * withoutSessionTheScreensSendToLogin builds each screen with no one signed in and expects a
 * redirect to login and a finishing activity. dashboardCountsSalesAndProfit signs in, stores two
 * products directly, makes two sales through SaleService and adds one invoice dated in the
 * previous month, then reads every dashboard figure. tearDown resets shared state after each test.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The reports dashboard over products, a customer and sales made for the test; the screens' session guard. */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    private static final String EMAIL = "dueno@example.com";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void withoutSessionTheScreensSendToLogin() {
        // This test never signs in and the class has no @Before, so each screen starts without a
        // session.
        for (Class<? extends Activity> screen : Arrays.asList(
                ReportsActivity.class, SalesReportActivity.class, SriSettingsActivity.class)) {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void dashboardCountsSalesAndProfit() throws Exception {
        TestSupport.signIn(app, EMAIL);
        ProductEntity jam = product("Mermelada", 1000, 600, 3, false);
        // A service with zero stock: it counts as a product but adds nothing to inventory value or
        // cost.
        product("Entrega", 200, 0, 0, true);
        SaleService.CustomerInput juan = new SaleService.CustomerInput();
        juan.idType = "05";
        juan.document = "1710034065";
        juan.name = "Juan Pérez";
        SaleService.CustomerInput consumidorFinal = new SaleService.CustomerInput();
        consumidorFinal.idType = "07";
        TestSupport.bg(() -> SaleService.performSale(app, EMAIL, juan, null,
                Collections.singletonList(new CartManager.CartItem(jam, 1))));
        // The second sale has no customer document and one item with no cost, 2 units at 50 cents.
        TestSupport.bg(() -> SaleService.performSale(app, EMAIL, consumidorFinal, null,
                Collections.singletonList(new CartManager.CartItem(0, "P1", "Pan", 50, false, 0, 0, 2))));
        InvoiceEntity old = new InvoiceEntity();
        old.userEmail = EMAIL;
        old.sequential = 99;
        // Dated at the start of last month, this invoice stays out of both the today and the month
        // figures.
        old.createdAt = ReportPeriod.lastMonth(System.currentTimeMillis()).from;
        old.totalCents = 9_999;
        TestSupport.bg(() -> TestSupport.db().invoiceDao().insertInvoice(old));

        ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        // Only the customer with a document is counted; the consumidorFinal sale adds none.
        shows(a, R.id.tvTotalCustomers, "1");
        shows(a, R.id.tvTotalProducts, "2");
        // The jam's stock of 3 drops to 2 after its sale: 2 × 1000 = $20.00 at price and 2 × 600 =
        // $12.00 at cost.
        shows(a, R.id.tvInventoryValue, "$20.00");
        shows(a, R.id.tvInventoryCost, "Inventario a costo: $12.00");
        // $12.50 is $11.50 for the jam sale with its tax plus $1.00 for the two Pan units.
        shows(a, R.id.tvSalesToday, "$12.50");
        shows(a, R.id.tvSalesTodayCount, "2 ventas");
        shows(a, R.id.tvSalesMonth, "$12.50");
        shows(a, R.id.tvSalesMonthCount, "2 ventas");
        // Profit leaves tax out: 1000 − 600 = $4.00 on the jam; Pan has no cost, so it is excluded
        // and counted in the note instead.
        shows(a, R.id.tvProfitMonth, "$4.00");
        shows(a, R.id.tvProfitNote, "Venta sin IVA menos costo. 1 producto(s) vendido(s) sin costo registrado no se cuentan.");

        a.findViewById(R.id.cardSalesReport).performClick();
        assertEquals(SalesReportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        back(a.findViewById(R.id.toolbarReports));
        assertTrue(a.isFinishing());
    }

    private ProductEntity product(String name, long priceCents, long costCents, int stock, boolean service)
            throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        // The code is the name's first three characters, so a name shorter than three characters
        // would throw here.
        p.code = name.substring(0, 3);
        p.priceCents = priceCents;
        p.costCents = costCents;
        p.stock = stock;
        p.isService = service;
        // Written straight through the DAO rather than through InventoryService.
        p.id = TestSupport.bg(() -> TestSupport.db().productDao().insertProduct(p));
        return p;
    }
}
