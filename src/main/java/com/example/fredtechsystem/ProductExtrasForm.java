/*
 * Manages the product-form controls beyond name and price: a service switch that hides the
 * stock-only views, category, unit and minimum stock, and, for restaurants, an options list and a
 * recipe, both kept as text specs. The constructor binds the views and wires the listeners. It
 * then loads category suggestions and stock products on the database executor and applies them on
 * the main thread. fill copies an existing product into the controls, and applyTo writes them
 * back, returning an error message or null. The options and recipe dialogs change optionsSpec and
 * recipeSpec, which renderSummaries turns into summary texts, naming recipe ingredients from the
 * loaded stockProducts.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.ProductOptions;
import com.example.fredtechsystem.restaurant.Recipe;
import com.example.fredtechsystem.restaurant.RestaurantSettings;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parte del formulario de producto compartida por alta y edición: el switch de
 * "servicio", la categoría/unidad/stock mínimo y —para restaurantes— las
 * opciones/extras y la receta (descripción de texto).
 *
 * Se crea con la {@link Activity} del formulario, se rellena con {@link #fill}
 * al editar y se lee con {@link #applyTo} al guardar. La actividad solo le dice
 * qué vistas son "de stock" (se ocultan con el switch) y el email de la sesión.
 */
public final class ProductExtrasForm {

    private final Activity activity;
    private final String userEmail;

    private final MaterialSwitch swService;
    private final MaterialAutoCompleteTextView actvCategory;
    private final TextInputEditText etUnit;
    private final TextInputEditText etMinStock;
    /**
     * Supplied by the activity; updateVisibility hides each non-null entry while the service
     * switch is on, so null entries in the varargs are tolerated.
     */
    private final View[] stockViews;
    private final View groupStockExtras;
    private final View groupRestaurant;
    private final TextView tvOptions;
    private final TextView tvRecipe;

    /** Valores con formato canónico, tal cual se guardarán. */
    private String optionsSpec;
    /**
     * Stays null for a new product until the recipe dialog saves a draft; renderSummaries and
     * editRecipe both read it through Recipe.parse.
     */
    private String recipeSpec;
    /**
     * syncId del producto que se edita (null si es nuevo): el diálogo de receta
     * no ofrece el producto como ingrediente de sí mismo.
     */
    private String ownSyncId;

    /**
     * Stock products of the session user, filled by the background load in the constructor. Until
     * that load finishes the list is empty, so recipe lines show as deleted ingredients and the
     * ingredient picker reports that there are none.
     */
    private final List<ProductEntity> stockProducts = new ArrayList<>();

    /**
     * @param stockViews todas las vistas que solo aplican a un producto con stock;
     *                   se ocultan mientras el switch "servicio" está activo.
     */
    public ProductExtrasForm(Activity activity, View root, String userEmail,
                             View... stockViews) {
        this.activity = activity;
        this.userEmail = userEmail;
        this.stockViews = stockViews;

        this.swService = root.findViewById(R.id.swProductService);
        this.actvCategory = root.findViewById(R.id.actvProductCategory);
        this.etUnit = root.findViewById(R.id.etProductUnit);
        this.etMinStock = root.findViewById(R.id.etProductMinStock);
        this.groupStockExtras = root.findViewById(R.id.groupProductStockExtras);
        this.groupRestaurant = root.findViewById(R.id.groupProductRestaurant);
        this.tvOptions = root.findViewById(R.id.tvProductOptionsSummary);
        this.tvRecipe = root.findViewById(R.id.tvProductRecipeSummary);

        MaterialButton btnOptions = root.findViewById(R.id.btnProductOptions);
        MaterialButton btnRecipe = root.findViewById(R.id.btnProductRecipe);

        // The restaurant group is shown or hidden once here; the setting is not read again while
        // the form is open.
        groupRestaurant.setVisibility(RestaurantSettings.isEnabled(activity) ? View.VISIBLE : View.GONE);

        // Toggling the switch, whether by the user or by setChecked in fill, re-runs
        // updateVisibility.
        swService.setOnCheckedChangeListener((buttonView, isChecked) -> updateVisibility());
        btnOptions.setOnClickListener(v -> editOptions());
        btnRecipe.setOnClickListener(v -> editRecipe());
        updateVisibility();
        // Renders immediately with the current specs; the async load below and fill both repaint
        // the summaries later.
        renderSummaries();

        // Sugerencias para el desplegable de categoría + productos para la receta.
        Context app = activity.getApplicationContext();
        // The queries run on the database executor, and the results are applied on the main
        // thread.
        AppExecutors.db(() -> {
            AppDatabase db = AppDatabase.getDatabase(app);
            List<String> categories = db.productDao().getCategories(userEmail);
            List<ProductEntity> products = db.productDao().getStockProducts(userEmail);
            AppExecutors.main(() -> {
                // Drops the results if the activity finished while the queries ran, so no views of
                // a closed screen are touched.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                actvCategory.setSimpleItems(categories.toArray(new String[0]));
                stockProducts.clear();
                stockProducts.addAll(products);
                // Repaints because recipe summaries drawn before the load could not resolve
                // ingredient names or costs.
                renderSummaries();
            });
        });
    }

