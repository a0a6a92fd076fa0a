/*
 * Lets Robolectric tests get a real PDF out of PdfDocument. PageCanvas records each fill, box and
 * text line drawn on a canvas. Document gives every new page a legacy canvas handle, and when a
 * page is finished it copies that canvas's recorded steps and the page size into its own lists.
 * writeTo then serializes all finished pages at once through pdf(). Only pages finished before
 * writeTo appear, and they appear in finishing order.
 */
package com.example.fredtechsystem;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's native PDF writer (Skia), which Robolectric lacks: there PdfDocument's natives do
 * nothing and every document reads as closed. With these shadows, a canvas keeps the fills, boxes and text
 * drawn on it, and PdfDocument.writeTo writes each finished page as a PDF 1.4 page (standard Helvetica
 * fonts, Latin-1 text; bitmaps are left out). Use with {@code @Config(shadows = {PdfStandIn.Document.class,
 * PdfStandIn.PageCanvas.class})}.
 */
public final class PdfStandIn {

    /**
     * Only a holder for the nested shadow classes.
     */
    private PdfStandIn() {}

    /** One drawing step in page coordinates (origin top left): a box ({@code text} null) or a line of text. */
    private static final class Op {
        final RectF box;
        final String text;
        final float x, y, size;
        final int color;
        final boolean bold, stroke;

        Op(RectF box, String text, float x, float y, Paint paint) {
            this.box = box;
            this.text = text;
            this.x = x;
            this.y = y;
            // A missing paint falls back to zero text size and opaque black. Only the exact STROKE
            // style counts as an outline, so FILL_AND_STROKE prints filled.
            this.size = paint != null ? paint.getTextSize() : 0;
            this.color = paint != null ? paint.getColor() : 0xFF000000;
            // Bold comes from the typeface's style bits, so a bold-italic face also uses the bold
            // font.
            this.bold = paint != null && paint.getTypeface() != null
                    && (paint.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0;
            this.stroke = paint != null && paint.getStyle() == Paint.Style.STROKE;
        }
    }

    /** Robolectric's legacy canvas, also keeping its drawing steps in order with the paint as it was. */
    @Implements(Canvas.class)
    public static class PageCanvas extends ShadowLegacyCanvas {
        /**
         * Steps are kept in call order, which is also the paint order in the PDF, so later steps
         * cover earlier ones.
         */
        final List<Op> ops = new ArrayList<>();

        /** A canvas handle as the legacy canvas keeps them, so the page canvas can be released. */
        static long newHandle() {
            return nInitRaster(0L);
        }

        @Implementation
        @Override
        protected void drawColor(int color) {
            // Each override lets the legacy canvas handle the call first and only then records the
            // step.
            super.drawColor(color);
            Paint p = new Paint();
            p.setColor(color);
            // A background color is kept as an oversized box. content() clips it to the page,
            // turning it into a full-page fill.
            ops.add(new Op(new RectF(0, 0, 1e5f, 1e5f), null, 0, 0, p));
        }

        @Implementation
        @Override
        protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
            super.drawRect(left, top, right, bottom, paint);
            ops.add(new Op(new RectF(left, top, right, bottom), null, 0, 0, paint));
        }

