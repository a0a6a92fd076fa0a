package com.example.fredtechsystem;

import android.content.Context;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CustomerEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.license.MulluLicense;
import com.example.fredtechsystem.sri.AccessKey;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriSettings;
import com.example.fredtechsystem.sync.SyncPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Servicio núcleo de ventas. performSale ejecuta ATÓMICAMENTE, dentro de una
 * transacción única de Room: descuento de stock (con verificación de stock),
 * alta/actualización de cliente, numeración secuencial, totales, datos SRI,
 * cabecera, detalle e impacto en inventario.
 *
 * Si cualquier paso falla, Room revierte toda la transacción.
 *
 * El resultado (invoice + items ya insertados, con id) permite generar el PDF
 * e imprimir después, fuera de la transacción.
 */
public final class SaleService {

    private SaleService() {}

    public static class CustomerInput {
        public String idType;   // "07" = consumidor final
        public String document;
        public String name;
        public String email;    // opcional
        public String phone;    // opcional
        public String address;  // opcional
    }

    public static class PaymentInput {
        /** Forma de pago SRI: "01" = efectivo. */
        public String method = "01";
        /** Efectivo entregado por el cliente (0 = exacto). Solo si method = "01" */
        public long receivedCents;
    }

    public static class SaleResult {
        public final InvoiceEntity invoice;
        public final List<InvoiceItemEntity> items;
        SaleResult(InvoiceEntity invoice, List<InvoiceItemEntity> items) {
            this.invoice = invoice;
            this.items = items;
        }
    }

    public static class SaleException extends RuntimeException {
        public SaleException(String message) { super(message); }
    }

    /** Opciones del cobro: propina y pedido de origen. */
    public static class SaleOptions {
        /** Propina que se SUMA al total (sin IVA). */
        public long tipCents;
        /** Pedido de origen: si viene, NO se descuenta stock. */
        public String orderSyncId;
    }

    /** Versión sin opciones de cobro. */
    public static SaleResult performSale(Context context, String ownerEmail,
                                         CustomerInput customerInput, PaymentInput payment,
                                         List<CartManager.CartItem> snapshot) {
        return performSale(context, ownerEmail, customerInput, payment, snapshot, null);
    }

