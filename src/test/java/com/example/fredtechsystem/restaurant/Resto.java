package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.db;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.ScreenKit;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** The restaurant the screen tests work in: a signed-in owner with the restaurant on, its menu, its screens. */
final class Resto {

    static final String EMAIL = "mesas@resto.ec";

    private Resto() {}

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
        return TestSupport.bg(() -> db().productDao().getProductById(db().productDao().insertProduct(p), EMAIL));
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
        return TestSupport.bg(() -> db().restaurantDao().getOrder(EMAIL, order));
    }

    static List<OrderItemEntity> items(String order) throws Exception {
        return TestSupport.bg(() -> db().restaurantDao().getItems(EMAIL, order));
    }

    /** The screen as TablesActivity/OrderActivity start it, with its first data in. */
    static <A extends Activity> A screen(Class<A> type, String order) {
        Intent i = new Intent(app(), type);
        if (order != null) i.putExtra(OrderActivity.EXTRA_ORDER, order);
        A a = Robolectric.buildActivity(type, i).setup().get();
        TestSupport.settle();
        return a;
    }

    /**
     * Clicks, then lets Room and LiveData settle, as the restaurant screens' actions all do here: the checkout
     * reads its paid parts from the order LiveData delivers.
     */
    static void click(Activity a, int id) {
        ScreenKit.click(a, id);
        TestSupport.settle();
    }

    /** Presses a button of the latest dialog, then lets it settle. */
    static void press(int button) {
        ScreenKit.press(button);
        TestSupport.settle();
    }

    /** Taps the entry {@code label} of the latest dialog's list, then lets it settle. */
    static void pick(String label) {
        ScreenKit.choose(label);
        TestSupport.settle();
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
        TestSupport.await(() -> {
            while (sink.available() > 0) got.write(sink.read());
            return got.toString(StandardCharsets.US_ASCII.name()).contains("\u001dV");
        });
        return got.toString(StandardCharsets.US_ASCII.name());
    }
}
