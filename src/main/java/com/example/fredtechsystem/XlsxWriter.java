/*
 * Builds an .xlsx workbook in memory and streams it as a zip of SpreadsheetML parts. Callers add
 * sheets with sheet(), fill each Sheet row by row through its chained cell methods, and then call
 * write() once. Each Sheet accumulates its row and cell XML in a StringBuilder as cells arrive.
 * write() adds the package parts that tie the sheets together: content types, relationships, the
 * workbook and the styles. Sheets are numbered by position: the i-th added sheet becomes sheet
 * i.xml with sheetId i and relationship rId i. Cell style numbers index the cellXfs list in
 * STYLES, so the two must change together.
 */
package com.example.fredtechsystem;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Libro de Excel (.xlsx) escrito a mano: las partes SpreadsheetML en un zip, con
 * texto, números, dinero, porcentajes, fechas, anchos de columna y filas fijas.
 * Estilos (atributo {@code s}): 0 normal, 1 negrita, 2 dinero, 3 dinero en negrita,
 * 4 encabezado, 5 fecha y hora, 6 título, 7 porcentaje.
 */
public final class XlsxWriter {

    /**
     * Declaration placed at the start of every XML part; it states UTF-8, which matches how put()
     * encodes the text.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    /**
     * Main SpreadsheetML namespace, used by the workbook, the styles and every worksheet.
     */
    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /**
     * Office relationship namespace: it is the r: prefix in workbook.xml and the base of the
     * worksheet, styles and officeDocument relationship types.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Namespace of the Relationships root element in both .rels parts.
     */
    private static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";

    /**
     * Each xf inside cellXfs is one value of the s attribute, counted by position from 0. Custom
     * number formats start at 164 because SpreadsheetML reserves the lower ids for built-in
     * formats. The first two fills (none and gray125) are the pair the format expects at the start
     * of the list, so the light-blue header fill is number 2. Every count attribute must match the
     * number of child elements.
     */
    private static final String STYLES = XML
            + "<styleSheet xmlns=\"" + MAIN + "\">"
            + "<numFmts count=\"3\">"
            + "<numFmt numFmtId=\"164\" formatCode=\"&quot;$&quot;#,##0.00\"/>"
            + "<numFmt numFmtId=\"165\" formatCode=\"dd/mm/yyyy hh:mm\"/>"
            + "<numFmt numFmtId=\"166\" formatCode=\"0.0%\"/>"
            + "</numFmts>"
            + "<fonts count=\"3\">"
            + "<font><sz val=\"11\"/><name val=\"Calibri\"/></font>"
            + "<font><b/><sz val=\"11\"/><name val=\"Calibri\"/></font>"
            + "<font><b/><sz val=\"14\"/><name val=\"Calibri\"/></font>"
            + "</fonts>"
            + "<fills count=\"3\">"
            + "<fill><patternFill patternType=\"none\"/></fill>"
            + "<fill><patternFill patternType=\"gray125\"/></fill>"
            + "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FFDCE8FF\"/><bgColor indexed=\"64\"/></patternFill></fill>"
            + "</fills>"
            + "<borders count=\"2\">"
            + "<border><left/><right/><top/><bottom/><diagonal/></border>"
            + "<border><left/><right/><top/><bottom style=\"thin\"><color auto=\"1\"/></bottom><diagonal/></border>"
            + "</borders>"
            + "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
            + "<cellXfs count=\"8\">"
            + "<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>"
            + "<xf numFmtId=\"0\" fontId=\"1\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyFont=\"1\"/>"
            + "<xf numFmtId=\"164\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyNumberFormat=\"1\"/>"
            + "<xf numFmtId=\"164\" fontId=\"1\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyNumberFormat=\"1\" applyFont=\"1\"/>"
            + "<xf numFmtId=\"0\" fontId=\"1\" fillId=\"2\" borderId=\"1\" xfId=\"0\" applyFont=\"1\" applyFill=\"1\" applyBorder=\"1\"/>"
            + "<xf numFmtId=\"165\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyNumberFormat=\"1\"/>"
            + "<xf numFmtId=\"0\" fontId=\"2\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyFont=\"1\"/>"
            + "<xf numFmtId=\"166\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyNumberFormat=\"1\"/>"
            + "</cellXfs>"
            + "<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>"
            + "</styleSheet>";

    /**
     * List order is the order of the tabs and of the sheet numbers that write() gives out.
     */
    private final List<Sheet> sheets = new ArrayList<>();

    public XlsxWriter() {}

    /** Agrega una hoja; las pestañas quedan en el orden en que se agregan. */
    public Sheet sheet(String name) {
        Sheet sheet = new Sheet(name);
        sheets.add(sheet);
        return sheet;
    }

