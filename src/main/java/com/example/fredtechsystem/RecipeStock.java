package com.example.fredtechsystem;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.Recipe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Explosión de recetas: descuenta (y repone) los insumos de cada plato vendido.
 *
 * Los ingredientes se resuelven por {@code syncId}, nunca por {@code id}.
 * El stock se descuenta con {@code forceDecrement}.
 */
public final class RecipeStock {

    private RecipeStock() {
    }

    /** Descuenta los ingredientes de {@code quantity} platos de {@code recipeSpec}. */
    public static void consumeRecipe(AppDatabase db, String email, String dishName,
                                     String recipeSpec, int quantity, String note, Long invoiceId) {
        // Zero or negative plates do nothing.
        if (quantity <= 0) return;
        for (Recipe.Line line : Recipe.parse(recipeSpec)) {
            ProductEntity ingredient = db.productDao().getProductBySyncId(email, line.ingredientSyncId);
            // A missing ingredient is skipped, and so is a service. The other lines are still
            // deducted.
            if (ingredient == null || ingredient.isService) continue; // servicios no tienen stock
            // The product is computed in long and then capped. Example: 1,000,000 × 5,000 =
            // 5,000,000,000, which becomes 2,147,483,647.
            int total = (int) Math.min(Integer.MAX_VALUE, (long) line.quantity * quantity);
            db.productDao().forceDecrement(ingredient.id, email, total);
            // Stock is re-read after the update so the log records the resulting level. A null
            // read is logged as 0.
            Integer stock = db.productDao().getStock(ingredient.id, email);
            InventoryService.log(db, email, ingredient.id, ingredient.name,
                    2, -total,
                    stock != null ? stock : 0, 0L,
                    "Receta: " + quantity + " × " + dishName + (note != null ? " · " + note : ""),
                    invoiceId);
        }
    }

    /** Repone los ingredientes de {@code quantity} platos de {@code recipeSpec}. */
    public static void restoreRecipe(AppDatabase db, String email, String dishName,
                                     String recipeSpec, int quantity, int reason,
                                     String note, Long invoiceId) {
        if (quantity <= 0) return;
        for (Recipe.Line line : Recipe.parse(recipeSpec)) {
            ProductEntity ingredient = db.productDao().getProductBySyncId(email, line.ingredientSyncId);
            // Same skipping rules as consumeRecipe.
            if (ingredient == null || ingredient.isService) continue;
            int total = (int) Math.min(Integer.MAX_VALUE, (long) line.quantity * quantity);
            db.productDao().incrementStock(ingredient.id, email, total);
            Integer stock = db.productDao().getStock(ingredient.id, email);
            InventoryService.log(db, email, ingredient.id, ingredient.name, reason, total,
                    stock != null ? stock : 0, 0L,
                    "Receta: " + quantity + " × " + dishName + (note != null ? " · " + note : ""),
                    invoiceId);
        }
    }

    /**
     * Descuenta un producto cualquiera: su stock propio (si lleva inventario) más
     * la explosión de su receta (aunque el padre no tenga stock — una hamburguesa
     * "al aire" consume sus ingredientes).
     */
    public static void consumeProduct(AppDatabase db, String email, long productId, String productSyncId,
                                      String name, int quantity, String note, Long invoiceId) {
        // Looks up by id first. The syncId is used when the id is not positive or the row is not
        // found.
        ProductEntity product = productId > 0 ? db.productDao().getProductById(productId, email) : null;
        if (product == null && productSyncId != null) {
            product = db.productDao().getProductBySyncId(email, productSyncId);
        }
        if (product == null || quantity <= 0) return;

        // The product's own stock is skipped for a service, but its recipe is still consumed
        // below.
        if (!product.isService) {
            db.productDao().forceDecrement(product.id, email, quantity);
            Integer stock = db.productDao().getStock(product.id, email);
            InventoryService.log(db, email, product.id, product.name,
                    2, -quantity,
                    stock != null ? stock : 0, 0L, note, invoiceId);
        }
        consumeRecipe(db, email, name != null ? name : product.name, product.recipeSpec,
                quantity, note, invoiceId);
    }

    /** Costo de materia prima de un plato según el costo de sus ingredientes. */
    public static long recipeCost(AppDatabase db, String email, String recipeSpec) {
        // Lines whose ingredient cannot be found get no pricing entry but are still passed to
        // Recipe.cost.
        List<Recipe.Line> lines = Recipe.parse(recipeSpec);
        Map<String, long[]> pricing = new HashMap<>();
        for (Recipe.Line line : lines) {
            ProductEntity ingredient = db.productDao().getProductBySyncId(email, line.ingredientSyncId);
            if (ingredient != null) {
                pricing.put(line.ingredientSyncId,
                        new long[]{ingredient.costCents, Recipe.costDivisor(ingredient.unit)});
            }
        }
        return Recipe.cost(lines, pricing);
    }

    /** Devuelve al stock un producto (y su receta). */
    public static void returnProduct(AppDatabase db, String email, long productId, String name,
                                     int quantity, int reason, String note, Long invoiceId) {
        // Looks up by id only, with no syncId fallback.
        ProductEntity product = db.productDao().getProductById(productId, email);
        if (product == null || quantity <= 0) return;

        if (!product.isService) {
            long updated = db.productDao().incrementStock(productId, email, quantity);
            // The return is logged only when the update reports a row changed.
            if (updated > 0) {
                Integer stock = db.productDao().getStock(productId, email);
                InventoryService.log(db, email, productId, name != null ? name : product.name,
                        reason, quantity, stock != null ? stock : 0, 0L, note, invoiceId);
            }
        }
        // Recipe ingredients are restored even for a service, and even when the product's own
        // update changed nothing.
        restoreRecipe(db, email, name != null ? name : product.name, product.recipeSpec,
                quantity, reason, note, invoiceId);
    }
}
