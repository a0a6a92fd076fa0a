/*
 * Turns a SalesReport into an in-memory workbook with five tabs. build fills one shared XlsxWriter
 * by calling the sheet helpers in a fixed order: summary, days, invoices, products, then payments
 * and sellers. write builds the workbook and then sends it to the caller's stream. Almost every
 * figure comes precomputed from the report. The per-day tab is the exception: it regroups the
 * invoice list itself.
 */
package com.example.fredtechsystem;

import com.example.fredtechsystem.database.InvoiceEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Excel de los reportes de ventas ("Reporte_ventas_&lt;periodo&gt;.xlsx"), una hoja de
 * c&aacute;lculo con varias pesta&ntilde;as: resumen, ventas por d&iacute;a, una
 * l&iacute;nea por documento, productos y formas de pago.
 */
public final class SalesReportExcel {

    private SalesReportExcel() {}

    /** Nombre del archivo: {@code Reporte_ventas_} + periodo + {@code .xlsx}. */
    public static String fileName(SalesReport report) {
        // The period suffix is the only part that varies, so two reports of the same period get
        // the same file name.
        return "Reporte_ventas_" + report.period.fileSuffix() + ".xlsx";
    }

    public static void write(OutputStream out, SalesReport report, String businessName)
            throws IOException {
        // The whole workbook is built before writing starts, so an IOException can only come from
        // the write step.
        build(report, businessName).write(out);
    }

    public static XlsxWriter build(SalesReport report, String businessName) {
        XlsxWriter book = new XlsxWriter();
        // The helpers run in this order, which is the order in which their sheets are requested
        // from the writer.
        summary(book, report, businessName);
        byDay(book, report);
        sales(book, report);
        products(book, report);
        payments(book, report);
        return book;
    }

