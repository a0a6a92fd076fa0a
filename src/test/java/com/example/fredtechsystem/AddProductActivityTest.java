/*
 * Robolectric tests that drive the product-creation screen from input to storage. Each test signs
 * in first, opens the activity with an intent, types into fields through ScreenKit helpers and
 * clicks save, then reads the stored product back from the database on a background thread. All
 * helpers read the shared screen field, so open must run before any of them. The cases cover the
 * live price preview with IVA, picking a photo, validation messages, a barcode already in use,
 * service products without stock, and the options and recipe dialogs of restaurant mode.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ProductsKit.EMAIL;
import static com.example.fredtechsystem.ScreenKit.choose;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.inDialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.RestaurantSettings;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Robolectric runs the activity, its dialogs, toasts and activity results on the JVM, so these
 * tests need no device.
 */
@RunWith(RobolectricTestRunner.class)
public class AddProductActivityTest {

    /**
     * Set by open and read by every helper below, so each test must call open before touching
     * views.
     */
    private AddProductActivity screen;

    @Before
    public void signIn() {
        // Products are saved under this account, and save and the validation test query the same
        // EMAIL.
        TestSupport.signIn(app(), EMAIL);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so a failed test does not leave its state behind
        // for the next one.
        TestSupport.reset();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before findViewById is called.
        screen = Robolectric.buildActivity(AddProductActivity.class, intent).setup().get();
    }

    /**
     * Typed as TextView because the edit fields, the auto-complete fields, the switches and the
     * buttons looked up here all extend it.
     */
    private TextView view(int id) {
        return screen.findViewById(id);
    }

    /**
     * The three fields are typed in a fixed order, and an empty string leaves a field blank, as
     * the stock field is in the validation test.
     */
    private void fill(String name, String price, String stock) {
        type(screen, R.id.etProductName, name);
        type(screen, R.id.etProductPrice, price);
        type(screen, R.id.etProductStock, stock);
    }

    /**
     * String.valueOf turns a missing error into the text "null" instead of throwing, so an
     * assertion fails with a readable message.
     */
    private String error(int id) {
        return String.valueOf(view(id).getError());
    }

    /** Saves and waits for the screen to close; returns the only product of the account. */
    private ProductEntity save() throws Exception {
        view(R.id.btnSaveProduct).performClick();
        // Polls until the activity finishes, so the toast check and the database read below see
        // the finished save.
        TestSupport.await(screen::isFinishing);
        assertEquals("Producto guardado", ShadowToast.getTextOfLatestToast());
        // The synchronous DAO call is run through TestSupport.bg so that it stays off the main
        // thread.
        List<ProductEntity> all = TestSupport.bg(() -> db().productDao().getProductsByUserSync(EMAIL));
        // Takes the last element rather than the first because some tests store another product
        // before saving.
        return all.get(all.size() - 1);
    }

