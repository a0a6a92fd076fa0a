/*
 * Opens InventoryActivity and StockMovementsActivity directly with Robolectric and checks their
 * totals and movement rows against products seeded through ProductsKit. Each product is created
 * with a name, a price in cents and a stock, then changed and saved again to set its IVA flags,
 * minimum stock or service flag. Stock changes go through InventoryService on TestSupport's
 * background thread, and the screens are read after waiting for their text or rows. tearDown turns
 * the IVA exemption off again, since TestSupport.reset does not clear it, and then resets shared
 * state.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ProductsKit.EMAIL;
import static com.example.fredtechsystem.ProductsKit.product;
import static com.example.fredtechsystem.ScreenKit.row;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** InventoryActivity's summary and StockMovementsActivity's kárdex. */
@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

    @Before
    public void signIn() {
        TestSupport.signIn(app(), EMAIL);
    }

    @After
    public void tearDown() {
        TaxRegime.setIvaExempt(false);
        TestSupport.reset();
    }

    @Test
    public void inventorySummaryCountsLowStockAndValuesTheBase() throws Exception {
        Activity screen = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        // The empty screen first settles at $0.00 with the empty message shown, before any product
        // exists.
        TestSupport.await(() -> "$0.00".equals(text(screen, R.id.tvTotalValue)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmptyInventory).getVisibility());
        // Traced: Arroz is 10 × $1.15 with IVA included, Sal 2 × $0.50, Azúcar 5 × $1.00 with no
        // IVA, and Corte a service with no stock. The $16.00 total is $10.00 + $1.00 + $5.00, so
        // Arroz counts $1.00 each, its price without the IVA inside it, and Corte adds nothing.
        ProductEntity arroz = product("Arroz", 115, 10);
        arroz.priceIncludesIva = true;
        ProductsKit.update(arroz);
        product("Sal", 50, 2);
        ProductEntity azucar = product("Azúcar", 100, 5);
        // A minimum of 6 above a stock of 5 puts Azúcar among the low-stock products; the expected
        // count of 2 includes one other.
        azucar.minStock = 6;
        azucar.ivaRate = 0;
        ProductsKit.update(azucar);
        ProductEntity corte = product("Corte", 500, 0);
        corte.isService = true;
        ProductsKit.update(corte);
        RecyclerView rv = screen.findViewById(R.id.recyclerViewInventorySummary);
        row(rv, 4, 0);
        TestSupport.await(() -> "$16.00".equals(text(screen, R.id.tvTotalValue)));
        // All four products count, the service included.
        assertEquals("4", text(screen, R.id.tvTotalProducts));
        assertEquals("2", text(screen, R.id.tvLowStock));
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmptyInventory).getVisibility());

        screen.findViewById(R.id.btnAllMovements).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StockMovementsActivity.class.getName(), next.getComponent().getClassName());
        // The all-movements button opens the kárdex without a product_id extra, which is its
        // all-products mode.
        assertFalse(next.hasExtra("product_id"));
    }

    @Test
    public void anIvaExemptInventoryIsWorthTheWholePrice() throws Exception {
        // With the exemption on, a price that includes IVA is taken whole: 10 × $1.15 = $11.50
        // instead of $10.00.
        TaxRegime.setIvaExempt(true);
        ProductEntity arroz = product("Arroz", 115, 10);
        arroz.priceIncludesIva = true;
        ProductsKit.update(arroz);
        Activity screen = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        TestSupport.await(() -> "1".equals(text(screen, R.id.tvTotalProducts)));
        assertEquals("$11.50", text(screen, R.id.tvTotalValue));
    }

    @Test
    public void kardexOfOneProduct() throws Exception {
        ProductEntity arroz = product("Arroz", 115, 10);
        product("Sal", 50, 2);
        StaffSession.setEnabled(true);
        // With the staff session on and Ana as the actor, the purchase note ends with "por Ana".
        StaffSession.login(new StaffSession.Actor(1, "Ana", StaffSession.ROLE_OWNER, true));
        // A purchase of 5 at a cost of 120 cents each takes Arroz from 10 to 15.
        TestSupport.bg(() -> { InventoryService.registerPurchase(app(), EMAIL, arroz.id, 5, 120, "Factura 1"); return null; });
        Activity screen = Robolectric.buildActivity(StockMovementsActivity.class, new Intent()
                .putExtra("product_id", arroz.id).putExtra("product_name", "Arroz")).setup().get();
        assertEquals("Arroz", text(screen, R.id.tvMovementsSubtitle));
        RecyclerView rv = screen.findViewById(R.id.recyclerViewMovements);
        // Rows come newest first, so the purchase is row 0 and the opening balance row 1; on a
        // one-product kárdex the product name view is hidden.
        View purchase = row(rv, 2, 0);
        assertEquals("Entrada", text(purchase, R.id.tvMovType));
        assertEquals(View.GONE, purchase.findViewById(R.id.tvMovProduct).getVisibility());
        // The note joins the invoice text, the unit cost of 120 cents shown as $1.20, and the
        // actor's name, separated by " · ".
        assertEquals("Factura 1 · Costo $1.20 c/u · por Ana", text(purchase, R.id.tvMovNote));
        assertEquals("+5", text(purchase, R.id.tvMovDelta));
        assertEquals("Queda: 15", text(purchase, R.id.tvMovStockAfter));
        // The date uses the invoice list's formatting of the newest movement's createdAt.
        assertEquals(InvoiceListActivity.formatDate(ProductsKit.moves(arroz.id, 2).get(0).createdAt),
                text(purchase, R.id.tvMovDate));
        View opening = row(rv, 2, 1);
        assertEquals("Saldo inicial", text(opening, R.id.tvMovType));
        // The opening balance has no note, so its note view is hidden rather than left empty.
        assertEquals(View.GONE, opening.findViewById(R.id.tvMovNote).getVisibility());
        assertEquals("Queda: 10", text(opening, R.id.tvMovStockAfter));
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmptyMovements).getVisibility());
    }

    @Test
    public void kardexOfAllProducts() throws Exception {
        product("Arroz", 115, 10);
        ProductEntity sal = product("Sal", 50, 2);
        // Setting Sal's stock from 2 to 0 records an adjustment of -2 with the reason as its note.
        TestSupport.bg(() -> { InventoryService.setStock(app(), EMAIL, sal.id, 0, "Se mojó"); return null; });
        Activity screen = Robolectric.buildActivity(StockMovementsActivity.class).setup().get();
        // Without a product_id the screen lists every product's movements, capped at 500 as its
        // subtitle says.
        assertEquals("Todos los productos (últimos 500)", text(screen, R.id.tvMovementsSubtitle));
        RecyclerView rv = screen.findViewById(R.id.recyclerViewMovements);
        View adjust = row(rv, 3, 0);
        assertEquals("Ajuste", text(adjust, R.id.tvMovType));
        assertEquals("Sal", text(adjust, R.id.tvMovProduct));
        assertEquals("-2", text(adjust, R.id.tvMovDelta));
        assertEquals("Se mojó", text(adjust, R.id.tvMovNote));
        // Three rows, newest first: the adjustment, Sal's opening balance, then Arroz's opening
        // balance, which was created first.
        assertEquals("Arroz", text(row(rv, 3, 2), R.id.tvMovProduct));
    }
}
