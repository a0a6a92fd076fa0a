package com.example.fredtechsystem.restaurant;

import android.content.Context;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.RecipeStock;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.StaffSession;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.RestaurantDao;
import com.example.fredtechsystem.database.RestaurantOrderEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * La lógica de mesas, separada de las pantallas. La cuenta (RestaurantOrderEntity + platos) vive
 * abierta hasta que se cobra entera; el cobro pasa por SaleService y el cierre rebaja el stock
 * vía RecipeStock.
 */
public final class RestaurantService {

    /**
     * Holds static methods only.
     */
    private RestaurantService() {}

    private static RestaurantDao dao(Context context) {
        return AppDatabase.getDatabase(context).restaurantDao();
    }

    // ── Cuentas ──────────────────────────────────────────────────────────────────────────────

    /** La cuenta abierta de la mesa; si no hay, se abre una nueva. */
    public static String openTable(Context context, String email, int table, int guests) {
        AppDatabase db = AppDatabase.getDatabase(context);
        return db.runInTransaction(() -> {
            RestaurantOrderEntity existing = db.restaurantDao().openOrderForTable(email, table);
            // An open account found without a syncId is not reused; a new one is opened instead.
            if (existing != null && existing.syncId != null) return existing.syncId;
            return newOrder(db, email, table, null, guests).syncId;
        });
    }

    /** Cuenta abierta para llevar. */
    public static String openTakeaway(Context context, String email, String label) {
        AppDatabase db = AppDatabase.getDatabase(context);
        return db.runInTransaction(() -> newOrder(db, email, 0, label, 0).syncId);
    }

    /** Siempre dentro de una transacción. */
    private static RestaurantOrderEntity newOrder(AppDatabase db, String email, int table,
                                                  String label, int guests) {
        RestaurantOrderEntity o = new RestaurantOrderEntity();
        o.userEmail = email;
        // Negative table numbers are stored as 0, the value used for takeaway.
        o.tableNumber = Math.max(0, table);
        // A blank label is stored as null.
        o.label = (label != null && !label.trim().isEmpty()) ? label.trim() : null;
        o.guests = Math.max(0, guests);
        o.status = RestaurantOrderEntity.STATUS_OPEN;
        o.waiterName = StaffSession.actorName();
        o.openedAt = System.currentTimeMillis();
        // The row is read back after insert so the caller gets the stored syncId. A missing row or
        // syncId throws, which rolls back the surrounding transaction.
        long id = db.restaurantDao().insertOrder(o);
        RestaurantOrderEntity created = db.restaurantDao().getOrderById(email, id);
        if (created != null && created.syncId != null) return created;
        throw new RestaurantException("No se pudo abrir la cuenta.");
    }

