/*
 * Tests the restaurant settings screen through its switches, number fields and save button. Each
 * result is read back through RestaurantSettings and through whether the home screen shows the
 * restaurant group. Every test signs in the same owner first. The printer test pairs a Bluetooth
 * device through Resto before opening the chooser, then writes a test ticket and saves the choice.
 */
package com.example.fredtechsystem.restaurant;

import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.app;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import com.example.fredtechsystem.MainActivity;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.SettingsActivity;
import com.example.fredtechsystem.TestSupport;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The restaurant settings, the kitchen printer chosen there, and the home screen they turn the restaurant on in. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantSettingsActivityTest {

    @Before
    public void setUp() {
        // Signs in without turning the restaurant on, unlike Resto.open, so each test starts with
        // the restaurant off, as the home test's first assertion expects.
        TestSupport.signIn(app(), Resto.EMAIL);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void savedSettingsTurnTheRestaurantOnAtHome() {
        // home() builds a fresh MainActivity each call, so this reads the group's state before
        // anything is saved.
        assertEquals(View.GONE, home().findViewById(R.id.groupRestaurant).getVisibility());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Resto.click(settings, R.id.cardRestaurant);
        assertEquals(RestaurantSettingsActivity.class.getName(), started(settings).getComponent().getClassName());

        RestaurantSettingsActivity a = Resto.screen(RestaurantSettingsActivity.class, null);
        // Each click flips its switch once. Enabled goes on while takeaway, split and kitchen go
        // off, which the saved string shows as true, false, false, false. Service is not clicked
        // and stays true.
        for (int sw : new int[] {R.id.swRestEnabled, R.id.swRestTakeaway, R.id.swRestSplit, R.id.swRestKitchen}) {
            Resto.click(a, sw);
        }
        // Tables, service percent and late minutes, which come back as tables 12, servicePercent
        // 12 and lateMinutes 20.
        fill(a, "12", "12", "20");
        Resto.click(a, R.id.btnSaveRestSettings);
        assertEquals("Modo restaurante guardado", ShadowToast.getTextOfLatestToast());
        // A successful save shows its toast and finishes the screen.
        assertTrue(a.isFinishing());
        RestaurantSettings s = RestaurantSettings.load(app());
        // The fields are joined in one string so a single assertion shows every saved value, in
        // the order enabled, tables, takeaway, service, servicePercent, split, kitchen,
        // lateMinutes.
        assertEquals("true 12 false true 12 false false 20", s.enabled + " " + s.tables + " " + s.takeaway + " "
                + s.service + " " + s.servicePercent + " " + s.split + " " + s.kitchen + " " + s.lateMinutes);
        // A new home screen now reads the saved enabled flag and shows the restaurant group.
        assertEquals(View.VISIBLE, home().findViewById(R.id.groupRestaurant).getVisibility());
    }

    @Test
    public void noTablesWithoutTakeawayAndAServiceAbove30AreRefused() {
        RestaurantSettingsActivity a = Resto.screen(RestaurantSettingsActivity.class, null);
        Resto.click(a, R.id.swRestEnabled);
        // Restaurant on and takeaway off, so 0 tables below leaves no way to take an order and is
        // refused with a toast.
        Resto.click(a, R.id.swRestTakeaway);
        fill(a, "0", "10", "15");
        Resto.click(a, R.id.btnSaveRestSettings);
        assertEquals("Pon al menos una mesa o activa «Para llevar».", ShadowToast.getTextOfLatestToast());

        // With 6 tables the table check passes and 31 reaches the percent limit, which is reported
        // as an error on the field rather than a toast.
        fill(a, "6", "31", "15");
        Resto.click(a, R.id.btnSaveRestSettings);
        assertEquals("Máximo 30 %", String.valueOf(((TextView) a.findViewById(R.id.etRestServicePct)).getError()));
        // Neither refused save finishes the screen or stores the enabled flag.
        assertFalse(a.isFinishing());
        assertFalse(RestaurantSettings.isEnabled(app()));
    }

    @Test
    public void pairedPrinterIsChosenTestedAndSaved() throws Exception {
        // The device is bonded before the chooser opens; the chooser's entry is labelled with the
        // name, a line break and the address.
        BluetoothDevice printer = Resto.pairedPrinter();
        RestaurantSettingsActivity a = Resto.screen(RestaurantSettingsActivity.class, null);
        Resto.click(a, R.id.btnChoosePrinter);
        Resto.pick("PT-210\n00:11:22:33:44:55");
        assertEquals("Impresora: PT-210", text(a, R.id.tvPrinterStatus));
        // Choosing a printer also turns the print switch on.
        assertTrue(((MaterialSwitch) a.findViewById(R.id.swRestPrint)).isChecked());

        Resto.click(a, R.id.btnTestPrinter);
        // Resto.ticket reads the socket output up to the paper cut, so the whole test page has
        // been written when this checks it.
        assertTrue(Resto.ticket(printer).contains("Prueba de impresora\n"));
        // The toast is awaited rather than read at once, since it follows the write.
        await(() -> "Prueba enviada a la impresora".equals(ShadowToast.getTextOfLatestToast()));
        Resto.click(a, R.id.btnSaveRestSettings);
        // Both values are read from RestaurantSettings after the save, so they prove the choice
        // was stored, not just shown.
        assertTrue(RestaurantSettings.printEnabled(app()));
        assertEquals(printer.getAddress(), RestaurantSettings.printerAddress(app()));
    }

    /**
     * Types the three number fields in the order the tests pass them: tables, service percent,
     * late minutes.
     */
    private static void fill(RestaurantSettingsActivity a, String tables, String servicePct, String late) {
        type(a, R.id.etRestTables, tables);
        type(a, R.id.etRestServicePct, servicePct);
        type(a, R.id.etRestLate, late);
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
