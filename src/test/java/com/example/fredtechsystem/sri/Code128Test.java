package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import org.junit.Test;

/** The access-key barcode that PdfInvoiceGenerator draws on the RIDE. */
public class Code128Test {

    @Test
    public void rideBarcodeDecodesBackToTheAccessKey() throws Exception {
        String key = "2110202401179214673900110010010000000011234567811";
        boolean[] modules = Code128.modules(key);
        // Set C keeps the bars wide enough to print: 321 modules plus two quiet zones of 10.
        assertEquals(341, modules.length);
        for (int i = 0; i < 10; i++) {
            assertFalse(modules[i]);
            assertFalse(modules[modules.length - 1 - i]);
        }

        // Drawn as the PDF does: equal columns, a dark rect per true module.
        int scale = 3, height = 20, width = modules.length * scale;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = modules[x / scale] ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        LuminanceSource image = new RGBLuminanceSource(width, height, pixels);
        String decoded = new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText();
        assertEquals(key, decoded);
    }
}