    /** Junta la cuenta en otra mesa: si ya está abierta se lleva sus platos; si no, se mueve la mesa. */
    public static void moveToTable(Context context, String email, String orderSyncId, int table) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            // Moving to the account's own table is a no-op.
            RestaurantOrderEntity o = requireOpen(db, email, orderSyncId);
            if (o.tableNumber == table) return;
            RestaurantOrderEntity target = db.restaurantDao().openOrderForTable(email, table);
            if (target == null) {
                o.tableNumber = table;
                db.restaurantDao().updateOrder(o);
                return;
            }
            // Merging is refused once either side has collected a part, because the split amounts
            // were fixed from the old set of dishes, and once this account has collected dishes,
            // because its paid dishes would stay behind on the cancelled account.
            if (o.paidParts > 0 || target.paidParts > 0 || o.paidCents > 0) {
                throw new RestaurantException("No se pueden juntar cuentas que ya tienen partes cobradas.");
            }
            // The target account absorbs the dishes and the guests. The source is then marked
            // cancelled (status 2) rather than deleted, so only one open account remains for the
            // table.
            db.restaurantDao().moveItems(email, o.syncId, target.syncId);
            target.guests += o.guests;
            db.restaurantDao().updateOrder(target);
            o.status = RestaurantOrderEntity.STATUS_CANCELLED;
            o.closedAt = System.currentTimeMillis();
            db.restaurantDao().updateOrder(o);
        });
    }

    /** Cancela la cuenta entera (no debe tener partes cobradas). */
    public static void cancelOrder(Context context, String email, String orderSyncId) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            RestaurantOrderEntity o = requireOpen(db, email, orderSyncId);
            // Both the part counter and the collected amount are checked, which covers split and
            // per-dish charges.
            if (o.paidParts > 0 || o.paidCents > 0) {
                throw new RestaurantException("Esta cuenta ya tiene partes cobradas: cóbrala completa.");
            }
            for (OrderItemEntity it : db.restaurantDao().getItems(email, orderSyncId)) {
                if (it.paid) {
                    throw new RestaurantException("Esta cuenta ya tiene platos cobrados: cóbrala completa.");
                }
            }
            o.status = RestaurantOrderEntity.STATUS_CANCELLED;
            o.closedAt = System.currentTimeMillis();
            db.restaurantDao().updateOrder(o);
        });
    }

    /** Pide la cuenta: la mesa queda marcada y sigue abierta hasta cobrarla. */
    public static void requestBill(Context context, String email, String orderSyncId) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            RestaurantOrderEntity o = requireOpen(db, email, orderSyncId);
            // Only status 0 moves to 1. Calling this again on a requested bill changes nothing.
            if (o.status == RestaurantOrderEntity.STATUS_OPEN) {
                o.status = RestaurantOrderEntity.STATUS_BILL;
                db.restaurantDao().updateOrder(o);
            }
        });
    }

    /** Devuelve la cuenta, verificando que siga abierta. */
    private static RestaurantOrderEntity requireOpen(AppDatabase db, String email, String orderSyncId) {
        RestaurantOrderEntity o = db.restaurantDao().getOrder(email, orderSyncId);
        if (o == null) throw new RestaurantException("La cuenta ya no existe.");
        if (!o.isOpen()) throw new RestaurantException("Esta cuenta ya se cerró.");
        return o;
    }

    // ── Platos ───────────────────────────────────────────────────────────────────────────────

    /** Agrega un plato; si ya hay una línea idéntica (mismo producto, opciones y nota, pendiente), suma cantidad. */
    public static void addItem(Context context, String email, String orderSyncId,
                               ProductEntity product, int quantity,
                               List<ProductOptions.Option> chosen, String note) {
        if (quantity <= 0) throw new RestaurantException("La cantidad debe ser mayor que cero.");
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            RestaurantOrderEntity order = requireOpen(db, email, orderSyncId);
            // New dishes are refused once split parts are being collected, because they would
            // change the share of the remaining parts.
            if (order.paidParts > 0) {
                throw new RestaurantException("Ya se están cobrando partes de esta cuenta.");
            }
            // El producto se relee de la base para usar su precio y datos actuales.
            ProductEntity live = db.productDao().getProductById(product.id, email);
            if (live == null) throw new RestaurantException("El producto ya no existe.");
            String opts = ProductOptions.describe(chosen);
            String nt = (note != null && !note.trim().isEmpty()) ? note.trim() : null;
            // The unit price includes the chosen options. Comparing it keeps dishes added before
            // and after a price change on separate lines.
            long price = ProductOptions.priceWith(live.priceCents, chosen);
            for (OrderItemEntity it : db.restaurantDao().getItems(email, orderSyncId)) {
                if (it.cancelled || it.paid) continue;
                // Only lines not yet sent to the kitchen are merged, so a ticket already printed
                // is never altered by a later quantity.
                if (it.kitchenStatus != OrderItemEntity.KITCHEN_NEW) continue; // ya enviado a cocina
                // The note is compared in its normalised form: trimmed, with blank treated as
                // null, the same form stored on a new line.
                if (it.productId == live.id && it.unitPriceCents == price
                        && Objects.equals(it.options, opts)
                        && Objects.equals(it.note, nt)) {
                    it.quantity += quantity;
                    db.restaurantDao().updateItem(it);
                    return;
                }
            }
            OrderItemEntity it = new OrderItemEntity();
            it.userEmail = email;
            it.orderSyncId = orderSyncId;
            it.productId = live.id;
            it.productSyncId = live.syncId;
            it.productName = live.name;
            it.options = ProductOptions.describe(chosen);
            it.note = (note != null && !note.trim().isEmpty()) ? note.trim() : null;
            it.quantity = quantity;
            it.unitPriceCents = ProductOptions.priceWith(live.priceCents, chosen);
            it.priceIncludesIva = live.priceIncludesIva;
            it.ivaRate = live.ivaRate;
            it.costCents = live.costCents;
            it.kitchenStatus = OrderItemEntity.KITCHEN_NEW;
            it.waiterName = StaffSession.actorName();
            it.createdAt = System.currentTimeMillis();
            db.restaurantDao().insertItem(it);
        });
    }

    /** Cambia cantidad/nota. Si cambia la cantidad de un plato ya enviado a cocina, se prohíbe:
     *  hay que agregar uno nuevo con la corrección. */
    public static void editItem(Context context, String email, long itemId, int quantity, String note) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            OrderItemEntity it = db.restaurantDao().getItem(email, itemId);
            if (it == null || it.cancelled) throw new RestaurantException("El plato ya no está en la cuenta.");
            if (it.paid) throw new RestaurantException("Ese plato ya se cobró.");
            // A dish already sent to the kitchen may still change its note, as long as the
            // quantity stays the same.
            if (it.kitchenStatus != OrderItemEntity.KITCHEN_NEW && quantity != it.quantity) {
                throw new RestaurantException("Ya se envió a cocina: agrega otro plato en vez de cambiar la cantidad.");
            }
            RestaurantOrderEntity order = requireOpen(db, email, it.orderSyncId);
            if (order.paidParts > 0 && quantity != it.quantity) {
                throw new RestaurantException("Ya se están cobrando partes de esta cuenta.");
            }
            // A quantity of zero or less cancels the line. The note is then left as it was.
            if (quantity <= 0) { it.cancelled = true; }
            else {
                it.quantity = quantity;
                it.note = (note != null && !note.trim().isEmpty()) ? note.trim() : null;
            }
            db.restaurantDao().updateItem(it);
        });
    }

    /** Quita un plato que aún no se cobra. */
    public static void cancelItem(Context context, String email, long itemId) {
        AppDatabase db = AppDatabase.getDatabase(context);
        db.runInTransaction(() -> {
            OrderItemEntity it = db.restaurantDao().getItem(email, itemId);
            // Missing or already cancelled dishes are a silent no-op, so repeated taps do nothing.
            if (it == null || it.cancelled) return;
            if (it.paid) throw new RestaurantException("Ese plato ya se cobró.");
            RestaurantOrderEntity order = requireOpen(db, email, it.orderSyncId);
            if (order.paidParts > 0) {
                throw new RestaurantException("Ya se están cobrando partes de esta cuenta.");
            }
            it.cancelled = true;
            db.restaurantDao().updateItem(it);
        });
    }

    // ── Cocina ───────────────────────────────────────────────────────────────────────────────

    /** Envía a cocina los platos pendientes de la cuenta y los devuelve para imprimir el ticket. */
    public static List<OrderItemEntity> sendToKitchen(Context context, String email, String orderSyncId) {
        AppDatabase db = AppDatabase.getDatabase(context);
        // The setting is read before the transaction opens.
        boolean kitchenOn = RestaurantSettings.load(context).kitchen;
        return db.runInTransaction(() -> {
            requireOpen(db, email, orderSyncId);
            List<OrderItemEntity> sent = new ArrayList<>();
            // The list is built before the bulk update, so the returned entities are the ones that
            // were pending.
            for (OrderItemEntity it : db.restaurantDao().getItems(email, orderSyncId)) {
                if (it.kitchenStatus == OrderItemEntity.KITCHEN_NEW) sent.add(it);
            }
            if (!sent.isEmpty()) {
                long now = System.currentTimeMillis();
                db.restaurantDao().sendToKitchen(email, orderSyncId, now);
                if (!kitchenOn) {
                    // Modo sin cocina: se consideran listos y entregados al instante.
                    db.restaurantDao().markReady(email, orderSyncId, now);
                    db.restaurantDao().markDelivered(email, orderSyncId);
                }
            }
            return sent;
        });
    }

    public static void markReady(Context context, String email, String orderSyncId) {
        dao(context).markReady(email, orderSyncId, System.currentTimeMillis());
    }

    public static void markDelivered(Context context, String email, String orderSyncId) {
        dao(context).markDelivered(email, orderSyncId);
    }

    // ── Dinero ──────────────────────────────────────────────────────────────────────────────

    /** Total desglosado de una cuenta (suma solo lo NO cobrado). */
    public static final class Bill {
        public long subtotalCents;     // base antes de IVA
        /**
         * Both maps are TreeMaps, so per-rate lines come out in ascending rate order.
         */
        public final Map<Integer, Long> baseByRate = new TreeMap<>();
        public long ivaCents;
        public long consumoCents;      // subtotal + IVA
        public long serviceCents;      // cargo de servicio
        public long totalCents;        // consumo + servicio
        /** Totales por tipo de IVA. */
        public final Map<Integer, Long> totalByRate = new TreeMap<>();
    }

    /** Calcula el total de una cuenta con sus platos no cobrados. */
    public static Bill bill(List<OrderItemEntity> items, boolean withService, int servicePercent) {
        Bill b = new Bill();
        for (OrderItemEntity it : items) {
            if (it.cancelled || it.paid) continue;
            // Each line is taxed at the effective rate, and that rate is also the key of the
            // per-rate maps.
            int rate = TaxRegime.effectiveRate(it.ivaRate);
            TaxCalculator.Line line = TaxCalculator.line(it.unitPriceCents, it.priceIncludesIva, rate, it.quantity);
            b.subtotalCents += line.subtotalCents;
            b.ivaCents += line.ivaCents;
            b.consumoCents += line.totalCents;
            b.totalByRate.merge(rate, line.totalCents, Long::sum);
            b.baseByRate.merge(rate, line.subtotalCents, Long::sum);
        }
        // Service is a percentage of the base before IVA, not of the total with IVA. It is 0 when
        // withService is false.
        b.serviceCents = withService ? BillMath.serviceCents(b.subtotalCents, servicePercent) : 0L;
        b.totalCents = b.consumoCents + b.serviceCents;
        return b;
    }

    /** Convierte los platos no cobrados en líneas de factura. */
    public static List<CartManager.CartItem> linesFor(List<OrderItemEntity> items) {
        List<CartManager.CartItem> lines = new ArrayList<>();
        for (OrderItemEntity it : items) {
            if (it.cancelled || it.paid) continue;
            lines.add(new CartManager.CartItem(
                    it.productId, null, it.fullName(), it.unitPriceCents,
                    it.priceIncludesIva, it.ivaRate, it.costCents, it.quantity));
        }
        return lines;
    }

    /** Cobro por partes iguales del total (platos + servicio), trozo disjunto por llamada. */
    public static long evenPartAmount(Bill whole, int parts, int partIndex) {
        long partTotal = 0;
        for (long v : BillMath.evenPartByRate(whole.totalByRate, parts, partIndex).values()) partTotal += v;
        return partTotal + BillMath.evenShare(whole.serviceCents, parts, partIndex);
    }

    /** Líneas del trozo "parte i de N" a cobrar (una por tipo de IVA si hay varios). */
    public static List<CartManager.CartItem> evenPartLines(Bill whole, int parts, int partIndex, String label) {
        List<CartManager.CartItem> lines = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : BillMath.evenPartByRate(
                whole.totalByRate, parts, partIndex).entrySet()) {
            String desc = "Consumo " + label + " (parte " + (partIndex + 1) + " de " + parts + ")"
                    + (whole.totalByRate.size() > 1 ? " IVA " + e.getKey() + "%" : "");
            // Each part line is priced with IVA included at its rate, with quantity 1 and product
            // id 0.
            lines.add(new CartManager.CartItem(0, "CONSUMO", desc, e.getValue(), true, e.getKey(), 0, 1));
        }
        return lines;
    }

    /**
     * Cobra una parte (o todas) de la cuenta. {@code itemIds} null + parts==1 = todos los
     * platos. Marca los platos como cobrados y, si al cobrar se vacía la mesa, la cierra y
     * fija la rebaja de stock.
     */
    public static SaleService.SaleResult charge(Context context, String email, String orderSyncId,
                                                List<Long> itemIds, int parts,
                                                boolean withService,
                                                SaleService.CustomerInput customer,
                                                SaleService.PaymentInput payment) {
        AppDatabase db = AppDatabase.getDatabase(context);
        RestaurantSettings settings = RestaurantSettings.load(context);
        // If service is disabled in settings, the percentage is 0 even when the caller asks for
        // service.
        int servicePct = settings.service ? settings.servicePercent : 0;
        return db.runInTransaction(() -> {
            RestaurantOrderEntity order = requireOpen(db, email, orderSyncId);
            // Platos pendientes de cobro, leídos dentro de la transacción.
            List<OrderItemEntity> allUnpaid = new ArrayList<>();
            for (OrderItemEntity it : db.restaurantDao().getItems(email, orderSyncId)) {
                if (!it.paid && !it.cancelled) allUnpaid.add(it);
            }
            if (allUnpaid.isEmpty()) throw new RestaurantException("No hay nada por cobrar en esta cuenta.");

            List<CartManager.CartItem> lines;
            long serviceCents;
            List<OrderItemEntity> toPay;
            boolean closing;
            if (parts > 1) {
                // The first split charge fixes the number of parts. The value is persisted by
                // updateOrder or close below, and every later call must use the same number.
                if (order.splitParts == 0) order.splitParts = parts;
                if (order.splitParts != parts) {
                    throw new RestaurantException("La cuenta ya se está cobrando en "
                            + order.splitParts + " partes.");
                }
                int done = order.paidParts;
                if (done >= parts) throw new RestaurantException("Ya se cobraron todas las partes.");
                // Dishes are only marked paid on the last part. addItem, editItem and cancelItem refuse
                // changes once paidParts > 0. So allUnpaid, and this whole bill, stay the same on every call,
                // and each call gets a disjoint slice of the same total.
                Bill whole = bill(allUnpaid, withService, servicePct);
                lines = evenPartLines(whole, parts, done, order.title());
                // The service share travels as the sale's tip, separate from the consumption
                // lines.
                serviceCents = BillMath.evenShare(whole.serviceCents, parts, done);
                closing = (done + 1 == parts);
                // La última parte vacía la mesa: se marcan TODOS los platos.
                toPay = closing ? allUnpaid : new ArrayList<>();
            } else {
                // Splitting evenly and charging by dish cannot be mixed on one account.
                if (order.splitParts > 0) throw new RestaurantException(
                        "Esta cuenta se está cobrando en partes iguales.");
                toPay = new ArrayList<>();
                // A null itemIds selects every unpaid dish. Ids that are not unpaid dishes of this
                // account are ignored.
                for (OrderItemEntity it : allUnpaid) if (itemIds == null || itemIds.contains(it.id)) toPay.add(it);
                if (toPay.isEmpty()) throw new RestaurantException("Elige al menos un plato.");
                Bill whole = bill(toPay, withService, servicePct);
                lines = linesFor(toPay);
                // The service charge is computed only over the chosen dishes and is recorded as a
                // tip, like the split case.
                serviceCents = whole.serviceCents;                 // servicio de los platos elegidos
                closing = (toPay.size() == allUnpaid.size());
            }

            SaleService.SaleOptions options = new SaleService.SaleOptions();
            options.tipCents = serviceCents;
            options.orderSyncId = orderSyncId;
            // The sale is performed before anything is marked paid. If it throws, the transaction
            // rolls back and the account is left untouched.
            SaleService.SaleResult result = SaleService.performSale(
                    context, email, customer, payment, lines, options);

            // Marcar cobrados y acumular importes en la cuenta.
            for (OrderItemEntity it : toPay) {
                it.paid = true;
                db.restaurantDao().updateItem(it);
            }
            // paidCents accumulates the invoice total, which is what cancelOrder checks to refuse
            // cancelling a partly paid account.
            order.paidCents += result.invoice.totalCents;
            order.tipCents += serviceCents;
            if (parts > 1) order.paidParts++;

            if (closing) {
                close(db, email, order, result.invoice.id);
            } else {
                db.restaurantDao().updateOrder(order);
            }
            return result;
        });
    }

    /** Cierra la cuenta y fija la rebaja de stock (una vez). */
    private static void close(AppDatabase db, String email, RestaurantOrderEntity order, long lastInvoiceId) {
        order.status = RestaurantOrderEntity.STATUS_PAID;
        order.closedAt = System.currentTimeMillis();
        // The stockDone flag makes the stock deduction run at most once per account.
        if (order.stockDone == 0) {
            String motive = "Consumo " + order.title();
            // The items are reread so that dishes marked paid by earlier charges also consume
            // stock. All of it is tied to the last invoice id.
            for (OrderItemEntity it : allItems(db, email, order.syncId)) {
                // Cancelled dishes were never prepared, so they do not deduct stock.
                if (it.cancelled) continue; // lo cancelado no se preparó: no descuenta
                RecipeStock.consumeProduct(db, email, it.productId, it.productSyncId,
                        it.productName, it.quantity, motive, lastInvoiceId);
            }
            order.stockDone = 1;
        }
        db.restaurantDao().updateOrder(order);
    }

    private static List<OrderItemEntity> allItems(AppDatabase db, String email, String orderSyncId) {
        return db.restaurantDao().getItems(email, orderSyncId);
    }

    /** Error de negocio legible para el cajero. */
    public static class RestaurantException extends RuntimeException {
        public RestaurantException(String message) { super(message); }
    }
}