    /**
     * Ventas agrupadas por d&iacute;a (sin anuladas): una fila por fecha, con el efectivo
     * y las dem&aacute;s formas de pago por separado, el IVA y el total.
     */
    private static void byDay(XlsxWriter book, SalesReport report) {
        XlsxWriter.Sheet sheet = book.sheet("Por día")
                .widths(14, 10, 15, 15, 12, 15)
                .freeze(1);
        sheet.row();
        String[] headers = {"Día", "Ventas", "Efectivo", "Otras formas", "IVA", "Total"};
        // Header cells are added to the row opened just above by calling text on the sheet itself,
        // without another row() call.
        for (String header : headers) sheet.text(header, 4);

        // The TreeMap keeps days in ascending order, so rows come out by date whatever the invoice
        // order. Each array holds: 0 the count, 1 cash, 2 other methods, 3 IVA and 4 the total.
        TreeMap<LocalDate, long[]> byDay = new TreeMap<>();
        // Day boundaries use the device's default time zone, so an invoice's day is its local
        // calendar day.
        ZoneId zone = ZoneId.systemDefault();
        for (InvoiceEntity invoice : report.invoices) {
            // Annulled invoices are skipped so these figures match the report's non-annulled
            // totals.
            if (invoice.isAnnulled()) continue;
            LocalDate day = Instant.ofEpochMilli(invoice.createdAt).atZone(zone).toLocalDate();
            // Each invoice goes either to slot 1 or to slot 2, so cash plus other methods always
            // equals the day total. For example, two cash invoices of 1000 cents on one day give
            // count 2, cash 2000, other 0 and total 2000.
            long[] row = byDay.computeIfAbsent(day, d -> new long[5]);
            row[0]++;
            // "01" es la forma de pago en efectivo.
            if ("01".equals(invoice.paymentMethod)) row[1] += invoice.totalCents;
            else row[2] += invoice.totalCents;
            row[3] += invoice.ivaCents;
            row[4] += invoice.totalCents;
        }
        long[] totals = new long[5];
        for (Map.Entry<LocalDate, long[]> entry : byDay.entrySet()) {
            long[] cells = entry.getValue();
            sheet.row()
                    .text(entry.getKey().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                    .number(cells[0])
                    .money(cells[1])
                    .money(cells[2])
                    .money(cells[3])
                    .money(cells[4]);
            // The footer is the slot-by-slot sum of the day rows shown above it.
            for (int i = 0; i < cells.length; i++) totals[i] += cells[i];
        }
        sheet.row().text("Total", 1).number(totals[0])
                .moneyBold(totals[1]).moneyBold(totals[2]).moneyBold(totals[3]).moneyBold(totals[4]);
    }

    private static void summary(XlsxWriter book, SalesReport report, String businessName) {
        XlsxWriter.Sheet sheet = book.sheet("Resumen").widths(30, 18);
        sheet.row().text("Reporte de ventas", 6);
        // The business-name row is added only when the name is not blank, and the name is written
        // trimmed.
        if (businessName != null && !businessName.trim().isEmpty()) {
            sheet.row().text(businessName.trim(), 1);
        }
        sheet.row().text("Periodo").text(report.period.label);
        sheet.row();

        sheet.row().text("Ventas (sin anuladas)").number(report.salesCount);
        sheet.row().text("Unidades vendidas").number(report.unitsSold);
        sheet.row().text("Ticket promedio").money(report.averageTicketCents());
        sheet.row();

        sheet.row().text("Subtotal 0%").money(report.subtotal0Cents);
        sheet.row().text("Subtotal gravado").money(report.subtotalTaxedCents);
        sheet.row().text("Descuentos (sin IVA)").money(report.discountCents);
        sheet.row().text("IVA").money(report.ivaCents);
        sheet.row().text("Total vendido", 1).moneyBold(report.totalCents);
        // The returns and net-total rows appear only when there is at least one credit note. The
        // credit-note total is negated so it reads as a deduction.
        if (report.creditNoteCount > 0) {
            sheet.row().text("Devoluciones (" + report.creditNoteCount + " notas de crédito)")
                    .money(-report.creditNoteTotalCents);
            sheet.row().text("Total neto", 1).moneyBold(report.netTotalCents());
        }
        sheet.row();

        sheet.row().text("Costo de lo vendido").money(report.costCents);
        sheet.row().text("Ganancia (sin IVA)", 1).moneyBold(report.profitCents);
        sheet.row().text("Margen").percent(report.marginPercent());
        // The note row appears only when some sold lines have no recorded cost.
        if (report.linesWithoutCost > 0) {
            sheet.row().text("Nota").text(report.linesWithoutCost
                    + " línea(s) vendida(s) sin costo registrado no entran en la ganancia");
        }
        sheet.row();

        sheet.row().text("Ventas anuladas").number(report.annulledCount);
        sheet.row().text("Monto anulado (no suma)").money(report.annulledTotalCents);
        sheet.row();
        sheet.row().text("Documento interno. No reemplaza a los comprobantes autorizados por el SRI.");
    }

    private static void sales(XlsxWriter book, SalesReport report) {
        XlsxWriter.Sheet sheet = book.sheet("Ventas")
                .widths(17, 10, 28, 16, 18, 13, 15, 12, 12, 13, 10, 26, 18)
                .freeze(1);
        sheet.row();
        String[] headers = {"Fecha", "N°", "Cliente", "Identificación", "Forma de pago",
                "Subtotal 0%", "Subtotal gravado", "Descuento", "IVA", "Total", "Estado",
                "Motivo de anulación", "Vendedor"};
        for (String header : headers) sheet.text(header, 4);

        // Every invoice gets a row, annulled ones included. The footer uses the report's totals,
        // which leave annulled invoices out, so when any exist the visible columns add up to more
        // than the footer.
        for (InvoiceEntity invoice : report.invoices) {
            sheet.row()
                    .date(invoice.createdAt)
                    .text(invoice.displayNumber())
                    .text(invoice.clientName)
                    .text(invoice.clientDocument)
                    .text(PaymentMethods.label(invoice.paymentMethod))
                    .money(invoice.subtotal0Cents)
                    .money(invoice.subtotalTaxedCents)
                    .money(invoice.discountCents)
                    .money(invoice.ivaCents)
                    .money(invoice.totalCents)
                    .text(invoice.isAnnulled() ? "Anulada" : "Activa")
                    .text(invoice.isAnnulled() && invoice.annulReason != null ? invoice.annulReason : "")
                    .text(invoice.sellerName != null ? invoice.sellerName : "");
        }
        // The four empty cells skip the number, client, ID and payment-method columns, so the
        // totals line up under Subtotal 0%.
        sheet.row().text("Total (sin anuladas)", 1)
                .empty().empty().empty().empty()
                .moneyBold(report.subtotal0Cents)
                .moneyBold(report.subtotalTaxedCents)
                .moneyBold(report.discountCents)
                .moneyBold(report.ivaCents)
                .moneyBold(report.totalCents);
    }

    private static void products(XlsxWriter book, SalesReport report) {
        XlsxWriter.Sheet sheet = book.sheet("Productos")
                .widths(6, 16, 32, 10, 15, 12, 13, 13, 13, 10)
                .freeze(1);
        sheet.row();
        String[] headers = {"#", "Código", "Producto", "Cantidad", "Venta sin IVA", "IVA",
                "Total", "Costo", "Ganancia", "Margen"};
        for (String header : headers) sheet.text(header, 4);

        int rank = 1;
        // Rows are ranked from 1 in the order that productsByQuantity returns them.
        for (SalesReport.ProductRow row : report.productsByQuantity()) {
            sheet.row()
                    .number(rank++)
                    .text(row.code)
                    .text(row.name)
                    .number(row.quantity)
                    .money(row.subtotalCents)
                    .money(row.ivaCents)
                    .money(row.totalCents);
            // When cost is zero or below and the cost is also not complete, "Sin costo" fills the
            // cost column and profit and margin stay empty.
            if (row.costCents <= 0 && !row.hasFullCost()) {
                sheet.text("Sin costo").empty().empty();
            } else {
                // La venta sin IVA es ganancia + costo.
                long saleWithoutIva = row.profitCents + row.costCents;
                sheet.money(row.costCents)
                        .money(row.profitCents);
                if (saleWithoutIva > 0) {
                    // Margin is profit over the sale without IVA. For example, profit 300 and cost
                    // 700 give 300 × 100 / 1000 = 30%. A sale of zero or below leaves the cell
                    // empty, which avoids a division by zero.
                    sheet.percent(row.profitCents * 100.0 / saleWithoutIva);
                } else {
                    sheet.empty();
                }
                // A partial cost still shows its figures, with a marker cell after the margin
                // column.
                if (!row.hasFullCost()) sheet.text("Costo incompleto");
            }
        }
        // Two empty cells skip the rank and code columns so "Total" sits under the product name.
        // The sale without IVA is the taxed subtotal plus the 0% subtotal.
        sheet.row().empty().empty().text("Total", 1)
                .number(report.unitsSold)
                .moneyBold(report.subtotalTaxedCents + report.subtotal0Cents)
                .moneyBold(report.ivaCents)
                .moneyBold(report.totalCents)
                .moneyBold(report.costCents)
                .moneyBold(report.profitCents);
    }

    private static void payments(XlsxWriter book, SalesReport report) {
        XlsxWriter.Sheet sheet = book.sheet("Formas de pago").widths(24, 10, 15, 15).freeze(1);
        sheet.row().text("Forma de pago", 4)
                .text("Ventas", 4).text("Total", 4);
        for (SalesReport.PaymentRow row : report.payments) {
            sheet.row().text(row.label).number(row.count).money(row.totalCents);
        }
        // The footer uses the report's sales count and total, not the sum of the payment rows.
        sheet.row().text("Total", 1).number(report.salesCount)
                .moneyBold(report.totalCents);

        // The seller table is added only when there is at least one seller, after one blank
        // separator row.
        if (!report.sellers.isEmpty()) {
            sheet.row();
            sheet.row().text("Vendedor", 4).text("Ventas", 4)
                    .text("Total", 4).text("En efectivo", 4);
            for (SalesReport.SellerRow row : report.sellers) {
                sheet.row().text(row.name).number(row.count)
                        .money(row.totalCents).money(row.cashCents);
            }
        }
    }
}