    @Test
    public void createsAProductWithPriceFormIvaCostAndStock() throws Exception {
        open(new Intent());
        fill("Queso fresco", "$2,30", "10");
        type(screen, R.id.etProductCost, "2");
        type(screen, R.id.etProductDescription, "Del día");
        type(screen, R.id.etProductUnit, "u");
        type(screen, R.id.etProductMinStock, "2");
        type(screen, R.id.actvProductCategory, "Lácteos");
        String preview = view(R.id.tvPricePreview).getText().toString();
        // Worked example: the price "$2,30" parses to a base of 2.30, and the default 15% IVA adds
        // 0.345, rounded to 0.35, for a total of 2.65. With a cost of 2, the profit is 0.30, and
        // 0.30 / 2.30 gives 13.0 % margin.
        assertTrue(preview, preview.startsWith("Cliente paga: $2.65\nBase sin IVA: $2.30  ·  IVA 15%: $0.35"));
        assertTrue(preview, preview.endsWith("Ganancia por unidad: $0.30  (13.0 % de margen)"));
        ((MaterialAutoCompleteTextView) view(R.id.actvProductIva)).setText("IVA 5%", false);
        ((SwitchCompat) view(R.id.switchPriceIncludesIva)).setChecked(true);
        // Once the price includes IVA, the customer pays the typed 2.30 unchanged, whatever rate
        // is chosen.
        assertTrue(view(R.id.tvPricePreview).getText().toString().startsWith("Cliente paga: $2.30"));

        ProductEntity p = save();
        assertEquals("Queso fresco", p.name);
        // The stored price is the typed price in cents, because the switch marks it as already
        // including IVA.
        assertEquals(230, p.priceCents);
        assertEquals(200, p.costCents);
        assertEquals(5, p.ivaRate);
        assertTrue(p.priceIncludesIva);
        assertEquals(10, p.stock);
        assertEquals("u", p.unit);
        assertEquals(2, p.minStock);
        assertEquals("Lácteos", p.category);
        assertEquals("Del día", p.description);
        // No code extra was passed, so the code stays null, while an unpicked photo is stored as
        // an empty string.
        assertNull(p.code);
        assertEquals("", p.photoUri);
        assertEquals(0, ProductsKit.moves(p.id, 1).get(0).type);
    }

    @Test
    public void photoComesFromThePicker() throws Exception {
        File file = new File(app().getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 40x30 PNG, so the URI returned from the picker points to a file that
            // can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(new Intent());
        view(R.id.btnSelectPhoto).performClick();
        // The click must request an image document for a result; the test captures that request so
        // it can answer it.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        Uri uri = Uri.fromFile(file);
        // Answers the request the way a picker would, returning RESULT_OK with the file URI as
        // data.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Glide shows the decoded file, cropped to the view, in place of the placeholder.
        ImageView photo = screen.findViewById(R.id.ivProductPhoto);
        TestSupport.await(() -> shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap())
                .getDescription().contains("transformed"));
        fill("Pan", "0.25", "5");
        // The URI from the picker result is what gets stored as photoUri.
        assertEquals(uri.toString(), save().photoUri);
    }

    @Test
    public void emptyRequiredFieldsAndBadPricesAreRefused() throws Exception {
        open(new Intent());
        view(R.id.btnSaveProduct).performClick();
        assertEquals("Obligatorio", error(R.id.etProductName));
        // With the name now filled, the price is checked next: "0.255" has three decimals and is
        // refused.
        fill("Pan", "0.255", "5");
        view(R.id.btnSaveProduct).performClick();
        assertEquals("Máximo 2 decimales", error(R.id.etProductPrice));
        type(screen, R.id.etProductPrice, "uno");
        view(R.id.btnSaveProduct).performClick();
        assertEquals("Precio no válido", error(R.id.etProductPrice));
        // The stock field is blank here, and stock is also required.
        fill("Pan", "0.25", "");
        view(R.id.btnSaveProduct).performClick();
        assertEquals("Obligatorio", error(R.id.etProductStock));
        assertFalse(screen.isFinishing());
        // None of the refused attempts stored anything for the account.
        assertTrue(TestSupport.bg(() -> db().productDao().getProductsByUserSync(EMAIL)).isEmpty());
    }

