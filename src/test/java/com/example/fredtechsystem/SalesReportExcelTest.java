/*
 * Builds a two-invoice SalesReport, writes it with SalesReportExcel into memory, then unzips and
 * parses every part as namespace-aware XML, the way a spreadsheet program would. The test follows
 * the package relationships from the root through the workbook to each sheet. It then checks sheet
 * order, summary totals, escaped text, payment labels and the date serial against figures worked
 * out from the invoices.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The Excel export of SalesReportActivity, read back as a spreadsheet program would. */
public class SalesReportExcelTest {

    @Test
    public void workbookIsAnXlsxHoldingTheReportFigures() throws Exception {
        long now = System.currentTimeMillis();
        // Total is 1000 + 150 = 1150 cents. The client name carries & and < so the check at C2
        // proves the markup escaping round-trips.
        InvoiceEntity cash = invoice(1, now, "01", 1000, 150, "Ana & <Co>");
        // Built with zero taxed amounts and then given an untaxed subtotal of 500 cents, so this
        // invoice's total is 500.
        InvoiceEntity card = invoice(2, now, "19", 0, 0, null);
        card.subtotal0Cents = 500;
        card.totalCents = 500;
        SalesReport report = SalesReport.build(ReportPeriod.today(now), Arrays.asList(cash, card),
                Arrays.asList(item(1, 1150), item(2, 500)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SalesReportExcel.write(out, report, "Café Día");

        Map<String, Document> parts = new HashMap<>();
        // Each zip entry is parsed separately from its own bytes and stored under its entry name,
        // such as xl/workbook.xml.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // Namespace awareness is needed for the wildcard lookups in elements() and for
                // reading the sheet's relationship id with getAttributeNS.
                f.setNamespaceAware(true);
                parts.put(e.getName(), f.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        // The package: every part that the content types and relationships name is there.
        Document types = parts.get("[Content_Types].xml");
        // PartName values start with "/", while zip entry names do not, so the slash is cut before
        // the lookup.
        for (Element o : elements(types, "Override")) assertTrue(parts.containsKey(o.getAttribute("PartName").substring(1)));
        assertEquals("xl/workbook.xml", elements(parts.get("_rels/.rels"), "Relationship").get(0).getAttribute("Target"));
        Map<String, String> targets = new HashMap<>();
        for (Element r : elements(parts.get("xl/_rels/workbook.xml.rels"), "Relationship")) {
            // Workbook relationship targets are relative to xl/, so the prefix turns them into zip
            // entry names.
            targets.put(r.getAttribute("Id"), "xl/" + r.getAttribute("Target"));
        }
        Map<String, Map<String, String>> sheets = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (Element s : elements(parts.get("xl/workbook.xml"), "sheet")) {
            names.add(s.getAttribute("name"));
            // Each sheet's relationship id is resolved to its part through the targets map, and
            // that part is reduced to a cell-reference map.
            sheets.put(s.getAttribute("name"), cells(parts.get(targets.get(
                    s.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")))));
        }
        assertEquals(Arrays.asList("Resumen", "Por día", "Ventas", "Productos", "Formas de pago"), names);

        Map<String, String> summary = sheets.get("Resumen");
        assertEquals("Café Día", summary.get("A2"));
        assertEquals("Total vendido", summary.get("A13"));
        // 1150 + 500 = 1650 cents, shown as 16.50.
        assertEquals("16.50", summary.get("B13"));
        // The count of invoices in the report.
        assertEquals("2", summary.get("B5"));

        Map<String, String> sales = sheets.get("Ventas");
        assertEquals("Ana & <Co>", sales.get("C2"));
        assertEquals("Tarjeta de crédito", sales.get("E3"));
        // The first invoice's total of 1150 cents.
        assertEquals("11.50", sales.get("J2"));
        double serial = Double.parseDouble(sales.get("A2"));
        long localMs = now + java.util.TimeZone.getDefault().getOffset(now);
        // Spreadsheet serials count days from 1899-12-30, on which 1970-01-01 is 25569. Local
        // epoch milliseconds divided by 86,400,000 give fractional days, so local epoch midnight
        // would give exactly 25569.0.
        assertEquals(localMs / 86_400_000.0 + 25569, serial, 1e-6);

        Map<String, String> payments = sheets.get("Formas de pago");
        assertEquals("Efectivo", payments.get("A2"));
        // Only the first invoice falls in this payment row, so the row holds its 1150 cents.
        assertEquals("11.50", payments.get("C2"));
    }

    /**
     * The total is always taxed plus IVA, and the id also serves as the sequential number.
     */
    private static InvoiceEntity invoice(long id, long at, String method, long taxed, long iva, String client) {
        InvoiceEntity inv = new InvoiceEntity();
        inv.id = id;
        inv.sequential = (int) id;
        inv.createdAt = at;
        inv.paymentMethod = method;
        inv.subtotalTaxedCents = taxed;
        inv.ivaCents = iva;
        inv.totalCents = taxed + iva;
        inv.clientName = client;
        return inv;
    }

    /**
     * A single unit whose subtotal equals its total, so no tax is added on the item line.
     */
    private static InvoiceItemEntity item(long invoiceId, long total) {
        InvoiceItemEntity it = new InvoiceItemEntity();
        it.invoiceId = invoiceId;
        it.productName = "Producto " + invoiceId;
        it.quantity = 1;
        it.totalCents = total;
        it.subtotalCents = total;
        return it;
    }

    /**
     * The "*" namespace matches elements of any namespace, so the same call finds package,
     * relationship and spreadsheet elements.
     */
    private static List<Element> elements(Document doc, String localName) {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i));
        return out;
    }

    /** Cell reference → its text (inline string) or value. */
    private static Map<String, String> cells(Document sheet) {
        Map<String, String> out = new HashMap<>();
        for (Element c : elements(sheet, "c")) out.put(c.getAttribute("r"), c.getTextContent());
        return out;
    }
}
