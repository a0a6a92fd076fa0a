/*
 * Shows a dialog that lists the user's products and adds tapped dishes straight to the order
 * identified by orderSyncId. show() builds the views, wires the search box and opens the dialog.
 * It then loads the products on the database executor and, back on the main thread, builds the
 * category chips and runs filter(). filter() rebuilds the shown list, which is the only list the
 * adapter reads. A pick goes through onPick, either straight to add() or through the options
 * dialog, and add() writes the item off the main thread and then updates the running counter.
 */
package com.example.fredtechsystem.restaurant;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Picker rápido de platos desde el menú: cada toque agrega un plato a la
 * comanda. Con opciones configuradas o con pulsación larga abre un diálogo
 * con opciones, cantidad y nota.
 */
final class MenuPicker {

    private final Activity activity;
    private final String userEmail;
    private final String orderSyncId;

    /**
     * Holds every product loaded for userEmail; shown is the subset kept by the current category
     * and query, rebuilt in place by filter().
     */
    private final List<ProductEntity> all = new ArrayList<>();
    private final List<ProductEntity> shown = new ArrayList<>();
    private Adapter adapter;
    private String category;
    private String query = "";
    /**
     * Units added since this picker was created, summed over every successful add; shown in
     * tvAdded.
     */
    private int added;
    private TextView tvAdded;

    MenuPicker(Activity activity, String userEmail, String orderSyncId) {
        this.activity = activity;
        this.userEmail = userEmail;
        this.orderSyncId = orderSyncId;
    }

