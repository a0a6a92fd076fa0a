/*
 * Shows a per-user inventory summary: once a session email is available, it lists that user's
 * products and opens the stock movements screen on request. Each time the observed product list
 * changes, the callback refills the adapter and recomputes the product count, the low-stock count
 * and the total stock value.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;

/**
 * Resumen de inventario: total de productos, stock bajo, valor y acceso a movimientos.
 */
public class InventoryActivity extends AppCompatActivity {

    /** Stock igual o menor a esto (sin minStock propio) se considera bajo. */
    public static final int LOW_STOCK_THRESHOLD = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = Session.requireEmail(this);
        // A null email ends onCreate before the layout is inflated, so no views, listeners or
        // database observers are set up.
        if (email == null) return;

        setContentView(R.layout.activity_inventory);
        ((Toolbar) findViewById(R.id.toolbarInventory)).setNavigationOnClickListener(v -> finish());

        TextView tvTotalProducts = findViewById(R.id.tvTotalProducts);
        TextView tvLowStock = findViewById(R.id.tvLowStock);
        TextView tvTotalValue = findViewById(R.id.tvTotalValue);
        TextView tvEmptyInventory = findViewById(R.id.tvEmptyInventory);

        findViewById(R.id.btnAllMovements).setOnClickListener(v ->
                startActivity(new Intent(this, StockMovementsActivity.class)));

        RecyclerView rv = findViewById(R.id.recyclerViewInventorySummary);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ProductAdapter adapter = new ProductAdapter(new ProductActions(this, email));
        rv.setAdapter(adapter);

        // The observer is tied to this activity's lifecycle and fires again on every change to the
        // user's products, so the three totals are always rebuilt from the full list.
        AppDatabase.getDatabase(this).productDao().getProductsByUser(email)
                .observe(this, products -> {
                    adapter.setProducts(products);

                    long totalValue = 0L;
                    int lowStock = 0;
                    if (products != null) {
                        for (ProductEntity p : products) {
                            // Services and non-positive stock add nothing. The value comes from
                            // the sale price, not the cost: it is the subtotal of a tax line for
                            // the whole stock at the product's effective IVA rate.
                            if (!p.isService && p.stock > 0) {
                                totalValue += TaxCalculator.line(p.priceCents, p.priceIncludesIva,
                                        TaxRegime.effectiveRate(p.ivaRate), p.stock).subtotalCents;
                            }
                            if (!p.isService) {
                                // A positive minStock replaces the default of 3. With minStock 0,
                                // stock 3 counts as low and stock 4 does not; with minStock 10,
                                // stock 7 counts as low.
                                int umbral = p.minStock > 0 ? p.minStock : LOW_STOCK_THRESHOLD;
                                if (p.stock <= umbral) lowStock++;
                            }
                        }
                    }

                    // A null list is treated like an empty one: the count shows 0 and the
                    // empty-inventory message becomes visible.
                    tvTotalProducts.setText(String.valueOf(products != null ? products.size() : 0));
                    tvLowStock.setText(String.valueOf(lowStock));
                    tvTotalValue.setText(Money.format(totalValue));

                    tvEmptyInventory.setVisibility(
                            products == null || products.isEmpty() ? View.VISIBLE : View.GONE);
                });
    }
}
