/*
 * Collects a new product's fields, validates them on the main thread, builds a ProductEntity and
 * passes it to InventoryService.createProduct on the database executor, closing the screen once
 * the save succeeds. PriceForm handles the IVA switch, price preview and cost field.
 * ProductExtrasForm decides whether the item is a service and fills its own extra fields. The
 * chosen photo is kept as a URI string in selectedImageUri, which survives recreation through the
 * saved instance state.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.fredtechsystem.database.ProductEntity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AddProductActivity extends AppCompatActivity {

    public static final String EXTRA_CODE = "code";
    private static final String STATE_IMAGE = "selected_image";
    /**
     * An empty string means no photo. It is stored as-is in photoUri, so a product without a photo
     * gets an empty string there, not null.
     */
    private String selectedImageUri = "";
    private String userEmail;
    private ProductExtrasForm extras;

    private TextInputEditText etName, etCode, etCost, etPrice, etStock, etDescription;
    private MaterialAutoCompleteTextView actvIva;
    private PriceForm priceForm;
    private ImageView ivProductPhoto;
    private MaterialButton btnSave;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     * AndroidX requires registerForActivityResult to be called before that point.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK
                                && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                try {
                                    // Taking a persistable read grant lets the stored URI still
                                    // open after the app restarts. Some providers refuse the
                                    // grant, so the exception is swallowed and the URI is kept
                                    // anyway.
                                    getContentResolver().takePersistableUriPermission(
                                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (SecurityException ignored) {
                                    // URI not persistable; still displayable this session
                                }
                                selectedImageUri = uri.toString();
                                ImageLoader.load(ivProductPhoto, selectedImageUri);
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userEmail = Session.requireEmail(this);
        // When no email is available, onCreate stops before setContentView. No view fields are
        // bound and no listeners are set.
        if (userEmail == null) return;

        setContentView(R.layout.activity_add_product);

        Toolbar toolbar = findViewById(R.id.toolbarAddProduct);
        toolbar.setNavigationOnClickListener(v -> finish());

        etName = findViewById(R.id.etProductName);
        etCode = findViewById(R.id.etProductCode);
        etCost = findViewById(R.id.etProductCost);

        // Prefill the code passed in the intent; the end icon scans a barcode into it.
        String prefilledCode = getIntent().getStringExtra(EXTRA_CODE);
        if (prefilledCode != null) etCode.setText(prefilledCode);
        TextInputLayout tilCode = findViewById(R.id.tilProductCode);
        tilCode.setEndIconOnClickListener(v ->
                BarcodeScanner.scan(this, code -> etCode.setText(code)));
        etPrice = findViewById(R.id.etProductPrice);
        etStock = findViewById(R.id.etProductStock);
        etDescription = findViewById(R.id.etProductDescription);
        actvIva = findViewById(R.id.actvProductIva);
        ivProductPhoto = findViewById(R.id.ivProductPhoto);
        MaterialButton btnSelectPhoto = findViewById(R.id.btnSelectPhoto);
        btnSave = findViewById(R.id.btnSaveProduct);

        IvaOptions.setup(this, actvIva, IvaOptions.DEFAULT_RATE);
        priceForm = new PriceForm(etPrice, actvIva,
                findViewById(R.id.switchPriceIncludesIva),
                findViewById(R.id.tvPricePreview));
        priceForm.setCostField(etCost);

        extras = new ProductExtrasForm(this, findViewById(R.id.sectionProductExtras),
                userEmail, findViewById(R.id.tilProductStock));

        // Restores the picked photo after recreation, such as a rotation. Without this the preview
        // and the saved photoUri would be lost.
        if (savedInstanceState != null) {
            selectedImageUri = savedInstanceState.getString(STATE_IMAGE, "");
            if (!selectedImageUri.isEmpty()) {
                ImageLoader.load(ivProductPhoto, selectedImageUri);
            }
        }

        btnSelectPhoto.setOnClickListener(v -> openGallery());
        btnSave.setOnClickListener(v -> saveProduct());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_IMAGE, selectedImageUri);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    private static String text(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /**
     * Checks stop at the first failure and put the error on that field: name, price, stock, price
     * format, stock number, cost, then extras. Nothing is written until every check passes.
     */
    private void saveProduct() {
        String name = text(etName);
        String code = text(etCode);
        String priceStr = text(etPrice);
        String stockStr = text(etStock);
        String description = text(etDescription);

        if (name.isEmpty()) { etName.setError("Obligatorio"); return; }
        if (priceStr.isEmpty()) { etPrice.setError("Obligatorio"); return; }
        // Services carry no stock, so an empty stock field is replaced with "0" and passes the
        // stock checks below.
        if (extras.isService()) stockStr = "0";
        if (stockStr.isEmpty()) { etStock.setError("Obligatorio"); return; }

        // The price text is checked before it is parsed, so Money.parseToCents only receives text
        // that PriceForm accepts.
        String priceError = PriceForm.priceError(priceStr);
        if (priceError != null) { etPrice.setError(priceError); return; }
        long priceCents = Money.parseToCents(priceStr);
        int stock;
        // A negative number goes to the same catch as unparsable text. For example, "-3" parses to
        // -3, is rethrown and shows "Cantidad no válida", and "2.5" fails Integer.parseInt in the
        // same way.
        try {
            stock = Integer.parseInt(stockStr);
            if (stock < 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            etStock.setError("Cantidad no válida");
            return;
        }

        ProductEntity product = new ProductEntity();
        product.userEmail = userEmail;
        product.name = name;
        // A blank code is stored as null rather than as an empty string.
        product.code = code.isEmpty() ? null : code;
        product.priceCents = priceCents;
        product.ivaRate = IvaOptions.rateFrom(actvIva);
        product.priceIncludesIva = priceForm.includesIva();

        String costStr = text(etCost);
        // Cost is optional. When it is left blank, costCents keeps the entity's default, and when
        // it is filled it gets the same validation as the price.
        if (!costStr.isEmpty()) {
            String costError = PriceForm.priceError(costStr);
            if (costError != null) { etCost.setError(costError); return; }
            product.costCents = Money.parseToCents(costStr);
        }

        product.stock = stock;
        product.description = description.isEmpty() ? null : description;
        product.photoUri = selectedImageUri;
        product.createdAt = System.currentTimeMillis();

        // Extras are applied after the core fields are set. A non-null result is an error message,
        // shown as a toast, and the save is abandoned.
        String extrasError = extras.applyTo(product);
        if (extrasError != null) {
            Toast.makeText(this, extrasError, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button stops a second tap from starting another insert while this one
        // runs. Every failure path enables it again.
        btnSave.setEnabled(false);
        AppExecutors.db(() -> {
            try {
                // Runs on the database executor. Success and failure are then posted back to the
                // main thread, where views and toasts can be touched.
                InventoryService.createProduct(getApplicationContext(), product);
                AppExecutors.main(() -> {
                    Toast.makeText(this, "Producto guardado", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (InventoryService.InventoryException e) {
                // Keep the screen open so the code can be corrected.
                AppExecutors.main(() -> {
                    btnSave.setEnabled(true);
                    // InventoryService errors are shown on the code field, and the screen stays
                    // open so the user can edit and retry.
                    etCode.setError(e.getMessage());
                });
            } catch (RuntimeException e) {
                // Record the failure so it can be shown to the user.
                CrashLog.record(getApplicationContext(), "Guardar producto", e);
                // Any other runtime failure is first recorded by CrashLog and then reported with a
                // short message in a long toast.
                AppExecutors.main(() -> {
                    btnSave.setEnabled(true);
                    Toast.makeText(this,
                            "No se pudo guardar el producto: " + CrashLog.shortMessage(e),
                            Toast.LENGTH_LONG).show();
                    CrashLog.showIfAny(this);
                });
            }
        });
    }
}
