/*
 * Drives CartActivity under Robolectric after SalesScreens.product has placed products in the
 * cart, then reads row views, the breakdown and the total back as text. Every test signs the same
 * account in first, seeds its products and only then calls open(), so the screen starts with those
 * lines. Removal and emptying go through confirmation dialogs answered with ScreenKit.press.
 * Discounts go through dialogs whose views are read from the dialog's own window.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.SalesScreens.EMAIL;
import static com.example.fredtechsystem.SalesScreens.product;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.example.fredtechsystem.database.ProductEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cart screen: its lines and totals, quantities, removal, discounts and emptying. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    private CartActivity cart;

    @Before
    public void signIn() {
        TestSupport.signIn(app(), EMAIL);
    }

    @After
    public void tearDown() {
        // The cart is reached through static CartManager calls, so shared state is reset after
        // every test to keep lines from leaking into the next one.
        TestSupport.reset();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the RecyclerView has
        // laid out its rows before row() reads them.
        cart = Robolectric.buildActivity(CartActivity.class).setup().get();
    }

    private View screen() {
        return cart.getWindow().getDecorView();
    }

    private View row(int i) {
        // In these tests rows come out in the order the products were added, so row(0) is the
        // first product passed to product().
        return ScreenKit.row(cart.findViewById(R.id.recyclerViewCart), i);
    }

    @Test
    public void showsEachLineAndTheTotalsByIvaRate() throws Exception {
        // The arguments, as the assertions below bear out, are price in cents, IVA percent, stock,
        // and quantity placed in the cart.
        product("Cuaderno", 1000, 15, 5, 2);
        product("Pan", 150, 0, 9, 1);
        open();
        assertEquals("Cuaderno", text(row(0), R.id.tvCartItemName));
        // Worked: 1000 cents plus 15% gives $11.50 a unit, and two units give $3.00 of IVA and a
        // $23.00 line subtotal.
        assertEquals("2 × $11.50 · IVA 15%: $3.00", text(row(0), R.id.tvCartItemDetails));
        assertEquals("$23.00", text(row(0), R.id.tvCartItemSubtotal));
        assertEquals("1 × $1.50 · IVA 0%", text(row(1), R.id.tvCartItemDetails));
        // Net subtotals are split by rate: $1.50 at 0% and 2 × $10.00 = $20.00 at 15%, with IVA
        // listed once. The total is 20.00 + 1.50 + 3.00 = $24.50.
        assertEquals("Subtotal 0%: $1.50\nSubtotal 15%: $20.00\nIVA 15%: $3.00",
                text(screen(), R.id.tvCartBreakdown));
        assertEquals("$24.50", text(screen(), R.id.tvCartTotal));
        assertEquals(View.GONE, cart.findViewById(R.id.tvEmptyCart).getVisibility());
    }

    @Test
    public void plusAndMinusChangeTheQuantityWithinStock() throws Exception {
        // Stock is 2 and one unit is already in the cart, so a single plus reaches the limit.
        ProductEntity p = product("Cuaderno", 1000, 15, 2, 1);
        open();
        click(row(0), R.id.btnCartPlus);
        assertEquals("2", text(row(0), R.id.tvCartQty));
        assertEquals("$23.00", text(screen(), R.id.tvCartTotal));
        click(row(0), R.id.btnCartPlus);
        // A third unit would exceed stock 2, so the tap is refused with this toast and the
        // quantity stays at 2.
        assertEquals("Solo hay 2 en stock.", ShadowToast.getTextOfLatestToast());
        click(row(0), R.id.btnCartMinus);
        click(row(0), R.id.btnCartMinus);
        // The first minus takes the quantity from 2 to 1. The second only opens the removal
        // dialog, which is never confirmed, so one unit remains.
        assertEquals(1, CartManager.quantityInCart(p.id));
        // At one unit, minus asks to remove the line.
        dialog("Quitar producto");
    }

    @Test
    public void removingALineAsksFirst() throws Exception {
        product("Cuaderno", 1000, 15, 2, 1);
        open();
        click(row(0), R.id.btnCartRemove);
        dialog("Quitar producto");
        // Confirming removes the only line, so the empty-cart label appears and the total falls to
        // $0.00.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(CartManager.isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvEmptyCart).getVisibility());
        assertEquals("$0.00", text(screen(), R.id.tvCartTotal));
    }

    @Test
    public void emptyingTheCartAsksFirst() throws Exception {
        product("Cuaderno", 1000, 15, 2, 1);
        product("Pan", 150, 0, 9, 1);
        open();
        click(screen(), R.id.btnClearCart);
        dialog("Vaciar carrito");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(CartManager.isEmpty());
        assertEquals("Carrito vaciado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.tvEmptyCart).getVisibility());
    }

    @Test
    public void aSellerWithoutDiscountsNeedsTheOwnersPinToDiscountALine() throws Exception {
        // The account gets an owner with PIN 4821 and staff sessions are switched on. A seller
        // actor is then logged in, so tapping a line asks for the owner's PIN before any discount.
        Shop.staff(app(), EMAIL, "Dueña", StaffSession.ROLE_OWNER, "4821");
        StaffSession.setEnabled(true);
        StaffSession.login(new StaffSession.Actor(7, "Vendedor", StaffSession.ROLE_SELLER, false));
        product("Cuaderno", 1000, 15, 5, 2);
        open();

        // The row tap opens the PIN dialog, not the discount dialog.
        click(row(0));
        type(dialog(), R.id.etOwnerPin, "4821");
        press(DialogInterface.BUTTON_POSITIVE);
        // Once the PIN is accepted, the discount dialog replaces the PIN dialog, so the test polls
        // until the latest dialog holds etDiscountValue.
        TestSupport.await(() -> dialog().findViewById(R.id.etDiscountValue) != null);
        View d = dialog().getWindow().getDecorView();
        // btnDiscAmount selects a fixed amount, so 3 is read as dollars: $23.00 − $3.00 = $20.00.
        click(d, R.id.btnDiscAmount);
        type(d, R.id.etDiscountValue, "3");
        assertEquals("Antes: $23.00\nDescuento: −$3.00\nCliente paga: $20.00", text(d, R.id.tvDiscountPreview));
        click(d, R.id.btnDiscApply);

        assertEquals("$20.00", text(row(0), R.id.tvCartItemSubtotal));
        // After the discount the old total stays visible beside the reduced subtotal, and the
        // line's discount button shows the amount taken off.
        assertEquals("$23.00", text(row(0), R.id.tvCartItemOldTotal));
        assertEquals("−$3.00", text(row(0), R.id.btnCartDiscount));
        assertTrue(text(screen(), R.id.tvCartBreakdown)
                .endsWith("Ahorro del cliente: −$3.00"));
    }

    @Test
    public void theWholeSaleTakesOnePercentage() throws Exception {
        product("Cuaderno", 1000, 15, 5, 2);
        product("Pan", 200, 0, 9, 1);
        open();
        click(screen(), R.id.btnGlobalDiscount);
        View d = dialog().getWindow().getDecorView();
        // The whole-sale dialog hides the amount/percent toggle, so its value can only be a
        // percentage.
        assertEquals(View.GONE, d.findViewById(R.id.toggleDiscountType).getVisibility());
        type(d, R.id.etDiscountValue, "10");
        click(d, R.id.btnDiscApply);

        assertEquals("−10.00%", text(row(0), R.id.btnCartDiscount));
        assertEquals("−10.00%", text(row(1), R.id.btnCartDiscount));
        // Worked: 2 × $11.50 = $23.00 plus Pan at $2.00 makes $25.00, and 10% off leaves $22.50.
        // Both rows show the same −10.00%.
        assertEquals("$22.50", text(screen(), R.id.tvCartTotal));
    }
}
