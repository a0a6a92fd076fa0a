/*
 * Builds a factura and a nota de crédito, parses the XML with the JDK DOM parser, and reads
 * elements by tag name and position. It also checks how CreditNoteCalc splits a partly returned
 * line across returns. The shared fixtures give a seller name with extra spaces and an item name
 * with XML special characters. The same assertions therefore cover whitespace collapsing and
 * escaping.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Document;

/** The factura and nota de crédito XML that the SRI receives, and the credit-note line calculator. */
public class ComprobanteXmlTest {

    private static SriConfig config() {
        SriConfig c = new SriConfig();
        c.ruc = "1790011223001";
        // The runs of spaces come out as single spaces in razonSocial.
        c.razonSocial = "Tienda  de   Prueba";
        c.dirMatriz = "Quito";
        return c;
    }

    /**
     * An invoice line whose figures add up as the builders expect. For (15, 2, 1000, 0): subtotal
     * 2000, IVA 300, total 2300.
     */
    private static InvoiceItemEntity item(int rate, int qty, long unitCents, long discount) {
        InvoiceItemEntity i = new InvoiceItemEntity();
        // <, > and & must come back as text after parsing, so the builder has to escape them.
        i.productName = "Café <tostado> & molido";
        i.productId = 7;
        i.ivaRate = rate;
        i.quantity = qty;
        i.unitPriceCents = unitCents;
        i.discountCents = discount;
        i.subtotalCents = unitCents * qty - discount;
        // subtotalCents * rate is a long, and dividing by 100.0 makes it a double before rounding;
        // 967 × 15 / 100.0 = 145.05 rounds to 145.
        i.ivaCents = Math.round(i.subtotalCents * rate / 100.0);
        i.totalCents = i.subtotalCents + i.ivaCents;
        return i;
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Text of the index-th element with that tag anywhere in the document; several valor and
     * codigoPorcentaje elements exist, so the index picks one.
     */
    private static String text(Document d, String tag, int index) {
        return d.getElementsByTagName(tag).item(index).getTextContent();
    }

    @Test public void facturaTotalsByRateTipAndConsumidorFinal() throws Exception {
        InvoiceEntity inv = new InvoiceEntity();
        inv.clientIdType = "07";
        inv.clientName = "Juan";
        inv.tipCents = 100;
        Document d = parse(FacturaXmlBuilder.build(config(), inv,
                Arrays.asList(item(15, 2, 1000, 0), item(0, 1, 250, 50)), "1".repeat(49), 12));
        assertEquals("Tienda de Prueba", text(d, "razonSocial", 0));
        assertEquals("000000012", text(d, "secuencial", 0));
        // Client type 07 turns into the final-consumer name and the 13 nines, whatever name the
        // invoice holds.
        assertEquals("CONSUMIDOR FINAL", text(d, "razonSocialComprador", 0));
        assertEquals("9999999999999", text(d, "identificacionComprador", 0));
        // 2000 + (250 − 50) = 2200 cents, and the 50-cent discount is 0.50. The first two
        // codigoPorcentaje are 0 for the 0 % line and 4 for the 15 % line, with its 300 cents of
        // IVA.
        assertEquals("22.00", text(d, "totalSinImpuestos", 0));
        assertEquals("0.50", text(d, "totalDescuento", 0));
        assertEquals("0", text(d, "codigoPorcentaje", 0));
        assertEquals("4", text(d, "codigoPorcentaje", 1));
        assertEquals("3.00", text(d, "valor", 1));
        // 2200 + 300 IVA + 100 tip = 2600, so the tip is in importeTotal but not in
        // totalSinImpuestos.
        assertEquals("26.00", text(d, "importeTotal", 0));
        assertEquals("01", text(d, "formaPago", 0));
        assertEquals("Café <tostado> & molido", text(d, "descripcion", 0));
        assertEquals(0, d.getElementsByTagName("infoAdicional").getLength());
    }

    @Test public void facturaRefusesNoItemsAndUnknownRates() {
        assertThrows(IllegalArgumentException.class, () -> FacturaXmlBuilder.build(config(),
                new InvoiceEntity(), Collections.emptyList(), "1", 1));
        // A 7 % rate has no IVA code and is refused.
        assertThrows(IllegalArgumentException.class, () -> FacturaXmlBuilder.ivaCode(7));
    }

    @Test public void creditNoteFromPartlyReturnedLines() throws Exception {
        InvoiceItemEntity original = item(15, 3, 1000, 100);
        // The original line is 3 units with a 100-cent discount, so subtotal 2900 and IVA 435.
        // Returning 1 takes 100/3 → 33 of the discount, leaving 1000 − 33 = 967, and round(145.05)
        // = 145 of IVA.
        CreditNoteCalc.Line first = CreditNoteCalc.line(original, 1, null);
        assertEquals(33, first.discountCents);
        assertEquals(967, first.subtotalCents);
        assertEquals(145, first.ivaCents);

        // After two units are already returned (2 × 967 and 2 × 145), the last unit takes what is
        // left: 2900 − 1934 = 966 and 435 − 290 = 145. Rounding leftovers thus land on the final
        // return.
        CreditNoteCalc.Returned so = new CreditNoteCalc.Returned();
        so.quantity = 2;
        so.subtotalCents = 1934;
        so.ivaCents = 290;
        CreditNoteCalc.Line last = CreditNoteCalc.line(original, 1, so);
        assertEquals(original.subtotalCents - so.subtotalCents, last.subtotalCents);
        assertEquals(original.ivaCents - so.ivaCents, last.ivaCents);
        // One unit remains, so returning 2 below is refused.
        assertEquals(0, CreditNoteCalc.remaining(original, so) - 1);
        assertThrows(IllegalArgumentException.class, () -> CreditNoteCalc.line(original, 2, so));

        CreditNoteEntity cn = new CreditNoteEntity();
        cn.reason = "Devolución";
        cn.invoiceNumber = "001-001-000000012";
        cn.clientIdType = "05";
        cn.clientDocument = "1710034065";
        cn.clientName = "Ana";
        CreditNoteItemEntity ci = new CreditNoteItemEntity();
        ci.productName = "Café";
        ci.quantity = first.quantity;
        // Unit price in micros: 10,000,000 prints as 10.000000, six decimals.
        ci.unitPriceMicros = 10_000_000;
        ci.ivaRate = 15;
        ci.discountCents = first.discountCents;
        ci.subtotalCents = first.subtotalCents;
        ci.ivaCents = first.ivaCents;
        Document d = parse(CreditNoteXmlBuilder.build(config(), cn, Collections.singletonList(ci), "2".repeat(49), 1));
        assertEquals("04", text(d, "codDoc", 0));
        assertEquals("001-001-000000012", text(d, "numDocModificado", 0));
        // 967 + 145 = 1112 cents, shown as 11.12.
        assertEquals("11.12", text(d, "valorModificacion", 0));
        assertEquals("10.000000", text(d, "precioUnitario", 0));
        // Credit notes are refused for client type 07 and allowed for 05.
        assertFalse(CreditNoteXmlBuilder.allowedFor("07"));
        assertTrue(CreditNoteXmlBuilder.allowedFor("05"));
        // A blank reason makes the build throw.
        cn.reason = " ";
        assertThrows(IllegalArgumentException.class, () -> CreditNoteXmlBuilder.build(config(), cn,
                Collections.singletonList(ci), "2".repeat(49), 1));
    }
}
