/*
 * Drives ProductDetailActivity in Robolectric. The seeded product is priced at 115 cents including
 * IVA, with stock 5 and a cost of 80 cents. open() starts the screen for a product id and waits
 * until the name shows, because the name is filled in after the activity is set up. The tests
 * cover the price, cost and margin lines, live refresh, cart limits, purchases at weighted average
 * cost, edits that write stock adjustments, and deletion. tearDown switches IVA exemption back off
 * because TaxRegime keeps that setting beyond a single test.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ProductsKit.EMAIL;
import static com.example.fredtechsystem.ProductsKit.stored;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    private ProductDetailActivity screen;
    private ProductEntity arroz;

    @Before
    public void seed() throws Exception {
        TestSupport.signIn(app(), EMAIL);
        arroz = ProductsKit.product("Arroz", 115, 5);
        arroz.priceIncludesIva = true;
        arroz.costCents = 80;
        ProductsKit.update(arroz);
    }

    @After
    public void tearDown() {
        TaxRegime.setIvaExempt(false);
        TestSupport.reset();
    }

    private void open(ProductEntity p) {
        screen = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("product_id", p.id)).setup().get();
        TestSupport.await(() -> p.name.contentEquals(text(screen, R.id.tvDetailName)));
    }

    @Test
    public void showsTheProductLiveAndClosesWhenItIsDeleted() throws Exception {
        open(arroz);
        // The price of 1.15 with 15 % IVA inside has a base of 1.00. Against the 0.80 cost that
        // earns 0.20, which is a 20.0 % margin on the base.
        assertEquals("$1.15  (IVA 15% incluido)", text(screen, R.id.tvDetailPrice));
        assertEquals("Stock: 5", text(screen, R.id.tvDetailStock));
        assertEquals("Costo: $0.80 sin IVA  ·  Ganancia: $0.20 (20.0 % de margen)", text(screen, R.id.tvDetailCost));
        assertEquals("Sin descripción registrada.", text(screen, R.id.tvDetailDescription));
        // A stock change made outside the screen shows up without reopening it. Deleting the row
        // closes the screen with a toast.
        TestSupport.bg(() -> { InventoryService.setStock(app(), EMAIL, arroz.id, 2, null); return null; });
        TestSupport.await(() -> "Stock: 2".equals(text(screen, R.id.tvDetailStock)));
        TestSupport.bg(() -> { db().productDao().deleteProduct(arroz); return null; });
        TestSupport.await(screen::isFinishing);
        assertEquals("El producto ya no existe.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlateShowsItsRecipeCost() throws Exception {
        ProductEntity pollo = ProductsKit.product("Pollo", 0, 1000);
        pollo.unit = "g";
        // A gram-measured product's cost is per kilogram, so the recipe's 150 g cost 500 × 150 /
        // 1000 = 75 cents.
        pollo.costCents = 500;
        ProductsKit.update(pollo);
        ProductEntity seco = ProductsKit.product("Seco", 450, 0);
        seco.isService = true;
        // recipeSpec pairs an ingredient's syncId with a quantity, joined by '*'.
        seco.recipeSpec = pollo.syncId + "*150";
        ProductsKit.update(seco);
        open(seco);
        TestSupport.await(() -> text(screen, R.id.tvDetailCost).startsWith("Costo por receta"));
        // The 4.50 price is taken whole as the base here, leaving 4.50 − 0.75 = 3.75, which is
        // 83.3 % of 4.50.
        assertEquals("Costo por receta: $0.75 sin IVA  ·  Ganancia: $3.75 (83.3 % de margen)",
                text(screen, R.id.tvDetailCost));
    }

    @Test
    public void addsTheChosenQuantityToTheCartWithinStock() throws Exception {
        ProductEntity agotado = ProductsKit.product("Sal", 50, 0);
        open(agotado);
        click(screen, R.id.btnAddToCartDetail);
        // A product with no stock is refused at once.
        assertEquals("Producto sin stock disponible.", ShadowToast.getTextOfLatestToast());

        CartManager.addProduct(arroz, 3);
        open(arroz);
        // The quantity starts at 1, so the first tap makes 2. The second would make 3, which with
        // the 3 already in the cart exceeds the 5 in stock, so it is refused and 2 stays.
        click(screen, R.id.btnPlus);
        click(screen, R.id.btnPlus);
        assertEquals("No puedes superar el stock disponible (5, ya tienes 3 en el carrito)",
                ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(screen, R.id.tvQuantity));
        click(screen, R.id.btnAddToCartDetail);
        // Adding merges into the existing cart line, 3 + 2 = 5, and the screen closes.
        assertEquals(5, CartManager.quantityInCart(arroz.id));
        assertEquals("¡2 Arroz agregado(s) al carrito!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void purchaseAddsStockAtTheWeightedAverageCost() throws Exception {
        open(arroz);
        click(screen, R.id.btnRegisterPurchase);
        AlertDialog d = dialog();
        TextView qty = d.findViewById(R.id.etPurchaseQty);
        // The cost field starts at the current cost, and a zero quantity is marked invalid on its
        // field.
        assertEquals("0.80", text(d, R.id.etPurchaseCost));
        qty.setText("0");
        d.findViewById(R.id.btnPurchaseSave).performClick();
        assertEquals("Cantidad no válida", String.valueOf(qty.getError()));
        qty.setText("15");
        type(d, R.id.etPurchaseCost, "1.20");
        type(d, R.id.etPurchaseNote, "Factura 12");
        // The weighted average is (5 × 0.80 + 15 × 1.20) / 20 = 22.00 / 20 = 1.10. The purchase
        // total is 15 × 1.20 = 18.00.
        assertEquals("Stock nuevo: 20\nTotal de la compra: $18.00\nCosto promedio nuevo: $1.10",
                text(d, R.id.tvPurchasePreview));
        d.findViewById(R.id.btnPurchaseSave).performClick();
        TestSupport.await(() -> !d.isShowing());
        assertEquals("Entrada registrada: +15", ShadowToast.getTextOfLatestToast());
        ProductEntity after = stored(arroz.id);
        assertEquals(20, after.stock);
        assertEquals(110, after.costCents);
        StockMovementEntity m = ProductsKit.moves(arroz.id, 2).get(0);
        // The purchase is stored as a movement of type 1 carrying the +15, the unit cost paid and
        // the note.
        assertEquals(1, m.type);
        assertEquals(15, m.quantityDelta);
        assertEquals(120, m.unitCostCents);
        assertEquals("Factura 12", m.note);
        TestSupport.await(() -> "Stock: 20".equals(text(screen, R.id.tvDetailStock)));
    }

    @Test
    public void purchasePreviewTotalsGramsAtTheKiloCost() throws Exception {
        ProductEntity pollo = ProductsKit.product("Pollo", 0, 1000);
        pollo.unit = "g";
        pollo.costCents = 500;
        ProductsKit.update(pollo);
        open(pollo);
        click(screen, R.id.btnRegisterPurchase);
        AlertDialog d = dialog();
        type(d, R.id.etPurchaseQty, "2000");
        // Grams are totalled at the per-kilo cost: 2000 g × 5.00 / 1000 = 10.00. Buying at the
        // same cost leaves the average at 5.00.
        assertEquals("Stock nuevo: 3000\nTotal de la compra: $10.00\nCosto promedio nuevo: $5.00",
                text(d, R.id.tvPurchasePreview));
    }

    @Test
    public void anIvaExemptBusinessEarnsOnTheWholePrice() {
        TaxRegime.setIvaExempt(true);
        open(arroz);
        // When exempt, the whole 1.15 counts: 1.15 − 0.80 = 0.35, and 0.35 / 1.15 = 30.4 %.
        assertEquals("Costo: $0.80 sin IVA  ·  Ganancia: $0.35 (30.4 % de margen)", text(screen, R.id.tvDetailCost));
    }

    @Test
    public void historyOpensTheKardexOfThisProduct() {
        open(arroz);
        click(screen, R.id.btnStockHistory);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StockMovementsActivity.class.getName(), next.getComponent().getClassName());
        // The stock movements screen gets both the product id and the name as intent extras.
        assertEquals(arroz.id, next.getLongExtra("product_id", 0));
        assertEquals("Arroz", next.getStringExtra("product_name"));
    }

    @Test
    public void editWritesTheRowAndAStockAdjustment() throws Exception {
        CartManager.addProduct(arroz, 1);
        open(arroz);
        click(screen, R.id.btnEditProduct);
        AlertDialog d = dialog();
        assertEquals("Arroz", text(d, R.id.etEditName));
        assertEquals("1.15", text(d, R.id.etEditPrice));
        type(d, R.id.etEditName, "");
        d.findViewById(R.id.btnSaveEdit).performClick();
        // Name, price and stock are required, so an empty name blocks saving with a toast.
        assertEquals("Los campos de nombre, precio y stock son obligatorios.", ShadowToast.getTextOfLatestToast());
        type(d, R.id.etEditName, "Arroz flor");
        TextView price = d.findViewById(R.id.etEditPrice);
        // A comma is read as the decimal mark, so 1,255 has three decimals and is refused on the
        // field.
        price.setText("1,255");
        d.findViewById(R.id.btnSaveEdit).performClick();
        assertEquals("Máximo 2 decimales", String.valueOf(price.getError()));
        price.setText("1.25");
        type(d, R.id.etEditStock, "8");
        type(d, R.id.etEditStockNote, "Conteo");
        d.findViewById(R.id.btnSaveEdit).performClick();
        TestSupport.await(() -> !d.isShowing());
        assertEquals("Producto actualizado. Vuelve a agregarlo al carrito con los datos nuevos.",
                ShadowToast.getTextOfLatestToast());
        // Saving removes the product's cart line, so the cart holds nothing priced from the old
        // data.
        assertEquals(0, CartManager.quantityInCart(arroz.id));
        ProductEntity after = stored(arroz.id);
        assertEquals("Arroz flor", after.name);
        assertEquals(125, after.priceCents);
        // The edit leaves the cost untouched.
        assertEquals(80, after.costCents);
        StockMovementEntity m = ProductsKit.moves(arroz.id, 2).get(0);
        assertEquals(4, m.type);
        // Setting the stock to 8 over 5 records an adjustment movement of type 4 with the
        // difference, +3, and the note.
        assertEquals(3, m.quantityDelta);
        assertEquals("Conteo", m.note);
        TestSupport.await(() -> "Arroz flor".contentEquals(text(screen, R.id.tvDetailName)));
    }

    @Test
    public void deleteAsksThenRemovesTheProductAndItsCartLine() throws Exception {
        CartManager.addProduct(arroz, 1);
        open(arroz);
        click(screen, R.id.btnDeleteProduct);
        // The product is removed only after the confirmation dialog's positive button.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(screen::isFinishing);
        TestSupport.await(() -> ShadowToast.showedToast("Producto eliminado del inventario"));
        assertNull(stored(arroz.id));
        // Deleting also removes the product's cart line.
        assertEquals(0, CartManager.quantityInCart(arroz.id));
    }
}
