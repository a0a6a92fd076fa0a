/*
 * Builds the SRI invoice XML as a single string in one pass. It writes the issuer block from
 * SriConfig, then totals each item's base, discount, IVA and total, with IVA grouped per rate. It
 * then writes buyer data, where the "07" buyer type is replaced by generic values, followed by the
 * tip, the single payment entry, one detalle per item and optional extra fields. The static
 * helpers (ivaCode, money, clip, text, attr) are shared with CreditNoteXmlBuilder, so changing one
 * changes both documents. The caller supplies the access key and sequential number.
 */
package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Genera el XML de factura v1.1.0 del SRI.
 *
 *   - totalSinImpuestos no incluye el IVA.
 *   - formaPago por defecto 01 cuando la factura no trae método de pago.
 *   - valores con 2 decimales.
 */
public final class FacturaXmlBuilder {

    public static final String VERSION = "1.1.0";

    private FacturaXmlBuilder() { }

    public static String build(SriConfig config, InvoiceEntity invoice,
                               List<InvoiceItemEntity> items, String accessKey, int sequential) {
        // This is the only input check. It throws before any output is built.
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("La factura no tiene productos");
        }

        StringBuilder x = new StringBuilder(4096);
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<factura id=\"comprobante\" version=\"").append(VERSION).append("\">");

        x.append("<infoTributaria>");
        el(x, "ambiente", String.valueOf(config.environment));
        el(x, "tipoEmision", "1");
        el(x, "razonSocial", clip(config.razonSocial, 300));
        if (!SriConfig.blank(config.nombreComercial)) {
            el(x, "nombreComercial", clip(config.nombreComercial, 300));
        }
        el(x, "ruc", config.ruc);
        el(x, "claveAcceso", accessKey);
        el(x, "codDoc", AccessKey.COD_FACTURA);
        el(x, "estab", config.estab);
        el(x, "ptoEmi", config.ptoEmi);
        // Padded to 9 digits by AccessKey.pad, which throws if the number is longer.
        el(x, "secuencial", AccessKey.pad(sequential, 9));
        el(x, "dirMatriz", clip(config.dirMatriz, 300));
        if (!SriConfig.blank(config.agenteRetencion)) {
            el(x, "agenteRetencion", config.agenteRetencion.trim());
        }
        String rimpe = config.rimpeLegend();
        if (rimpe != null) {
            el(x, "contribuyenteRimpe", rimpe);
        }
        x.append("</infoTributaria>");

        long totalSinImpuestos = 0;
        long totalDescuento = 0;
        long totalImporte = 0;
        // ivaRate → {base, valor}
        Map<Integer, long[]> tax = new TreeMap<>();
        // A single pass fills three running totals plus the per-rate buckets. totalImporte sums
        // each item's stored totalCents; it does not recompute base plus IVA.
        for (InvoiceItemEntity item : items) {
            totalSinImpuestos += item.subtotalCents;
            totalDescuento += item.discountCents;
            totalImporte += item.totalCents;
            long[] bucket = tax.get(item.ivaRate);
            if (bucket == null) {
                bucket = new long[2];
                tax.put(item.ivaRate, bucket);
            }
            bucket[0] += item.subtotalCents;
            bucket[1] += item.ivaCents;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        x.append("<infoFactura>");
        el(x, "fechaEmision", sdf.format(new Date(invoice.createdAt)));
        el(x, "dirEstablecimiento", clip(SriConfig.blank(config.dirEstablecimiento)
                ? config.dirMatriz : config.dirEstablecimiento, 300));
        if (!SriConfig.blank(config.contribuyenteEspecial)) {
            el(x, "contribuyenteEspecial", config.contribuyenteEspecial.trim());
        }
        el(x, "obligadoContabilidad", config.obligadoContabilidad ? "SI" : "NO");
        // Type "07" replaces the name and identification with fixed values and suppresses the
        // address. It also changes how contact fields are added further down.
        boolean consumidorFinal = "07".equals(invoice.clientIdType);
        el(x, "tipoIdentificacionComprador", invoice.clientIdType);
        if (consumidorFinal) {
            // Consumidor final: nombre e identificación genéricos.
            el(x, "razonSocialComprador", "CONSUMIDOR FINAL");
            el(x, "identificacionComprador", "9999999999999");
        } else {
            el(x, "razonSocialComprador", clip(invoice.clientName, 300));
            el(x, "identificacionComprador", clip(invoice.clientDocument, 20));
        }
        if (!consumidorFinal && !SriConfig.blank(invoice.clientAddress)) {
            el(x, "direccionComprador", clip(invoice.clientAddress, 300));
        }
        // Both totals are plain sums over the items. For example, subtotals 1000 and 500 with
        // discounts 100 and 0 give 15.00 and 1.00.
        el(x, "totalSinImpuestos", money(totalSinImpuestos));
        el(x, "totalDescuento", money(totalDescuento));

        x.append("<totalConImpuestos>");
        for (Map.Entry<Integer, long[]> e : tax.entrySet()) {
            x.append("<totalImpuesto>");
            el(x, "codigo", "2");
            el(x, "codigoPorcentaje", ivaCode(e.getKey()));
            el(x, "baseImponible", money(e.getValue()[0]));
            el(x, "valor", money(e.getValue()[1]));
            x.append("</totalImpuesto>");
        }
        x.append("</totalConImpuestos>");
        // La propina (nunca negativa) se suma al importe total y al pago.
        long tip = Math.max(0, invoice.tipCents);
        // For example, item totals of 1725 cents plus a 150-cent tip give 1875, which is written
        // as 18.75 both here and as the payment total. A negative tipCents counts as 0.
        long importeTotal = totalImporte + tip;
        el(x, "propina", money(tip));
        el(x, "importeTotal", money(importeTotal));
        el(x, "moneda", "DOLAR");
        x.append("<pagos><pago>");
        // A null or empty payment method falls back to "01"; any other value is written unchecked.
        el(x, "formaPago", invoice.paymentMethod != null && !invoice.paymentMethod.isEmpty()
                ? invoice.paymentMethod : "01");
        // The single payment always equals importeTotal, so the payment sum matches the invoice
        // total.
        el(x, "total", money(importeTotal));
        x.append("</pago></pagos>");
        x.append("</infoFactura>");

        x.append("<detalles>");
        for (InvoiceItemEntity item : items) {
            x.append("<detalle>");
            // Uses the product code, or "P" plus the product id when the code is blank, cut to 25
            // characters.
            el(x, "codigoPrincipal", clip(!SriConfig.blank(item.productCode)
                    ? item.productCode : "P" + item.productId, 25));
            el(x, "descripcion", clip(item.productName, 300));
            // A whole-unit quantity printed with two decimals, so 3 becomes 3.00.
            el(x, "cantidad", BigDecimal.valueOf(item.quantity).setScale(2).toPlainString());
            // precioUnitario con mayor precisión (micro-centavos) cuando existe.
            el(x, "precioUnitario", BigDecimal.valueOf(
                    item.unitPriceMicros > 0 ? item.unitPriceMicros : item.unitPriceCents * 10_000L, 6)
                    .toPlainString());
            el(x, "descuento", money(item.discountCents));
            el(x, "precioTotalSinImpuesto", money(item.subtotalCents));
            x.append("<impuestos><impuesto>");
            el(x, "codigo", "2");
            // ivaCode throws for unsupported rates, so a single such item aborts the whole
            // invoice.
            el(x, "codigoPorcentaje", ivaCode(item.ivaRate));
            el(x, "tarifa", String.valueOf(item.ivaRate));
            el(x, "baseImponible", money(item.subtotalCents));
            el(x, "valor", money(item.ivaCents));
            x.append("</impuesto></impuestos>");
            x.append("</detalle>");
        }
        x.append("</detalles>");

        // Fields are added in the order Email, Telefono, Vendedor. Other buyers get both email and
        // phone when present. A consumer-final buyer gets neither unless an email exists, and in
        // that case the phone is added too.
        List<String[]> extras = new ArrayList<>();
        // Para consumidor final, el contacto sólo se incluye si hay correo.
        if (!consumidorFinal || !SriConfig.blank(invoice.clientEmail)) {
            if (!SriConfig.blank(invoice.clientEmail)) extras.add(new String[]{"Email", invoice.clientEmail});
            if (!SriConfig.blank(invoice.clientPhone)) extras.add(new String[]{"Telefono", invoice.clientPhone});
        }
        // The seller name is added whatever the buyer type.
        if (!SriConfig.blank(invoice.sellerName)) extras.add(new String[]{"Vendedor", invoice.sellerName});
        if (!SriConfig.blank("")) {
            extras.add(new String[]{"RUC proveedor sistema", ""});
        }
        // infoAdicional is omitted when no pair was collected.
        if (!extras.isEmpty()) {
            x.append("<infoAdicional>");
            for (String[] e : extras) {
                x.append("<campoAdicional nombre=\"")
                        .append(attr(clip(e[0], 300)))
                        .append("\">")
                        .append(text(clip(e[1], 300)))
                        .append("</campoAdicional>");
            }
            x.append("</infoAdicional>");
        }

        x.append("</factura>");
        return x.toString();
    }

    /** Tarifa IVA (%) → código de porcentaje del catálogo SRI. */
    public static String ivaCode(int rate) {
        // Converts a percentage rate to the catalog code using this fixed table. Any rate not
        // listed throws IllegalArgumentException.
        switch (rate) {
            case 0: return "0";
            case 5: return "5";
            case 8: return "8";
            case 12: return "2";
            case 13: return "10";
            case 14: return "3";
            case 15: return "4";
            default:
                throw new IllegalArgumentException("Tarifa de IVA no soportada por el SRI: " + rate + "%");
        }
    }

    /** Centavos (long) → texto con exactamente 2 decimales, sin coma ni punto flotante. */
    public static String money(long cents) {
        // The cents are used as the unscaled value with scale 2, so 1875 gives 18.75, 5 gives
        // 0.05, -5 gives -0.05 and 0 gives 0.00. There is no rounding and no locale separator.
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * The value is escaped through text; the tag is appended raw.
     */
    private static void el(StringBuilder x, String tag, String value) {
        x.append('<').append(tag).append('>')
                .append(text(value))
                .append("</").append(tag).append('>');
    }

    /** Colapsa espacios y recorta longitud de los campos limitados por el esquema SRI. */
    static String clip(String value, int max) {
        // Null becomes an empty string, so required elements are still written, just empty.
        if (value == null) return "";
        // Any run of whitespace, including the no-break space, becomes a single space. For
        // example, "Av.\n  Quito " becomes "Av. Quito".
        String clean = value.replaceAll("[\\s\\u00A0]+", " ").trim();
        // The limit applies to the collapsed text. The final trim can leave fewer than max
        // characters when the cut falls right after a space.
        return clean.length() > max ? clean.substring(0, max).trim() : clean;
    }

    /**
     * Escapes element content. &, < and > become entities, and a carriage return becomes a
     * character reference. Other control characters below 0x20, except newline and tab, are
     * dropped. Quotes pass through unchanged because they are legal in text.
     */
    public static String text(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#xD;"); break;  // preservar el retorno de carro
                default:
                    // Newline and tab are kept literally, since element text preserves them.
                    if (c >= 0x20 || c == '\n' || c == '\t') sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapa un valor para un atributo XML. Los saltos de línea, retornos y
     * tabuladores se escriben como referencias de carácter para que el
     * analizador no los normalice a espacios.
     */
    public static String attr(String value) {
        // Null gives an empty string. '>' and the single quote are left as is, since the builders
        // wrap attribute values in double quotes.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#xA;"); break;
                case '\r': sb.append("&#xD;"); break;
                case '\t': sb.append("&#x9;"); break;
                default:
                    // Control characters below 0x20, other than the three handled above, are
                    // dropped.
                    if (c >= 0x20) sb.append(c);
            }
        }
        return sb.toString();
    }
}
