package com.example.fredtechsystem;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import com.example.fredtechsystem.database.AppDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copia la base y las preferencias a un ZIP; lo guarda en una carpeta del
 * celular o lo manda por correo.
 */
public final class BackupManager {

    private BackupManager() {}

    /**
     * Also used as the name of the preferences entry inside the zip.
     */
    public static final String PREFS_FILE = "FredTechPrefs.xml";
    public static final String INFO_ENTRY = "fredtech_respaldo.txt";
    private static final String GMAIL_PACKAGE = "com.google.android.gm";

    private static SharedPreferences prefs(Context ctx) {
        return Session.prefs(ctx);
    }

    // ---------- Carpeta elegida por el usuario (SAF) ----------

    private static final String KEY_FOLDER = "backup_folder_uri";

    /** La carpeta de respaldo, o null si todavía no se eligió. */
    public static Uri folder(Context ctx) {
        // Returns the stored tree only while a persisted write grant for it still exists. A lost
        // grant yields null, but the stored string is kept, so saving asks the user to pick the
        // folder again.
        String raw = prefs(ctx).getString(KEY_FOLDER, null);
        if (raw == null) return null;
        Uri uri = Uri.parse(raw);
        for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(uri) && p.isWritePermission()) return uri;
        }
        return null; // permiso perdido
    }

    public static void setFolder(Context ctx, Uri treeUri) {
        // The new grant is taken first. The old one is released only when it is a different tree,
        // since releasing the same URI would drop the grant just taken. A failed release is
        // ignored because the old grant may already be gone.
        ctx.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String old = prefs(ctx).getString(KEY_FOLDER, null);
        if (old != null && !old.equals(treeUri.toString())) {
            try {
                ctx.getContentResolver().releasePersistableUriPermission(Uri.parse(old),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {}
        }
        // Choosing a folder also clears any earlier backup error.
        prefs(ctx).edit().putString(KEY_FOLDER, treeUri.toString())
                .remove(KEY_LAST_ERROR).apply();
    }

    /** Nombre legible de la carpeta, para mostrarlo en pantalla. */
    public static String folderName(Context ctx) {
        Uri uri = folder(ctx);
        if (uri == null) return null;
        try {
            // Tree ids have the form volume:path, and only the part after the first colon is
            // shown. An empty path means the volume root. Any parse failure falls back to a
            // generic label.
            String docId = DocumentsContract.getTreeDocumentId(uri);
            int colon = docId.indexOf(':');
            if (colon >= 0) docId = docId.substring(colon + 1);
            return docId.isEmpty() ? "Almacenamiento interno" : docId;
        } catch (Exception e) {
            return "Carpeta elegida";
        }
    }

    // ---------- Respaldo automático cada 20 h ----------

    private static final String KEY_AUTO = "backup_auto_enabled";
    private static final String KEY_LAST_PHONE = "backup_last_phone";
    private static final String KEY_LAST_AUTO = "backup_last_auto";
    private static final String KEY_LAST_EMAIL = "backup_last_email";
    private static final String KEY_LAST_ERROR = "backup_last_error";

    public static boolean isAutoEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_AUTO, false);
    }

    public static void setAutoEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_AUTO, on).apply();
    }

    /** Última copia hecha a la carpeta, en cualquiera de los dos modos. */
    public static long lastPhoneBackup(Context ctx) {
        // Manual and automatic backups keep separate timestamps; the newer of the two is shown,
        // and 0 means never.
        return Math.max(prefs(ctx).getLong(KEY_LAST_PHONE, 0), prefs(ctx).getLong(KEY_LAST_AUTO, 0));
    }

    public static long lastEmailBackup(Context ctx) { return prefs(ctx).getLong(KEY_LAST_EMAIL, 0); }

    public static String lastError(Context ctx) { return prefs(ctx).getString(KEY_LAST_ERROR, null); }

    /**
     * Copia la base y las preferencias a un zip en {@code out}. Se usa tanto para
     * el respaldo por correo como para guardarlo en la carpeta que eligió el usuario.
     * No cierra {@code out}.
     */
    public static void writeBackup(Context ctx, OutputStream out) throws IOException {
        Context app = ctx.getApplicationContext();
        AppDatabase database = AppDatabase.getDatabase(app);
        // Compacta el WAL antes de copiar el archivo principal.
        try (Cursor c = database.getOpenHelper().getWritableDatabase()
                .query("PRAGMA wal_checkpoint(FULL)")) {
            c.moveToFirst();
        }
        File db = app.getDatabasePath("fredtech_database");
        // Without the main file there is nothing to restore, so this fails. A missing preferences
        // file is only skipped.
        if (!db.exists()) throw new IOException("No hay base de datos");

        // The zip is not closed because that would close out, which belongs to the caller.
        // finish() still writes the central directory, so the archive is complete.
        ZipOutputStream zip = new ZipOutputStream(out);
        addFile(zip, db, "fredtech_database");
        addFile(zip, prefsFile(app), PREFS_FILE);
        String info = "Respaldo de Mullu\n"
                + "Fecha: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()) + "\n"
                + "Cuenta: " + Session.getEmail(app) + "\n"
                + "Versión de datos: 29\n"
                + "Para recuperar: en la app, Ajustes › Respaldo › Restaurar y elige este archivo.\n";
        zip.putNextEntry(new ZipEntry(INFO_ENTRY));
        zip.write(info.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.finish();
        zip.flush();
    }

    /** Archivo de preferencias compartidas de la app. */
    static File prefsFile(Context ctx) {
        return new File(ctx.getApplicationInfo().dataDir + "/shared_prefs/" + PREFS_FILE);
    }

    private static void addFile(ZipOutputStream zip, File file, String entryName) throws IOException {
        // A missing file adds no entry at all rather than an empty one.
        if (!file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            zip.putNextEntry(new ZipEntry(entryName));
            // read returns -1 at end of file and never 0 with a non-empty buffer, so the loop
            // stops only at the end.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
            zip.closeEntry();
        }
    }

    /**
     * Crea un zip con la base de datos y las preferencias del negocio.
     * Devuelve el archivo, listo para enviarlo por correo.
     */
    public static File createShareableBackup(Context ctx) throws IOException {
        File dir = new File(ctx.getCacheDir(), "backups");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("No se pudo crear la carpeta");
        // Emptying the cache folder first leaves only the newest zip there.
        File[] antiguos = dir.listFiles();
        if (antiguos != null) for (File f : antiguos) f.delete(); // que no se acumulen

        File out = new File(dir, BackupPolicy.manualName(System.currentTimeMillis()));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            writeBackup(ctx, fos);
            // Asegura que el archivo quede escrito en disco antes de compartirlo.
            fos.getFD().sync();
        }
        return out;
    }

    /** Crea el intent para mandar el zip por correo a la cuenta con la que ingresó. */
    public static Intent emailIntent(Context ctx, File zip) {
        // The authority must match the FileProvider declared for this package, and zip must lie in
        // a path it exposes, or this throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", zip);
        String correo = Session.getEmail(ctx);
        String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        String negocio = prefs(ctx).getString("business_name", "Mullu");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        // Without a signed-in email the user types the recipient.
        if (correo != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{correo});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Respaldo Mullu - " + fecha);
        intent.putExtra(Intent.EXTRA_TEXT,
                "Respaldo de " + negocio + " del " + fecha + ".\n\n"
                        + "Guarda este correo. Para recuperar tus datos (por ejemplo en un celular nuevo): "
                        + "descarga el archivo adjunto y en la app ve a Ajustes › Respaldo › Restaurar.\n\n"
                        + "Contiene productos, clientes, ventas, usuarios y datos del negocio.");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Si tiene Gmail, se abre directo en él; si no, se deja elegir la app.
        if (isInstalled(ctx, GMAIL_PACKAGE)) {
            intent.setPackage(GMAIL_PACKAGE);
            return intent;
        }
        return Intent.createChooser(intent, "Enviar respaldo por correo");
    }

    /** Marca que ya se mandó un respaldo. */
    public static void markEmailed(Context ctx) {
        // Only this call updates the last-email time; building or launching the intent does not.
        prefs(ctx).edit().putLong(KEY_LAST_EMAIL, System.currentTimeMillis()).apply();
    }

    private static boolean isInstalled(Context ctx, String pkg) {
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * ¿Toca recordar el correo? Solo si hay datos, y solo una vez por día. La marca
     * del recordatorio se guarda aparte de la del último respaldo.
     */
    private static final String KEY_REMINDED_DAY = "backup_reminded_day";

    /**
     * Has a side effect: a true result records today, so later calls on the same day return false
     * even if nothing was sent.
     */
    public static boolean shouldRemindEmail(Context ctx, boolean hasData) {
        long now = System.currentTimeMillis();
        if (!BackupPolicy.isEmailReminderDue(lastEmailBackup(ctx), now, hasData)) return false;
        // Compared by day start, so there is at most one reminder per calendar day whatever the
        // hour.
        long today = ReportPeriod.startOfDay(now);
        if (prefs(ctx).getLong(KEY_REMINDED_DAY, 0) == today) return false;
        prefs(ctx).edit().putLong(KEY_REMINDED_DAY, today).apply();
        return true;
    }

    /** Guarda el respaldo ya en la carpeta del celular, sin pasar por el correo. */
    public static String saveToFolder(Context ctx) throws IOException {
        Uri folder = folder(ctx);
        if (folder == null) throw new IOException("Elige primero la carpeta del celular");
        // Named to the minute, so a second save within the same minute overwrites the first.
        String name = BackupPolicy.manualName(System.currentTimeMillis());
        writeToFolder(ctx, folder, name);
        // Stored only after the write succeeded. An exception leaves the previous time and the
        // last error unchanged.
        prefs(ctx).edit().putLong(KEY_LAST_PHONE, System.currentTimeMillis())
                .remove(KEY_LAST_ERROR).apply();
        return name;
    }

    /**
     * Si el respaldo automático está activado y toca (cada 20 h), lo escribe.
     * Si pasaron varios días, hace uno solo.
     */
    public static void autoBackupIfDue(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (!isAutoEnabled(app)) return;
        // Sin sesión no se respalda.
        if (Session.getEmail(app) == null) return;
        long now = System.currentTimeMillis();
        // 0 means no automatic backup yet, which makes one due at once.
        if (!BackupPolicy.isAutoDue(prefs(app).getLong(KEY_LAST_AUTO, 0), now)) return;

        Uri folder = folder(app);
        // The auto time is not advanced, so the next call tries again.
        if (folder == null) {
            // Sin permiso para la carpeta: se deja el aviso.
            prefs(app).edit().putString(KEY_LAST_ERROR,
                    "No hay permiso para la carpeta. Elígela otra vez.").apply();
            return;
        }
        try {
            // One name per calendar day. With a 20 h interval two runs can share a date, for
            // example 01:00 and 21:00, and the second overwrites the first.
            writeToFolder(app, folder, BackupPolicy.autoName(now));
            // Recorded only after the write succeeded. On failure the backup stays due and is
            // retried on the next call.
            prefs(app).edit().putLong(KEY_LAST_AUTO, now).remove(KEY_LAST_ERROR).apply();
            // Borra los automáticos que sobran.
            List<Item> items = list(app);
            List<String> names = new ArrayList<>();
            for (Item it : items) names.add(it.name);
            List<String> sobran = BackupPolicy.autoToDelete(names);
            for (Item it : items) {
                if (sobran.contains(it.name)) {
                    try { DocumentsContract.deleteDocument(app.getContentResolver(), it.uri); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            // The auto time is not updated, so only the message records the failure.
            prefs(app).edit().putString(KEY_LAST_ERROR,
                    "El respaldo automático falló: revisa la carpeta.").apply();
        }
    }

    // ---------- Lo que hay guardado ----------

    public static final class Item {
        public final Uri uri;
        public final String name;
        /**
         * modified is in ms and size in bytes; both are 0 when the provider reports none.
         */
        public final long modified;
        public final long size;

        Item(Uri uri, String name, long modified, long size) {
            this.uri = uri; this.name = name; this.modified = modified; this.size = size;
        }
    }

    /** Los respaldos que hay en la carpeta, del más nuevo al más viejo. */
    public static List<Item> list(Context ctx) {
        // An empty list when there is no usable folder.
        List<Item> result = new ArrayList<>();
        Uri folder = folder(ctx);
        if (folder == null) return result;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
        String[] cols = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor c = ctx.getContentResolver().query(children, cols, null, null, null)) {
            // A null cursor is treated as an empty folder.
            while (c != null && c.moveToNext()) {
                String name = c.getString(1);
                if (!BackupPolicy.isBackupName(name)) continue; // no borramos lo que no es nuestro
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(folder, c.getString(0));
                result.add(new Item(doc, name,
                        c.isNull(2) ? 0 : c.getLong(2),
                        c.isNull(3) ? 0 : c.getLong(3)));
            }
        } catch (Exception ignored) { return result; }
        // Newest first by modification time, not by name.
        Collections.sort(result, (a, b) -> Long.compare(b.modified, a.modified));
        return result;
    }

    private static void writeToFolder(Context ctx, Uri folder, String name) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        // Si ya existe uno con ese nombre, se reemplaza solo cuando el nuevo quedó completo.
        Uri old = null;
        // An existing document with the same name is replaced after the new one is written; the
        // last match wins.
        for (Item it : list(ctx)) if (it.name.equals(name)) old = it.uri;
        Uri doc;
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
        try { doc = DocumentsContract.createDocument(cr, parent, "application/zip", name); }
        catch (Exception e) { throw new IOException("No se pudo crear el archivo en la carpeta", e); }
        if (doc == null) throw new IOException("No se pudo crear el archivo en la carpeta");
        // Mode wt truncates, so a smaller zip leaves no bytes of the older file behind.
        try {
            try (OutputStream out = cr.openOutputStream(doc, "wt")) {
                if (out == null) throw new IOException("No se pudo abrir el archivo");
                writeBackup(ctx, out);
            }
        } catch (IOException | RuntimeException e) {
            try { DocumentsContract.deleteDocument(cr, doc); } catch (Exception ignored) {}
            throw e;
        }
        if (old != null && !old.equals(doc)) {
            try {
                DocumentsContract.deleteDocument(cr, old);
                DocumentsContract.renameDocument(cr, doc, name);
            } catch (Exception e) { throw new IOException("No se pudo reemplazar el respaldo", e); }
        }
    }
}
