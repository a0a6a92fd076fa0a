package com.example.fredtechsystem;

import android.content.Context;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;
import com.example.fredtechsystem.restaurant.Recipe;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Operaciones de inventario que guardan producto y movimiento juntos.
 *
 * <p>Cada cambio de stock deja su {@link StockMovementEntity}; el producto y su
 * movimiento se guardan en una sola transacción de Room.
 */
public final class InventoryService {

    private InventoryService() {}

    /** Crea un producto. Si entra con stock inicial, registra un movimiento inicial. */
    public static long createProduct(Context context, ProductEntity p) {
        AppDatabase db = AppDatabase.getDatabase(context);
        // The code check, the insert and the movement share one transaction. A clash throws and
        // rolls back everything.
        return db.runInTransaction(() -> {
            checkCodeAvailable(db, p.userEmail, p.code, 0);
            long id = db.productDao().insertProduct(p);
            // A movement is written only for a nonzero initial stock. It records previous stock as
            // 0 and uses the product cost as the unit cost.
            if (p.stock != 0) {
                log(db, p.userEmail, id, p.name, 0, p.stock, p.stock, p.costCents, null, null);
            }
            return id;
        });
    }

    /**
     * Actualiza los datos de un producto.
     * Si el stock cambia, registra un movimiento de ajuste con la diferencia.
     */
    public static void updateProduct(Context context, ProductEntity p, String adjustNote) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            // Passing the product's own id lets it keep its current code.
            checkCodeAvailable(db, p.userEmail, p.code, p.id);
            // The old stock is read before the update because the delta depends on it. A null
            // means no such product exists for this user.
            Integer old = db.productDao().getStock(p.id, p.userEmail);
            if (old == null) throw new InventoryException("El producto ya no existe.");
            db.productDao().updateProduct(p);
            int delta = p.stock - old;
            if (delta != 0) {
                log(db, p.userEmail, p.id, p.name, 4, delta, p.stock, 0L, nz(adjustNote), null);
            }
        });
    }

    /** Ajuste absoluto: fija el stock a un valor. Registra la diferencia. */
    public static void setStock(Context context, String userEmail, long productId, int newStock, String note) {
        if (newStock < 0) throw new InventoryException("El stock no puede ser negativo.");
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            ProductEntity p = db.productDao().getProductById(productId, userEmail);
            if (p == null) throw new InventoryException("El producto ya no existe.");
            int delta = newStock - p.stock;
            // An unchanged stock writes nothing and logs no movement.
            if (delta == 0) return;
            db.productDao().setStock(productId, userEmail, newStock);
            log(db, userEmail, productId, p.name, 4, delta, newStock, 0L, nz(note), null);
        });
    }

    /**
     * Compra: suma stock y actualiza el costo promedio ponderado.
     * El movimiento de compra guarda el costo unitario de esa compra.
     */
    public static void registerPurchase(Context context, String userEmail, long productId,
                                        int quantity, long unitCostCents, String note) {
        if (quantity <= 0) throw new InventoryException("La cantidad debe ser mayor que cero.");
        if (unitCostCents < 0) throw new InventoryException("El costo no puede ser negativo.");
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            ProductEntity p = db.productDao().getProductById(productId, userEmail);
            if (p == null) throw new InventoryException("El producto ya no existe.");
            // addExact throws ArithmeticException on int overflow, which aborts the transaction.
            int newStock = Math.addExact(p.stock, quantity);
            // A zero unit cost leaves the average unchanged. This must run before p.stock is
            // replaced, because it weighs against the old stock.
            if (unitCostCents > 0) {
                p.costCents = weightedAverageCost(p.stock, p.costCents, quantity, unitCostCents);
            }
            p.stock = newStock;
            db.productDao().updateProduct(p);
            log(db, userEmail, productId, p.name, 1, quantity, newStock, unitCostCents, nz(note), null);
        });
    }

    /**
     * Costo promedio ponderado (HALF_UP). Sin stock o costo previos devuelve el costo de la compra.
     */
    public static long weightedAverageCost(int currentStock, long currentCostCents,
                                           int quantity, long unitCostCents) {
        // Example: 10 units at 100 plus 5 units at 130 gives (1000 + 650) / 15 = 110. With zero or
        // negative stock, or no prior cost, the purchase cost is used as is.
        if (currentStock <= 0 || currentCostCents <= 0L) return unitCostCents;
        // Widening to long keeps stock + qty from overflowing int.
        long stock = currentStock;
        long qty = quantity;
        BigDecimal currentTotal = BigDecimal.valueOf(stock).multiply(BigDecimal.valueOf(currentCostCents));
        return currentTotal.add(BigDecimal.valueOf(qty).multiply(BigDecimal.valueOf(unitCostCents)))
                .divide(BigDecimal.valueOf(stock + qty), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * Escribe un movimiento suelto; úsalo dentro de la transacción que mueve el stock.
     */
    public static void log(AppDatabase db, String userEmail, long productId, String productName,
                           int type, int delta, int stockAfter, long unitCostCents, String note,
                           Long invoiceId) {
        StockMovementEntity m = new StockMovementEntity();
        m.userEmail = userEmail;
        m.productId = productId;
        m.productName = productName == null ? "" : productName;
        m.type = type;
        m.quantityDelta = delta;
        m.stockAfter = stockAfter;
        m.unitCostCents = unitCostCents;
        m.note = note;
        m.invoiceId = invoiceId;
        m.createdAt = System.currentTimeMillis();
        m.userName = StaffSession.actorName();
        db.stockMovementDao().insert(m);
    }

    /** Falla si el código ya lo usa OTRO producto del mismo usuario. */
    private static void checkCodeAvailable(AppDatabase db, String userEmail, String code, long ownId) {
        // A blank code is never checked. Other codes are trimmed before the lookup.
        if (code == null || code.trim().isEmpty()) return;
        ProductEntity clash = db.productDao().getProductByCode(userEmail, code.trim());
        if (clash != null && clash.id != ownId) {
            throw new InventoryException("El código " + code + " ya lo usa \"" + clash.name + "\".");
        }
    }

    /**
     * Turns blank text into null and trims everything else.
     */
    private static String nz(String s) { return (s == null || s.trim().isEmpty()) ? null : s.trim(); }

    /** Costo total del stock actual a costo promedio (HALF_UP), para valor de inventario. */
    public static long costValue(ProductEntity p) {
        if (p == null || p.isService || p.stock <= 0 || p.costCents <= 0) return 0L;
        // The cost per unit is divided by the unit's divisor. With a divisor of 1, cost 250 and
        // stock 4 gives 1000.
        int costDivisor = Recipe.costDivisor(p.unit);
        return BigDecimal.valueOf(p.costCents)
                .multiply(BigDecimal.valueOf(p.stock))
                .divide(BigDecimal.valueOf(costDivisor), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** Error de uso (código duplicado, valor inválido) que la UI muestra al usuario. */
    public static class InventoryException extends RuntimeException {
        public InventoryException(String message) { super(message); }
    }
}
