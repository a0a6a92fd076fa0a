/*
 * Robolectric tests drive SettingsActivity through ScreenKit clicks and typing, answering dialogs
 * and system pickers by hand. The results are read back from shared preferences, started intents,
 * toasts, backup files and raw database rows. Each test signs in first and builds a fresh resumed
 * screen. Teardown destroys that screen before TestSupport.reset clears what the test left. Backup
 * tests give the screen a folder Uri from FolderProvider.install for a directory under the cache.
 * The test then lists that directory to see the files the app wrote.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.choose;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.await;
import static com.example.fredtechsystem.TestSupport.db;
import static com.example.fredtechsystem.TestSupport.bg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.license.LicenseActivity;
import com.example.fredtechsystem.restaurant.RestaurantSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** SettingsActivity's jobs: business data, dark mode, backups and restore, the cards, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The signed-in account. Products are stored under it, the backup mail is expected to be
     * addressed to it, and the screen is expected to show it.
     */
    private static final String EMAIL = "dueno@tienda.ec";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;
    private Activity screen;

    /**
     * Signing in before the activity is built means the screen is created for this account.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(app, EMAIL);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen = controller.get();
    }

    /**
     * The screen is taken through pause, stop and destroy before shared state is reset, so it does
     * not outlive the test.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.reset();
    }

    /**
     * A 12-digit RUC gets a field error and saves nothing, not even the name. The second save,
     * with 13 digits and a picked logo, stores all three values and shows a toast.
     */
    @Test
    public void savesBusinessDataAndLogoAndRefusesABadRuc() {
        type(screen, R.id.etBusinessName, "Ferretería Luz");
        type(screen, R.id.etBusinessRuc, "179001234500");
        click(screen, R.id.btnSaveBusiness);
        assertEquals("RUC no válido (13 dígitos)", ((TextView) screen.findViewById(R.id.etBusinessRuc)).getError());
        assertEquals("", Session.prefs(app).getString("business_name", ""));

        click(screen, R.id.btnSelectLogo);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri logo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The picker's result is delivered as the system would deliver it, carrying the document
        // Uri as its data.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(logo));
        type(screen, R.id.etBusinessRuc, "1790012345001");
        click(screen, R.id.btnSaveBusiness);
        assertEquals("Ferretería Luz", Session.prefs(app).getString("business_name", ""));
        assertEquals("1790012345001", Session.prefs(app).getString("business_ruc", ""));
        assertEquals(logo.toString(), Session.prefs(app).getString("business_logo", ""));
        assertEquals("¡Datos y logo del negocio guardados con éxito!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A single click turns the switch on, persisting the flag and switching the process-wide night
     * mode.
     */
    @Test
    public void darkModeIsSavedAndApplied() {
        click(screen, R.id.switchDarkMode);
        assertTrue(Session.prefs(app).getBoolean("dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backupByMailOpensGmailWithTheZip() throws Exception {
        // Registering the Gmail package lets the screen address its send intent to that package,
        // which the test asserts below.
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).installPackage(gmail);
        click(screen, R.id.btnBackupEmail);
        Intent mail = started(screen);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("application/zip", mail.getType());
        assertArrayEquals(new String[] {EMAIL}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Respaldo Mullu - "));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.fredtechsystem.fileprovider", zip.getAuthority());
        // zipText lists entry names and the info entry's text, so this checks the bundled
        // data-version line.
        assertTrue(zipText(zip).contains("Versión de datos: 29"));
        assertEquals("Revisa que el correo salga y toca Enviar", ShadowToast.getTextOfLatestToast());
        assertTrue(text(screen, R.id.tvBackupStatus).startsWith("Último envío a tu correo: hoy"));
    }

    /**
     * "Pan" exists when the backup is taken and "Sal" is added afterwards. Restoring that backup
     * must bring back exactly the earlier state: one "Pan" and no "Sal".
     */
    @Test
    public void backupSavedToTheChosenFolderIsRestored() throws Exception {
        product("Pan");
        Uri tree = FolderProvider.install(new File(app.getCacheDir(), "Documents/Mullu"));
        click(screen, R.id.btnBackupDb);
        press(AlertDialog.BUTTON_POSITIVE);
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Respaldo guardado: FredTech_Respaldo_"));
        assertEquals("Carpeta: Mullu", text(screen, R.id.tvBackupFolder));

        product("Sal");
        click(screen, R.id.btnRestoreDb);
        // Waits until restore shows a list dialog of the backups found in the chosen folder. Row 0
        // is then picked.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        choose(dialog(), 0);
        // The wait never succeeds on its own, so the block runs until the intercepted exit call
        // throws out of it. Exit status 0 is expected.
        int status = exitStatus(() -> {
            press(AlertDialog.BUTTON_POSITIVE);
            await(() -> false);
        });
        assertEquals(0, status);
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // After the restore, the app must restart at SplashActivity with a cleared task.
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(1, count("Pan"));
        assertEquals(0, count("Sal"));
    }

    @Test
    public void restoringAFileThatIsNotABackupIsRefused() throws Exception {
        // Named like a zip but holding plain text, so the restore is expected to refuse it as not
        // a Mullu database.
        File notes = new File(app.getCacheDir(), "notas.zip");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("lista de compras".getBytes("UTF-8"));
        }
        click(screen, R.id.btnRestoreDb);
        // With no backup folder chosen, restore opens a document picker, so the test waits for
        // that request before answering it.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(notes));
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "El archivo no contiene una base de datos de Mullu.".equals(ShadowToast.getTextOfLatestToast()));
        // The restore button is enabled again after the refusal.
        assertTrue(screen.findViewById(R.id.btnRestoreDb).isEnabled());
    }

    @Test
    public void automaticBackupRunsWhenDueAndKeepsTheLastSeven() throws Exception {
        File dir = new File(app.getCacheDir(), "Documents/Mullu");
        Uri tree = FolderProvider.install(dir);
        // Eight dated auto-backup files plus one manual backup. Enabling auto backup should add
        // today's file and prune auto files down to the newest seven.
        for (int day = 1; day <= 8; day++) new File(dir, "FredTech_Auto_2020-01-0" + day + ".zip").createNewFile();
        new File(dir, "FredTech_Respaldo_2020-01-01_0900.zip").createNewFile();
        click(screen, R.id.switchAutoBackup);
        press(AlertDialog.BUTTON_POSITIVE);
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        await(() -> "Respaldo automático activado".equals(ShadowToast.getTextOfLatestToast()));
        String[] left = dir.list();
        Arrays.sort(left);
        // Seven auto files (today's plus the six newest old ones) and the untouched manual file
        // make eight. The two oldest auto files are gone.
        assertEquals(8, left.length);
        assertEquals("FredTech_Auto_2020-01-03.zip", left[0]);
        // Today's auto name sorts after the old dated names. The manual "FredTech_Respaldo_" file
        // sorts last because R follows A.
        assertEquals(BackupPolicy.autoName(System.currentTimeMillis()), left[6]);
        assertEquals("FredTech_Respaldo_2020-01-01_0900.zip", left[7]);
        assertTrue(new File(dir, left[6]).length() > 0);
        assertTrue(BackupManager.isAutoEnabled(app));
        assertEquals("Cambiar carpeta", text(screen, R.id.btnBackupFolder));
        // The status line ends with the last phone backup time, formatted as HH:mm.
        assertTrue(text(screen, R.id.tvBackupStatus).endsWith("Último respaldo en el celular: hoy "
                + new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new java.util.Date(
                BackupManager.lastPhoneBackup(app)))));
    }

    @Test
    public void cardsOpenTheirScreensAndShowTheirSummaries() {
        assertEquals(EMAIL, text(screen, R.id.tvActiveEmail));
        assertEquals("Apagada · firma, RUC, establecimiento y ambiente", text(screen, R.id.tvSriSummary));
        assertEquals("Apagado · dueño y vendedores, cada uno con su PIN", text(screen, R.id.tvStaffSummary));
        assertEquals("Dueño y vendedores con los mismos datos en sus celulares", text(screen, R.id.tvCloudSummary));
        assertTrue(text(screen, R.id.tvLicenseSummary).startsWith("Prueba gratis · quedan 1"));
        // The two arrays are parallel: clicking cards[i] must start opened[i].
        int[] cards = {R.id.cardSri, R.id.cardStaff, R.id.cardCloud, R.id.cardLicense, R.id.cardRestaurant};
        Class<?>[] opened = {SriSettingsActivity.class, StaffActivity.class, CloudActivity.class,
                LicenseActivity.class, RestaurantSettingsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            click(screen, cards[i]);
            assertEquals(opened[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() {
        click(screen, R.id.btnLogoutSettings);
        assertNull(Session.getEmail(app));
        assertEquals(LoginActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** The system picker's answer: {@code picked} for the request it was opened with. */
    private void pick(String action, Uri picked) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        TestSupport.idle();
    }

    /**
     * Builds one line per entry name and appends the info entry's text right after its name. It
     * requires the database entry to come first.
     */
    private String zipText(Uri zip) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(zip);
             ZipInputStream z = new ZipInputStream(in)) {
            StringBuilder names = new StringBuilder();
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                names.append(e.getName()).append('\n');
                if (e.getName().equals(BackupManager.INFO_ENTRY)) names.append(new String(z.readAllBytes(), "UTF-8"));
            }
            assertTrue(names.toString().startsWith("fredtech_database\n"));
            return names.toString();
        }
    }

    /**
     * Runs {@code work} and returns the status the app asked the process to exit with (-1: none). Restore ends the
     * process so every cache reloads the restored files; here the exit is stopped so the test JVM lives on.
     */
    private static int exitStatus(Runnable work) {
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            work.run();
        } catch (SecurityException e) {
            assertEquals("exit " + status[0], e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    /**
     * A minimal 100-cent product under EMAIL, inserted through bg() rather than on the test
     * thread.
     */
    private void product(String name) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        p.priceCents = 100;
        bg(() -> db().productDao().insertProduct(p));
    }

    /**
     * Counts by raw SQL on the products table, so the check reads the restored database file
     * directly. A COUNT query always returns one row, which moveToFirst positions on.
     */
    private long count(String name) throws Exception {
        return bg(() -> {
            try (Cursor c = db().getOpenHelper().getReadableDatabase()
                    .query("SELECT COUNT(*) FROM products WHERE name = ?", new Object[] {name})) {
                c.moveToFirst();
                return c.getLong(0);
            }
        });
    }
}
