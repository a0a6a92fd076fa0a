/*
 * Settings screen for the business profile, backups, restore and links to other setting screens.
 * The business fields and logo load from the session's SharedPreferences in onCreate and are
 * written back only when the save button is pressed. Backup work runs on the database executor and
 * posts its results back to the main thread, where each callback first checks that the activity is
 * still alive. The folder picker, the auto-backup switch and the backup button share the
 * afterFolder field, which tells the folder result what to do next. A restore copies the database
 * and preference entries from a chosen zip into temporary files, checks them, swaps them in and
 * restarts the process.
 */
package com.example.fredtechsystem;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.example.fredtechsystem.database.AppDatabase;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference keys for the business profile; public so other screens can read the same values.
     */
    public static final String KEY_BUSINESS_NAME = "business_name";
    public static final String KEY_BUSINESS_RUC = "business_ruc";
    public static final String KEY_BUSINESS_ADDRESS = "business_address";
    public static final String KEY_BUSINESS_WARRANTY = "business_warranty";
    public static final String KEY_BUSINESS_LOGO = "business_logo";

    private TextInputEditText etBusinessName;
    private TextInputEditText etBusinessRuc;
    private TextInputEditText etBusinessAddress;
    private TextInputEditText etBusinessWarranty;
    private ImageView ivBusinessLogo;
    /**
     * Holds the logo URI picked in this session; it is only persisted when the save button is
     * pressed, and an empty string means no logo.
     */
    private String logoUriString = "";

    private MaterialButton btnBackupDb;
    private MaterialButton btnRestoreDb;
    private MaterialButton btnBackupEmail;
    private MaterialButton btnBackupFolder;
    private MaterialSwitch switchAutoBackup;
    private TextView tvBackupStatus;
    private TextView tvBackupError;
    private TextView tvBackupFolder;
    /**
     * Set to true while refreshBackupStatus moves the switch in code, so the switch listener
     * ignores that change instead of treating it as a user tap.
     */
    private boolean updatingAutoSwitch;
    /**
     * Read and cleared by the folder result: 0 only stores the folder, 1 saves a backup right
     * after, 2 turns on the automatic backup.
     */
    private int afterFolder; // 1 = guardar ahora, 2 = activar el automático

    private final ActivityResultLauncher<Intent> logoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker or a result with no data leaves the current logo unchanged.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) {
                        try {
                            // Hacemos la Uri persistente
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException e) {
                            // Ignorar si falla el permiso persistente
                        }
                        // The URI is kept even when the persistable grant fails, so the logo still
                        // shows for this session.
                        logoUriString = uri.toString();
                        ImageLoader.load(ivBusinessLogo, logoUriString);
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session email the method returns before setContentView, so every view field
        // stays null; onResume checks tvBackupStatus for that case.
        String email = Session.requireEmail(this);
        if (email == null) return;
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbarSettings);
        toolbar.setNavigationOnClickListener(v -> finish());

        etBusinessName = findViewById(R.id.etBusinessName);
        etBusinessRuc = findViewById(R.id.etBusinessRuc);
        etBusinessAddress = findViewById(R.id.etBusinessAddress);
        etBusinessWarranty = findViewById(R.id.etBusinessWarranty);
        TextView tvActiveEmail = findViewById(R.id.tvActiveEmail);
        MaterialButton btnSaveBusiness = findViewById(R.id.btnSaveBusiness);
        MaterialButton btnLogoutSettings = findViewById(R.id.btnLogoutSettings);
        btnBackupDb = findViewById(R.id.btnBackupDb);
        btnRestoreDb = findViewById(R.id.btnRestoreDb);
        MaterialButton btnSelectLogo = findViewById(R.id.btnSelectLogo);
        ivBusinessLogo = findViewById(R.id.ivBusinessLogo);
        SwitchCompat switchDarkMode = findViewById(R.id.switchDarkMode);

        SharedPreferences prefs = Session.prefs(this);

        // Rellenar datos guardados
        etBusinessName.setText(prefs.getString(KEY_BUSINESS_NAME, ""));
        etBusinessRuc.setText(prefs.getString(KEY_BUSINESS_RUC, ""));
        etBusinessAddress.setText(prefs.getString(KEY_BUSINESS_ADDRESS, ""));
        // Unlike the other fields, the warranty text has a non-empty default when nothing has been
        // saved yet.
        etBusinessWarranty.setText(prefs.getString(KEY_BUSINESS_WARRANTY, "Damos un año de garantía en todas nuestras máquinas"));
        
        logoUriString = prefs.getString(KEY_BUSINESS_LOGO, "");
        // An empty stored value means no logo, so the image view keeps whatever the layout gives
        // it.
        if (!logoUriString.isEmpty()) {
            ImageLoader.load(ivBusinessLogo, logoUriString);
        }

        // ACTION_OPEN_DOCUMENT is used so the result URI can take a persistable permission in the
        // picker callback.
        btnSelectLogo.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            logoPickerLauncher.launch(intent);
        });

        tvActiveEmail.setText(email);

        // An empty RUC is accepted; only a non-empty value has to pass the validator, and a
        // failure shows the error and saves nothing.
        btnSaveBusiness.setOnClickListener(v -> {
            String ruc = text(etBusinessRuc);
            if (!ruc.isEmpty() && !DocumentValidator.isValidRuc(ruc)) {
                etBusinessRuc.setError("RUC no válido (13 dígitos)");
                return;
            }
            // All five values are written in one editor, so a save never leaves the profile half
            // updated; the text is trimmed by text().
            prefs.edit()
                    .putString(KEY_BUSINESS_NAME, text(etBusinessName))
                    .putString(KEY_BUSINESS_RUC, ruc)
                    .putString(KEY_BUSINESS_ADDRESS, text(etBusinessAddress))
                    .putString(KEY_BUSINESS_WARRANTY, text(etBusinessWarranty))
                    .putString(KEY_BUSINESS_LOGO, logoUriString)
                    .apply();
            Toast.makeText(this, "¡Datos y logo del negocio guardados con éxito!", Toast.LENGTH_SHORT).show();
        });

        btnLogoutSettings.setOnClickListener(v -> Session.logout(this));

        btnBackupEmail = findViewById(R.id.btnBackupEmail);
        btnBackupFolder = findViewById(R.id.btnBackupFolder);
        switchAutoBackup = findViewById(R.id.switchAutoBackup);
        tvBackupStatus = findViewById(R.id.tvBackupStatus);
        tvBackupError = findViewById(R.id.tvBackupError);
        tvBackupFolder = findViewById(R.id.tvBackupFolder);

        btnBackupEmail.setOnClickListener(v -> sendBackupByEmail());
        // The first manual backup has no folder yet, so it opens the chooser with 1 and saves once
        // a folder is granted.
        btnBackupDb.setOnClickListener(v -> {
            // Guarda en la carpeta; la elige la primera vez.
            if (com.example.fredtechsystem.BackupManager.folder(this) == null) {
                chooseFolder(1);
            } else {
                saveToPhone();
            }
        });
        // Passing 0 only changes the folder without starting any backup afterwards.
        btnBackupFolder.setOnClickListener(v -> chooseFolder(0));
        // Turning the switch off only stores the flag; turning it on with no folder defers
        // enabling until the folder result arrives with afterFolder 2.
        switchAutoBackup.setOnCheckedChangeListener((b, on) -> {
            if (updatingAutoSwitch) return;
            if (!on) {
                BackupManager.setAutoEnabled(this, false);
                refreshBackupStatus();
            } else if (BackupManager.folder(this) == null) {
                chooseFolder(2); // activa el automático al elegir la carpeta
            } else {
                BackupManager.setAutoEnabled(this, true);
                runAutoBackupNow();
            }
        });
        btnRestoreDb.setOnClickListener(v -> showRestoreOptions());
        refreshBackupStatus();

        findViewById(R.id.cardSri).setOnClickListener(v ->
                startActivity(new Intent(this, SriSettingsActivity.class)));
        findViewById(R.id.cardStaff).setOnClickListener(v ->
                Access.openForOwner(this, StaffActivity.class, "Para administrar usuarios y PIN."));
        findViewById(R.id.cardCloud).setOnClickListener(v ->
                startActivity(new Intent(this, CloudActivity.class)));
        TextView tvCloudSummary = findViewById(R.id.tvCloudSummary);
        // Shows one of three texts: owner device, member device with the business name, or
        // neither.
        tvCloudSummary.setText(com.example.fredtechsystem.sync.SyncPrefs.isOwnerDevice(this)
                ? "Activada · toca para invitar vendedores"
                : com.example.fredtechsystem.sync.SyncPrefs.isMemberDevice(this)
                ? "Eres vendedor de "
                + com.example.fredtechsystem.sync.SyncPrefs.businessName(this)
                : "Dueño y vendedores con los mismos datos en sus celulares");
        findViewById(R.id.cardLicense).setOnClickListener(v ->
                startActivity(new Intent(this, com.example.fredtechsystem.license.LicenseActivity.class)));
        findViewById(R.id.cardRestaurant).setOnClickListener(v ->
                startActivity(new Intent(this,
                        com.example.fredtechsystem.restaurant.RestaurantSettingsActivity.class)));
        TextView tvStaffSummary = findViewById(R.id.tvStaffSummary);
        tvStaffSummary.setText(com.example.fredtechsystem.StaffSession.isEnabled()
                ? "PIN encendido · toca para ver los usuarios"
                : "Apagado · dueño y vendedores, cada uno con su PIN");

        // The theme flag is stored under "dark_mode" and applied at once, so the change takes
        // effect without reopening the screen.
        switchDarkMode.setChecked(prefs.getBoolean("dark_mode", false));
        switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("dark_mode", isChecked).apply();
            FredTechApp.applyTheme(isChecked);
        });
    }

    /**
     * Returns the trimmed field text, or an empty string when the field has no Editable.
     */
    private static String text(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /**
     * Summaries are rebuilt here rather than in onCreate so they reflect changes made in the
     * license, backup and other screens opened from this one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView tvLicenseSummary = findViewById(R.id.tvLicenseSummary);
        tvLicenseSummary.setText(com.example.fredtechsystem.license.MulluLicense.summary(
                com.example.fredtechsystem.license.MulluLicense.status(this)));
        // Skips the backup refresh when onCreate returned early and the backup views were never
        // looked up.
        if (tvBackupStatus != null) refreshBackupStatus();
        TextView tvSriSummary = findViewById(R.id.tvSriSummary);
        if (tvSriSummary != null) {
            com.example.fredtechsystem.sri.SriConfig c =
                    com.example.fredtechsystem.sri.SriSettings.load(this);
            tvSriSummary.setText(c.enabled
                    ? "Encendida en " + c.environmentLabel() + " · serie " + c.series()
                    : "Apagada · firma, RUC, establecimiento y ambiente");
        }
    }

    /**
     * Exact entry name matched in a backup zip to find the preferences file.
     */
    private static final String PREFS_FILE = "FredTechPrefs.xml";
    // Tope de bytes por entrada al leer o copiar un respaldo.
    private static final long MAX_ENTRY_BYTES = 200L * 1024L * 1024L;

    /**
     * Rebuilds every backup view from BackupManager's stored state, so it is called after each
     * backup action and folder change.
     */
    private void refreshBackupStatus() {
        long now = System.currentTimeMillis();
        String folderName = com.example.fredtechsystem.BackupManager.folderName(this);
        tvBackupStatus.setText(
                "Último envío a tu correo: " + com.example.fredtechsystem.BackupPolicy.ago(
                        com.example.fredtechsystem.BackupManager.lastEmailBackup(this), now)
                        + "\nÚltimo respaldo en el celular: "
                        + com.example.fredtechsystem.BackupPolicy.ago(
                        com.example.fredtechsystem.BackupManager.lastPhoneBackup(this), now));
        // The switch shows on only when auto backup is enabled and a folder name is still
        // available.
        boolean auto = com.example.fredtechsystem.BackupManager.isAutoEnabled(this)
                && folderName != null;
        // The guard flag is set around setChecked because that call fires the switch listener,
        // which could otherwise disable auto backup or open the folder chooser.
        updatingAutoSwitch = true;
        switchAutoBackup.setChecked(auto);
        updatingAutoSwitch = false;
        tvBackupFolder.setText(folderName != null
                ? "Carpeta: " + folderName + (auto ? " · guarda los últimos 7 días" : "")
                : "Se guarda en el celular al abrir la app (los últimos 7 días)");
        btnBackupFolder.setText(folderName != null ? "Cambiar carpeta" : "Elegir carpeta");
        // The stored error is only shown while auto backup is enabled.
        String error = com.example.fredtechsystem.BackupManager.isAutoEnabled(this)
                ? com.example.fredtechsystem.BackupManager.lastError(this) : null;
        // Auto backup enabled with no folder name overrides any stored error with a message asking
        // for the folder again.
        if (com.example.fredtechsystem.BackupManager.isAutoEnabled(this) && folderName == null) {
            error = "Se perdió el permiso de la carpeta. Elígela otra vez.";
        }
        tvBackupError.setVisibility(error != null ? android.view.View.VISIBLE : android.view.View.GONE);
        tvBackupError.setText(error != null ? error : "");
    }

    /**
     * Disabled while a backup or restore runs in the background, so a second operation cannot
     * start on top of it.
     */
    private void setBackupButtonsEnabled(boolean enabled) {
        btnBackupDb.setEnabled(enabled);
        btnRestoreDb.setEnabled(enabled);
        if (btnBackupEmail != null) btnBackupEmail.setEnabled(enabled);
        if (btnBackupFolder != null) btnBackupFolder.setEnabled(enabled);
    }

    // ── Carpeta protegida ──────────────────────────────────────

    private final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The pending action is read and cleared first, so a cancelled picker or a failed
                // grant never runs a stale action later.
                int then = afterFolder;
                afterFolder = 0;
                if (result.getResultCode() == RESULT_OK && result.getData() != null
                        && result.getData().getData() != null) {
                    // setFolder can throw SecurityException when the permission cannot be kept;
                    // the folder is then rejected and no backup is attempted.
                    try {
                        com.example.fredtechsystem.BackupManager.setFolder(
                                this, result.getData().getData());
                    } catch (SecurityException e) {
                        Toast.makeText(this, "No se pudo usar esa carpeta. Elige otra.",
                                Toast.LENGTH_LONG).show();
                        refreshBackupStatus();
                        return;
                    }
                    if (then == 1) saveToPhone();
                    if (then == 2) {
                        com.example.fredtechsystem.BackupManager.setAutoEnabled(this, true);
                        runAutoBackupNow();
                    }
                }
                refreshBackupStatus();
            });

    /**
     * The follow-up action is stored before the dialog opens because the picker result arrives in
     * a separate callback; every way out without a result resets it to 0.
     */
    private void chooseFolder(int then) {
        afterFolder = then;
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Elige dónde guardar")
                .setMessage("Recomendado: abre \"Documentos\", crea una carpeta llamada "
                        + "Mullu y toca \"Usar esta carpeta\". Esa carpeta no se borra "
                        + "aunque desinstales la app.")
                .setPositiveButton("Elegir carpeta", (d, w) -> {
                    // The read, write and persistable flags let the chosen tree stay writable
                    // after the app restarts.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    try {
                        folderLauncher.launch(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        afterFolder = 0;
                        Toast.makeText(this, "Este celular no permite elegir carpetas",
                                Toast.LENGTH_LONG).show();
                        refreshBackupStatus();
                    }
                })
                .setNegativeButton("Cancelar", (d, w) -> {
                    afterFolder = 0;
                    refreshBackupStatus();
                })
                .setOnCancelListener(d -> {
                    afterFolder = 0;
                    refreshBackupStatus();
                })
                .show();
    }

    /**
     * Builds the zip off the main thread and hands it to an email intent.
     */
    private void sendBackupByEmail() {
        setBackupButtonsEnabled(false);
        com.example.fredtechsystem.AppExecutors.db(() -> {
            java.io.File zip = null;
            // Any failure leaves zip null, which is reported as a single error toast.
            try { zip = com.example.fredtechsystem.BackupManager.createShareableBackup(this); }
            catch (Exception ignore) {}
            final java.io.File fZip = zip;
            com.example.fredtechsystem.AppExecutors.main(() -> {
                // The activity may have closed while the zip was built, so no UI is touched then.
                if (isFinishing() || isDestroyed()) return;
                setBackupButtonsEnabled(true);
                if (fZip == null) {
                    Toast.makeText(this, "Error al crear el respaldo", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    startActivity(com.example.fredtechsystem.BackupManager.emailIntent(this, fZip));
                    // The email time is recorded as soon as the chooser opens, before the user
                    // actually sends the message.
                    com.example.fredtechsystem.BackupManager.markEmailed(this);
                    Toast.makeText(this, "Revisa que el correo salga y toca Enviar",
                            Toast.LENGTH_LONG).show();
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(this, "No hay una app de correo instalada", Toast.LENGTH_LONG).show();
                }
                refreshBackupStatus();
            });
        });
    }

    /**
     * Writes a backup into the chosen folder and shows the saved file name, or a message asking to
     * pick the folder again if anything throws.
     */
    private void saveToPhone() {
        setBackupButtonsEnabled(false);
        com.example.fredtechsystem.AppExecutors.db(() -> {
            String msg;
            try {
                String name = com.example.fredtechsystem.BackupManager.saveToFolder(this);
                msg = "Respaldo guardado: " + name;
            } catch (Exception e) {
                msg = "No se pudo guardar. Elige la carpeta otra vez.";
            }
            final String fMsg = msg;
            com.example.fredtechsystem.AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                setBackupButtonsEnabled(true);
                Toast.makeText(this, fMsg, Toast.LENGTH_LONG).show();
                refreshBackupStatus();
            });
        });
    }

    /**
     * Runs the automatic backup once right away; the toast shows success only when BackupManager
     * has no last error afterwards.
     */
    private void runAutoBackupNow() {
        com.example.fredtechsystem.AppExecutors.db(() -> {
            com.example.fredtechsystem.BackupManager.autoBackupIfDue(this);
            com.example.fredtechsystem.AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, com.example.fredtechsystem.BackupManager.lastError(this) == null
                                ? "Respaldo automático activado"
                                : com.example.fredtechsystem.BackupManager.lastError(this), Toast.LENGTH_LONG).show();
                refreshBackupStatus();
            });
        });
    }

    private java.io.File prefsFile() {
        return com.example.fredtechsystem.BackupManager.prefsFile(this);
    }

    // ── Restaurar respaldo ─────────────────────────────────────

    private void showRestoreOptions() {
        // The backup list is read on the database executor, and the buttons stay off until the
        // list comes back.
        setBackupButtonsEnabled(false);
        com.example.fredtechsystem.AppExecutors.db(() -> {
            java.util.List<com.example.fredtechsystem.BackupManager.Item> backups =
                    com.example.fredtechsystem.BackupManager.list(this);
            com.example.fredtechsystem.AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                setBackupButtonsEnabled(true);
                // With no stored backups the dialog is skipped and the file picker opens directly.
                if (backups.isEmpty()) {
                    pickRestoreFile();
                    return;
                }
                // At most 10 backups are listed plus one extra row for the file picker; with 14
                // backups, rows 0 to 9 are backups and row 10 opens the picker.
                int shown = Math.min(backups.size(), 10);
                String[] labels = new String[shown + 1];
                java.text.SimpleDateFormat fmt =
                        new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.US);
                for (int i = 0; i < shown; i++) {
                    com.example.fredtechsystem.BackupManager.Item item = backups.get(i);
                    // The label is chosen by the name prefix alone: automatic for the auto prefix,
                    // manual for anything else.
                    String tag = item.name.startsWith("FredTech_Auto_") ? "Automático" : "Manual";
                    // Size is shown in MB with one decimal, so 5,242,880 bytes reads as 5.0 MB.
                    labels[i] = tag + " · " + fmt.format(new java.util.Date(item.modified))
                            + String.format(java.util.Locale.US, " · %.1f MB", item.size / (1024.0 * 1024.0));
                }
                labels[shown] = "Buscar otro archivo (Gmail, Descargas…)";
                new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                        .setTitle("¿Qué respaldo quieres recuperar?")
                        .setItems(labels, (d, which) -> {
                            // The index equal to shown is the extra row; any other index maps
                            // straight to the same position in backups.
                            if (which == shown) pickRestoreFile();
                            else confirmRestore(backups.get(which).uri, labels[which]);
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            });
        });
    }

    private void pickRestoreFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type together with EXTRA_MIME_TYPES limits the picker to the listed zip
        // types, including the generic binary type some providers report.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        restoreLauncher.launch(intent);
    }

    private void confirmRestore(Uri uri, String label) {
        // The label is null when the file came from the picker, so the message then starts with
        // the warning text.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Restaurar respaldo")
                .setMessage((label != null ? label + "\n\n" : "")
                        + "Se reemplazarán TODOS los datos actuales (productos, clientes, "
                        + "ventas, usuarios y datos del negocio) por los del respaldo. "
                        + "Esta acción no se puede deshacer.\n\nConsejo: antes envía un "
                        + "respaldo de lo actual a tu Gmail.")
                .setPositiveButton("Restaurar", (d, w) -> doRestore(uri))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Restores in stages: extract to cache, validate, close the live database, replace files,
     * reset sync cursors, then restart.
     */
    private void doRestore(Uri uri) {
        setBackupButtonsEnabled(false);
        com.example.fredtechsystem.AppExecutors.db(() -> {
            java.io.File tmpDb = new java.io.File(getCacheDir(), "restore_db.tmp");
            java.io.File tmpPrefs = new java.io.File(getCacheDir(), "restore_prefs.tmp");
            // Old temporary files are removed first, so the exists() checks below only see entries
            // from this archive.
            tmpDb.delete();
            tmpPrefs.delete();
            try {
                try (java.io.InputStream is = getContentResolver().openInputStream(uri);
                     java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(is)) {
                    java.util.zip.ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // Entries are matched by exact name and all others are skipped; a repeated
                        // name overwrites the earlier copy because the output file is truncated.
                        if (entry.getName().equals("fredtech_database")) {
                            copyLimited(zis, tmpDb);
                        } else if (entry.getName().equals(PREFS_FILE)) {
                            copyLimited(zis, tmpPrefs);
                        }
                        zis.closeEntry();
                    }
                }

                // An archive without the database entry is rejected before any live file is
                // touched.
                if (!tmpDb.exists()) {
                    fail("El archivo no contiene una base de datos de Mullu.");
                    return;
                }
                int version = readSqliteVersion(tmpDb);
                if (version < 0) {
                    fail("Archivo inválido o corrupto.");
                    return;
                }
                // Solo respaldos con user_version de la cadena de migraciones hasta la actual.
                if (version < AppDatabase.MIN_MIGRATABLE_VERSION || version > AppDatabase.VERSION) {
                    fail("Este respaldo es de otra versión de la app y no es compatible.");
                    return;
                }

                // Sync is stopped and the database instance is closed before the file is
                // overwritten, so nothing writes to the old database during the copy.
                com.example.fredtechsystem.sync.CloudSync.stop();
                com.example.fredtechsystem.database.AppDatabase.closeInstance();
                java.io.File live = getDatabasePath("fredtech_database");
                // Limpiar compañeros por si quedaron sueltos
                new java.io.File(live.getPath() + "-wal").delete();
                new java.io.File(live.getPath() + "-shm").delete();
                new java.io.File(live.getPath() + "-journal").delete();
                copyFile(tmpDb, live);
                // Preferences are only replaced when the archive contained them; otherwise the
                // current ones stay.
                if (tmpPrefs.exists()) {
                    java.io.File prefs = prefsFile();
                    if (prefs.getParentFile() != null) prefs.getParentFile().mkdirs();
                    copyFile(tmpPrefs, prefs);
                }
                // La copia local cambió: se reinician los cursores de sincronización.
                com.example.fredtechsystem.sync.SyncPrefs.resetCursors(this);
                // Sync restarts and the process relaunches on the main thread after all files are
                // in place.
                AppExecutors.main(() -> {
                    com.example.fredtechsystem.sync.CloudSync.start(getApplicationContext());
                    restartApp();
                });
            } catch (Exception e) {
                fail("Error: archivo inválido o corrupto.");
            } finally {
                // Temporary copies are deleted on every path, including validation failures and
                // exceptions.
                tmpDb.delete();
                tmpPrefs.delete();
            }
        });
    }

    /**
     * Posts to the main thread because doRestore calls it from the database executor; it
     * re-enables the buttons that doRestore disabled.
     */
    private void fail(String message) {
        AppExecutors.main(() -> {
            setBackupButtonsEnabled(true);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    private final ActivityResultLauncher<Intent> restoreLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker simply returns; the buttons were not disabled for this path.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Uri uri = result.getData().getData();
                if (uri == null) return;
                confirmRestore(uri, null);
            });

    /** Lee el user_version de un archivo SQLite; -1 si no es una base válida. */
    private static int readSqliteVersion(java.io.File dbFile) {
        byte[] header = new byte[16];
        try (java.io.FileInputStream in = new java.io.FileInputStream(dbFile)) {
            if (in.read(header) != 16) return -1;
        } catch (java.io.IOException e) {
            return -1;
        }
        String magic = new String(header, 0, 15, java.nio.charset.StandardCharsets.US_ASCII);
        if (!"SQLite format 3".equals(magic)) return -1;

        // Opened read-only so checking the version cannot change the extracted file.
        try (android.database.sqlite.SQLiteDatabase db =
                     android.database.sqlite.SQLiteDatabase.openDatabase(
                             dbFile.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor cursor = db.rawQuery("PRAGMA user_version", null)) {
            // An empty cursor or any exception on open or query gives -1, the same as an invalid
            // file.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Copies until the stream reports no more bytes; the size check comes before each write, so a
     * file over the limit stops with an exception and never goes past it.
     */
    private static void copyLimited(java.io.InputStream in, java.io.File output) throws IOException {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int n;
            long total = 0L;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                if (total > MAX_ENTRY_BYTES) throw new IOException("Archivo demasiado grande");
                out.write(buffer, 0, n);
            }
            // Forces the data to disk before closing, so the copied file is complete before
            // restartApp ends the process.
            out.getFD().sync();
        }
    }

    /**
     * Goes through copyLimited, so the same 200 MB limit also applies to copies from cache into
     * the live paths.
     */
    private static void copyFile(java.io.File src, java.io.File dst) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src)) {
            copyLimited(in, dst);
        }
    }

    private void restartApp() {
        Toast.makeText(this, "Sistema restaurado. Reiniciando...", Toast.LENGTH_LONG).show();
        // makeRestartActivityTask starts SplashActivity as the root of a fresh task.
        Intent intent = Intent.makeRestartActivityTask(
                new ComponentName(this, SplashActivity.class));
        startActivity(intent);
        // Ends the process so the next start reads the restored database and preferences instead
        // of anything kept in memory.
        Runtime.getRuntime().exit(0);
    }
}
