package com.example.fredtechsystem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.license.LicenseActivity;
import com.example.fredtechsystem.license.MulluLicense;
import com.example.fredtechsystem.restaurant.KitchenActivity;
import com.example.fredtechsystem.restaurant.RestaurantReportActivity;
import com.example.fredtechsystem.restaurant.RestaurantSettings;
import com.example.fredtechsystem.restaurant.TablesActivity;
import com.example.fredtechsystem.sri.SriQueue;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppCompatActivity {

    private TextView tvCurrentUser;
    private AlertDialog updateDialog;
    private NotesUi notes;
    // Último estado de la nube ya atendido: evita reabrir la pantalla en bucle
    // por el mismo estado.
    private static CloudSync.Status handledCloudStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns null, setContentView never runs and tvCurrentUser stays null, which is
        // what stops onResume early.
        String operationalEmail = Session.requireEmail(this); // null ⇒ ya redirigió a Login
        if (operationalEmail == null) return;
        setContentView(R.layout.activity_main);

        // Si la nube entra en el estado 7 u 8, se reabre la pantalla principal
        // desde cero.
        if (handledCloudStatus == null) handledCloudStatus = CloudSync.STATUS.getValue();
        // The static field is seeded once with the current value. A new observer receives the
        // latest status at once, and that status must not trigger a restart.
        CloudSync.STATUS.observe(this, s -> {
            // The comparison is by identity, so only a new Status object counts as a change.
            if (s == null || s == handledCloudStatus) return;
            if (s.state != 7 && s.state != 8) return;
            // Recorded before restarting, so the recreated activity sees this same status as
            // handled and does not loop.
            handledCloudStatus = s;
            Intent back = new Intent(this, MainActivity.class);
            back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(back);
            finish();
        });

        // Saludo con el nombre del negocio registrado en los Ajustes
        TextView tvAdminName = findViewById(R.id.tvAdminName);
        if (tvAdminName != null) {
            SharedPreferences prefs = Session.prefs(this);
            String name = prefs.getString("business_name", "");
            // A missing or blank business name shows "Administrador".
            tvAdminName.setText(name.trim().isEmpty() ? "Administrador" : name);
        }

        // Alerta de productos con stock bajo o agotado: banner en el inicio.
        // Tocarlo lleva directo al inventario para corregir el stock.
        androidx.cardview.widget.CardView cardLowStock = findViewById(R.id.cardLowStock);
        TextView tvLowStockBanner = findViewById(R.id.tvLowStockBanner);
        cardLowStock.setOnClickListener(v -> Access.openForOwner(this, InventoryActivity.class,
                "Para entrar al inventario."));
        AppDatabase.getDatabase(this).productDao().countLowStock(operationalEmail, 3)
                .observe(this, n -> {
                    // A null count is treated as zero, which hides the banner.
                    int count = n == null ? 0 : n;
                    cardLowStock.setVisibility(count > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                    tvLowStockBanner.setText(count == 1
                            ? "1 producto con stock bajo o agotado"
                            : count + " productos con stock bajo o agotados");
                });

        // Notas rápidas del negocio.
        notes = new NotesUi(this, operationalEmail,
                findViewById(R.id.notesContainer), findViewById(R.id.btnAddNote));

        // Comprobantes sin autorizar por el SRI: banner. Tocarlo lleva a las
        // facturas.
        androidx.cardview.widget.CardView cardSriPending = findViewById(R.id.cardSriPending);
        TextView tvSriPendingBanner = findViewById(R.id.tvSriPendingBanner);
        cardSriPending.setOnClickListener(v -> open(InvoiceListActivity.class));
        // Dos contadores (facturas y notas de crédito) que se suman en un solo banner.
        final int[] sriUnauth = new int[2]; // [facturas, notas]
        // Each observer fills its own slot and re-renders. The banner shows the sum, for example 2
        // invoices plus 1 credit note gives "3 comprobantes". It stays hidden while the sum is 0.
        Runnable renderSriBanner = () -> {
            int n = sriUnauth[0] + sriUnauth[1];
            cardSriPending.setVisibility(n > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
            tvSriPendingBanner.setText(n == 1
                    ? "1 comprobante sin autorizar por el SRI"
                    : n + " comprobantes sin autorizar por el SRI");
        };
        com.example.fredtechsystem.database.AppDatabase sriDb =
                com.example.fredtechsystem.database.AppDatabase.getDatabase(this);
        sriDb.invoiceDao().observeSriUnauthorized(operationalEmail).observe(this, n -> {
            sriUnauth[0] = n == null ? 0 : n;
            renderSriBanner.run();
        });
        sriDb.creditNoteDao().observeUnauthorized(operationalEmail).observe(this, n -> {
            sriUnauth[1] = n == null ? 0 : n;
            renderSriBanner.run();
        });

        CardView cardLogout = findViewById(R.id.cardLogout);
        CardView cardNewInvoice = findViewById(R.id.cardNewInvoice);
        CardView cardProducts = findViewById(R.id.cardProducts);
        CardView cardInventory = findViewById(R.id.cardInventory);
        CardView cardCustomers = findViewById(R.id.cardCustomers);
        CardView cardReports = findViewById(R.id.cardReports);
        CardView cardSettings = findViewById(R.id.cardSettings);
        LinearLayout navHome = findViewById(R.id.navHome);
        LinearLayout navProducts = findViewById(R.id.navProducts);
        LinearLayout navInvoices = findViewById(R.id.navInvoices);
        LinearLayout navMore = findViewById(R.id.navMore);

        // The String argument is never read; the member-device path passes null.
        java.util.function.Consumer<String> doLogout = authorizer ->
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("Cerrar Sesión")
                        .setMessage("¿Seguro que deseas salir de Mullu?")
                        .setPositiveButton("Sí, salir", (d, w) -> Session.logout(this))
                        .setNegativeButton("Cancelar", null)
                        .show();
        // En el equipo de un miembro se confirma directo; si no, el dueño
        // confirma con su clave.
        cardLogout.setOnClickListener(v -> {
            // A member device skips the owner key and goes straight to the confirmation dialog.
            if (SyncPrefs.isMemberDevice(this)) {
                doLogout.accept(null);
            } else {
                Access.ownerOnly(this,
                        "Para cerrar la sesión del negocio.", doLogout);
            }
        });

        cardNewInvoice.setOnClickListener(v -> open(CartActivity.class));
        cardProducts.setOnClickListener(v -> open(ProductListActivity.class));
        // Stock, costos y ganancias: con la clave del dueño.
        cardInventory.setOnClickListener(v -> Access.openForOwner(this, InventoryActivity.class,
                "Para entrar al inventario (cambiar stock y costos)."));
        cardCustomers.setOnClickListener(v -> open(CustomerListActivity.class));
        cardReports.setOnClickListener(v -> Access.openForOwner(this, ReportsActivity.class,
                "Para ver reportes, ganancias y el cierre de caja."));
        cardSettings.setOnClickListener(v -> Access.openForOwner(this, SettingsActivity.class,
                "Para entrar a los ajustes del negocio."));

        // Restaurante: mesas, cocina y cierre del día. El reporte va con la
        // clave del dueño.
        findViewById(R.id.cardTables).setOnClickListener(v -> open(TablesActivity.class));
        findViewById(R.id.cardKitchen).setOnClickListener(v -> open(KitchenActivity.class));
        findViewById(R.id.cardRestaurantReport).setOnClickListener(v ->
                Access.openForOwner(this, RestaurantReportActivity.class,
                        "Para ver el cierre del día."));

        tvCurrentUser = findViewById(R.id.tvCurrentUser);
        // Con un vendedor fijo, tocar abre la nube; si no, bloquea para cambiar
        // de usuario.
        tvCurrentUser.setOnClickListener(v -> {
            // A fixed seller opens the cloud screen; otherwise, tapping locks the app so another
            // user can sign in.
            if (StaffSession.isFixed()) open(CloudActivity.class);
            else Access.lockNow(this);
        });

        // Navegación inferior
        navHome.setOnClickListener(v -> { /* Ya estás en Inicio */ });
        navProducts.setOnClickListener(v -> open(ProductListActivity.class));
        navInvoices.setOnClickListener(v -> open(InvoiceListActivity.class));
        navMore.setOnClickListener(v -> Access.openForOwner(this, SettingsActivity.class,
                "Para entrar a los ajustes del negocio."));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sin licencia utilizable se pasa a la pantalla de licencia.
        MulluLicense.Status lic = MulluLicense.status(this);
        // Checked first: an unusable license finishes this screen before updates, notes, backups
        // or the SRI queue run.
        if (!lic.canUse()) {
            startActivity(LicenseActivity.blockingIntent(this));
            finish();
            return;
        }
        // Revisa la licencia en segundo plano; si deja de valer, se bloquea.
        MulluLicense.refreshAsync(this, false, () -> {
            // The refresh can finish after the user has left; nothing is started on a dead
            // activity.
            if (isFinishing() || isDestroyed()) return;
            if (!MulluLicense.canUse(this)) {
                startActivity(LicenseActivity.blockingIntent(this));
                finish();
                return;
            }
            // checkUpdate also runs below. Its showing-dialog check and per-day signature keep a
            // repeat announcement out.
            checkUpdate();
        });
        remindTrial(lic);

        // Avisa si hay una versión nueva disponible.
        checkUpdate();

        // Muestra el reporte de un cierre inesperado anterior, si lo hay.
        com.example.fredtechsystem.CrashLog.showIfAny(this);

        // Started on each resume and stopped in onPause. It is null when onCreate returned before
        // building the screen.
        if (notes != null) notes.start();

        // onCreate se cortó antes de armar la pantalla: no hay nada más que mostrar.
        if (tvCurrentUser == null) return;

        // El grupo del restaurante solo se ve si está activado.
        findViewById(R.id.groupRestaurant).setVisibility(
                RestaurantSettings.isEnabled(this) ? android.view.View.VISIBLE : android.view.View.GONE);

        checkBackups(); // ¿el respaldo está al día?

        // Empuja la cola de comprobantes del SRI.
        SriQueue.kick(this);
        StaffSession.Actor u = StaffSession.current();
        // Aviso de sincronización pendiente: una sola vez
        String notice = SyncPrefs.takeNotice(this);
        if (notice != null) new com.google.android.material.dialog
                .MaterialAlertDialogBuilder(this)
                .setTitle("Sincronización").setMessage(notice)
                .setPositiveButton("Entendido", null).show();
        // Vendedor fijo: su tarjeta muestra quién atiende y el negocio al que pertenece.
        if (StaffSession.isFixed() && u != null) {
            tvCurrentUser.setVisibility(android.view.View.VISIBLE);
            // A fixed seller sees their name, the seller role and the business name. Staff users
            // see their role and "Cambiar", because tapping locks the app.
            tvCurrentUser.setText(u.name + " \u00b7 Vendedor \u00b7 " + SyncPrefs.businessName(this));
        } else if (StaffSession.isEnabled() && u != null) {
            tvCurrentUser.setVisibility(android.view.View.VISIBLE);
            tvCurrentUser.setText(u.name + " \u00b7 " + StaffSession.roleLabel(u.role) + " \u00b7 Cambiar");
        } else {
            // With staff sessions off or no current actor, the label is hidden.
            tvCurrentUser.setVisibility(android.view.View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (notes != null) notes.stop();
    }

    /**
     * Recordatorio de la prueba: en sus últimos 5 días avisa al abrir la app,
     * una vez por día.
     */
    private void remindTrial(MulluLicense.Status lic) {
        // Only during a trial with 5 or fewer days left.
        if (lic.state != MulluLicense.State.TRIAL || lic.daysLeft > 5) return;
        android.content.SharedPreferences sp =
                getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE);
        // The key is yyyyMMdd in Locale.ROOT, so it reads the same whatever the device language
        // is.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT)
                .format(new java.util.Date());
        if (today.equals(sp.getString("reminded", ""))) return;   // ya avisado hoy
        // Saved before the dialog appears, so recreating the screen the same day does not repeat
        // the reminder.
        sp.edit().putString("reminded", today).apply();
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(lic.daysLeft == 1 ? "Te queda 1 día de prueba"
                        : "Te quedan " + lic.daysLeft + " días de prueba")
                .setMessage("Activa tu licencia para seguir usando Mullu sin interrupciones. "
                        + "Tus datos se mantienen.")
                .setPositiveButton("Activar", (d, w) -> open(LicenseActivity.class))
                .setNegativeButton("Después", null)
                .show();
    }

    /** Si hay una versión nueva pendiente, la anuncia. */
    private void checkUpdate() {
        MulluLicense.Update upd = MulluLicense.pendingUpdate(this);
        if (upd == null) return;
        // Keeps dialogs from stacking while one is still visible.
        if (updateDialog != null && updateDialog.isShowing()) return;
        // Una versión opcional se anuncia una vez por día; una obligatoria, siempre.
        android.content.SharedPreferences sp =
                getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE);
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT)
                .format(new java.util.Date());
        // The key is yyyyMMdd#code, so a different update code on the same day is still announced.
        String sig = today + "#" + upd.code;
        // A forced update skips the per-day check and is announced on every pass, though its key
        // is still saved.
        if (!upd.force && sig.equals(sp.getString("upd_shown", ""))) return;
        sp.edit().putString("upd_shown", sig).apply();
        StringBuilder msg = new StringBuilder()
                .append(upd.name.isEmpty() ? "Hay una versión nueva disponible."
                        : "La versión " + upd.name + " ya está disponible.");
        if (!upd.notes.isEmpty()) msg.append("\n\n").append(upd.notes);
        msg.append("\n\nSe instala encima de la actual: tus productos, ventas y facturas no se pierden.");
        MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Hay una versión nueva de Mullu")
                .setMessage(msg.toString())
                .setCancelable(!upd.force)
                .setPositiveButton("Actualizar", (d, w) -> {
                    // Any failure to open the link, such as no app handling it, shows a toast
                    // instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upd.url)));
                    } catch (Exception e) {
                        Toast.makeText(this, "Abre descargas.example/app para descargarla",
                                Toast.LENGTH_LONG).show();
                    }
                });
        // Una actualización obligatoria no ofrece "Después".
        if (!upd.force) builder.setNegativeButton("Después", null);
        // Kept so later checks can see that this dialog is still showing.
        updateDialog = builder.show();
    }

    private void open(Class<?> target) {
        startActivity(new Intent(this, target));
    }

    /**
     * Respaldo automático en segundo plano y, al dueño, un aviso discreto si
     * conviene enviar un respaldo por correo.
     */
    private void checkBackups() {
        String email = Session.getEmail(this);
        // Without a session email, neither the backup nor the reminder runs.
        if (email == null) return;
        Context app = getApplicationContext();
        // Runs off the main thread because it does file work and a database count.
        AppExecutors.db(() -> {
            BackupManager.autoBackupIfDue(app);
            // The automatic backup runs for every user; the email reminder goes only to an
            // unlocked owner.
            if (!StaffSession.isOwner() || StaffSession.needsUnlock()) return;
            boolean hasData = com.example.fredtechsystem.database.AppDatabase
                    .getDatabase(app).invoiceDao().countInvoices(email) > 0;
            if (!BackupManager.shouldRemindEmail(app, hasData)) return;
            // The snackbar must be shown on the main thread, and only if the activity is still
            // alive.
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                long last = BackupManager.lastEmailBackup(app);
                // A value of 0 or less means no email backup has been sent yet.
                String msg = last <= 0 ? "Aún no has enviado un respaldo a tu Gmail"
                        : "Tu último respaldo en Gmail fue " + BackupPolicy.ago(last, System.currentTimeMillis());
                // Duration is 8000 ms.
                Snackbar.make(findViewById(android.R.id.content), msg, 8000)
                        .setAction("Respaldar", v -> open(SettingsActivity.class))
                        .show();
            });
        });
    }
}
