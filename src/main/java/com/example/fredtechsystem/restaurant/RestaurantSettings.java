/*
 * Restaurant-mode settings are stored in the active user's preferences from Session.prefs, and the
 * printer choice in a separate named preferences file. load and save clamp every numeric setting,
 * so values stay in range whichever way they were written. toMap and applyMap exchange the
 * settings as a loosely typed map, and applyMap starts from the saved values so that absent keys
 * keep them.
 */
package com.example.fredtechsystem.restaurant;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fredtechsystem.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Ajustes del modo restaurante, guardados en las preferencias del usuario activo
 * (Session.prefs), y la impresora configurada.
 */
public final class RestaurantSettings {

    /**
     * Both load and save use this as the upper limit for tables, so the table count always falls
     * within 0 to 99.
     */
    public static final int MAX_TABLES = 99;

    /** Prefijo de las claves de ajustes del restaurante. */
    public static final String PREFIX = "rest_";

    /**
     * Every stored key begins with PREFIX, for example "rest_service_pct" for the service
     * percentage.
     */
    static final String KEY_ENABLED  = PREFIX + "enabled";
    static final String KEY_TABLES   = PREFIX + "tables";
    static final String KEY_TAKEAWAY = PREFIX + "takeaway";
    static final String KEY_SERVICE  = PREFIX + "service";
    static final String KEY_SERVICE_PCT = PREFIX + "service_pct";
    static final String KEY_SPLIT    = PREFIX + "split";
    static final String KEY_KITCHEN  = PREFIX + "kitchen";
    static final String KEY_LATE     = PREFIX + "late_min";

    private static final String PRINTER_PREFS = "MulluPrinter";

    /**
     * These initial values match the defaults that load passes to the getters, so a new instance
     * looks like an empty store.
     */
    public boolean enabled;
    public int tables = 10;
    public boolean takeaway = true;
    public boolean service = true;     // cargo de servicio
    public int servicePercent = 10;
    public boolean split = true;
    public boolean kitchen = true;
    /** Minutos tras los que una comanda se considera atrasada. */
    public int lateMinutes = 15;

    /**
     * Each call reads the preferences again and clamps stored values: a stored 150 tables reads as
     * 99, a 45 service percent reads as 30 and a 0 late-minutes value reads as 1.
     */
    public static RestaurantSettings load(Context c) {
        SharedPreferences p = Session.prefs(c);
        RestaurantSettings s = new RestaurantSettings();
        s.enabled = p.getBoolean(KEY_ENABLED, false);
        s.tables = clamp(p.getInt(KEY_TABLES, 10), 0, MAX_TABLES);
        s.takeaway = p.getBoolean(KEY_TAKEAWAY, true);
        s.service = p.getBoolean(KEY_SERVICE, true);
        s.servicePercent = clamp(p.getInt(KEY_SERVICE_PCT, 10), 0, 30);
        s.split = p.getBoolean(KEY_SPLIT, true);
        s.kitchen = p.getBoolean(KEY_KITCHEN, true);
        s.lateMinutes = clamp(p.getInt(KEY_LATE, 15), 1, 240);
        return s;
    }

    public static boolean isEnabled(Context c) {
        return Session.prefs(c).getBoolean(KEY_ENABLED, false);
    }

    public static void save(Context c, RestaurantSettings s) {
        // The values are clamped again here, so fields set directly by a caller are stored within
        // range; apply writes asynchronously.
        Session.prefs(c).edit()
                .putBoolean(KEY_ENABLED, s.enabled)
                .putInt(KEY_TABLES, clamp(s.tables, 0, MAX_TABLES))
                .putBoolean(KEY_TAKEAWAY, s.takeaway)
                .putBoolean(KEY_SERVICE, s.service)
                .putInt(KEY_SERVICE_PCT, clamp(s.servicePercent, 0, 30))
                .putBoolean(KEY_SPLIT, s.split)
                .putBoolean(KEY_KITCHEN, s.kitchen)
                .putInt(KEY_LATE, clamp(s.lateMinutes, 1, 240))
                .apply();
    }

    /** Los ajustes como Map. */
    public static Map<String, Object> toMap(Context c) {
        RestaurantSettings s = load(c);
        // The map keys are the bare field names, not the prefixed preference keys.
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", s.enabled);
        m.put("tables", s.tables);
        m.put("takeaway", s.takeaway);
        m.put("service", s.service);
        m.put("servicePercent", s.servicePercent);
        m.put("split", s.split);
        m.put("kitchen", s.kitchen);
        m.put("lateMinutes", s.lateMinutes);
        return m;
    }

    public static void applyMap(Context c, Map<?, ?> m) {
        // An entry that is missing or of the wrong type keeps the current saved value; a number is
        // truncated through longValue, so a servicePercent of 12.7 becomes 12.
        RestaurantSettings s = load(c);
        s.enabled = bool(m.get("enabled"), s.enabled);
        s.tables = (int) num(m.get("tables"), s.tables);
        s.takeaway = bool(m.get("takeaway"), s.takeaway);
        s.service = bool(m.get("service"), s.service);
        s.servicePercent = (int) num(m.get("servicePercent"), s.servicePercent);
        s.split = bool(m.get("split"), s.split);
        s.kitchen = bool(m.get("kitchen"), s.kitchen);
        s.lateMinutes = (int) num(m.get("lateMinutes"), s.lateMinutes);
        save(c, s);
    }

    /** Boolean, o número distinto de cero; si no, el valor por defecto. */
    private static boolean bool(Object v, boolean dflt) {
        // Because longValue truncates, a value of 0.5 gives false and 1 gives true.
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).longValue() != 0L;
        return dflt;
    }

    private static long num(Object v, long dflt) {
        if (v instanceof Number) return ((Number) v).longValue();
        return dflt;
    }

    /**
     * This assumes min is not greater than max; for example clamp(-3, 0, 30) returns 0.
     */
    static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    // ── Impresora ──

    public static SharedPreferences printer(Context c) {
        // applicationContext: no retiene la Activity que llama.
        Context app = c.getApplicationContext();
        // The printer file is opened from the application context and not from Session.prefs, so
        // every user shares the same printer settings.
        return app.getSharedPreferences(PRINTER_PREFS, Context.MODE_PRIVATE);
    }

    /** @return true si hay impresora configurada y activada. */
    public static boolean printEnabled(Context c) {
        // Printing is on only when the flag is set and an address is stored.
        return printer(c).getBoolean("enabled", false) && printerAddress(c) != null;
    }

    /** @return dirección de la impresora configurada, o null. */
    public static String printerAddress(Context c) {
        return printer(c).getString("address", null);
    }

    /** @return nombre guardado de la impresora, o null. */
    public static String printerName(Context c) {
        return printer(c).getString("name", null);
    }

    /** Guarda la impresora elegida y su activación (address=null borra). */
    public static void setPrinter(Context c, String address, String name, boolean enabled) {
        // Under SharedPreferences.Editor, putString with null removes the key, so a null address
        // then makes printEnabled return false.
        printer(c).edit()
                .putString("address", address)
                .putString("name", name)
                .putBoolean("enabled", enabled)
                .apply();
    }
}
