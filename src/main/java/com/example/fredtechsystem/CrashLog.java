package com.example.fredtechsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Guarda los cierres inesperados de la app y permite enviar el detalle a soporte.
 */
public final class CrashLog {

    private static final String FILE = "ultimo_error.txt";

    private CrashLog() {}

    /** Instala el capturador de cierres. */
    public static void install(final Context ctx) {
        // Keeps the application context so the process-wide handler never holds on to the caller's
        // Activity.
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler anterior =
                Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the handler that was installed before, so after the record is written the
        // process still ends the way it would without this class. The write is wrapped so that a
        // failure there cannot skip that call.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                write(app, "La app se cerró (hilo " + t.getName() + ")", e);
            } catch (Throwable ignorar) {
                // si tampoco se puede guardar, no hay nada más que hacer
            }
            if (anterior != null) anterior.uncaughtException(t, e);
        });
    }

    /** Registra un error controlado que igual merece revisarse. */
    public static void record(Context ctx, String donde, Throwable error) {
        try {
            write(ctx.getApplicationContext(), donde, error);
        } catch (Throwable ignorar) {
            // por más que fallemos al anotar, no debe matar la app
        }
    }

    /** Nombre y mensaje de la causa de fondo del error. */
    public static String shortMessage(Throwable error) {
        Throwable root = error;
        // Follows getCause() to the innermost throwable. The self-check stops on an exception that
        // names itself as its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return root.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
    }

    private static void write(Context app, String donde, Throwable error) throws Exception {
        StringWriter stack = new StringWriter();
        PrintWriter pw = new PrintWriter(stack);
        pw.println("Mullu · " + new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        pw.println("Versión: " + BuildConfigSafe.versionName(app)
                + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") · "
                + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("Dónde: " + donde);
        pw.println();
        error.printStackTrace(pw);
        pw.flush();
        // Overwrites the file, so only the latest error is kept until showIfAny reads it.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            out.write(stack.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Si hay un registro pendiente, lo muestra y permite enviarlo a soporte. */
    public static void showIfAny(final Activity act) {
        File f = new File(act.getFilesDir(), FILE);
        if (!f.exists()) return;
        String texto;
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads at most 60,000 bytes in a single read call. An empty file gives -1, which
            // Math.max turns into an empty text.
            byte[] buf = new byte[(int) Math.min(f.length(), 60_000)];
            int n = in.read(buf);
            texto = new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (Exception e) {
            texto = "No se pudo leer el detalle del error.";
        }
        // Deleted even when reading failed, so the same record is offered only once.
        f.delete(); // para no volver a molestar con el mismo
        // The dialog shows at most 900 characters, while the full text goes in the shared message.
        String corto = texto.length() > 900 ? texto.substring(0, 900) + "…" : texto;
        final String completo = texto;
        new MaterialAlertDialogBuilder(act)
                .setTitle("La app tuvo un error")
                .setMessage("Envía este detalle a soporte para corregirlo:\n\n" + corto)
                .setPositiveButton("Enviar detalle", (d, w) -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, "Error en Mullu");
                    send.putExtra(Intent.EXTRA_TEXT, completo);
                    act.startActivity(Intent.createChooser(send, "Enviar detalle del error"));
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /** Nombre de la versión instalada leído del PackageManager. */
    static final class BuildConfigSafe {
        static String versionName(Context c) {
            try {
                return c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "?";
            }
        }
    }
}