    @Test
    public void aCodeInUseKeepsTheScreenOpen() throws Exception {
        ProductEntity pan = ProductsKit.product("Pan", 25, 5);
        // Gives the stored product a code first, then opens the screen with that same code as an
        // extra, which fills the code field.
        pan.code = "786100";
        ProductsKit.update(pan);
        open(new Intent().putExtra("code", "786100"));
        assertEquals("786100", view(R.id.etProductCode).getText().toString());
        fill("Pan integral", "0.30", "5");
        view(R.id.btnSaveProduct).performClick();
        // The duplicate check finishes after the click, so the test waits for the error to appear.
        TestSupport.await(() -> view(R.id.etProductCode).getError() != null);
        assertEquals("El código 786100 ya lo usa \"Pan\".", error(R.id.etProductCode));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aServiceHasNoStock() throws Exception {
        ProductEntity cola = ProductsKit.product("Cola", 100, 5);
        cola.category = "Bebidas";
        ProductsKit.update(cola);
        open(new Intent());
        MaterialAutoCompleteTextView category = screen.findViewById(R.id.actvProductCategory);
        TestSupport.await(() -> category.getAdapter() != null);
        // Category suggestions load after the screen opens and come from categories already used
        // by the account's products.
        assertEquals("Bebidas", category.getAdapter().getItem(0));
        ((SwitchCompat) view(R.id.swProductService)).setChecked(true);
        // Switching to a service hides the stock field, the stock extras and the restaurant group.
        assertEquals(View.GONE, screen.findViewById(R.id.tilProductStock).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.groupProductStockExtras).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.groupProductRestaurant).getVisibility());
        type(screen, R.id.etProductName, "Corte de cabello");
        type(screen, R.id.etProductPrice, "5");
        ProductEntity p = save();
        assertTrue(p.isService);
        // A service is saved with a stock of 0.
        assertEquals(0, p.stock);
        ProductsKit.moves(p.id, 0);
    }

    @Test
    public void optionsAndRecipeOfARestaurantPlate() throws Exception {
        // Restaurant mode is saved as enabled before the screen opens, so the restaurant group is
        // visible when the screen starts.
        RestaurantSettings s = RestaurantSettings.load(app());
        s.enabled = true;
        RestaurantSettings.save(app(), s);
        ProductEntity pollo = ProductsKit.product("Pollo", 0, 5000);
        pollo.unit = "g";
        pollo.costCents = 500;
        // Later the recipe summary shows $0.75, which equals 150 × 500 cents ÷ 1000.
        ProductsKit.update(pollo);
        open(new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.groupProductRestaurant).getVisibility());
        TestSupport.await(() -> ((MaterialAutoCompleteTextView) view(R.id.actvProductCategory)).getAdapter() != null);

        view(R.id.btnProductOptions).performClick();
        AlertDialog options = dialog();
        EditText spec = inDialog(EditText.class, null);
        // Each line is one option, written as "name | extra price"; the word "uno" is not a valid
        // price, so the dialog stays open and shows an error.
        spec.setText("Arroz\nHuevo frito | uno");
        press(options, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Precio no válido en: Huevo frito | uno", String.valueOf(spec.getError()));
        // A comma decimal is accepted here and is later stored as "0.75".
        spec.setText("Arroz\nHuevo frito | 0,75");
        press(options, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 opciones: Arroz, Huevo frito +$0.75", view(R.id.tvProductOptionsSummary).getText().toString());

        view(R.id.btnProductRecipe).performClick();
        AlertDialog recipe = dialog();
        // The neutral button opens an ingredient chooser, and item 0 is chosen, which is the Pollo
        // product stored above.
        press(recipe, DialogInterface.BUTTON_NEUTRAL);
        choose(dialog(), 0);
        inDialog(EditText.class, null).setText("150");
        // Without a dialog argument, this press goes to the dialog now on top, which is the
        // quantity prompt, before the recipe dialog is confirmed.
        press(DialogInterface.BUTTON_POSITIVE);
        press(recipe, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pollo 150 g\nCosto aproximado por plato: $0.75",
                view(R.id.tvProductRecipeSummary).getText().toString());

        // A stock of "0" is enough to pass the required-stock check.
        fill("Seco de pollo", "4.50", "0");
        ProductEntity p = save();
        assertEquals("Arroz\nHuevo frito | 0.75", p.optionsSpec);
        // The recipe is stored as the ingredient's syncId, then "*", then the quantity.
        assertEquals(pollo.syncId + "*150", p.recipeSpec);
    }
}
