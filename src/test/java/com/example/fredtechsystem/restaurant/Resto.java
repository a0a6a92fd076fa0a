package com.example.fredtechsystem.restaurant;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** The restaurant the screen tests work in: a signed-in owner with the restaurant on, its menu, and the screens' dialogs. */
final class Resto {

    static final String EMAIL = "mesas@resto.ec";

    private Resto() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in and turns the restaurant on, as RestaurantSettingsActivity saves it. */
    static void open() {
        TestSupport.signIn(app(), EMAIL);
        RestaurantSettings s = RestaurantSettings.load(app());
        s.enabled = true;
        RestaurantSettings.save(app(), s);
    }

    /** A product of the menu, its price with IVA included; {@code more} sets the rest. */
    static ProductEntity dish(String name, long priceCents, int iva, Consumer<ProductEntity> more) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        p.priceCents = priceCents;
        p.priceIncludesIva = true;
        p.ivaRate = iva;
        p.isService = true;
        if (more != null) more.accept(p);
        return TestSupport.bg(() -> {
            AppDatabase db = AppDatabase.getDatabase(app());
            return db.productDao().getProductById(db.productDao().insertProduct(p), EMAIL);
        });
    }

    static String table(int table, int guests) throws Exception {
        return TestSupport.bg(() -> RestaurantService.openTable(app(), EMAIL, table, guests));
    }

    static void add(String order, ProductEntity p, int qty) throws Exception {
        TestSupport.bg(() -> {
            RestaurantService.addItem(app(), EMAIL, order, p, qty, null, null);
            return null;
        });
    }

    /** Charges part of the order (its {@code dishes}, or all with null, when {@code parts} is 0) to the final consumer in cash, as the checkout does. */
    static void charge(String order, int parts, List<Long> dishes) throws Exception {
        SaleService.CustomerInput c = new SaleService.CustomerInput();
        c.idType = "07";
        c.document = "9999999999999";
        c.name = "CONSUMIDOR FINAL";
        SaleService.PaymentInput pay = new SaleService.PaymentInput();
        pay.method = "01";
        TestSupport.bg(() -> RestaurantService.charge(app(), EMAIL, order, dishes, parts, true, c, pay));
    }

    static RestaurantOrderEntity order(String order) throws Exception {
        return TestSupport.bg(() -> AppDatabase.getDatabase(app()).restaurantDao().getOrder(EMAIL, order));
    }

    static List<OrderItemEntity> items(String order) throws Exception {
        return TestSupport.bg(() -> AppDatabase.getDatabase(app()).restaurantDao().getItems(EMAIL, order));
    }

    /** The screen as TablesActivity/OrderActivity start it, with its first data in. */
    static <A extends Activity> A screen(Class<A> type, String order) {
        Intent i = new Intent(app(), type);
        if (order != null) i.putExtra(OrderActivity.EXTRA_ORDER, order);
        A a = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return a;
    }

    /** Waits, idling the main looper, until {@code done} holds. */
    static void until(Callable<Boolean> done) {
        TestSupport.await(() -> {
            try {
                return done.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lets Room, the DB executor and the main looper settle. */
    static void idle() {
        long until = System.currentTimeMillis() + 300;
        TestSupport.await(() -> System.currentTimeMillis() > until);
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** Taps the list entry of the latest dialog that starts with {@code text}. */
    static void pick(String text) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Row {@code pos} of a list, laid out as the screen shows it. */
    static View row(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("no row " + pos, h);
        return h.itemView;
    }

    /** The next screen {@code a} starts, once its background work has started it. */
    static Intent started(Activity a) {
        Intent[] next = {null};
        TestSupport.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The first view of {@code type} under {@code root} (with {@code text}, if given), such as a dialog's field. */
    static <T extends View> T first(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T inDialog(Class<T> type, String text) {
        T v = first(dialog().getWindow().getDecorView(), type, text);
        assertNotNull("not in the dialog: " + text, v);
        return v;
    }

    /** A paired, switched-on printer PT-210, as Robolectric's Bluetooth shadows stand in for it. */
    static BluetoothDevice pairedPrinter() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    /** What reached the printer, up to the paper cut (GS V). */
    static String ticket(BluetoothDevice printer) throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        until(() -> {
            while (sink.available() > 0) got.write(sink.read());
            return got.toString(StandardCharsets.US_ASCII.name()).contains("\u001dV");
        });
        return got.toString(StandardCharsets.US_ASCII.name());
    }
}
