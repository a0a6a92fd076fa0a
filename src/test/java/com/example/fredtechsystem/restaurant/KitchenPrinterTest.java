/*
 * Checks KitchenPrinter with the Bluetooth adapter disabled: pairedDevices must return null, and a
 * test print to a printer paired through Resto must report an error. The error callback keeps the
 * message only when it runs on the main looper, so a callback from any other thread fails the
 * assertion.
 */
package com.example.fredtechsystem.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.example.fredtechsystem.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The kitchen printer with Bluetooth switched off, Robolectric's Bluetooth standing in for the printer. */
@RunWith(RobolectricTestRunner.class)
public class KitchenPrinterTest {

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void pairPrinter() {
        app = RuntimeEnvironment.getApplication();
        // Resto.pairedPrinter supplies the device whose address the test print targets.
        printer = Resto.pairedPrinter();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void bluetoothOffIsReportedOnTheMainThread() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertNull(KitchenPrinter.pairedDevices(app));
        // A one-element array, so the lambdas can store a result that the test then reads.
        String[] error = {null};
        KitchenPrinter.testAsync(app, printer.getAddress(), () -> error[0] = "ok",
                err -> error[0] = Looper.myLooper() == Looper.getMainLooper() ? err : "off main");
        // Waits for either callback; the success callback would store "ok" and fail the check.
        TestSupport.waitFor(() -> error[0] != null);
        assertEquals("el Bluetooth está apagado", error[0]);
    }
}