    /** Carga en el formulario los valores del producto que se edita. */
    public void fill(ProductEntity product) {
        swService.setChecked(product.isService);
        actvCategory.setText(product.category != null ? product.category : "", false);
        etUnit.setText(product.unit != null ? product.unit : "");
        // A minimum stock of zero or less shows as an empty field, and applyTo turns an empty
        // field back into 0.
        etMinStock.setText(product.minStock > 0 ? String.valueOf(product.minStock) : "");
        optionsSpec = product.optionsSpec;
        recipeSpec = product.recipeSpec;
        // Remembered so that pickIngredient can keep this product out of its own recipe.
        ownSyncId = product.syncId;
        updateVisibility();
        renderSummaries();
    }

    public boolean isService() {
        return swService.isChecked();
    }

    /**
     * Vuelca los campos del formulario al producto. Devuelve null si todo es
     * válido, o un mensaje de error (y marca el campo) si no.
     */
    public String applyTo(ProductEntity product) {
        product.isService = swService.isChecked();
        String category = actvCategory.getText() != null ? actvCategory.getText().toString().trim() : "";
        // A blank category is stored as null rather than an empty string.
        product.category = category.isEmpty() ? null : category;

        String unit = text(etUnit);
        // Services never keep a unit: with the switch on, a typed unit such as "kg" is saved as
        // null.
        product.unit = (product.isService || unit.isEmpty()) ? null : unit;

        String minStockText = text(etMinStock);
        if (product.isService || minStockText.isEmpty()) {
            product.minStock = 0;
        } else {
            try {
                product.minStock = Integer.parseInt(minStockText);
                // Negative numbers reuse the parse-failure path, so "-3" and "abc" both mark the
                // field and return the same message. On that early return, product already holds
                // the new isService, category and unit values but not the specs.
                if (product.minStock < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                etMinStock.setError("Cantidad no válida");
                return "Revisa el stock mínimo.";
            }
        }

        // The specs are copied as last set by fill or by a dialog; they are not checked again
        // here, because the options dialog stores only validated, re-formatted text.
        product.optionsSpec = optionsSpec;
        product.recipeSpec = recipeSpec;

        if (product.isService) {
            // Un servicio no lleva inventario.
            product.stock = 0;
        }
        return null;
    }

    // ---- UI --------------------------------------------------------------

    private void updateVisibility() {
        boolean service = swService.isChecked();
        for (View view : stockViews) {
            if (view != null) view.setVisibility(service ? View.GONE : View.VISIBLE);
        }
        groupStockExtras.setVisibility(service ? View.GONE : View.VISIBLE);
    }

    private void renderSummaries() {
        List<ProductOptions.Option> options = ProductOptions.parse(optionsSpec);
        // Picks singular or plural: one option gives "1 opción: Arroz", three give "3 opciones: "
        // followed by the joined names.
        tvOptions.setText(options.isEmpty()
                ? "Sin opciones. Ej.: arroz, maduro, huevo frito +$0,75"
                : options.size() + (options.size() == 1 ? " opción: " : " opciones: ")
                + summary(options));

        List<Recipe.Line> lines = Recipe.parse(recipeSpec);
        if (lines.isEmpty()) {
            tvRecipe.setText("Sin receta. Opcional: al vender descuenta los ingredientes del inventario.");
        } else {
            // The lookup is rebuilt on each render from the current stockProducts, so it reflects
            // the latest load.
            Map<String, ProductEntity> bySync = bySyncId();
            StringBuilder sb = new StringBuilder();
            // Maps each resolved ingredient syncId to {costCents, Recipe.costDivisor(unit)}.
            // Ingredients that are not found get no entry, and Recipe.cost receives only the
            // entries that were found.
            Map<String, long[]> pricing = new HashMap<>();
            for (Recipe.Line line : lines) {
                ProductEntity ingredient = bySync.get(line.ingredientSyncId);
                if (sb.length() > 0) sb.append(" · ");
                sb.append(ingredient != null ? ingredient.name : "(ingrediente borrado)")
                        .append(' ').append(line.quantity)
                        .append(ingredient != null && ingredient.unit != null ? " " + ingredient.unit : "");
                if (ingredient != null) {
                    pricing.put(line.ingredientSyncId,
                            new long[]{ingredient.costCents, Recipe.costDivisor(ingredient.unit)});
                }
            }
            long cost = Recipe.cost(lines, pricing);
            // A cost of zero or less adds no cost line; the summary then lists only the
            // ingredients.
            if (cost > 0) sb.append("\nCosto aproximado por plato: ").append(Money.format(cost));
            tvRecipe.setText(sb.toString());
        }
    }

    /**
     * Joins option names with ", ". For options whose isExtra is true it appends " +" and
     * Money.format of priceCents, giving for example "Arroz, Maduro, Huevo frito +" followed by
     * the formatted price.
     */
    private static String summary(List<ProductOptions.Option> options) {
        StringBuilder sb = new StringBuilder();
        for (ProductOptions.Option option : options) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(option.name);
            if (option.isExtra()) sb.append(" +").append(Money.format(option.priceCents));
        }
        return sb.toString();
    }

