package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/** What the sales screens' tests share: products, the SRI settings, rows, dialogs and the share sheet. */
final class SalesScreens {

    static final String EMAIL = "caja@tienda.ec";

    private SalesScreens() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppDatabase db() {
        return AppDatabase.getDatabase(app());
    }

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

    static int stock(ProductEntity p) throws Exception {
        return TestSupport.bg(() -> db().productDao().getStock(p.id, EMAIL));
    }

    /** Electronic invoicing on, with a complete issuer and no signature loaded: nothing leaves the device. */
    static void sriOn() {
        Session.prefs(app()).edit().putBoolean("sri_enabled", true).putString("sri_ruc", "1790011674001")
                .putString("sri_razon", "Tienda SA").putString("sri_dir_matriz", "Quito")
                .putString("sri_host", "http://127.0.0.1:9").commit();
    }

    /** Row {@code i} of a list, laid out as the screen shows it. */
    static View row(Activity a, int listId, int i) {
        TestSupport.idle();
        RecyclerView rv = a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.getChildAt(i);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        TestSupport.idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a shown dialog titled {@code title}. */
    static AlertDialog awaitDialog(String title) {
        TestSupport.await(() -> {
            AlertDialog d = dialog();
            TextView t = d != null && d.isShowing() ? d.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            return t != null && title.contentEquals(t.getText());
        });
        return dialog();
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        TestSupport.idle();
    }

    /** Picks {@code label} in the latest dialog's item list. */
    static void choose(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Waits for the toast {@code text}. */
    static void awaitToast(String text) {
        TestSupport.await(() -> ShadowToast.showedToast(text));
    }

    /** The intent the screen shares through the chooser, readable by the app that takes it. */
    static Intent awaitShare(Activity a, String type) {
        Intent[] chooser = new Intent[1];
        TestSupport.await(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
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
