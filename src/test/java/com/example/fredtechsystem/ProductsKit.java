package com.example.fredtechsystem;

import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;

import java.util.List;

/** Shared by the products, stock and customer screen tests: the account and its seeded products. */
final class ProductsKit {

    static final String EMAIL = "dueno@tienda.ec";

    private ProductsKit() {}

    /** A product saved the way AddProductActivity saves it. */
    static ProductEntity product(String name, long priceCents, int stock) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        p.priceCents = priceCents;
        p.stock = stock;
        p.photoUri = "";
        p.createdAt = System.currentTimeMillis();
        p.id = TestSupport.bg(() -> InventoryService.createProduct(app(), p));
        return stored(p.id);
    }

    /** Writes the changed fields of {@code p} as the edit dialog does. */
    static void update(ProductEntity p) throws Exception {
        TestSupport.bg(() -> { InventoryService.updateProduct(app(), p, null); return null; });
    }

    static ProductEntity stored(long id) throws Exception {
        return TestSupport.bg(() -> db().productDao().getProductById(id, EMAIL));
    }

    static List<StockMovementEntity> moves(long productId, int count) {
        return TestSupport.await(db().stockMovementDao().getByProduct(EMAIL, productId), l -> l.size() == count);
    }
}
