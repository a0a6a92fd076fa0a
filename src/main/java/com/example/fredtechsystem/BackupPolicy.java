package com.example.fredtechsystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Cuándo se respalda solo, y cuántos quedan guardados.
 * Pura, sin Android: se prueba sola.
 */
public final class BackupPolicy {

    private BackupPolicy() {}

    /** Cada cuánto toca uno solo: 20 horas. */
    public static final long AUTO_INTERVAL_MS = 20L * 60 * 60 * 1000;

    /** Cuántos respaldos automáticos se conservan. */
    public static final int KEEP_AUTO = 7;

    /** Cada cuánto se recuerda respaldar por correo: una semana. */
    public static final long EMAIL_REMINDER_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Changing these prefixes or the extension hides existing files from list() and from pruning.
     */
    public static final String AUTO_PREFIX = "FredTech_Auto_";
    public static final String MANUAL_PREFIX = "FredTech_Respaldo_";
    public static final String EXTENSION = ".zip";

    /**
     * A day-level name (prefix, then yyyy-MM-dd, then .zip) in the default time zone. All runs on
     * one day share it.
     */
    public static String autoName(long now) {
        return AUTO_PREFIX + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) + EXTENSION;
    }

    public static String manualName(long now) {
        return MANUAL_PREFIX + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date(now)) + EXTENSION;
    }

    /** Solo reconoce archivos nuestros: nunca borramos otros de la carpeta. */
    public static boolean isBackupName(String name) {
        return name != null && name.endsWith(EXTENSION)
                && (name.startsWith(AUTO_PREFIX) || name.startsWith(MANUAL_PREFIX));
    }

    /**
     * Qué automáticos sobran. Compara por el nombre: cada uno lleva su fecha ISO
     * ("2026-05-14"), así que el orden lexicográfico es el cronológico.
     */
    public static List<String> autoToDelete(List<String> names) {
        List<String> autos = new ArrayList<>();
        // Only automatic names count; manual backups are never returned.
        for (String n : names) if (n != null && n.startsWith(AUTO_PREFIX) && n.endsWith(EXTENSION)) autos.add(n);
        // Newest first, and the first KEEP_AUTO are kept. With 9 automatic backups, the 2 oldest
        // are returned.
        Collections.sort(autos, Collections.reverseOrder());
        return autos.size() <= KEEP_AUTO ? new ArrayList<>() : new ArrayList<>(autos.subList(KEEP_AUTO, autos.size()));
    }

    // ---------- Mostrar "último respaldo" ----------

    public static String ago(long lastMs, long now) {
        // 0 or negative means never.
        if (lastMs <= 0) return "nunca";
        long today = ReportPeriod.startOfDay(now);
        String hora = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastMs));
        if (lastMs >= today) return "hoy " + hora;
        if (lastMs >= ReportPeriod.addDays(today, -1)) return "ayer " + hora;
        // Counts whole days between day starts: a backup at 23:00 three days before today gives 3.
        // Never below 2, since one day back is shown as ayer.
        long dias = (today - ReportPeriod.startOfDay(lastMs)) / (24L * 60 * 60 * 1000);
        return "hace " + Math.max(2, dias) + " días";
    }

    /**
     * ¿Toca hacer uno? Se decide con la hora del último, no con la fecha del calendario.
     * Si el reloj retrocedió, también toca.
     */
    public static boolean isAutoDue(long lastAutoMs, long now) {
        // Due after 72,000,000 ms. A last time in the future means the clock went back, which also
        // counts as due.
        return lastAutoMs <= 0 || (now - lastAutoMs) >= AUTO_INTERVAL_MS || now < lastAutoMs;
    }

    /**
     * ¿Toca avisarle de respaldar por correo?
     * Solo si hay información de verdad: en un sistema recién instalado no hay nada
     * que perder.
     */
    public static boolean isEmailReminderDue(long lastEmailMs, long now, boolean hasData) {
        if (!hasData) return false;
        // Due after 604,800,000 ms, or at once if never sent.
        return lastEmailMs <= 0 || (now - lastEmailMs) >= EMAIL_REMINDER_MS;
    }
}