    /**
     * Products without a syncId are skipped. If two products share a syncId, the later one in
     * stockProducts wins.
     */
    private Map<String, ProductEntity> bySyncId() {
        Map<String, ProductEntity> map = new HashMap<>();
        for (ProductEntity product : stockProducts) {
            if (product.syncId != null) map.put(product.syncId, product);
        }
        return map;
    }

    // ---- Diálogo de opciones (texto, una por línea) ----------------------

    private void editOptions() {
        // The dialog is built in code: a hint showing the one-per-line format, with prices after
        // "|", and a multi-line editor prefilled with the current spec.
        int pad = dp(20);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, dp(8), pad, 0);

        TextView hint = new TextView(activity);
        hint.setText("Una opción por línea. Si cuesta más, pon el precio después de una barra |\n\n"
                + "Arroz\nMaduro\nHuevo frito | 0.75");
        hint.setTextSize(13);
        box.addView(hint);

        EditText et = new EditText(activity);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(5);
        et.setGravity(Gravity.TOP | Gravity.START);
        et.setText(optionsSpec == null ? "" : optionsSpec);
        // -1 and -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT.
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Acompañantes y extras")
                .setView(box)
                .setPositiveButton("Listo", null)
                .setNegativeButton("Cancelar", null)
                .create();
        // The positive button gets its own listener after show, replacing the builder's
        // auto-dismissing one. An invalid input therefore keeps the dialog open with the error set
        // on the field.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String input = et.getText().toString();
                    String error = ProductOptions.validate(input);
                    if (error != null) {
                        et.setError(error);
                        return;
                    }
                    // Se guarda el formato canónico (legible y estable).
                    optionsSpec = ProductOptions.format(ProductOptions.parse(input));
                    renderSummaries();
                    dialog.dismiss();
                }));
        dialog.show();
    }

    // ---- Diálogo de receta (editor con borrador) -------------------------

    private void editRecipe() {
        // Edits a copy of the parsed recipe. recipeSpec changes only when "Guardar receta" is
        // pressed, so Cancel or dismissing the dialog discards the draft.
        List<Recipe.Line> draft = new ArrayList<>(Recipe.parse(recipeSpec));

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Receta")
                .setView(box)
                .setPositiveButton("Guardar receta", (d, w) -> {
                    recipeSpec = Recipe.format(draft);
                    renderSummaries();
                })
                .setNeutralButton("+ Ingrediente", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // Refresca la lista del diálogo (cada tap borra una línea del borrador).
        final Runnable[] refresh = new Runnable[1];
        // Holding the Runnable in a one-element array lets the row click listeners it creates call
        // it again; a local lambda cannot refer to itself while it is being initialized.
        refresh[0] = () -> {
            box.removeAllViews();
            TextView hint = new TextView(activity);
            hint.setText(draft.isEmpty()
                    ? "Agrega los ingredientes y cuánto lleva cada plato (en la unidad del ingrediente: g, ml, u)."
                    : "Toca un ingrediente para quitarlo.");
            hint.setTextSize(13);
            box.addView(hint);
            Map<String, ProductEntity> bySync = bySyncId();
            for (Recipe.Line line : new ArrayList<>(draft)) {
                ProductEntity ingredient = bySync.get(line.ingredientSyncId);
                TextView tv = new TextView(activity);
                tv.setText("•  " + (ingredient != null ? ingredient.name : "(ingrediente borrado)")
                        + " — " + line.quantity
                        + (ingredient != null && ingredient.unit != null ? " " + ingredient.unit : ""));
                tv.setTextSize(15);
                tv.setPadding(0, dp(10), 0, dp(10));
                tv.setOnClickListener(v -> {
                    // List.remove(Object) drops the first element equal to this captured line, and
                    // the rebuild then redraws the remaining rows.
                    draft.remove(line);
                    refresh[0].run();
                });
                box.addView(tv);
            }
        };
        // Builds the initial rows before the dialog is shown.
        refresh[0].run();

        // Agregar ingrediente sin cerrar el diálogo principal.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> pickIngredient(draft, refresh[0])));
        // The neutral button's listener is replaced once the dialog shows, so "+ Ingrediente"
        // opens the picker without closing the recipe dialog. The picker and the quantity dialog
        // append to draft and then call refresh.
        dialog.show();
    }

    private void pickIngredient(List<Recipe.Line> draft, Runnable refresh) {
        // Leaves out products without a syncId and the product being edited. For a new product
        // ownSyncId is null and equals(null) is false, so only the syncId check applies.
        List<ProductEntity> eligible = new ArrayList<>();
        for (ProductEntity product : stockProducts) {
            // No se ofrece el producto que se está editando como ingrediente de
            // sí mismo ni productos sin identidad sincronizable.
            if (product.syncId == null || product.syncId.equals(ownSyncId)) continue;
            eligible.add(product);
        }
        if (eligible.isEmpty()) {
            Toast.makeText(activity,
                    "Primero crea los ingredientes como productos con stock (ej.: \"Pollo\" con unidad g).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[eligible.size()];
        // Labels add the unit in parentheses when there is one, for example "Pollo (g)". Index i
        // of names matches eligible.get(i), which the item click relies on.
        for (int i = 0; i < names.length; i++) {
            ProductEntity product = eligible.get(i);
            names[i] = product.name + (product.unit != null ? " (" + product.unit + ")" : "");
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Ingrediente")
                .setItems(names, (d, which) -> askQuantity(eligible.get(which), draft, refresh))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void askQuantity(ProductEntity ingredient, List<Recipe.Line> draft, Runnable refresh) {
        EditText qty = new EditText(activity);
        // A number input without the decimal flag accepts only whole numbers, so quantities are
        // whole units of the ingredient.
        qty.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        qty.setHint("Cantidad por plato" + (ingredient.unit != null ? " (" + ingredient.unit + ")" : ""));
        LinearLayout box = new LinearLayout(activity);
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(qty, new LinearLayout.LayoutParams(-1, -2));

        new MaterialAlertDialogBuilder(activity)
                .setTitle(ingredient.name)
                .setView(box)
                .setPositiveButton("Agregar", (d, w) -> {
                    // Empty or unparsable text becomes 0, which the range check below rejects.
                    int quantity;
                    try {
                        quantity = Integer.parseInt(qty.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        quantity = 0;
                    }
                    // Accepts 1 to 1,000,000. Inputs such as "0" or "2000000" show a toast and add
                    // no line, while the builder's button still closes this quantity dialog.
                    if (quantity <= 0 || quantity > 1000000) {
                        Toast.makeText(activity, "Cantidad no válida", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Lines store the ingredient's syncId, not its row id. Lines are not merged,
                    // so picking the same ingredient twice adds two lines.
                    draft.add(new Recipe.Line(ingredient.syncId, quantity));
                    refresh.run();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private static String text(TextInputEditText field) {
        // Returns the trimmed text, or an empty string when the field's text is null.
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private int dp(int value) {
        // Converts dp to pixels by the display density, rounding; for example, 20 at density 2.0
        // gives 40.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
