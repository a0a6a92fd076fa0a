package com.example.fredtechsystem;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Agregador PURO de la información de reportes: toma entidades ya leídas y
 * construye todo lo que muestra el reporte.
 *
 * Regla clave del reporte: SOLO las ventas válidas (no anuladas) suman a
 * "Ventas"; las anuladas se cuentan aparte y NO suman.
 */
public final class SalesReport {

    /** Resumen de una forma de pago: cuántas facturas y cuánto entró. */
    public static final class PaymentRow {
        public final String code;
        public final String label;
        public int count;
        public long totalCents;

        PaymentRow(String code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /** Cuánto vendió cada usuario (vendedor) en el período. */
    public static final class SellerRow {
        public final String name;
        public int count;
        public long totalCents;
        public long cashCents;

        SellerRow(String name) {
            this.name = name;
        }
    }

    /** Acumulado de un producto a lo largo de las ventas del período. */
    public static final class ProductRow {
        public long productId;
        public String code = "";
        public String name = "";
        public int quantity;
        public long subtotalCents;
        public long ivaCents;
        public long totalCents;
        public long discountCents;
        /** Costo total estimado de lo vendido de este producto (centavos). */
        public long costCents;
        /** Ganancia = subtotalCents - costCents, sumada por línea. */
        public long profitCents;
        /** Líneas vendidas sin costo registrado (ese producto, en esas ventas). */
        public int linesWithoutCost;

        /** true si TODAS las líneas de este producto tuvieron costo conocido. */
        public boolean hasFullCost() {
            return linesWithoutCost == 0;
        }
    }

    public static final String SELLER_UNKNOWN = "Sin usuario";

    public final ReportPeriod period;
    /** Facturas del período (válidas + anuladas), ordenadas cronológicamente. */
    public final List<InvoiceEntity> invoices;

    public int salesCount;
    public long totalCents;
    public long subtotal0Cents;
    public long subtotalTaxedCents;
    public long ivaCents;
    public long discountCents;
    public int annulledCount;
    public long annulledTotalCents;
    public final List<PaymentRow> payments = new ArrayList<>();
    /** Ventas desglosadas por vendedor (vacío si ninguna venta tiene usuario). */
    public final List<SellerRow> sellers = new ArrayList<>();
    /** Total de unidades vendidas (suma de cantidades de las líneas de ventas válidas). */
    public int unitsSold;
    /** Costo total estimado de todo lo vendido en el período (centavos). */
    public long costCents;
    /** Ganancia bruta estimada = subtotales de producto − costo (centavos). */
    public long profitCents;
    /** Líneas vendidas sin costo registrado (no se pudo calcular su ganancia). */
    public int linesWithoutCost;
    private final List<ProductRow> products = new ArrayList<>();

    /** Notas de crédito (devoluciones) del período. Se restan del total NETO. */
    public int creditNoteCount;
    public long creditNoteTotalCents;
    /** De la porción en efectivo de las notas de crédito — baja la caja esperada. */
    public long creditNoteCashCents;

    /**
     * Instances come only from build, which fills the totals after construction.
     */
    private SalesReport(ReportPeriod period, List<InvoiceEntity> invoices) {
        this.period = period;
        this.invoices = invoices;
    }

    /** Total NETO: ventas menos devoluciones (notas de crédito). */
    public long netTotalCents() {
        return totalCents - creditNoteTotalCents;
    }

    public static SalesReport build(ReportPeriod period, List<InvoiceEntity> invoices,
                                    List<InvoiceItemEntity> items) {
        // Passing null notes leaves every credit-note field at 0, so net total and expected cash
        // reflect sales only.
        return build(period, invoices, items, null);
    }

    public static SalesReport build(ReportPeriod period, List<InvoiceEntity> invoices,
                                    List<InvoiceItemEntity> items,
                                    List<CreditNoteEntity> creditNotes) {
        SalesReport report = buildSales(period, invoices, items);
        if (creditNotes != null) {
            for (CreditNoteEntity cn : creditNotes) {
                if (cn == null) continue;
                // The period is half-open, [from, to), the same test applied to invoices, so a
                // note on the boundary falls in only one period.
                if (cn.createdAt < period.from || cn.createdAt >= period.to) continue;
                // Las notas con estado SRI 4 o 5 no cuentan.
                if (cn.sriStatus == InvoiceEntity.SRI_RETURNED || cn.sriStatus == InvoiceEntity.SRI_NOT_AUTHORIZED) continue;
                report.creditNoteCount++;
                report.creditNoteTotalCents += cn.totalCents;
                String pm = cn.paymentMethod;
                // Treating missing codes as "01" matches the invoice default below, so cash sales
                // and cash refunds use the same rule.
                if (pm == null || pm.isEmpty() || "01".equals(pm)) {
                    // Sin forma conocida se toma como efectivo.
                    report.creditNoteCashCents += cn.totalCents;
                }
            }
        }
        return report;
    }

    private static SalesReport buildSales(ReportPeriod period, List<InvoiceEntity> invoices,
                                          List<InvoiceItemEntity> items) {
        List<InvoiceEntity> inPeriod = new ArrayList<>();
        if (invoices != null) {
            for (InvoiceEntity invoice : invoices) {
                if (invoice == null) continue;
                if (invoice.createdAt >= period.from && invoice.createdAt < period.to) {
                    inPeriod.add(invoice);
                }
            }
        }
        // Orden cronológico y, en empate, por número asignado (correlativo).
        Collections.sort(inPeriod, (a, b) -> {
            if (a.createdAt != b.createdAt) return Long.compare(a.createdAt, b.createdAt);
            return Integer.compare(a.sequential, b.sequential);
        });

        SalesReport report = new SalesReport(period, inPeriod);

        // Filas de pago en orden FIJO.
        Map<String, PaymentRow> rows = new LinkedHashMap<>();
        // LinkedHashMap keeps ALL_CODES order, so every listed method appears even with zero
        // sales, and unlisted codes are appended after them in first-seen order.
        for (String code : PaymentMethods.ALL_CODES) {
            rows.put(code, new PaymentRow(code, PaymentMethods.label(code)));
        }

        // Vendedores: luego se ordenan de mayor a menor total; "Sin usuario" si falta.
        Map<String, SellerRow> sellerRows = new LinkedHashMap<>();
        Set<Long> validInvoiceIds = new HashSet<>();
        boolean anySeller = false;

        for (InvoiceEntity invoice : inPeriod) {
            if (invoice.isAnnulled()) {
                report.annulledCount++;
                report.annulledTotalCents += invoice.totalCents;
                continue;
            }
            validInvoiceIds.add(invoice.id);
            report.salesCount++;
            report.totalCents += invoice.totalCents;
            report.subtotal0Cents += invoice.subtotal0Cents;
            report.subtotalTaxedCents += invoice.subtotalTaxedCents;
            report.ivaCents += invoice.ivaCents;
            report.discountCents += invoice.discountCents;

            // A missing payment method is booked as "01", which also makes it count toward the
            // seller's cash and cashCents().
            String code = invoice.paymentMethod == null || invoice.paymentMethod.isEmpty()
                    ? "01" : invoice.paymentMethod;
            PaymentRow row = rows.get(code);
            if (row == null) { // forma no listada: se suma al resumen.
                row = new PaymentRow(code, PaymentMethods.label(code));
                rows.put(code, row);
            }
            row.count++;
            row.totalCents += invoice.totalCents;

            // Names are trimmed before grouping, so "Ana" and " Ana " share one row. Blank names
            // go to SELLER_UNKNOWN.
            boolean hasSeller = invoice.sellerName != null && !invoice.sellerName.trim().isEmpty();
            anySeller |= hasSeller;
            String sellerName = hasSeller ? invoice.sellerName.trim() : SELLER_UNKNOWN;
            SellerRow sellerRow = sellerRows.get(sellerName);
            if (sellerRow == null) {
                sellerRow = new SellerRow(sellerName);
                sellerRows.put(sellerName, sellerRow);
            }
            sellerRow.count++;
            sellerRow.totalCents += invoice.totalCents;
            if ("01".equals(code)) {
                sellerRow.cashCents += invoice.totalCents;
            }
        }
        report.payments.addAll(rows.values());
        // The sellers list is published only if at least one valid sale had a name. Otherwise the
        // lone "Sin usuario" row is dropped. The stable sort keeps first-seen order for equal
        // totals.
        if (anySeller) {
            report.sellers.addAll(sellerRows.values());
            Collections.sort(report.sellers, (a, b) -> Long.compare(b.totalCents, a.totalCents));
        }

        // With null items, unitsSold, costCents, profitCents and linesWithoutCost stay 0 and the
        // product lists are empty.
        if (items == null) return report; // sin líneas: solo totales.
        Map<String, ProductRow> byProduct = new LinkedHashMap<>();
        for (InvoiceItemEntity item : items) {
            // Lines of annulled or out-of-period invoices are skipped through validInvoiceIds, so
            // product totals follow the same rule as the sales totals.
            if (item == null || !validInvoiceIds.contains(item.invoiceId)) continue;
            // Se agrupa por producto estable cuando hay id; si no, por código+nombre.
            String key = item.productId > 0 ? "id:" + item.productId
                    : "c:" + item.productCode + "|" + item.productName;
            ProductRow product = byProduct.get(key);
            if (product == null) {
                product = new ProductRow();
                product.productId = item.productId;
                byProduct.put(key, product);
            }
            // Code and name are overwritten by every line, so the row shows the values of the last
            // line seen for that key.
            product.code = item.productCode != null ? item.productCode : "";
            product.name = item.productName;
            product.quantity += item.quantity;
            product.subtotalCents += item.subtotalCents;
            product.ivaCents += item.ivaCents;
            product.totalCents += item.totalCents;
            product.discountCents += item.discountCents;
            // Ganancia por línea: costo unitario de esa línea (unitCostCents)
            // × cantidad. Una línea sin costo se cuenta aparte.
            if (item.unitCostCents > 0) {
                long lineCost = Money.times(item.unitCostCents, item.quantity);
                product.costCents += lineCost;
                product.profitCents += item.subtotalCents - lineCost;
            } else {
                product.linesWithoutCost++;
            }
            // This counts units of every valid line, with or without cost.
            report.unitsSold += item.quantity;
        }
        // Totales a nivel de reporte: suma EXACTA de lo desglosado por producto,
        // para que el desglose por producto siempre cuadre con el resumen.
        for (ProductRow product : byProduct.values()) {
            report.costCents += product.costCents;
            report.profitCents += product.profitCents;
            report.linesWithoutCost += product.linesWithoutCost;
        }
        report.products.addAll(byProduct.values());
        return report;
    }

    /** Ticket promedio = total / cantidad de ventas válidas (0 si no hay ventas). */
    public long averageTicketCents() {
        if (salesCount == 0) return 0;
        // Rounds half up to whole cents. Example: 1001 / 2 = 500.5 gives 501, and 1000 / 3 gives
        // 333. The quotient never exceeds totalCents, so longValueExact cannot overflow.
        return java.math.BigDecimal.valueOf(totalCents)
                .divide(java.math.BigDecimal.valueOf(salesCount),
                        0, java.math.RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * Margen bruto sobre costo + ganancia de las líneas con costo conocido.
     * 0.0 si no hubo costos conocidos.
     */
    public double marginPercent() {
        // This is the sum of subtotals of lines with known cost, so lines without cost never
        // dilute the margin. Example: cost 450 and profit 150 give 600, which is 25.0%.
        long revenue = profitCents + costCents;
        if (revenue <= 0) return 0.0;
        return profitCents * 100.0 / revenue;
    }

    /** Total de ventas en efectivo. */
    public long cashCents() {
        for (PaymentRow row : payments) {
            // Codes are map keys, so there is at most one "01" row. It is present whenever
            // ALL_CODES contains "01" or a sale used it.
            if ("01".equals(row.code)) return row.totalCents;
        }
        return 0;
    }

    /** Productos más vendidos: mayor cantidad primero; empate → mayor monto. */
    public List<ProductRow> productsByQuantity() {
        // The sort works on a copy, so products keeps grouping order across calls.
        List<ProductRow> copy = new ArrayList<>(products);
        Collections.sort(copy, (a, b) -> {
            if (a.quantity != b.quantity) return Integer.compare(b.quantity, a.quantity);
            return Long.compare(b.totalCents, a.totalCents);
        });
        return copy;
    }

    /** Productos más vendidos: mayor monto primero; empate → mayor cantidad. */
    public List<ProductRow> productsByAmount() {
        List<ProductRow> copy = new ArrayList<>(products);
        Collections.sort(copy, (a, b) -> {
            if (a.totalCents != b.totalCents) return Long.compare(b.totalCents, a.totalCents);
            return Integer.compare(b.quantity, a.quantity);
        });
        return copy;
    }

    // --- Cierre de caja ---

    /** Lo que DEBERÍA haber en la caja: fondo inicial + ventas en efectivo − devoluciones. */
    public long expectedCashCents(long openingCents) {
        // Example: opening 5000 + cash sales 12000 − cash refunds 2000 = 15000 expected.
        return openingCents + cashCents() - creditNoteCashCents;
    }

    /** Contado − esperado: positivo = sobrante, negativo = faltante, 0 = cuadra. */
    public long cashDifferenceCents(long openingCents, long countedCents) {
        return countedCents - expectedCashCents(openingCents);
    }

    public static String differenceLabel(long differenceCents) {
        if (differenceCents == 0) return "La caja cuadra";
        if (differenceCents > 0) return "Sobrante: " + Money.format(differenceCents);
        return "Faltante: " + Money.format(-differenceCents);
    }

    /** Texto plano del cierre de caja. */
    public String closingText(String cashier, long openingCents, Long countedCents) {
        StringBuilder out = new StringBuilder("CIERRE DE CAJA");
        if (cashier != null && !cashier.trim().isEmpty()) {
            out.append(" - ").append(cashier.trim());
        }
        out.append('\n').append(period.label).append('\n');
        out.append("\nVentas: ").append(salesCount)
                .append(" | Total: ").append(Money.format(totalCents)).append('\n');
        out.append("Subtotal 0%: ").append(Money.format(subtotal0Cents)).append('\n');
        out.append("Subtotal gravado: ").append(Money.format(subtotalTaxedCents)).append('\n');
        out.append("IVA: ").append(Money.format(ivaCents)).append('\n');
        if (discountCents > 0) {
            out.append("Descuentos: ").append(Money.format(discountCents)).append('\n');
        }
        out.append("\nPor forma de pago:\n");
        for (PaymentRow row : payments) {
            // The cash row is always printed, even with no sales, because the expected cash below
            // depends on it. Other methods appear only if used.
            if (row.count == 0 && !"01".equals(row.code)) continue;
            out.append("- ").append(row.label).append(" (").append(row.count).append("): ")
                    .append(Money.format(row.totalCents)).append('\n');
        }
        if (!sellers.isEmpty()) {
            out.append("\nPor vendedor:\n");
            for (SellerRow seller : sellers) {
                out.append("- ").append(seller.name).append(" (").append(seller.count)
                        .append("): ").append(Money.format(seller.totalCents));
                if (seller.cashCents > 0) {
                    out.append(" · efectivo ").append(Money.format(seller.cashCents));
                }
                out.append('\n');
            }
        }
        if (annulledCount > 0) {
            out.append("\nAnuladas: ").append(annulledCount)
                    .append(" (").append(Money.format(annulledTotalCents))
                    .append(", no suman)\n");
        }
        // The net total is printed only when there were counted credit notes. Otherwise it equals
        // the sales total.
        if (creditNoteCount > 0) {
            out.append("\nDevoluciones (notas de crédito): ").append(creditNoteCount)
                    .append(" | -").append(Money.format(creditNoteTotalCents)).append('\n');
            if (creditNoteCashCents > 0) {
                out.append("- En efectivo: -").append(Money.format(creditNoteCashCents)).append('\n');
            }
            out.append("Total neto: ").append(Money.format(netTotalCents())).append('\n');
        }
        out.append("\nFondo inicial: ").append(Money.format(openingCents));
        out.append("\nEfectivo esperado en caja: ")
                .append(Money.format(expectedCashCents(openingCents))).append('\n');
        // If countedCents is null, the text stops at the expected cash, with no counted amount or
        // difference line.
        if (countedCents != null) {
            out.append("Efectivo contado: ").append(Money.format(countedCents.longValue())).append('\n');
            out.append(differenceLabel(cashDifferenceCents(openingCents, countedCents.longValue())))
                    .append('\n');
        }
        return out.toString();
    }
}
