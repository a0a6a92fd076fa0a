/*
 * Builds the SRI credit-note XML as a single string in one pass. It first rejects notes with no
 * items or no reason. It then writes the issuer block from SriConfig, adds each item's base and
 * IVA into per-rate totals, and writes the summary, one detalle per item and optional extra
 * fields. Escaping, clipping, money formatting and rate codes come from FacturaXmlBuilder, so
 * invoices and credit notes format values the same way. The caller supplies the access key and
 * sequential number; nothing here computes or checks them. allowedFor is a separate check that
 * callers can run before building.
 */
package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Genera el XML de nota de crédito v1.1.0 del SRI.
 */
public final class CreditNoteXmlBuilder {

    public static final String VERSION = "1.1.0";

    private CreditNoteXmlBuilder() { }

    public static String build(SriConfig config, CreditNoteEntity cn,
                               List<CreditNoteItemEntity> items, String accessKey, int sequential) {
        // Both checks throw before anything is appended, so a rejected call produces no partial
        // XML. A reason made only of whitespace counts as missing.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("La nota de crédito no tiene productos");
        }
        if (cn.reason == null || cn.reason.trim().isEmpty()) {
            throw new IllegalArgumentException("Falta el motivo de la nota de crédito");
        }

        StringBuilder x = new StringBuilder(4096);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<notaCredito id=\"comprobante\" version=\"").append(VERSION).append("\">");

        x.append("<infoTributaria>");
        el(x, "ambiente", String.valueOf(config.environment));
        el(x, "tipoEmision", "1");
        el(x, "razonSocial", FacturaXmlBuilder.clip(config.razonSocial, 300));
        if (!SriConfig.blank(config.nombreComercial)) {
            el(x, "nombreComercial", FacturaXmlBuilder.clip(config.nombreComercial, 300));
        }
        el(x, "ruc", config.ruc);
        el(x, "claveAcceso", accessKey);
        el(x, "codDoc", AccessKey.COD_NOTA_CREDITO);
        el(x, "estab", config.estab);
        el(x, "ptoEmi", config.ptoEmi);
        // The sequential number is zero-padded to 9 digits, so 123 becomes 000000123.
        // AccessKey.pad throws IllegalArgumentException for values longer than 9 digits.
        el(x, "secuencial", AccessKey.pad(sequential, 9));
        el(x, "dirMatriz", FacturaXmlBuilder.clip(config.dirMatriz, 300));
        if (!SriConfig.blank(config.agenteRetencion)) {
            el(x, "agenteRetencion", config.agenteRetencion.trim());
        }
        // When rimpeLegend returns null, the contribuyenteRimpe element is left out entirely
        // rather than written empty.
        String rimpe = config.rimpeLegend();
        if (rimpe != null) {
            el(x, "contribuyenteRimpe", rimpe);
        }
        x.append("</infoTributaria>");

        long totalBase = 0;
        long totalIva = 0;
        // The TreeMap is keyed by IVA rate, so the totalImpuesto entries come out in ascending
        // rate order. Each value holds {base cents, IVA cents}. For example, two 15% items with
        // subtotals 1000 and 500 and IVA 150 and 75 give a single entry 15 → {1500, 225}.
        Map<Integer, long[]> tax = new TreeMap<>();
        for (CreditNoteItemEntity item : items) {
            totalBase += item.subtotalCents;
            totalIva += item.ivaCents;
            // A bucket is created the first time a rate appears, and later items with that rate
            // add into the same array.
            long[] bucket = tax.get(item.ivaRate);
            if (bucket == null) {
                bucket = new long[2];
                tax.put(item.ivaRate, bucket);
            }
            bucket[0] += item.subtotalCents;
            bucket[1] += item.ivaCents;
        }

        // One formatter serves both the note date and the original invoice date. SimpleDateFormat
        // uses the JVM's default time zone to turn the millisecond timestamps into days.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        x.append("<infoNotaCredito>");
        el(x, "fechaEmision", sdf.format(new Date(cn.createdAt)));
        // When no establishment address is configured, the head-office address is used instead.
        el(x, "dirEstablecimiento", FacturaXmlBuilder.clip(SriConfig.blank(config.dirEstablecimiento)
                ? config.dirMatriz : config.dirEstablecimiento, 300));
        // Buyer data is copied from the note as given, with no generic consumer substitution as in
        // FacturaXmlBuilder; allowedFor covers that buyer type.
        el(x, "tipoIdentificacionComprador", cn.clientIdType);
        el(x, "razonSocialComprador", FacturaXmlBuilder.clip(cn.clientName, 300));
        el(x, "identificacionComprador", FacturaXmlBuilder.clip(cn.clientDocument, 20));
        if (!SriConfig.blank(config.contribuyenteEspecial)) {
            el(x, "contribuyenteEspecial", config.contribuyenteEspecial.trim());
        }
        el(x, "obligadoContabilidad", config.obligadoContabilidad ? "SI" : "NO");
        el(x, "codDocModificado", AccessKey.COD_FACTURA);
        el(x, "numDocModificado", cn.invoiceNumber);
        el(x, "fechaEmisionDocSustento", sdf.format(new Date(cn.invoiceDate)));
        el(x, "totalSinImpuestos", FacturaXmlBuilder.money(totalBase));
        // valorModificacion is base plus IVA. With the totals above, 1500 + 225 = 1725 cents is
        // written as 17.25.
        el(x, "valorModificacion", FacturaXmlBuilder.money(totalBase + totalIva));
        el(x, "moneda", "DOLAR");

        x.append("<totalConImpuestos>");
        for (Map.Entry<Integer, long[]> e : tax.entrySet()) {
            x.append("<totalImpuesto>");
            el(x, "codigo", "2");
            // ivaCode throws for a rate outside its table, which aborts the whole build.
            el(x, "codigoPorcentaje", FacturaXmlBuilder.ivaCode(e.getKey()));
            el(x, "baseImponible", FacturaXmlBuilder.money(e.getValue()[0]));
            el(x, "valor", FacturaXmlBuilder.money(e.getValue()[1]));
            x.append("</totalImpuesto>");
        }
        x.append("</totalConImpuestos>");
        el(x, "motivo", FacturaXmlBuilder.clip(cn.reason, 300));
        x.append("</infoNotaCredito>");

        x.append("<detalles>");
        for (CreditNoteItemEntity item : items) {
            x.append("<detalle>");
            // When an item has no product code, "P" followed by the product id is used, cut to 25
            // characters.
            el(x, "codigoInterno", FacturaXmlBuilder.clip(
                    !SriConfig.blank(item.productCode) ? item.productCode : "P" + item.productId, 25));
            el(x, "descripcion", FacturaXmlBuilder.clip(item.productName, 300));
            // The whole-unit quantity is printed with two decimals, so 3 becomes 3.00.
            el(x, "cantidad", BigDecimal.valueOf(item.quantity).setScale(2).toPlainString());
            el(x, "precioUnitario",
                    BigDecimal.valueOf(item.unitPriceMicros, 6).toPlainString());
            el(x, "descuento", FacturaXmlBuilder.money(item.discountCents));
            el(x, "precioTotalSinImpuesto", FacturaXmlBuilder.money(item.subtotalCents));
            x.append("<impuestos><impuesto>");
            el(x, "codigo", "2");
            el(x, "codigoPorcentaje", FacturaXmlBuilder.ivaCode(item.ivaRate));
            el(x, "tarifa", String.valueOf(item.ivaRate));
            el(x, "baseImponible", FacturaXmlBuilder.money(item.subtotalCents));
            el(x, "valor", FacturaXmlBuilder.money(item.ivaCents));
            x.append("</impuesto></impuestos>");
            x.append("</detalle>");
        }
        x.append("</detalles>");

        // Extra fields are collected as {name, value} pairs. infoAdicional is written only when at
        // least one pair exists.
        List<String[]> extras = new ArrayList<>();
        if (!SriConfig.blank(cn.clientEmail)) extras.add(new String[]{"Email", cn.clientEmail});
        if (!SriConfig.blank("")) {
            extras.add(new String[]{"RUC proveedor sistema", ""});
        }
        if (!extras.isEmpty()) {
            x.append("<infoAdicional>");
            for (String[] e : extras) {
                // The name is escaped for an attribute and the value for element text. Both are
                // clipped to 300 characters after whitespace is collapsed.
                x.append("<campoAdicional nombre=\"")
                        .append(FacturaXmlBuilder.attr(FacturaXmlBuilder.clip(e[0], 300)))
                        .append("\">")
                        .append(FacturaXmlBuilder.text(FacturaXmlBuilder.clip(e[1], 300)))
                        .append("</campoAdicional>");
            }
            x.append("</infoAdicional>");
        }

        x.append("</notaCredito>");
        return x.toString();
    }

    /** La nota de crédito no se admite para el tipo de identificación 07 (consumidor final). */
    public static boolean allowedFor(String docTypeCode) {
        // Only the exact code "07" is refused; null and any other code return true.
        return !"07".equals(docTypeCode);
    }

    /**
     * Only the value is escaped; the tag is appended raw, so callers pass literal tag names.
     */
    private static void el(StringBuilder x, String tag, String value) {
        x.append('<').append(tag).append('>')
                .append(FacturaXmlBuilder.text(value))
                .append("</").append(tag).append('>');
    }
}