    /** Ejecuta la venta de forma atómica. Lanza SaleException si no se puede completar. */
    public static SaleResult performSale(Context context, String ownerEmail,
                                         CustomerInput customerInput, PaymentInput payment,
                                         List<CartManager.CartItem> snapshot,
                                         SaleOptions options) {
        // An empty or null cart is rejected before any license, SRI or database work.
        if (snapshot == null || snapshot.isEmpty()) {
            throw new SaleException("El carrito está vacío.");
        }
        // Sin licencia activa no se emiten comprobantes.
        if (!MulluLicense.canUse(context)) {
            throw new SaleException("La prueba de Mullu terminó o la licencia no está activa. "
                    + "Actívala en Ajustes › Licencia de Mullu.");
        }
        long tipCents = 0;
        boolean fromOrder = false;
        if (options != null) {
            // A negative tip is clamped to 0.
            tipCents = Math.max(0, options.tipCents);
            // Any non-null order id marks the sale as coming from an order, which skips stock and
            // kardex steps.
            fromOrder = options.orderSyncId != null;
        }
        // The total is computed outside the transaction for validation and again inside it; both
        // use the same snapshot.
        long saleTotalWithTip = CartManager.calculateTotals(snapshot).totalCents + tipCents;
        // Validación de efectivo antes de tocar la base
        boolean isEffectivo = payment == null || "01".equals(payment.method);
        // receivedCents 0 means the exact amount and skips this check. With a total of 1050,
        // receiving 1000 is rejected and receiving 2000 passes.
        if (isEffectivo && payment != null && payment.receivedCents > 0
                && payment.receivedCents < saleTotalWithTip) {
            throw new SaleException("El efectivo recibido es menor que el total a pagar.");
        }

        SriConfig sri = SriSettings.load(context);
        // Consumidor final sobre el umbral: el SRI exige identificar al cliente.
        if (sri.enabled && "07".equals(customerInput.idType)
                && saleTotalWithTip >= sri.consumidorFinalLimitCents()) {
            throw new SaleException("Desde " + Money.format(sri.consumidorFinalLimitCents())
                    + " la factura debe llevar los datos del cliente (cédula, RUC o pasaporte).");
        }
        AppDatabase db = AppDatabase.getDatabase(context);
        // These are effectively final copies so the transaction lambda can capture them.
        boolean fromOrderFinal = fromOrder;
        long tipCentsFinal = tipCents;

        // Every step inside runs in one Room transaction. Any exception thrown here, including
        // SaleException, undoes the customer upsert, the stock changes and the inserts.
        return db.runInTransaction(() -> {
            // 1. Cliente (alta o actualización por RUC/cédula)
            Long customerId = upsertCustomer(db, ownerEmail, customerInput);

            // 2. Descuento atómico de stock con verificación en la misma consulta.
            //    Si no quedan unidades, el UPDATE afecta 0 filas y
            //    la transacción completa se revierte.
            for (CartManager.CartItem it : snapshot) {
                // Services and sales from an order never decrement stock.
                if (!fromOrderFinal && !it.isService) {
                    int affectedRows = db.productDao().decrementStock(it.productId, ownerEmail, it.quantity);
                    if (affectedRows == 0) {
                        throw new SaleException("Stock insuficiente o producto eliminado: " + it.productName);
                    }
                }
            }

            CartManager.Totals totals = CartManager.calculateTotals(snapshot);

            // 3. Cabecera
            InvoiceEntity inv = new InvoiceEntity();
            inv.userEmail = ownerEmail;
            // La venta nace con el sello de SERIE local.
            inv.deviceSeries = SyncPrefs.deviceSeries(context);
            inv.originDevice = SyncPrefs.deviceId(context);
            // The number is per owner and device series (max + 1), read inside the same
            // transaction as the insert.
            inv.sequential = db.invoiceDao().getMaxSequential(ownerEmail, inv.deviceSeries) + 1;
            inv.createdAt = System.currentTimeMillis();
            inv.customerId = customerId;
            inv.clientIdType = customerInput.idType;
            inv.clientDocument = customerInput.document;
            inv.clientName = customerInput.name;
            inv.clientEmail = emptyToNull(customerInput.email);
            inv.clientPhone = emptyToNull(customerInput.phone);
            inv.clientAddress = emptyToNull(customerInput.address);
            inv.subtotal0Cents = totals.subtotal0Cents;
            inv.subtotalTaxedCents = totals.subtotalTaxedCents;
            inv.ivaCents = totals.ivaCents;
            // Only totalCents includes the tip; the subtotal and IVA fields do not.
            inv.totalCents = totals.totalCents + tipCentsFinal;  // total con propina
            inv.tipCents = tipCentsFinal;
            inv.orderSyncId = fromOrderFinal ? options.orderSyncId : null;
            inv.discountCents = totals.discountCents;
            inv.paymentMethod = payment != null ? payment.method : "01";

            // Solo efectivo registra entregado/vuelto.
            if (isEffectivo && payment != null && payment.receivedCents > 0) {
                inv.amountReceivedCents = payment.receivedCents;
                // Change is measured against the total with tip: total 1050 and received 2000
                // gives 950. The earlier check keeps it from going negative.
                inv.changeCents = payment.receivedCents - inv.totalCents;
            }
            inv.status = InvoiceEntity.STATUS_ACTIVE; // activa (anulable)
            // La venta queda atribuida al operador con sesión.
            inv.sellerId = StaffSession.actorId();
            inv.sellerName = StaffSession.actorName();

            // 4. Integración SRI
            if (sri.enabled) {
                inv.sriStatus = InvoiceEntity.SRI_PENDING;
                inv.sriSeries = sri.series();
                inv.sriEnvironment = sri.environment;
                // Secuencial propio del SRI: nunca menor al inicial configurado
                // ni repetido respecto al último emitido.
                int lastSri = db.invoiceDao().getMaxSriSequential(ownerEmail, inv.sriSeries, sri.environment);
                // Example: with a configured start of 100 and a last of 57, the result is 100;
                // with a last of 120, it is 121.
                inv.sriSequential = Math.max(sri.startSequential, lastSri + 1);
                inv.sriMessage = "Por enviar al SRI";
                // The access key is built only for a valid RUC; otherwise it stays unset while the
                // status still says pending.
                if (DocumentValidator.isValidRuc(sri.ruc)) {
                    inv.sriAccessKey = AccessKey.build(
                            inv.createdAt, "01", sri.ruc, sri.environment,
                            sri.estab, sri.ptoEmi, inv.sriSequential,
                            AccessKey.numericCode(inv.sriSequential, inv.createdAt));
                }
            }

            // The header is inserted first so its generated id can link every item.
            inv.id = db.invoiceDao().insertInvoice(inv);

            // 5. Detalle
            List<InvoiceItemEntity> items = new ArrayList<>();
            for (CartManager.CartItem it : snapshot) {
                InvoiceItemEntity item = new InvoiceItemEntity();
                item.invoiceId = inv.id;
                item.productId = it.productId;
                item.productCode = it.productCode;
                item.productName = it.productName;
                item.quantity = it.quantity;
                TaxCalculator.Line line = it.line();
                item.unitPriceCents = it.unitPriceCents;  // precio exacto como se cargó (centavos)
                item.priceIncludesIva = it.priceIncludesIva;
                item.unitPriceMicros = line.unitPriceMicros;
                item.ivaRate = it.ivaRate;
                item.unitCostCents = it.costCents;
                item.grossSubtotalCents = line.grossSubtotalCents;
                item.discountCents = line.discountCents;
                // El modo del descuento va con él al comprobante.
                boolean lineHasDiscount = it.discountValue > 0 && it.discountType != TaxCalculator.DISCOUNT_NONE;
                item.discountType = lineHasDiscount ? it.discountType : TaxCalculator.DISCOUNT_NONE;
                item.discountValue = lineHasDiscount ? it.discountValue : 0;
                item.subtotalCents = line.subtotalCents;
                item.ivaCents = line.ivaCents;
                item.totalCents = line.totalCents;
                items.add(item);
            }
            db.invoiceDao().insertItems(items);

            // 6. Kardex: cada venta deja su registro de salida de stock y descuenta
            //    los ingredientes de su receta. Las ventas de pedido se omiten.
            String docRef = (inv.isElectronic() ? "Factura " : "Venta N° ") + inv.displayNumber();
            for (CartManager.CartItem it : snapshot) {
                if (fromOrderFinal) continue; // el stock de un pedido no se descuenta aquí
                if (!it.isService) {
                    // Stock is read after the decrement, so the log records the level after the
                    // sale; a null read is logged as 0.
                    Integer stockAfter = db.productDao().getStock(it.productId, ownerEmail);
                    InventoryService.log(db, ownerEmail, it.productId, it.productName,
                            2, -it.quantity,
                            stockAfter != null ? stockAfter : 0, 0, docRef, inv.id);
                }
                // La receta DESCUENTA sus ingredientes.
                RecipeStock.consumeRecipe(db, ownerEmail, it.productName, it.recipeSpec,
                        it.quantity, docRef, inv.id);
            }

            return new SaleResult(inv, items);
        });
    }