    /** Escribe el libro en {@code out}; quien llama cierra el stream. */
    public void write(OutputStream out) throws IOException {
        // The zip wraps the caller's stream and is only finished, never closed, so out stays open
        // for the caller.
        ZipOutputStream zip = new ZipOutputStream(out);
        // Content types: defaults for .rels and .xml, plus overrides for the workbook, the styles
        // and, added in the loop, each worksheet.
        StringBuilder types = new StringBuilder(XML)
                .append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                .append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                .append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
                .append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
                .append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>");
        StringBuilder book = new StringBuilder(XML)
                .append("<workbook xmlns=\"").append(MAIN).append("\" xmlns:r=\"").append(REL).append("\"><sheets>");
        StringBuilder bookRels = new StringBuilder(XML).append("<Relationships xmlns=\"").append(PKG_REL).append("\">");
        // Counts from 1 because part names, sheetId and rId values all start at 1.
        for (int i = 1; i <= sheets.size(); i++) {
            types.append("<Override PartName=\"/xl/worksheets/sheet").append(i)
                    .append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
            // Sheet names are escaped here like cell text; a null name would throw inside
            // escape().
            book.append("<sheet name=\"").append(escape(sheets.get(i - 1).name))
                    .append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
            bookRels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(REL)
                    .append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
        }
        types.append("</Types>");
        book.append("</sheets></workbook>");
        // Styles take the relationship id after the last sheet: with 3 sheets, the sheets use rId1
        // to rId3 and the styles use rId4, so no id repeats.
        bookRels.append("<Relationship Id=\"rId").append(sheets.size() + 1).append("\" Type=\"").append(REL)
                .append("/styles\" Target=\"styles.xml\"/></Relationships>");

        // Writes the content-type list, the root relationships, the workbook, its relationships,
        // the styles and then each sheet in the order it was added.
        put(zip, "[Content_Types].xml", types.toString());
        // The root relationships point readers to xl/workbook.xml as the main document.
        put(zip, "_rels/.rels", XML + "<Relationships xmlns=\"" + PKG_REL + "\">"
                + "<Relationship Id=\"rId1\" Type=\"" + REL + "/officeDocument\" Target=\"xl/workbook.xml\"/>"
                + "</Relationships>");
        put(zip, "xl/workbook.xml", book.toString());
        put(zip, "xl/_rels/workbook.xml.rels", bookRels.toString());
        put(zip, "xl/styles.xml", STYLES);
        for (int i = 1; i <= sheets.size(); i++) {
            put(zip, "xl/worksheets/sheet" + i + ".xml", sheets.get(i - 1).xml());
        }
        // finish() writes the zip's central directory without closing out; flush() then pushes any
        // buffered bytes.
        zip.finish();
        out.flush();
    }

