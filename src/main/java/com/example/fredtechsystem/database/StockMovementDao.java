package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;

import java.util.List;

/** DAO del kárdex. Lo más reciente primero. */
public interface StockMovementDao {

    long insert(StockMovementEntity m);

    LiveData<List<StockMovementEntity>> getByProduct(String userEmail, long productId);

    /** Los últimos 500 movimientos de todos los productos. */
    LiveData<List<StockMovementEntity>> getRecent(String userEmail);
}
