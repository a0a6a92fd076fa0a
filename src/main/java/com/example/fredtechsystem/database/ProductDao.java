package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;

import java.util.List;

/** DAO de catálogo de productos e inventario. */
public interface ProductDao {

    /**
     * Observed version of getProductsByUserSync.
     */
    LiveData<List<ProductEntity>> getProductsByUser(String user);

    /** Versión síncrona. */
    List<ProductEntity> getProductsByUserSync(String user);

    /** Categorías en uso. */
    List<String> getCategories(String user);

    long insertProduct(ProductEntity product);

    void updateProduct(ProductEntity product);

    void deleteProduct(ProductEntity product);

    /**
     * Takes id before user, unlike the sync-id and code lookups. Both are Strings or longs that
     * are easy to swap.
     */
    ProductEntity getProductById(long id, String user);

    /** Busca un producto por su UUID remoto. */
    ProductEntity getProductBySyncId(String user, String syncId);

    /** Busca un producto por su código. */
    ProductEntity getProductByCode(String user, String code);

    /**
     * Returns a boxed Integer, so callers must handle null before unboxing.
     */
    Integer getStock(long id, String user);

    /** Devuelve los renglones afectados. */
    int decrementStock(long id, String user, int qty);

    /**
     * Returns an affected-row count like decrementStock, so 0 means no row changed.
     */
    int forceDecrement(long id, String user, int qty);

    int incrementStock(long id, String user, int qty);

    /** Ajuste de existencia absoluto. */
    void setStock(long id, String user, int stock);

    List<ProductEntity> getStockProducts(String user);

    androidx.lifecycle.LiveData<Integer> countLowStock(String user, int fallbackMin);

    List<ProductEntity> lowStock(String user, int fallbackMin);

    /** Observa un producto. */
    androidx.lifecycle.LiveData<ProductEntity> observeProduct(long id, String user);
}
