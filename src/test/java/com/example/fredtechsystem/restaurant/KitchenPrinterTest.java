package com.example.fredtechsystem.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kitchen ticket OrderActivity prints after "Enviar a cocina", Robolectric's Bluetooth standing in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class KitchenPrinterTest {

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void pairPrinter() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @Test
    public void kitchenTicketReachesTheChosenPrinterWithTheDishes() throws Exception {
        // Chosen and saved as RestaurantSettingsActivity does.
        List<KitchenPrinter.PrinterInfo> paired = KitchenPrinter.pairedDevices(app);
        assertEquals("PT-210", paired.get(0).name);
        RestaurantSettings.setPrinter(app, paired.get(0).address, paired.get(0).name, true);

        RestaurantOrderEntity order = new RestaurantOrderEntity();
        order.tableNumber = 4;
        order.waiterName = "Ana";
        KitchenPrinter.printAsync(app, order, Arrays.asList(
                dish(2, "Lomo saltado", "sin cebolla", "bien cocido"), dish(1, "Jugo de piña", null, null)));

        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long until = System.currentTimeMillis() + 10_000;
        // The ticket ends with the paper cut, GS V.
        while (!got.toString(StandardCharsets.US_ASCII.name()).contains("\u001dV") && System.currentTimeMillis() < until) {
            if (sink.available() > 0) got.write(sink.read()); else Thread.sleep(10);
        }
        String ticket = got.toString(StandardCharsets.US_ASCII.name());
        assertTrue(ticket.startsWith("\u001b@"));
        assertTrue(ticket.contains("Mesa 4"));
        assertTrue(ticket.contains("Mesero: Ana"));
        assertTrue(ticket.contains("2 x Lomo saltado (sin cebolla)\n"));
        assertTrue(ticket.contains("Nota: bien cocido\n"));
        assertTrue(ticket.contains("1 x Jugo de pina\n"));
    }

    @Test
    public void bluetoothOffIsReportedOnTheMainThread() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertNull(KitchenPrinter.pairedDevices(app));
        String[] error = {null};
        KitchenPrinter.testAsync(app, printer.getAddress(), () -> error[0] = "ok",
                err -> error[0] = Looper.myLooper() == Looper.getMainLooper() ? err : "off main");
        long until = System.currentTimeMillis() + 10_000;
        while (error[0] == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("el Bluetooth está apagado", error[0]);
    }

    private static OrderItemEntity dish(int qty, String name, String options, String note) {
        OrderItemEntity it = new OrderItemEntity();
        it.quantity = qty;
        it.productName = name;
        it.options = options;
        it.note = note;
        return it;
    }
}