    /** Anulación con atribución al actor indicado. */
    public static void annulSale(Context context, String ownerEmail, long invoiceId,
                                 String reason, String actorName) {
        AppDatabase db = AppDatabase.getDatabase(context);

        db.runInTransaction(() -> {
            // Zero affected rows throws, rolling back the transaction, so a second annulment never
            // returns stock twice.
            int affectedRows = db.invoiceDao().annulInvoice(invoiceId, ownerEmail,
                    System.currentTimeMillis(),
                    reason != null && !reason.trim().isEmpty() ? reason.trim() : null,
                    actorName);

            if (affectedRows == 0) {
                throw new SaleException("Esta venta ya estaba anulada.");
            }

            // Al anular, el stock VUELVE por ingredientes (recetas) o por el producto,
            // salvo en ventas de pedido.
            InvoiceEntity anulada = db.invoiceDao().getInvoiceById(invoiceId, ownerEmail);
            // If the invoice cannot be read back, stock is still returned and the reference uses
            // the raw id.
            if (anulada == null || anulada.orderSyncId == null) {
                String docRef = "Anulación venta N° "
                        + (anulada != null ? anulada.displayNumber() : String.valueOf(invoiceId));
                for (InvoiceItemEntity it : db.invoiceDao().getItems(invoiceId)) {
                    RecipeStock.returnProduct(db, ownerEmail, it.productId, it.productName,
                            it.quantity, 3,
                            docRef, invoiceId);
                }
            }
        });
    }

    public static void annulSale(Context context, String ownerEmail, long invoiceId, String reason) {
        annulSale(context, ownerEmail, invoiceId, reason, StaffSession.actorName());
    }

    private static Long upsertCustomer(AppDatabase db, String ownerEmail, CustomerInput input) {
        // Consumidor final is never stored or looked up, so the invoice has no customer id.
        if ("07".equals(input.idType)) {
            return null; // consumidor final anónimo
        }
        CustomerEntity existing = db.customerDao().getCustomerByDocument(ownerEmail, input.document);
        if (existing != null) {
            // The ID type and name always take the new values, even when blank.
            existing.idType = input.idType;
            existing.name = input.name;
            // Solo sobrescribe los opcionales si la nueva operación trae dato
            if (notEmpty(input.email)) existing.email = input.email;
            if (notEmpty(input.phone)) existing.phone = input.phone;
            if (notEmpty(input.address)) existing.address = input.address;
            db.customerDao().updateCustomer(existing);
            return existing.id;
        }
        CustomerEntity created = new CustomerEntity();
        created.userEmail = ownerEmail;
        created.idType = input.idType;
        created.document = input.document;
        created.name = input.name;
        created.email = emptyToNull(input.email);
        created.phone = emptyToNull(input.phone);
        created.address = emptyToNull(input.address);
        return db.customerDao().insertCustomer(created);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String emptyToNull(String s) {
        // Blank input becomes null; otherwise the value is stored trimmed.
        return notEmpty(s) ? s.trim() : null;
    }
}
