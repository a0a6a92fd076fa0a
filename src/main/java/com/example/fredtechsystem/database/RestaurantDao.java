package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;

import java.util.List;

/** Operaciones locales de restaurante: pedidos, renglones y agregaciones de reportes. */
public interface RestaurantDao {

    // ── Pedidos ──────────────────────────────────────────────────────────────

    LiveData<List<RestaurantOrderEntity>> observeOpenOrders(String user);

    /**
     * Takes user before syncId, like the other order lookups in this interface.
     */
    RestaurantOrderEntity getOrder(String user, String syncId);

    LiveData<RestaurantOrderEntity> observeOrder(String user, String syncId);

    long insertOrder(RestaurantOrderEntity o);

    void updateOrder(RestaurantOrderEntity o);

    RestaurantOrderEntity openOrderForTable(String user, int tableNumber);

    /**
     * Takes user before id, the reverse of ProductDao.getProductById.
     */
    RestaurantOrderEntity getOrderById(String user, long id);

    /** Historial de ventas del periodo. */
    List<RestaurantOrderEntity> paidOrders(String user, long from, long to);

    /**
     * Returns long while salesCount returns int. Keep the totals long so sums of cents do not
     * overflow.
     */
    long salesTotal(String user, long from, long to);

    /** Propinas del período. */
    long tipsTotal(String user, long from, long to);

    int salesCount(String user, long from, long to);

    /** Fila de agregación para reportes: nombre, cantidad e importe. */
    public static class Row {
        /**
         * Filled by matching query column names (name, qty, amount). Renaming a field breaks that
         * mapping.
         */
        public String name; public long qty; public long amount;
    }

    /** Desempeño por mesero. */
    List<Row> byWaiter(String user, long from, long to);

    /** Cuentas abiertas. */
    List<RestaurantOrderEntity> getOpenOrders(String user);

    // ── Renglones ────────────────────────────────────────────────────────────

    List<OrderItemEntity> getItems(String user, String orderSyncId);

    /**
     * Observed version of getItems for a single order.
     */
    LiveData<List<OrderItemEntity>> observeItems(String user, String orderSyncId);

    LiveData<List<OrderItemEntity>> observeOpenItems(String user);

    long insertItem(OrderItemEntity i);

    void updateItem(OrderItemEntity i);

    /**
     * Takes user before id, like getOrderById.
     */
    OrderItemEntity getItem(String user, long id);

    /** Mueve renglones entre cuentas. */
    int moveItems(String user, String fromOrderSyncId, String toOrderSyncId);

    /** Productos más vendidos del período. */
    List<Row> topDishes(String user, long from, long to);

    /** Manda los renglones a cocina. */
    int sendToKitchen(String user, String orderSyncId, long sentAt);

    /** Cocina marca el pedido como listo para salir. */
    int markReady(String user, String orderSyncId, long readyAt);

    /** Salió a mesa. */
    int markDelivered(String user, String orderSyncId);
}
