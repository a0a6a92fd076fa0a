/*
 * Shows one product's details to the signed-in user and lets them choose a quantity for the cart.
 * Owner-only actions register stock entries, open stock history, edit the product or delete it.
 * onCreate wires the buttons and then subscribes to a live product query. Each emission replaces
 * the product field, re-clamps selectedQuantity against maxSelectable and calls renderProductData,
 * so most handlers act on whatever product the last emission left and return early while it is
 * still null. Database writes run on AppExecutors.db and report back through AppExecutors.main;
 * the screen then refreshes through the same live query rather than reloading by hand.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.Recipe;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public class ProductDetailActivity extends AppCompatActivity {

    /**
     * Intent extra key callers use to pass the product id; when the extra is missing the id reads
     * as -1.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    /**
     * Bundle key that carries selectedQuantity across recreation; it is written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_QTY = "selected_qty";

    private long productId;
    private String userEmail;
    /**
     * Latest row delivered by the live query. It is null until the first emission, which is why
     * the click handlers return early on null. Each emission replaces it with a new object, and
     * this class never assigns to its fields.
     */
    private ProductEntity product;

    private ImageView ivPhoto;
    private TextView tvName, tvPrice, tvStock, tvDesc, tvQuantity, tvCost;
    /**
     * Quantity the user means to add to the cart. It starts at 1, the minus button keeps it at 1
     * or more, and each product refresh caps it with maxSelectable.
     */
    private int selectedQuantity = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session email the method returns before the layout is set, so in that case no
        // view or listener is created.
        userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(com.example.fredtechsystem.R.layout.activity_product_detail);

        Toolbar toolbar = findViewById(R.id.toolbarDetail);
        toolbar.setNavigationOnClickListener(v -> finish());

        // The id is read before the observer below is attached, because that query looks up the
        // product by this id together with userEmail.
        productId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1L);
        if (savedInstanceState != null) {
            // A restored quantity may be larger than what is now available; the first product
            // emission clamps it.
            selectedQuantity = savedInstanceState.getInt(STATE_QTY, 1);
        }

        // Vistas
        ivPhoto         = findViewById(R.id.ivDetailPhoto);
        tvName          = findViewById(R.id.tvDetailName);
        tvPrice         = findViewById(R.id.tvDetailPrice);
        tvStock         = findViewById(R.id.tvDetailStock);
        tvDesc          = findViewById(R.id.tvDetailDescription);
        tvQuantity      = findViewById(R.id.tvQuantity);
        tvCost          = findViewById(R.id.tvDetailCost);
        com.google.android.material.button.MaterialButton btnRegister = findViewById(R.id.btnRegisterPurchase);
        com.google.android.material.button.MaterialButton btnHistory  = findViewById(R.id.btnStockHistory);
        btnRegister.setOnClickListener(v -> {
            // The tap is ignored until the first emission, because the purchase dialog reads
            // product fields directly as soon as it opens.
            if (product == null) return;
            // Solo el dueño registra entradas de mercadería.
            Access.ownerOnly(this, "Para registrar una entrada de mercadería.",
                    authorizer -> showPurchaseDialog());
        });
        // El historial de stock muestra costos: se restringe al dueño.
        btnHistory.setOnClickListener(v -> {
            if (product == null) return;
            // The history screen receives the product id and name as extras, under the literal
            // keys used here.
            Access.ownerOnly(this, "Para ver el historial de stock y costos.", authorizer -> {
                Intent hi = new Intent(this, StockMovementsActivity.class);
                hi.putExtra("product_id", product.id);
                hi.putExtra("product_name", product.name);
                startActivity(hi);
            });
        });

        Button btnMinus       = findViewById(R.id.btnMinus);
        Button btnPlus        = findViewById(R.id.btnPlus);
        MaterialButton addBtn = findViewById(R.id.btnAddToCartDetail);
        MaterialButton editBtn = findViewById(R.id.btnEditProduct);
        MaterialButton deleteBtn = findViewById(R.id.btnDeleteProduct);

        // --- LIVE DATA PARA VER EL STOCK EN TIEMPO REAL ---
        AppDatabase db = AppDatabase.getDatabase(this);
        // This activity is the lifecycle owner, so emissions stop when the screen is destroyed.
        // Every change to the product row arrives here, including the writes made by this screen's
        // own purchase, edit and delete dialogs.
        db.productDao().observeProduct(productId, userEmail).observe(this, p -> {
            // A null row means the query found nothing, for example after the delete below; the
            // screen closes instead of rendering empty views.
            if (p == null) {
                // El producto fue borrado mientras la pantalla estaba abierta.
                Toast.makeText(this, "El producto ya no existe.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            product = p;

            int max = maxSelectable();
            // Clamp example: stock 5 with 3 already in the cart gives max 2, so a chosen 4 drops
            // to 2. If max is 0 or negative the quantity falls to 1, not lower, and the add
            // button's stock check then reports the problem.
            if (selectedQuantity > max) selectedQuantity = Math.max(1, max);

            renderProductData();
        });

        // --- CONTROLES DE CANTIDAD ---
        btnMinus.setOnClickListener(v -> {
            // The minus button needs no product because it only lowers the count and stops at 1.
            // The pre-decrement changes the field before the new value is shown.
            if (selectedQuantity > 1) tvQuantity.setText(String.valueOf(--selectedQuantity));
        });

        btnPlus.setOnClickListener(v -> {
            if (product == null) return;
            // maxSelectable is recomputed on every press, so a stock drop or items already in the
            // cart count at once.
            if (selectedQuantity < maxSelectable()) {
                tvQuantity.setText(String.valueOf(++selectedQuantity));
            } else {
                // The message shows raw stock and the cart quantity separately, so the user can
                // see why the limit is lower than the stock.
                Toast.makeText(this, "No puedes superar el stock disponible (" +
                                product.stock + ", ya tienes " + CartManager.quantityInCart(product.id) + " en el carrito)",
                        Toast.LENGTH_SHORT).show();
            }
        });

        addBtn.setOnClickListener(v -> {
            if (product == null) return;
            // CartManager makes the final stock check. Only ADDED closes the screen; the other
            // outcomes leave it open so the user can lower the quantity.
            switch (CartManager.addProduct(product, selectedQuantity)) {
                case ADDED:
                    Toast.makeText(this, "¡" + selectedQuantity + " " + product.name + " agregado(s) al carrito!",
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case OUT_OF_STOCK:
                    Toast.makeText(this, "Producto sin stock disponible.", Toast.LENGTH_SHORT).show();
                    break;
                case EXCEEDS_STOCK:
                    Toast.makeText(this, "Con lo que ya tienes en el carrito superarías el stock disponible.", Toast.LENGTH_LONG).show();
                    break;
            }
        });

        // --- OPERACIONES ADMINISTRATIVAS ---
        if (editBtn != null) {
            editBtn.setOnClickListener(v -> {
                if (product == null) return;
                Access.ownerOnly(this, "Para editar el producto.",
                        authorizer -> showEditProductDialog());
            });
        }

        deleteBtn.setOnClickListener(v -> {
            if (product == null) return;
            Access.ownerOnly(this, "Para eliminar el producto.", authorizer ->
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Eliminar Producto")
                            .setMessage("¿Estás seguro de que deseas eliminar este producto del inventario?")
                            .setPositiveButton("Eliminar", (dialog, which) -> {
                                // The product is captured when the user confirms, so the
                                // background delete works on a fixed row even if the field changes
                                // meanwhile.
                                ProductEntity toDelete = product;
                                AppExecutors.db(() -> {
                                    // Deleting the row makes the live query deliver null, which
                                    // closes this screen through the observer above.
                                    AppDatabase.getDatabase(getApplicationContext()).productDao().deleteProduct(toDelete);
                                    AppExecutors.main(() -> {
                                        // Por si el producto estaba en el carrito cuando se borró:
                                        // no se debe poder cobrar un artículo que ya no existe.
                                        CartManager.removeProduct(toDelete.id);
                                        Toast.makeText(this, "Producto eliminado del inventario", Toast.LENGTH_SHORT).show();
                                    });
                                });
                            })
                            .setNegativeButton("Cancelar", null)
                            .show());
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the quantity is saved; after recreation the product itself comes back through the
        // live query.
        outState.putInt(STATE_QTY, selectedQuantity);
    }

    // ── STOCK EN TIEMPO REAL ────────────────────────────────────────────────────

    /**
     * Unidades que AÚN se pueden agregar al carrito: el stock real menos lo que ya tiene en
     * el carrito. Se calcula contra el valor fresco de la BD, así que si el stock cambia
     * mientras la pantalla está abierta, el botón + se frena solo.
     */
    private int maxSelectable() {
        // Before the first emission this returns 0, so the plus button cannot raise the count.
        if (product == null) return 0;
        // A service gets a fixed cap of 999 instead of a stock-based limit.
        if (product.isService) return 999;   // un servicio no tiene stock
        // The result can be zero or negative when the cart already holds all of the current stock
        // or more. The observer clamps that case to 1, and the plus button then refuses to go
        // higher.
        return product.stock - CartManager.quantityInCart(product.id);
    }

    /**
     * Fills every view from the current product. It runs on each emission, so it must give the
     * same result when repeated, and it sets the purchase button's visibility from isService in
     * both directions.
     */
    private void renderProductData() {
        tvName.setText(product.name);
        tvPrice.setText(priceLabel(product));

        if (product.isService) {
            // A service shows its trimmed category, or a generic label when it has none, where a
            // product would show its stock count.
            tvStock.setText(product.category != null && !product.category.trim().isEmpty()
                    ? product.category.trim() + " · sin stock" : "Plato o servicio · sin stock");
            ProductAdapter.styleServiceChip(tvStock);
            // Un servicio no lleva entradas de mercadería.
            View btnEntrada = findViewById(R.id.btnRegisterPurchase);
            if (btnEntrada != null) btnEntrada.setVisibility(View.GONE);
        } else {
            tvStock.setText(ProductAdapter.stockLabel(product));
            ProductAdapter.styleStockChip(tvStock, product);
            View btnEntrada = findViewById(R.id.btnRegisterPurchase);
            if (btnEntrada != null) btnEntrada.setVisibility(View.VISIBLE);
        }
        // A null description and an empty one both show the placeholder text.
        tvDesc.setText(product.description != null && !product.description.isEmpty()
                ? product.description : "Sin descripción registrada.");

        // Refleja (acotado) la cantidad elegida si el stock cambió por debajo.
        tvQuantity.setText(String.valueOf(selectedQuantity));

        ImageLoader.load(ivPhoto, product.photoUri);

        // Los costos y la ganancia se muestran solo al dueño. Al vendedor no.
        tvCost.setVisibility(StaffSession.isOwner() ? View.VISIBLE : View.GONE);
        // A divisor above 1 means the cost is stored per kilo or litre while the product is sold
        // in smaller units. That branch shows only the cost and computes no margin against the
        // sale price.
        int costDivisor = Recipe.costDivisor(product.unit);
        if (product.costCents > 0 && costDivisor > 1) {
            // Costo por kilo o por litro, no por gramo ni mililitro.
            String u = product.unit.trim();
            // Only ml and cc count as volume; any other unit with a divisor above 1 is labelled
            // per kilo.
            String porUnidad = ("ml".equalsIgnoreCase(u) || "cc".equalsIgnoreCase(u)) ? "litro" : "kilo";
            tvCost.setText("Costo: " + Money.format(product.costCents) + " sin IVA por " + porUnidad);
        } else if (product.costCents > 0) {
            // Se compara base sin IVA contra costo sin IVA.
            long base = TaxCalculator.baseUnitPriceCents(
                    product.priceCents, product.priceIncludesIva,
                    TaxRegime.effectiveRate(product.ivaRate));
            long margen = base - product.costCents;
            tvCost.setText("Costo: " + Money.format(product.costCents) + " sin IVA  ·  Ganancia: "
                    + Money.format(margen) + " (" + PriceForm.marginLabel(margen, base) + ")");
        } else {
            tvCost.setText(product.isService
                    ? "Costo no registrado"
                    : "Costo no registrado · regístralo con «Entrada» para ver tu ganancia");
        }

        // Un plato con receta: el costo se calcula sumando lo que cuesta cada uno de sus
        // ingredientes.
        if (StaffSession.isOwner()
                && product.recipeSpec != null && !product.recipeSpec.isEmpty()) {
            // The product reference is captured so the result can be matched against the emission
            // that started it.
            ProductEntity snapshot = product;
            AppExecutors.db(() -> {
                AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
                long costoReceta = RecipeStock.recipeCost(db, userEmail, snapshot.recipeSpec);
                AppExecutors.main(() -> {
                    // The result may arrive after the screen has closed; in that case no view is
                    // touched.
                    if (isFinishing() || isDestroyed()) return;
                    // Se descarta si el producto cambió mientras tanto o la receta no tiene costo.
                    if (product != snapshot || costoReceta <= 0) return;
                    // The same base-price rule as the direct-cost margin is used, so the two cost
                    // lines compare alike.
                    long base = TaxCalculator.baseUnitPriceCents(
                            snapshot.priceCents, snapshot.priceIncludesIva,
                            TaxRegime.effectiveRate(snapshot.ivaRate));
                    long margen = base - costoReceta;
                    tvCost.setText("Costo por receta: " + Money.format(costoReceta)
                            + " sin IVA  ·  Ganancia: " + Money.format(margen)
                            + " (" + PriceForm.marginLabel(margen, base) + ")");
                });
            });
        }
    }

    // ── ENTRADA DE MERCADERÍA ───────────────────────────────────────────────────

    private void showPurchaseDialog() {
        // Builds the stock-entry dialog. Quantity is required and must be positive, and the unit
        // cost is optional. A live preview shows the resulting stock, the purchase total and the
        // new average cost before InventoryService records the entry on the database executor.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_purchase, null);

        TextView tvProduct = dialogView.findViewById(R.id.tvPurchaseProduct);
        TextInputEditText etQty = dialogView.findViewById(R.id.etPurchaseQty);
        TextInputEditText etCost = dialogView.findViewById(R.id.etPurchaseCost);
        TextInputEditText etNote = dialogView.findViewById(R.id.etPurchaseNote);
        TextView tvPreview = dialogView.findViewById(R.id.tvPurchasePreview);
        com.google.android.material.button.MaterialButton btnCancel = dialogView.findViewById(R.id.btnPurchaseCancel);
        com.google.android.material.button.MaterialButton btnSave = dialogView.findViewById(R.id.btnPurchaseSave);

        // The header reflects the product at the moment the dialog opens; later emissions do not
        // update it.
        tvProduct.setText(product.name + "  ·  Stock actual: " + product.stock);

        // Sugiere como último costo el existente, para no retipearlo.
        if (product.costCents > 0) {
            // The field is prefilled only when a cost exists; with a cost of 0 it stays empty,
            // which saves as 0.
            etCost.setText(Money.toPlain(product.costCents));
        }

        // Re-calcula el preview en vivo.
        Runnable refresh = () -> {
            // Runs after each edit of the quantity or cost field, and once when the dialog opens.
            // An unparsable or non-positive quantity shows a hint instead of figures.
            int qty;
            try {
                qty = Integer.parseInt(text(etQty));
            } catch (NumberFormatException e) {
                tvPreview.setText("Escribe la cantidad que entra");
                return;
            }
            if (qty <= 0) {
                tvPreview.setText("La cantidad debe ser mayor que cero");
                return;
            }
            StringBuilder sb = new StringBuilder()
                    .append("Stock nuevo: ").append(product.stock + qty);
            String costoTxt = text(etCost);
            // Cost lines appear only when the cost text passes PriceForm.priceError; an empty or
            // invalid cost leaves just the stock line.
            if (!costoTxt.isEmpty() && PriceForm.priceError(costoTxt) == null) {
                long costoUnit = Money.parseToCents(costoTxt);
                // The average blends the current stock and cost with the incoming quantity and
                // unit cost.
                long promedio = InventoryService.weightedAverageCost(
                        product.stock, product.costCents, qty, costoUnit);
                // For g / ml units the cost is per kilo / litre, as the cost line labels it.
                long total = java.math.BigDecimal.valueOf(Money.times(costoUnit, qty))
                        .divide(java.math.BigDecimal.valueOf(Recipe.costDivisor(product.unit)),
                                0, java.math.RoundingMode.HALF_UP).longValueExact();
                // The total is the unit cost times the quantity, divided by the unit's cost
                // divisor and rounded half up to whole cents. With a divisor of 1, 4 units at 2500
                // cents total 10000 cents.
                sb.append("\nTotal de la compra: ").append(Money.format(total))
                        .append("\nCosto promedio nuevo: ").append(Money.format(promedio));
            }
            tvPreview.setText(sb);
        };
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { refresh.run(); }
        };
        // Both fields share one watcher, so changing either recomputes the whole preview. The
        // direct run fills the preview before any typing.
        etQty.addTextChangedListener(watcher);
        etCost.addTextChangedListener(watcher);
        refresh.run();

        // The Cancel and Save buttons come from the inflated layout rather than the builder, so
        // the listeners below have to dismiss the dialog themselves.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // Checks the same inputs as the preview but stops on errors. A non-number or a quantity of
        // 0 or less marks the quantity field, an invalid cost marks the cost field, and an empty
        // cost is sent as 0.
        btnSave.setOnClickListener(v -> {
            int qty;
            try {
                qty = Integer.parseInt(text(etQty));
                if (qty <= 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                etQty.setError("Cantidad no válida");
                return;
            }
            String costoTxt = text(etCost);
            long costoUnit = 0;
            if (!costoTxt.isEmpty()) {
                String costoError = PriceForm.priceError(costoTxt);
                if (costoError != null) {
                    etCost.setError(costoError);
                    return;
                }
                costoUnit = Money.parseToCents(costoTxt);
            }
            String note = text(etNote);
            // Save stays disabled while the write runs, so a second tap cannot register the entry
            // twice; it is enabled again only on failure.
            btnSave.setEnabled(false);

            long costoFinal = costoUnit;
            AppExecutors.db(() -> {
                try {
                    // Any RuntimeException from the service is reported with its own message, or a
                    // generic text when the message is null.
                    InventoryService.registerPurchase(
                            getApplicationContext(), userEmail, product.id, qty, costoFinal, note);
                    AppExecutors.main(() -> {
                        Toast.makeText(this, "Entrada registrada: +" + qty, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();   // la pantalla se actualiza sola por el LiveData
                    });
                } catch (RuntimeException e) {
                    AppExecutors.main(() -> {
                        btnSave.setEnabled(true);
                        Toast.makeText(this,
                                e.getMessage() != null ? e.getMessage() : "No se pudo registrar",
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
        dialog.show();
    }

    /**
     * Copies every field, including the sync identity, into a new entity. The edit dialog changes
     * this copy, so the product held from the live query stays untouched until the saved row comes
     * back through it. A field added to ProductEntity but not copied here would reach
     * updateProduct with its default value.
     */
    private static ProductEntity copyOf(ProductEntity p) {
        ProductEntity e = new ProductEntity();
        e.id = p.id;
        e.userEmail = p.userEmail;
        e.code = p.code;
        e.name = p.name;
        e.priceCents = p.priceCents;
        e.priceIncludesIva = p.priceIncludesIva;
        e.ivaRate = p.ivaRate;
        e.stock = p.stock;
        e.costCents = p.costCents;
        e.description = p.description;
        e.photoUri = p.photoUri;
        e.createdAt = p.createdAt;
        e.isService = p.isService;
        e.category = p.category;
        e.optionsSpec = p.optionsSpec;
        e.recipeSpec = p.recipeSpec;
        e.unit = p.unit;
        e.minStock = p.minStock;
        // Conserva la identidad de sincronización.
        e.syncId = p.syncId;
        e.syncUpdatedAt = p.syncUpdatedAt;
        e.syncDirty = p.syncDirty;
        return e;
    }

    // ── FORMATO DE PRECIO ───────────────────────────────────────────────────────

    /**
     * Etiqueta clara del precio según cómo se trataron los impuestos al registrarlo:
     *  - «$12.000 + IVA 19% = $14.280» cuando el precio es la base (se recarga al vender),
     *  - «$14.280  (IVA 19% incluido)» cuando ya lo incluye,
     *  - «$12.000  · IVA 0%» cuando no hay IVA (excluido).
     */
    static String priceLabel(ProductEntity p) {
        // The checks run in order. An exempt regime comes first and wins over any rate, then a
        // zero or negative rate, then whether the stored price already includes IVA; only the last
        // case computes a total. The rate shown is p.ivaRate as stored, not passed through
        // TaxRegime.effectiveRate.
        if (TaxRegime.isIvaExempt()) {
            // Negocio Popular: se vende sin IVA.
            return Money.format(p.priceCents) + "  · sin IVA (Negocio Popular)";
        }
        if (p.ivaRate <= 0) {
            return Money.format(p.priceCents) + "  · IVA 0%";
        }
        if (p.priceIncludesIva) {
            return Money.format(p.priceCents) + "  (IVA " + p.ivaRate + "% incluido)";
        }
        long total = TaxCalculator.finalUnitPriceCents(p.priceCents, false, p.ivaRate);
        return Money.format(p.priceCents) + " + IVA " + p.ivaRate + "% = " + Money.format(total);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static String text(com.google.android.material.textfield.TextInputEditText f) {
        // Null text becomes an empty string and surrounding spaces are trimmed, so callers can
        // test isEmpty directly.
        return f.getText() != null ? f.getText().toString().trim() : "";
    }

    // ── DIÁLOGO DE EDICIÓN DE PRODUCTO ─────────────────────────────────────────
    private void showEditProductDialog() {
        // Builds the edit dialog, prefilled from the current product. On save it validates the
        // fields, writes them onto a copy of the product, lets ProductExtrasForm apply its own
        // fields, and passes the result to InventoryService.updateProduct on the database
        // executor.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_product, null);

        TextInputEditText etName        = dialogView.findViewById(R.id.etEditName);
        TextInputEditText etCode        = dialogView.findViewById(R.id.etEditCode);
        com.google.android.material.textfield.MaterialAutoCompleteTextView actvIva =
                dialogView.findViewById(R.id.actvEditIva);
        TextInputEditText etPrice       = dialogView.findViewById(R.id.etEditPrice);
        TextInputEditText etStock       = dialogView.findViewById(R.id.etEditStock);
        TextInputEditText etDescription = dialogView.findViewById(R.id.etEditDescription);
        TextInputEditText etCost        = dialogView.findViewById(R.id.etEditCost);
        TextInputEditText etStockNote   = dialogView.findViewById(R.id.etEditStockNote);
        com.google.android.material.textfield.TextInputLayout tilEditCode =
                dialogView.findViewById(R.id.tilEditCode);
        // The scanned value is written straight into the code field.
        tilEditCode.setEndIconOnClickListener(v -> BarcodeScanner.scan(this, etCode::setText));
        com.google.android.material.button.MaterialButton btnCancelEdit = dialogView.findViewById(R.id.btnCancelEdit);
        com.google.android.material.button.MaterialButton btnSaveEdit   = dialogView.findViewById(R.id.btnSaveEdit);

        etName.setText(product.name);
        etCode.setText(product.code != null ? product.code : "");

        IvaOptions.setup(this, actvIva, product.ivaRate);

        // El switch conserva el modo de IVA con el que se registró el precio.
        etPrice.setText(Money.toPlain(product.priceCents));
        SwitchCompat switchEditIva = dialogView.findViewById(R.id.switchEditIncludesIva);
        switchEditIva.setChecked(product.priceIncludesIva);
        // PriceForm reads the price field, the IVA choice and the switch, and writes into the
        // preview view.
        PriceForm priceForm = new PriceForm(etPrice, actvIva, switchEditIva,
                dialogView.findViewById(R.id.tvEditPricePreview));

        etStock.setText(String.valueOf(product.stock));
        etDescription.setText(product.description != null ? product.description : "");
        if (product.costCents > 0) {
            etCost.setText(Money.toPlain(product.costCents));
        }
        priceForm.setCostField(etCost);

        // Campos extra del producto, precargados con lo existente.
        ProductExtrasForm extras = new ProductExtrasForm(
                this, dialogView.findViewById(R.id.sectionProductExtras), userEmail,
                dialogView.findViewById(R.id.tilEditStock),
                dialogView.findViewById(R.id.tilEditStockNote));
        // The extras form gets the stock fields so it can adapt them to the product type, and fill
        // loads its current values.
        extras.fill(product);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            alertDialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        btnCancelEdit.setOnClickListener(v -> alertDialog.dismiss());

        btnSaveEdit.setOnClickListener(v -> {
            String name        = text(etName);
            String code        = text(etCode);
            String priceStr    = text(etPrice);
            String stockStr    = text(etStock);
            String description = text(etDescription);

            // Los servicios nunca llevan stock: se fuerza 0.
            if (extras.isService()) stockStr = "0";

            // The required-field check runs after the service override, so a service never fails
            // on an empty stock field.
            if (name.isEmpty() || priceStr.isEmpty() || stockStr.isEmpty()) {
                Toast.makeText(this, "Los campos de nombre, precio y stock son obligatorios.", Toast.LENGTH_SHORT).show();
                return;
            }

            String priceError = PriceForm.priceError(priceStr);
            if (priceError != null) {
                etPrice.setError(priceError);
                return;
            }

            long priceCents;
            int stock;
            try {
                priceCents = Money.parseToCents(priceStr);
                stock      = Integer.parseInt(stockStr);
                // Negative stock is rejected through the same catch as an unparsable number.
                if (stock < 0) throw new NumberFormatException();
            } catch (NumberFormatException | ArithmeticException e) {
                Toast.makeText(this, "Valores numéricos no válidos.", Toast.LENGTH_SHORT).show();
                return;
            }

            String costStr = text(etCost);
            long costCents = 0;
            // Cost is optional; an empty field stores 0, which the detail view shows as cost not
            // registered.
            if (!costStr.isEmpty()) {
                String costError = PriceForm.priceError(costStr);
                if (costError != null) {
                    etCost.setError(costError);
                    return;
                }
                costCents = Money.parseToCents(costStr);
            }

            // Edits go onto a copy, so if validation below or the database write fails, the
            // displayed product is unchanged.
            ProductEntity updated = copyOf(product);
            updated.name        = name;
            updated.code        = code.isEmpty() ? null : code;
            updated.ivaRate     = IvaOptions.rateFrom(actvIva);
            updated.priceCents  = priceCents;
            updated.priceIncludesIva = priceForm.includesIva();
            updated.stock       = stock;
            updated.costCents   = costCents;
            updated.description = description.isEmpty() ? null : description;
            // Aplica los campos extra; devuelve un mensaje si algo no es válido.
            String extrasError = extras.applyTo(updated);
            if (extrasError != null) {
                Toast.makeText(this, extrasError, Toast.LENGTH_SHORT).show();
                return;
            }
            // The stock note is passed as the reason for the change, with a default text when it
            // is left blank.
            String stockNote = text(etStockNote);

            btnSaveEdit.setEnabled(false);
            AppExecutors.db(() -> {
                try {
                    // Only InventoryException is caught here; it re-enables Save and shows the
                    // service's message.
                    InventoryService.updateProduct(getApplicationContext(), updated,
                            stockNote.isEmpty() ? "Edición del producto" : stockNote);
                } catch (InventoryService.InventoryException e) {
                    AppExecutors.main(() -> {
                        btnSaveEdit.setEnabled(true);
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                AppExecutors.main(() -> {
                    // Si el producto estaba en el carrito, guarda copias viejas de sus datos.
                    // Se descarta para que todo se recalcule limpio.
                    if (CartManager.quantityInCart(updated.id) > 0) {
                        CartManager.removeProduct(updated.id);
                        Toast.makeText(this,
                                "Producto actualizado. Vuelve a agregarlo al carrito con los datos nuevos.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "Producto actualizado correctamente", Toast.LENGTH_SHORT).show();
                    }
                    // The quantity resets to 1, and the next emission renders it and clamps it
                    // again.
                    selectedQuantity = 1;
                    alertDialog.dismiss();
                });
            });
        });

        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            // The width is 92% of the screen, set once the dialog is shown; on a 1080-pixel
            // display that is 993 pixels after the cast drops the fraction.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
            alertDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