    void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_menu_picker, null);
        TextInputEditText etSearch = view.findViewById(R.id.etMenuSearch);
        ChipGroup chips = view.findViewById(R.id.chipsMenuCategories);
        RecyclerView rv = view.findViewById(R.id.rvMenuProducts);
        tvAdded = view.findViewById(R.id.tvMenuAdded);

        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new Adapter();
        rv.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Locale.ROOT keeps lowercasing independent of the device language, so matching
                // against names and codes behaves the same everywhere.
                query = s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
                filter();
            }
        });

        // The positive button has no listener and only dismisses; items are already written on
        // each pick, not when "Listo" is pressed.
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Agregar al pedido")
                .setView(view)
                .setPositiveButton("Listo", null)
                .show();

        // The dialog is already visible with an empty list while this query runs, so rows and
        // chips appear once it finishes.
        AppExecutors.db(() -> {
            List<ProductEntity> products = AppDatabase.getDatabase(activity.getApplicationContext())
                    .productDao().getProductsByUserSync(userEmail);
            AppExecutors.main(() -> {
                // Skips touching views if the activity closed while the query ran.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                all.clear();
                all.addAll(products);
                buildChips(chips);
                filter();
            });
        });
    }

    private void buildChips(ChipGroup chips) {
        chips.removeAllViews();
        List<String> categories = new ArrayList<>();
        boolean hasUncategorized = false;
        for (ProductEntity p : all) {
            String c = p.category == null ? "" : p.category.trim();
            if (c.isEmpty()) hasUncategorized = true;
            else if (!categories.contains(c)) categories.add(c);
        }
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);
        addChip(chips, "Todo", null, true);
        for (String c : categories) addChip(chips, c, c, false);
        if (hasUncategorized && !categories.isEmpty()) addChip(chips, "Otros", "", false);
    }

    private void addChip(ChipGroup chips, String text, String value, boolean checked) {
        Chip chip = new Chip(activity, null, com.google.android.material.R.attr.chipStyle);
        chip.setText(text);
        chip.setCheckable(true);
        chip.setChecked(checked);
        chip.setCheckedIconVisible(false);
        chip.setOnCheckedChangeListener((button, isChecked) -> {
            // Unchecking is ignored so that only the chip becoming checked changes the filter.
            if (!isChecked) return;
            category = value;
            filter();
        });
        chips.addView(chip);
    }

    private void filter() {
        shown.clear();
        for (ProductEntity p : all) {
            String cat = p.category == null ? "" : p.category.trim();
            // Example: with category "" a product whose category is null becomes cat "" and
            // passes, while one with "Bebidas" is skipped.
            if (category != null && !category.equalsIgnoreCase(cat)) continue;
            // A product passes the search if the query is a substring of its lowercased name or,
            // when present, its lowercased code.
            if (!query.isEmpty()
                    && !p.name.toLowerCase(Locale.ROOT).contains(query)
                    && (p.code == null || !p.code.toLowerCase(Locale.ROOT).contains(query))) continue;
            shown.add(p);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void onPick(ProductEntity product, boolean longPress) {
        List<ProductOptions.Option> options = ProductOptions.parse(product.optionsSpec);
        // Example: tapping a product with no options adds one unit with null options and a null
        // note, with no dialog. A long press always opens the dialog, even with no options, so
        // quantity and note can be set.
        if (options.isEmpty() && !longPress) {
            add(product, 1, null, null);
            return;
        }
        showOptions(product, options);
    }

    private void showOptions(ProductEntity product, List<ProductOptions.Option> options) {
        int pad = RestaurantUi.dp(activity, 20);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, RestaurantUi.dp(activity, 6), pad, 0);

        List<MaterialCheckBox> checkBoxes = new ArrayList<>();
        for (ProductOptions.Option opt : options) {
            MaterialCheckBox cb = new MaterialCheckBox(activity);
            // Extras show their added price next to the name; other options show the name only.
            cb.setText(opt.isExtra() ? opt.name + "  (+" + Money.format(opt.priceCents) + ")" : opt.name);
            body.addView(cb);
            checkBoxes.add(cb);
        }

        // Cantidad.
        LinearLayout qtyRow = new LinearLayout(activity);
        qtyRow.setOrientation(LinearLayout.HORIZONTAL);
        qtyRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView qtyLabel = new TextView(activity);
        qtyLabel.setText("Cantidad");
        qtyLabel.setTextSize(15f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        qtyRow.addView(qtyLabel, lp);
        com.google.android.material.button.MaterialButton minus =
                new com.google.android.material.button.MaterialButton(activity);
        minus.setText("−");
        TextView qtyValue = new TextView(activity);
        qtyValue.setText("1");
        qtyValue.setTextSize(18f);
        qtyValue.setPadding(pad / 2, 0, pad / 2, 0);
        com.google.android.material.button.MaterialButton plus =
                new com.google.android.material.button.MaterialButton(activity);
        plus.setText("+");
        // A one-element array lets the click lambdas change the count; the buttons keep it between
        // 1 and 99.
        int[] qty = {1};
        minus.setOnClickListener(v -> { if (qty[0] > 1) { qty[0]--; qtyValue.setText(String.valueOf(qty[0])); } });
        plus.setOnClickListener(v -> { if (qty[0] < 99) { qty[0]++; qtyValue.setText(String.valueOf(qty[0])); } });
        qtyRow.addView(minus);
        qtyRow.addView(qtyValue);
        qtyRow.addView(plus);
        body.addView(qtyRow);

        // Nota libre para cocina.
        EditText note = new EditText(activity);
        note.setHint("Nota para cocina (ej.: sin cebolla)");
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.addView(note);

        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(body);

        new MaterialAlertDialogBuilder(activity)
                .setTitle(product.name + " · " + Money.format(finalPrice(product.priceCents, product)))
                .setView(scroll)
                .setPositiveButton("Agregar", (d, w) -> {
                    // Checkboxes were created in the same order as options, so index i pairs each
                    // box with its option.
                    List<ProductOptions.Option> chosen = new ArrayList<>();
                    for (int i = 0; i < checkBoxes.size(); i++) {
                        if (checkBoxes.get(i).isChecked()) chosen.add(options.get(i));
                    }
                    // The note is passed as typed, possibly an empty string, whereas the quick-add
                    // path passes null.
                    add(product, qty[0], chosen, note.getText().toString());
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void add(ProductEntity product, int quantity, List<ProductOptions.Option> options, String note) {
        // RestaurantService.addItem runs on the database executor; only the counter and label
        // updates go back to the main thread.
        AppExecutors.db(() -> {
            try {
                RestaurantService.addItem(activity.getApplicationContext(), userEmail,
                        orderSyncId, product, quantity, options, note);
                AppExecutors.main(() -> {
                    // Example: adding 2 and then 1 of a dish leaves added at 3, and the label
                    // reads "✓ 1 × name agregado (3 platos en esta vez)".
                    added += quantity;
                    if (tvAdded != null) {
                        tvAdded.setText("✓ " + quantity + " × " + product.name
                                + " agregado (" + added + (added == 1 ? " plato" : " platos")
                                + " en esta vez)");
                    }
                });
            } catch (RuntimeException e) {
                // A RuntimeException from addItem is shown as a toast with its message, and the
                // counter stays unchanged.
                AppExecutors.main(() ->
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Passes the stored price, whether it already includes IVA and the effective rate from
     * TaxRegime to TaxCalculator, so rows and the dialog title show the same unit price.
     */
    private static long finalPrice(long priceCents, ProductEntity p) {
        return TaxCalculator.finalUnitPriceCents(priceCents, p.priceIncludesIva,
                TaxRegime.effectiveRate(p.ivaRate));
    }

    private final class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_menu_product, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            ProductEntity p = shown.get(position);
            h.name.setText(p.name);

            String sub;
            // Services show their category, or "Plato" when it is missing. Stocked items show the
            // remaining stock with its unit, or "Agotado en inventario" at zero or below. Stock
            // does not block picking here.
            if (p.isService) {
                sub = (p.category == null || p.category.isEmpty()) ? "Plato" : p.category;
            } else {
                sub = p.stock > 0
                        ? "Quedan " + p.stock + (p.unit != null ? " " + p.unit : "")
                        : "Agotado en inventario";
            }
            // The options spec is parsed again on every bind just to decide whether to append this
            // hint.
            if (!ProductOptions.parse(p.optionsSpec).isEmpty()) sub += " · con opciones";
            h.info.setText(sub);

            h.price.setText(Money.format(finalPrice(p.priceCents, p)));
            // Listeners are set on every bind so a recycled holder always picks the product now at
            // its position.
            h.itemView.setOnClickListener(v -> onPick(p, false));
            h.itemView.setOnLongClickListener(v -> {
                onPick(p, true);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        /**
         * Caches the name, info and price views of one row so binding avoids repeated lookups.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView name, info, price;

            VH(@NonNull View v) {
                super(v);
                name = v.findViewById(R.id.tvMenuName);
                info = v.findViewById(R.id.tvMenuInfo);
                price = v.findViewById(R.id.tvMenuPrice);
            }
        }
    }
}
