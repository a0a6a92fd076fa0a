/*
 * Loads the restaurant-mode settings into switches and number fields, lets the cashier pick a
 * paired Bluetooth printer and print a test page, and on save checks the input and writes
 * everything back before closing. The chosen printer address and name live in two fields that the
 * picker dialog, the test button, the status text and save all share, and they are stored only
 * when save runs. When Session.requireEmail returns null, onCreate stops before the layout is set,
 * so no view or listener exists.
 */
package com.example.fredtechsystem.restaurant;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.fredtechsystem.R;
import com.example.fredtechsystem.Session;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

/**
 * Ajustes del modo restaurante: mesas, servicio, cuenta dividida, demora de
 * la cocina y la impresora térmica Bluetooth.
 */
public class RestaurantSettingsActivity extends AppCompatActivity {

    private MaterialSwitch swEnabled, swTakeaway, swService, swSplit, swKitchen, swPrint;
    private TextInputEditText etTables, etPct, etLate;
    private TextView tvPrinter;

    private String printerAddress;
    private String printerName;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult needs; a granted result goes straight on to the picker.
     */
    private final ActivityResultLauncher<String> permission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) choosePrinter();
                else Toast.makeText(this, "Sin el permiso de Bluetooth no se puede imprimir.",
                        Toast.LENGTH_LONG).show();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Session.requireEmail(this) == null) return;
        setContentView(R.layout.activity_restaurant_settings);

        MaterialToolbar toolbar = findViewById(R.id.toolbarRestSettings);
        toolbar.setNavigationOnClickListener(v -> finish());

        swEnabled = findViewById(R.id.swRestEnabled);
        swTakeaway = findViewById(R.id.swRestTakeaway);
        swService = findViewById(R.id.swRestService);
        swSplit = findViewById(R.id.swRestSplit);
        swKitchen = findViewById(R.id.swRestKitchen);
        swPrint = findViewById(R.id.swRestPrint);
        etTables = findViewById(R.id.etRestTables);
        etPct = findViewById(R.id.etRestServicePct);
        etLate = findViewById(R.id.etRestLate);
        tvPrinter = findViewById(R.id.tvPrinterStatus);

        RestaurantSettings s = RestaurantSettings.load(this);
        swEnabled.setChecked(s.enabled);
        etTables.setText(String.valueOf(s.tables));
        swTakeaway.setChecked(s.takeaway);
        swService.setChecked(s.service);
        etPct.setText(String.valueOf(s.servicePercent));
        swSplit.setChecked(s.split);
        swKitchen.setChecked(s.kitchen);
        etLate.setText(String.valueOf(s.lateMinutes));

        // The printer choice is read and written apart from the RestaurantSettings object, through
        // its own static getters and setPrinter.
        printerAddress = RestaurantSettings.printerAddress(this);
        printerName = RestaurantSettings.printerName(this);
        swPrint.setChecked(RestaurantSettings.printEnabled(this));
        renderPrinter();

        findViewById(R.id.btnChoosePrinter).setOnClickListener(v -> {
            String needed = KitchenPrinter.requiredPermission();
            // A null required permission means this device needs no runtime permission, so the
            // picker opens directly; otherwise the launcher asks first and its callback opens it.
            if (needed == null || KitchenPrinter.hasPermission(this)) choosePrinter();
            else permission.launch(needed);
        });

        findViewById(R.id.btnTestPrinter).setOnClickListener(v -> {
            // A printer chosen in this session can be tested before it is saved, because the test
            // uses the field, not the stored value.
            if (printerAddress == null) {
                Toast.makeText(this, "Primero elige la impresora.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "Imprimiendo prueba…", Toast.LENGTH_SHORT).show();
            KitchenPrinter.testAsync(this, printerAddress,
                    () -> Toast.makeText(this, "Prueba enviada a la impresora", Toast.LENGTH_SHORT).show(),
                    err -> Toast.makeText(this, "No se pudo imprimir: " + err, Toast.LENGTH_LONG).show());
        });

        findViewById(R.id.btnSaveRestSettings).setOnClickListener(v -> save());
    }

    private void renderPrinter() {
        // The name is preferred, and the address is shown when the device reported no name.
        tvPrinter.setText(printerAddress == null
                ? "Empareja la impresora térmica Bluetooth (58 mm) en los ajustes de Bluetooth del celular y elígela aquí."
                : "Impresora: " + (printerName != null ? printerName : printerAddress));
    }

    private void choosePrinter() {
        List<KitchenPrinter.PrinterInfo> devices = KitchenPrinter.pairedDevices(this);
        // Null and empty mean different things here: null means Bluetooth could not be used at
        // all, while an empty list means nothing is paired yet.
        if (devices == null) {
            Toast.makeText(this, "No se pudo usar el Bluetooth de este celular.", Toast.LENGTH_LONG).show();
            return;
        }
        if (devices.isEmpty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("No hay equipos emparejados")
                    .setMessage("Enciende la impresora y empárejala en Ajustes › Bluetooth del celular "
                            + "(la clave suele ser 0000 o 1234). Luego vuelve aquí.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            // Each entry shows the name above the address so that two devices with the same name
            // can be told apart; the tapped index maps back to the same position in devices.
            names[i] = devices.get(i).name + "\n" + devices.get(i).address;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Elige la impresora")
                .setItems(names, (dialog, which) -> {
                    printerAddress = devices.get(which).address;
                    printerName = devices.get(which).name;
                    // Choosing a printer turns printing on, and the cashier can still switch it
                    // off before saving.
                    swPrint.setChecked(true);
                    renderPrinter();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void save() {
        // Starts from the stored settings so that a field that does not parse keeps its saved
        // value instead of becoming zero.
        RestaurantSettings s = RestaurantSettings.load(this);
        s.enabled = swEnabled.isChecked();
        s.tables = number(etTables, s.tables);
        s.takeaway = swTakeaway.isChecked();
        s.service = swService.isChecked();
        s.servicePercent = number(etPct, s.servicePercent);
        s.split = swSplit.isChecked();
        s.kitchen = swKitchen.isChecked();
        s.lateMinutes = number(etLate, s.lateMinutes);

        // Only an enabled mode needs a place to serve: enabled with 0 tables and takeaway off is
        // refused, while the same values with the mode off pass. On any refusal nothing is stored
        // and the screen stays open.
        if (s.enabled && s.tables <= 0 && !s.takeaway) {
            Toast.makeText(this, "Pon al menos una mesa o activa «Para llevar».",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // For example 35 shows the error on the field, while 30 is accepted.
        if (s.servicePercent > 30) {
            etPct.setError("Máximo 30 %");
            return;
        }
        RestaurantSettings.save(this, s);
        // Printing is stored as on only when the switch is on and a printer has been chosen, so a
        // switch left on with no printer saves as off.
        RestaurantSettings.setPrinter(this, printerAddress, printerName,
                swPrint.isChecked() && printerAddress != null);

        Toast.makeText(this, s.enabled ? "Modo restaurante guardado" : "Modo restaurante desactivado",
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Parses the trimmed text: "  8 " gives 8, while empty text, null text, "12.5" or "abc" throw
     * and return the fallback.
     */
    private static int number(TextInputEditText et, int fallback) {
        try {
            return Integer.parseInt(et.getText() == null ? "" : et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