        @Implementation
        @Override
        protected void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            super.drawRoundRect(rect, rx, ry, paint);
            // The rectangle is copied because the caller may go on changing the one it passed.
            // Corner radii are not kept, so it prints square-cornered.
            ops.add(new Op(new RectF(rect), null, 0, 0, paint));
        }

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // y is the text baseline, as Canvas.drawText takes it.
            ops.add(new Op(null, text, x, y, paint));
        }
    }

    @ForType(PdfDocument.class)
    interface DocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }

    /** The document: its finished pages, written out as PDF. */
    @Implements(PdfDocument.class)
    public static class Document {
        @RealObject
        private PdfDocument real;
        private final List<float[]> sizes = new ArrayList<>();
        private final List<List<Op>> pages = new ArrayList<>();

        @Implementation
        protected long nativeCreateDocument() {
            // Returns a non-zero handle, because a zero native handle is what makes the document
            // read as closed.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            // The page size arguments are ignored here; finishPage later reads the size from the
            // page info.
            return PageCanvas.newHandle();
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // The canvas is taken before the real finishPage runs. The real method throws on a
            // null or non-current page, so nothing is recorded for such a page.
            Canvas canvas = page != null ? page.getCanvas() : null;
            reflector(DocumentReflector.class, real).finishPage(page);
            PageCanvas drawn = Shadow.extract(canvas);
            // sizes and pages grow together, so index i of each describes the same page.
            sizes.add(new float[]{page.getInfo().getPageWidth(), page.getInfo().getPageHeight()});
            // Copied, so later drawing on the same canvas object cannot change a finished page.
            pages.add(new ArrayList<>(drawn.ops));
        }

        /**
         * Does nothing; finishing and closing involve no native document here.
         */
        @Implementation
        protected void nativeFinishPage(long doc) {
        }

        @Implementation
        protected void nativeClose(long doc) {
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // The whole file is built in memory and written in one call.
            out.write(pdf());
        }

        /**
         * Builds every object as a string, then writes them while noting each one's byte offset
         * for the cross-reference table.
         */
        private byte[] pdf() {
            // Objects: 1 catalog, 2 page tree, 3-4 fonts, then a page and its content stream per page.
            List<String> objects = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            // Page i is object 5 + 2i and its content stream is 6 + 2i. With two pages, the kids
            // read "5 0 R 7 0 R " and the contents are objects 6 and 8.
            for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
            objects.add("<< /Type /Catalog /Pages 2 0 R >>");
            objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            objects.add(font("Helvetica"));
            objects.add(font("Helvetica-Bold"));
            for (int i = 0; i < pages.size(); i++) {
                float w = sizes.get(i)[0], h = sizes.get(i)[1];
                String content = content(pages.get(i), w, h);
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(w) + " " + num(h) + "]"
                        + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>");
                // Length counts Latin-1 bytes, the same encoding write() uses, so it matches the
                // stream's bytes exactly.
                objects.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                        + content + "\nendstream");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            write(out, "%PDF-1.4\n");
            for (int i = 0; i < objects.size(); i++) {
                // The offset is taken before the "n 0 obj" header, which is where its xref entry
                // must point.
                offsets.add(out.size());
                write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
            }
            // startxref later gives this byte position of the xref keyword.
            int xref = out.size();
            // Entry 0 is the required free head, so Size is the object count plus one. Each entry
            // is exactly 20 bytes: a 10-digit offset, a 5-digit generation, an 'n' and a newline.
            StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int off : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", off));
            tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            write(out, tail.toString());
            return out.toByteArray();
        }

        private static String font(String name) {
            // WinAnsiEncoding agrees with Latin-1 for ASCII and for characters 160 to 255, and the
            // text bytes are written as Latin-1.
            return "<< /Type /Font /Subtype /Type1 /BaseFont /" + name + " /Encoding /WinAnsiEncoding >>";
        }

        /** The page's steps as PDF operators; PDF's origin is bottom left, so y flips. */
        private static String content(List<Op> ops, float w, float h) {
            StringBuilder s = new StringBuilder();
            for (Op op : ops) {
                // Alpha is dropped: 0xFF336699 gives "0.20 0.40 0.60".
                String rgb = num(((op.color >> 16) & 255) / 255f) + " " + num(((op.color >> 8) & 255) / 255f) + " "
                        + num((op.color & 255) / 255f);
                if (op.text == null) {
                    // Clipping to the page turns drawColor's oversized box into exactly the page.
                    RectF r = new RectF(Math.max(0, op.box.left), Math.max(0, op.box.top),
                            Math.min(w, op.box.right), Math.min(h, op.box.bottom));
                    // PDF's re operator takes the lower-left corner, so y is h − bottom. On an
                    // 842-high page, a box from 100 to 150 becomes y 692 with height 50. Outlines
                    // use RG and S; fills use rg and f.
                    s.append(rgb).append(op.stroke ? " RG " : " rg ").append(num(r.left)).append(' ')
                            .append(num(h - r.bottom)).append(' ').append(num(r.width())).append(' ')
                            .append(num(r.height())).append(op.stroke ? " re S\n" : " re f\n");
                } else {
                    // Text starts at (x, h − y) on its baseline. F2 is the bold Helvetica and F1
                    // the regular one.
                    s.append("BT /").append(op.bold ? "F2 " : "F1 ").append(num(op.size)).append(" Tf ")
                            .append(rgb).append(" rg ").append(num(op.x)).append(' ').append(num(h - op.y))
                            .append(" Td (").append(escape(op.text)).append(") Tj ET\n");
                }
            }
            return s.toString();
        }

        private static String escape(String text) {
            StringBuilder s = new StringBuilder();
            for (char c : text.toCharArray()) {
                // Parentheses and backslash are escaped because they delimit PDF strings.
                // Characters beyond Latin-1 print as '?'.
                if (c == '(' || c == ')' || c == '\\') s.append('\\').append(c);
                else s.append(c < 256 ? c : '?');
            }
            return s.toString();
        }

        private static String num(float v) {
            // Locale.US keeps the dot as the decimal mark whatever the default locale; a comma
            // would break the number syntax.
            return String.format(Locale.US, "%.2f", v);
        }

        private static void write(ByteArrayOutputStream out, String s) {
            // Each char becomes one byte, so out.size() stays a true byte offset for the xref.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
    }
}