    /**
     * Each part is one zip entry, encoded as UTF-8 to match the XML declaration.
     */
    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Texto apto para XML: escapa los caracteres especiales y quita los de control no permitidos. */
    static String escape(String s) {
        // Escapes the five XML special characters and drops control characters below 0x20 except
        // tab, LF and CR, along with U+FFFE and U+FFFF, none of which XML 1.0 allows. For example
        // "A&B" followed by U+0001 becomes "A&amp;B". The argument must not be null; text() checks
        // for null before calling.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        if (c != 0xFFFE && c != 0xFFFF) sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Una hoja: cada celda va en la siguiente columna de la fila actual. */
    public static final class Sheet {
        private final String name;
        /**
         * An empty array means write() emits no cols element, so Excel's default widths apply.
         */
        private int[] widths = new int[0];
        /**
         * Zero means no frozen pane.
         */
        private int frozenRows;
        private final StringBuilder rows = new StringBuilder();
        /**
         * 1-based number of the current row; row() must be called before the first cell of each
         * row.
         */
        private int row;
        /**
         * Zero-based index of the next cell in the current row; cell() and empty() both move it
         * forward.
         */
        private int col;
        /**
         * The row tag is opened only when its first cell arrives, so a row with no cells writes
         * nothing and shows as a blank line.
         */
        private boolean rowOpen;

        private Sheet(String name) {
            this.name = name;
        }

        /** Anchos de las columnas A, B, … en caracteres. */
        public Sheet widths(int... columnWidths) {
            // Copied so that later changes to the caller's array do not change the sheet.
            widths = columnWidths.clone();
            return this;
        }

        /** Deja fijas las primeras {@code rows} filas. */
        public Sheet freeze(int rows) {
            frozenRows = rows;
            return this;
        }

        /** Empieza una fila nueva; una fila sin celdas queda en blanco. */
        public Sheet row() {
            // Closes the previous row before moving on: row(), row(), text("x") puts x in A2 and
            // leaves row 1 empty.
            closeRow();
            row++;
            col = 0;
            return this;
        }

        public Sheet text(String value) {
            return text(value, 0);
        }

        public Sheet text(String value, int style) {
            // A null value skips the column, so later cells in the row stay in their columns.
            if (value == null) return empty();
            // Inline strings avoid a shared-strings part. xml:space="preserve" keeps leading and
            // trailing spaces.
            return cell(style, " t=\"inlineStr\"",
                    "<is><t xml:space=\"preserve\">" + escape(value) + "</t></is>");
        }

        public Sheet number(long value) {
            return cell(0, "", "<v>" + value + "</v>");
        }

        public Sheet money(long cents) {
            // BigDecimal makes the value exact with no floating-point rounding: 12345 cents
            // becomes 123.45 and -5 becomes -0.05.
            return cell(2, "", "<v>" + BigDecimal.valueOf(cents, 2).toPlainString() + "</v>");
        }

        public Sheet moneyBold(long cents) {
            return cell(3, "", "<v>" + BigDecimal.valueOf(cents, 2).toPlainString() + "</v>");
        }

        /** {@code percentValue} ya en por ciento (25.0 es 25 %). */
        public Sheet percent(double percentValue) {
            // Excel stores percentages as fractions: 25.0 is written as 0.25, and format 0.0%
            // shows it as 25.0%.
            return cell(7, "", "<v>" + (percentValue / 100.0) + "</v>");
        }

        /** Fecha y hora en la zona del teléfono, como número de serie de Excel. */
        public Sheet date(long epochMillis) {
            // 25569 is the Excel serial number of the Unix epoch day, and 86,400,000 ms is one
            // day. In a zero-offset zone, millis 0 gives 25569.0 and twelve hours later gives
            // 25569.5. The offset is added so the cell shows local wall-clock time, and
            // getOffset(epochMillis) applies daylight time for that moment.
            double serial = (epochMillis + TimeZone.getDefault().getOffset(epochMillis)) / 86_400_000.0 + 25569;
            return cell(5, "", "<v>" + serial + "</v>");
        }

        /** Salta una columna sin escribir nada. */
        public Sheet empty() {
            col++;
            return this;
        }

        private Sheet cell(int style, String type, String content) {
            // Opens the row tag on the first cell of the row.
            if (!rowOpen) {
                rows.append("<row r=\"").append(row).append("\">");
                rowOpen = true;
            }
            // The cell reference joins the column letters and the row number: col 2 in row 5 gives
            // C5.
            rows.append("<c r=\"").append(column(col)).append(row).append('"');
            // Style 0 is the default xf, so it is left out.
            if (style != 0) rows.append(" s=\"").append(style).append('"');
            rows.append(type).append('>').append(content).append("</c>");
            col++;
            return this;
        }

        private void closeRow() {
            // Safe to call more than once; it closes the row only if one is open.
            if (rowOpen) rows.append("</row>");
            rowOpen = false;
        }

        private String xml() {
            // Closes the last open row so the sheetData is well formed.
            closeRow();
            StringBuilder sb = new StringBuilder(XML)
                    .append("<worksheet xmlns=\"").append(MAIN).append("\"><sheetViews><sheetView workbookViewId=\"0\"");
            if (frozenRows > 0) {
                // freeze(1) writes ySplit="1" and topLeftCell="A2": the rows above the split stay
                // fixed while the lower pane scrolls.
                sb.append("><pane ySplit=\"").append(frozenRows).append("\" topLeftCell=\"A").append(frozenRows + 1)
                        .append("\" activePane=\"bottomLeft\" state=\"frozen\"/>")
                        .append("<selection pane=\"bottomLeft\"/></sheetView>");
            } else {
                // With no frozen rows the sheetView element closes itself.
                sb.append("/>");
            }
            sb.append("</sheetViews>");
            if (widths.length > 0) {
                sb.append("<cols>");
                for (int i = 0; i < widths.length; i++) {
                    // One col element per width, with min and max both set to that column's
                    // 1-based number.
                    sb.append("<col min=\"").append(i + 1).append("\" max=\"").append(i + 1)
                            .append("\" width=\"").append(widths[i]).append("\" customWidth=\"1\"/>");
                }
                sb.append("</cols>");
            }
            // The accumulated rows go inside sheetData, after the views and the column widths, in
            // the order the worksheet schema requires.
            return sb.append("<sheetData>").append(rows).append("</sheetData></worksheet>").toString();
        }

        /** 0 → A, 25 → Z, 26 → AA. */
        private static String column(int index) {
            StringBuilder sb = new StringBuilder();
            // Bijective base 26 with no zero digit, hence the repeated n - 1. For index 27: n = 28
            // gives (27 % 26) = 1, so 'B'; then n = 27 / 26 = 1 gives 0, so 'A'; the result is
            // "AB".
            for (int n = index + 1; n > 0; n = (n - 1) / 26) sb.insert(0, (char) ('A' + (n - 1) % 26));
            return sb.toString();
        }
    }
}
