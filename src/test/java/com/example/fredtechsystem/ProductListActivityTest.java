/*
 * Drives the product list screen under Robolectric against the app database. Products are seeded
 * through ProductsKit after the screen is already showing, so each check waits for the list to
 * react to the stored rows. open signs in and builds the activity before every test and keeps the
 * list and empty-state views; tearDown resets TestSupport after each one. Tests cover the empty
 * message, search by name and code, navigation from rows and buttons, the scanner's failure toast,
 * the quick stock buttons, and deletion with its cart cleanup.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ProductsKit.EMAIL;
import static com.example.fredtechsystem.ProductsKit.product;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.row;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    private ProductListActivity screen;
    private RecyclerView list;
    private TextView empty;

    @Before
    public void open() {
        // Signing in comes before building the activity so the screen opens on the same account
        // that ProductsKit writes its products under.
        TestSupport.signIn(app(), EMAIL);
        screen = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        list = screen.findViewById(R.id.recyclerViewProducts);
        empty = screen.findViewById(R.id.tvEmptyProducts);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Returns the title of the row at pos, fetched through ScreenKit.row with count as the number
     * of rows the list is expected to hold.
     */
    private String name(int pos, int count) {
        return text(row(list, count, pos), R.id.tvItemName);
    }

    @Test
    public void listFollowsTheDatabase() throws Exception {
        // The message is awaited rather than read at once because the list is filled after setup;
        // only its start is compared.
        TestSupport.await(() -> empty.getText().toString().startsWith("Aún no tienes productos."));
        assertEquals(View.VISIBLE, empty.getVisibility());
        product("Pan", 25, 0);
        assertEquals("Pan", name(0, 1));
        // With stock 0 the row's stock text reads "Agotado" instead of a count.
        assertEquals("Agotado", text(row(list, 1, 0), R.id.tvItemStock));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndMatchesCodes() throws Exception {
        ProductEntity cafe = product("Café molido", 450, 3);
        // The code is set after creation and written through ProductsKit.update, the same path the
        // edit dialog uses.
        cafe.code = "7861234";
        ProductsKit.update(cafe);
        product("Pan", 25, 4);
        EditText search = screen.findViewById(R.id.etSearchProduct);
        // "CAFE" differs from "Café molido" in case and accent yet still matches, while "Pan" is
        // filtered out, leaving one row.
        search.setText("CAFE");
        assertEquals("Café molido", name(0, 1));
        // A prefix of the product code alone finds the product.
        search.setText("7861");
        assertEquals("Café molido", name(0, 1));
        search.setText("leche");
        // No row matches, so the test waits for the adapter to empty before checking that the
        // empty view names the search term.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No se encontraron productos para «leche».", empty.getText().toString());
    }

    @Test
    public void rowOpensItsDetail() throws Exception {
        ProductEntity pan = product("Pan", 25, 4);
        row(list, 1, 0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen receives the row's product id under the "product_id" extra.
        assertEquals(pan.id, next.getLongExtra("product_id", 0));
    }

    @Test
    public void newProductAndCartButtonsOpenTheirScreens() {
        screen.findViewById(R.id.btnAddProduct).performClick();
        assertEquals(AddProductActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btnViewCart).performClick();
        assertEquals(CartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanWithoutPlayServicesSaysSo() {
        // Android creates the manifest's providers at start; Robolectric on first use. ML Kit's context is set
        // once per process, so an earlier test may have done it.
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            try (ContentProviderClient mlKit = app().getContentResolver()
                    .acquireContentProviderClient("com.example.fredtechsystem.mlkitinitprovider")) {
                assertNotNull(mlKit);
            }
        }
        // Once the ML Kit context exists, the tap reaches the scanner start, which here ends in
        // the toast; the toast is awaited because it may arrive after the click returns.
        screen.findViewById(R.id.btnScanProduct).performClick();
        TestSupport.await(() -> ("No se pudo abrir el escáner. Revisa que Google Play Services esté actualizado.")
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowButtonsAdjustStockByOneAndNeverBelowZero() throws Exception {
        ProductEntity pan = product("Pan", 25, 0);
        View r = row(list, 1, 0);
        // Minus at stock 0 changes nothing and records no movement, so moves waits for exactly one
        // entry, the one from plus.
        r.findViewById(R.id.btnMinusStock).performClick();
        r.findViewById(R.id.btnPlusStock).performClick();
        StockMovementEntity m = ProductsKit.moves(pan.id, 1).get(0);
        // That single movement carries the asserted type, a delta of +1 and the quick-adjust note,
        // and stock goes from 0 to 1 with the row text following.
        assertEquals(4, m.type);
        assertEquals(1, m.quantityDelta);
        assertEquals("Ajuste rápido (+/−)", m.note);
        assertEquals(1, ProductsKit.stored(pan.id).stock);
        assertEquals("Stock: 1", text(row(list, 1, 0), R.id.tvItemStock));
    }

    @Test
    public void rowDeleteRemovesTheProductAndItsCartLine() throws Exception {
        ProductEntity pan = product("Pan", 25, 4);
        // One unit goes into the cart first so the test can show that deleting the product also
        // clears its cart line.
        CartManager.addProduct(pan, 1);
        row(list, 1, 0).findViewById(R.id.btnDeleteProduct).performClick();
        // Deletion only happens after the confirm dialog's positive button is pressed.
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 0);
        TestSupport.await(() -> "Producto eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ProductsKit.stored(pan.id));
        assertEquals(0, CartManager.quantityInCart(pan.id));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
