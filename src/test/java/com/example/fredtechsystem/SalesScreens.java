package com.example.fredtechsystem;

import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.example.fredtechsystem.database.ProductEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/** What the sales screens' tests share: products, the SRI settings, the share sheet and the shared files. */
final class SalesScreens {

    static final String EMAIL = "caja@tienda.ec";

    private SalesScreens() {}

    /** A catalogue product at {@code cents} before IVA, put in the cart {@code qty} times. */
    static ProductEntity product(String name, long cents, int iva, int stock, int qty) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        p.code = "C-" + name;
        p.priceCents = cents;
        p.ivaRate = iva;
        p.stock = stock;
        p.id = TestSupport.bg(() -> db().productDao().insertProduct(p));
        if (qty > 0) CartManager.addProduct(p, qty);
        return p;
    }

    /** Electronic invoicing on, with a complete issuer and no signature loaded: nothing leaves the device. */
    static void sriOn() {
        Session.prefs(app()).edit().putBoolean("sri_enabled", true).putString("sri_ruc", "1790011674001")
                .putString("sri_razon", "Tienda SA").putString("sri_dir_matriz", "Quito")
                .putString("sri_host", "http://127.0.0.1:9").commit();
    }

    /** The intent the screen shares through the chooser, readable by the app that takes it. */
    static Intent awaitShare(Activity a, String type) {
        Intent chooser = ScreenKit.started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    /** The first bytes of the file in {@code folder} that a shared FileProvider URI stands for. */
    static String head(Uri uri, File folder, int n) throws Exception {
        File file = new File(folder, uri.getLastPathSegment());
        assertEquals(FileProvider.getUriForFile(app(), app().getPackageName() + ".fileprovider", file), uri);
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[n];
            assertEquals(n, in.read(b));
            return new String(b, "UTF-8");
        }
    }

    /** The first bytes of a shared PDF. */
    static String pdfHead(Uri uri) throws Exception {
        return head(uri, app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), 4);
    }

    static <T> T only(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
