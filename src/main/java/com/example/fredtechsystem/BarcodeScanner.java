/*
 * Opens ML Kit's code scanner for every barcode format and hands the trimmed raw value of a read
 * code to the caller's Consumer. An empty read or a scanner that cannot start shows a Toast
 * instead, and the callback is skipped.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.function.Consumer;

/**
 * Abre el escáner de ML Kit y entrega el código al callback.
 */
public final class BarcodeScanner {

    private BarcodeScanner() {}

    /**
     * Returns at once; onCode runs later from the Task's success listener, and only for a
     * non-blank code.
     */
    public static void scan(Activity activity, Consumer<String> onCode) {
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity,
                new GmsBarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                        .build());
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String value = barcode.getRawValue();
                    // A value of only whitespace, such as "  ", counts as unreadable, like null.
                    if (value == null || value.trim().isEmpty()) {
                        err(activity, "No se pudo leer el código", Toast.LENGTH_SHORT);
                        return;
                    }
                    onCode.accept(value.trim());
                })
                .addOnFailureListener(e -> err(activity,
                        "No se pudo abrir el escáner. Revisa que Google Play Services esté actualizado.",
                        Toast.LENGTH_LONG));
    }

    private static void err(Activity activity, String message, int duration) {
        Toast.makeText(activity, message, duration).show();
    }
}
