/*
 * Carries out the product grid's two actions for one activity and account email. A stock change is
 * sent to InventoryService on the database executor with a fixed reason, and a failure shows a
 * toast on the main thread. A delete asks for confirmation, removes the row in the background,
 * then removes the product from CartManager and confirms on the main thread.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.widget.Toast;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Acciones compartidas de la grilla de productos (ajuste rápido de stock, eliminación).
 */
public final class ProductActions implements ProductAdapter.OnProductActionListener {

    private final Activity activity;
    private final String userEmail;

    public ProductActions(Activity activity, String userEmail) {
        this.activity = activity;
        this.userEmail = userEmail;
    }

    @Override
    public void onStockChanged(ProductEntity product, int newStock) {
        // Toda la operación corre fuera del hilo principal.
        long productId = product.id;
        AppExecutors.db(() -> {
            try {
                InventoryService.setStock(activity.getApplicationContext(), userEmail,
                        productId, newStock, "Ajuste rápido (+/−)");
            } catch (RuntimeException e) {
                AppExecutors.main(() -> Toast.makeText(activity,
                        "No se pudo ajustar el stock", Toast.LENGTH_SHORT).show());
            }
        });
    }

    @Override
    public void onDeleteProduct(ProductEntity product) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Eliminar Producto")
                .setMessage("¿Eliminar \"" + product.name + "\" del inventario? Esta acción no se puede deshacer.")
                .setPositiveButton("Eliminar", (d, w) -> AppExecutors.db(() -> {
                    // The cart is updated only after the row is gone, and on the main thread.
                    AppDatabase.getDatabase(activity).productDao().deleteProduct(product);
                    AppExecutors.main(() -> {
                        CartManager.removeProduct(product.id);
                        Toast.makeText(activity, "Producto eliminado", Toast.LENGTH_SHORT).show();
                    });
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
