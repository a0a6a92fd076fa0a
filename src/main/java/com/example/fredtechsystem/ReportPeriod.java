package com.example.fredtechsystem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rango de fechas para los informes: [desde, hasta). Los límites se calculan en la
 * hora local del teléfono y el fin es exclusivo.
 */
public final class ReportPeriod {

    public final long from;   // inicio (inclusive)
    public final long to;     // fin (EXCLUSIVO)
    public final String label;

    private ReportPeriod(long from, long to, String label) {
        this.from = from;
        this.to = to;
        this.label = label;
    }

    /** Hoy (00:00 → 24:00). */
    public static ReportPeriod today(long now) {
        long start = startOfDay(now);
        return new ReportPeriod(start, addDays(start, 1), "Hoy " + day(start));
    }

    /** Ayer completo. */
    public static ReportPeriod yesterday(long now) {
        long end = startOfDay(now);
        long start = addDays(end, -1);
        return new ReportPeriod(start, end, "Ayer " + day(start));
    }

    /** Últimos 7 días (hoy + 6 anteriores). */
    public static ReportPeriod last7Days(long now) {
        long end = addDays(startOfDay(now), 1);
        long start = addDays(end, -7);
        return new ReportPeriod(start, end,
                "Últimos 7 días (" + day(start) + " al " + day(addDays(end, -1)) + ")");
    }

    /** Este mes completo. */
    public static ReportPeriod thisMonth(long now) {
        long start = startOfMonth(now);
        return new ReportPeriod(start, addMonths(start, 1), "Este mes (" + month(start) + ")");
    }

    /** Mes anterior completo. */
    public static ReportPeriod lastMonth(long now) {
        long end = startOfMonth(now);
        long start = addMonths(end, -1);
        return new ReportPeriod(start, end, "Mes anterior (" + month(start) + ")");
    }

    /**
     * Período personalizado desde las dos fechas del DatePicker (medianoche UTC).
     * Extiende la fecha "hasta" al final de ese día.
     */
    public static ReportPeriod fromPickerUtc(long startUtcMidnight, long endUtcMidnight) {
        // Ordering with min and max lets the two picker dates arrive in either order while still
        // giving from <= to.
        long a = Math.min(startUtcMidnight, endUtcMidnight);
        long b = Math.max(startUtcMidnight, endUtcMidnight);
        // El DatePicker devuelve medianoche UTC; convertimos a día local.
        long from = localDayFromUtc(a);
        long toDay = localDayFromUtc(b);
        String label = from == toDay
                ? day(from)
                : day(from) + " al " + day(toDay);
        // The end is exclusive, so it is the day after the last picked day. Picking the same day
        // twice gives a one-day range with a single date label.
        return new ReportPeriod(from, addDays(toDay, 1), label);
    }

    /** Inicio para el DatePicker (medianoche UTC correspondiente al día local). */
    public long pickerStartUtc() {
        return utcFromLocalDay(from);
    }

    /** Fin para el DatePicker: el último día incluido (to es exclusivo). */
    public long pickerEndUtc() {
        // Steps back one day because to is exclusive, so the picker shows the last included day.
        return utcFromLocalDay(addDays(to, -1));
    }

    /** Sufijo de fecha para los nombres de archivo: yyyyMMdd o yyyyMMdd_yyyyMMdd. */
    public String fileSuffix() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String s = fmt.format(new Date(from));
        String e = fmt.format(new Date(addDays(to, -1)));
        // A one-day period gives only yyyyMMdd, for example 20240105 rather than
        // 20240105_20240105.
        return s.equals(e) ? s : s + "_" + e;
    }

    // ---- helpers de calendario ----

    static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The time is cleared first and then the day is set to 1, so the result is local midnight on
     * the first of the month.
     */
    static long startOfMonth(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(t));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /**
     * Calendar arithmetic keeps local midnight across daylight-saving changes, where a day can
     * last 23 or 25 hours. Adding 86,400,000 ms would drift off midnight.
     */
    static long addDays(long t, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    static long addMonths(long t, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    private static long localDayFromUtc(long utcMidnight) {
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.setTimeInMillis(utcMidnight);
        Calendar l = Calendar.getInstance();
        l.clear();
        l.set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return l.getTimeInMillis();
    }

    private static long utcFromLocalDay(long localDayStart) {
        Calendar l = Calendar.getInstance();
        l.setTimeInMillis(localDayStart);
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.clear();
        u.set(l.get(Calendar.YEAR), l.get(Calendar.MONTH), l.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return u.getTimeInMillis();
    }

    private static final Locale ES = Locale.forLanguageTag("es-EC");

    static String day(long ms) {
        return new SimpleDateFormat("dd/MM/yyyy", ES).format(new Date(ms));
    }

    private static String month(long ms) {
        String m = new SimpleDateFormat("MMMM yyyy", ES).format(new Date(ms));
        // Guards charAt(0) against an empty formatted string.
        if (m.isEmpty()) return m;
        return Character.toUpperCase(m.charAt(0)) + m.substring(1);
    }
}
