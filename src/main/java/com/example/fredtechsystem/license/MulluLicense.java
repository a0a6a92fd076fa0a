/*
 * Works out whether the app may be used on this device and keeps that answer current through a
 * server heartbeat, with all state held in one private SharedPreferences file. `status` reads the
 * stored key, block flag, first-run time, server trial end and last successful contact, and turns
 * them into a `State` using a clock that never moves back. `applyKey` and `refresh` are the only
 * writers of the key. `refresh` also stores block, revocation, trial-end and update data that
 * later `status` and `pendingUpdate` calls read. `refreshAsync` throttles `refresh` and hands it
 * to a background executor.
 */
package com.example.fredtechsystem.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estado de la licencia de Mullu en este celular.
 *
 * Reglas:
 *  - La clave trae dentro el código de instalación; una clave copiada a otro
 *    celular no sirve.
 *  - Bloqueos, correcciones de fecha, revocaciones y nuevas claves se reciben
 *    en el "latido" con el servidor.
 *  - El reloj no se fía solo del sistema: se guarda el instante más lejano que la app
 *    ha visto, para que atrasar el reloj no reanime una prueba vencida (ni una
 *    licencia).
 */
public final class MulluLicense {

    /**
     * Only static members; the class is never instantiated.
     */
    private MulluLicense() {
    }

    /**
     * Length of the local trial counted from `firstRun`; a server-sent trial end can shorten it
     * but never lengthen it.
     */
    public static final int TRIAL_DAYS = 15;
    public static final String API = "https://vendor.example/api/api_mullu.php";
    public static final String WEB_COMPRAR = "https://vendor.example/comprar.php?app=mullu&codigo=";
    public static final String WEB_PRECIOS = "https://vendor.example/mullu.php#precios";
    public static final String WEB_DESCARGA = "https://vendor.example/descargar-mullu.php";
    public static final String WHATSAPP = "593000000000";

    private static final String PREFS_NAME = "MulluLicencia";
    private static final String K_KEY = "license_key";
    private static final String K_FIRST = "first_run";
    private static final String K_MAX_SEEN = "max_seen";
    private static final String K_LAST_OK = "last_ok";
    private static final String K_LAST_TRY = "last_try";
    private static final String K_BLOCKED = "blocked";
    private static final String K_BLOCK_MSG = "block_msg";
    private static final String K_LAST_ERROR = "last_error";
    private static final String K_SERVER_TRIAL_END = "server_trial_end";
    private static final String K_UPD_CODE = "upd_code";
    private static final String K_UPD_NAME = "upd_name";
    private static final String K_UPD_NOTES = "upd_notes";
    private static final String K_UPD_FORCE = "upd_force";
    private static final String K_UPD_URL = "upd_url";
    /** Where the heartbeat goes; API unless set (a run here points it at the stand-in server). */
    public static final String K_API = "license_api";

    /**
     * One day in milliseconds, used for every day count in `status`.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Six hours in milliseconds, 21,600,000, the minimum gap between unforced heartbeats.
     */
    private static final long REFRESH_EVERY = 6 * 3_600_000L;

    public enum State { ACTIVE, TRIAL, TRIAL_ENDED, EXPIRED, NEEDS_CHECK, BLOCKED }

    /**
     * Snapshot built fresh by each `status` call; fields a branch does not set keep their
     * defaults, e.g. `daysLeft` stays 0 for `BLOCKED`.
     */
    public static final class Status {
        public State state;
        /** Plan de la licencia; vacío en prueba. */
        public String plan = "";
        /** yyyy-MM-dd o vacío si no vence / es prueba. */
        public String expires = "";
        /** Días que quedan de prueba o de licencia; -1 si la licencia no vence. */
        public int daysLeft;
        /** Cliente al que se emitió la licencia. */
        public String client = "";
        /** Mensaje del estado bloqueado. */
        public String message = "";

        /**
         * Only `ACTIVE` and `TRIAL` allow use; `NEEDS_CHECK`, `EXPIRED`, `TRIAL_ENDED` and
         * `BLOCKED` all refuse.
         */
        public boolean canUse() {
            return state == State.ACTIVE || state == State.TRIAL;
        }
    }

    /**
     * Goes through the application context so every caller, activity or not, reads and writes the
     * same preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---- Código de instalación -----------------------------------------

    public static String installCode(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the platform gives no Android ID, a random UUID is generated once and persisted, so
        // the install code stays stable while the preferences survive.
        if (androidId == null || androidId.isEmpty()) {
            SharedPreferences prefs = prefs(context);
            androidId = prefs.getString("fallback_id", null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                prefs.edit().putString("fallback_id", androidId).apply();
            }
        }
        // The code a key must carry in its `"i"` field; `parse` compares the two ignoring case.
        return LicenseCrypto.installCode(androidId);
    }

    /** Reloj que no retrocede: el mayor instante observado. */
    private static long now(Context context) {
        SharedPreferences prefs = prefs(context);
        long sys = System.currentTimeMillis();
        long maxSeen = prefs.getLong(K_MAX_SEEN, 0L);
        // Each forward observation is stored, so setting the clock back returns the stored
        // maximum. For example, moving the clock back a day yields yesterday's later instant, and
        // an expired trial or licence stays expired.
        if (sys > maxSeen) {
            prefs.edit().putLong(K_MAX_SEEN, sys).apply();
            return sys;
        }
        return maxSeen;
    }

    private static long firstRun(Context context) {
        SharedPreferences prefs = prefs(context);
        long first = prefs.getLong(K_FIRST, 0L);
        // Zero means never recorded. Only the trial branch of `status` calls this, so the trial
        // starts the first time that branch runs.
        if (first == 0L) {
            first = System.currentTimeMillis();
            prefs.edit().putLong(K_FIRST, first).apply();
        }
        return first;
    }

    // ---- Estado --------------------------------------------------------

    public static Status status(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = now(context);
        Status s = new Status();

        // The block flag comes from the heartbeat and is checked before the key, so a block
        // overrides even a valid licence.
        if (prefs.getBoolean(K_BLOCKED, false)) {
            s.state = State.BLOCKED;
            s.message = prefs.getString(K_BLOCK_MSG, "");
            return s;
        }

        String due = installCode(context);
        // A missing key, a key that fails verification, or a key bound to another install code all
        // give null and fall through to the trial logic.
        Lic info = parse(prefs.getString(K_KEY, null), due);
        if (info != null) {
            s.plan = info.plan;
            s.expires = info.expires;
            s.client = info.client;
            // `end` is 0 when `expires` is empty or unparseable, so the expiry test is skipped and
            // `daysLeft` becomes -1.
            long end = endOfDay(info.expires);
            if (!info.expires.isEmpty() && end > 0 && now > end) {
                s.state = State.EXPIRED;
                return s;
            }
            // Rounds down: with 2.9 days to the end of the expiry day, `(end - now) / DAY` gives
            // 2.
            s.daysLeft = (int) (end > 0 ? Math.max(0, (end - now) / DAY) : -1);
            // Sin un latido reciente no se puede confirmar que siga vigente.
            long lastOk = prefs.getLong(K_LAST_OK, 0L);
            // A key field of 0 or less falls back to 30 days. With 30, a last success 31 days ago
            // gives `NEEDS_CHECK`. A `lastOk` of 0 (never recorded) skips the check.
            int offlineDays = info.offlineDays > 0 ? info.offlineDays : 30;
            if (lastOk > 0 && now - lastOk > offlineDays * DAY) {
                s.state = State.NEEDS_CHECK;
                return s;
            }
            s.state = State.ACTIVE;
            return s;
        }

        // Sin licencia válida local: prueba (manda la fecha del servidor si es anterior).
        long trialEnd = firstRun(context) + TRIAL_DAYS * DAY;
        long serverEnd = prefs.getLong(K_SERVER_TRIAL_END, 0L);
        // Takes the earlier of the local and server trial ends; a server end of 0 means none has
        // been received.
        if (serverEnd > 0) trialEnd = Math.min(trialEnd, serverEnd);
        if (now >= trialEnd) {
            s.state = State.TRIAL_ENDED;
            return s;
        }
        s.state = State.TRIAL;
        // Rounds up and never shows less than 1 while the trial runs. 1.5 days left gives (1.5D +
        // D − 1) / D = 2; 0.2 days left gives 1.
        s.daysLeft = (int) Math.max(1, (trialEnd - now + DAY - 1) / DAY);
        return s;
    }

    public static boolean canUse(Context context) {
        return status(context).canUse();
    }

    public static String lastError(Context context) {
        return prefs(context).getString(K_LAST_ERROR, "");
    }

    /**
     * Fields read from the verified key JSON: `i` code, `p` plan, `v` expiry, `c` client, `o`
     * offline days.
     */
    static final class Lic {
        String code;
        String plan;
        String expires;
        String client;
        int offlineDays;
    }

    /** Verifica la clave y su vínculo a este celular. null si la clave no sirve aquí. */
    static Lic parse(String key, String due) {
        String json = LicenseCrypto.verifiedJson(key);
        // Any key that `LicenseCrypto.verifiedJson` rejects, including null, is treated as no
        // licence.
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Lic info = new Lic();
            info.code = o.optString("i");
            if (!info.code.equalsIgnoreCase(due)) return null;
            info.plan = o.optString("p");
            info.expires = o.optString("v");
            info.client = o.optString("c");
            // Defaults to 30 when the key has no `"o"` field.
            info.offlineDays = o.optInt("o", 30);
            return info;
        } catch (Exception e) {
            // Malformed JSON is treated like an unusable key instead of propagating.
            return null;
        }
    }

    /** Fin del día del vencimiento (yyyy-MM-dd), o 0 si no vence. */
    private static long endOfDay(String expires) {
        if (expires == null || expires.isEmpty()) return 0L;
        try {
            // The date is parsed in the device's default time zone and moved to 23:59:59, so the
            // licence works through the whole expiry day.
            Date d = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(expires + " 23:59:59");
            return d != null ? d.getTime() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    // ---- Aplicar una clave ---------------------------------------------

    /** @return null si se aplicó; si no, el motivo para el usuario. */
    public static String applyKey(Context context, String rawKey) {
        // Strips all whitespace, so a key pasted with spaces or line breaks still verifies; a null
        // input becomes an empty string and fails the next check.
        String key = rawKey == null ? "" : rawKey.replaceAll("\\s+", "");
        // The two checks are separate so the user learns whether the key itself is bad or belongs
        // to another device's install code.
        if (LicenseCrypto.verifiedJson(key) == null) {
            return "La clave no es válida. Cópiala completa, desde FTL1-.";
        }
        if (parse(key, installCode(context)) == null) {
            return "Esa clave es de otro celular. Pide la clave para el código "
                    + installCode(context) + ".";
        }
        // Recording `K_LAST_OK` now starts the offline window from the moment of activation, so a
        // new key is not immediately `NEEDS_CHECK`.
        prefs(context).edit()
                .putString(K_KEY, key)
                .putLong(K_LAST_OK, System.currentTimeMillis())
                .apply();
        return null;
    }

    // ---- Latido con el servidor ----------------------------------------

    /** Actualiza en segundo plano (máx. una vez cada 6 h salvo que se fuerce). */
    public static void refreshAsync(Context context, boolean force, Runnable done) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        long lastTry = prefs.getLong(K_LAST_TRY, 0L);
        // A throttled call still runs `done` immediately on the caller's thread, so callers can
        // rely on the callback either way.
        if (!force && System.currentTimeMillis() - lastTry < REFRESH_EVERY) {
            if (done != null) done.run();
            return;
        }
        // The network call runs on the `AppExecutors.db` executor, and the callback is posted
        // through `AppExecutors.main` afterwards.
        AppExecutors.db(() -> {
            refresh(app);
            if (done != null) AppExecutors.main(done);
        });
    }

    /** Llamada de red: ejecutar desde un hilo de fondo. */
    public static void refresh(Context app) {
        SharedPreferences prefs = prefs(app);
        // Written before any network work, so a failed attempt also counts toward the six-hour
        // throttle.
        prefs.edit().putLong(K_LAST_TRY, System.currentTimeMillis()).apply();
        HttpURLConnection conn = null;
        try {
            String due = installCode(app);
            String currentKey = prefs.getString(K_KEY, "");
            // Computed before the request so the ping reports the state as it was before this
            // response.
            Status status = status(app);
            JSONObject ping = new JSONObject();
            SharedPreferences s = Session.prefs(app);
            ping.put("codigo", due);
            ping.put("empresa", s.getString("business_name", ""));
            ping.put("ruc", s.getString("business_ruc", ""));
            ping.put("direccion", s.getString("business_address", ""));
            String correo = Session.getEmail(app);
            ping.put("correo", correo != null ? correo : "");
            ping.put("equipo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            ping.put("android", Build.VERSION.RELEASE);
            ping.put("version", appVersion(app));
            ping.put("version_code", appVersionCode(app));
            ping.put("licencia_estado", panelState(status.state));
            ping.put("licencia_plan", status.plan);
            ping.put("licencia_vence", status.expires);
            // Sends the key's hash, never the key, so the server can match it against its
            // revocation list.
            ping.put("licencia_hash", currentKey.isEmpty() ? "" : LicenseCrypto.hash(currentKey));
            if (correo != null) {
                try {
                    // The invoice count is optional; any database failure is swallowed so the
                    // heartbeat still goes out.
                    ping.put("facturas_total",
                            AppDatabase.getDatabase(app).invoiceDao().countInvoices(correo));
                } catch (Exception ignored) {
                }
            }

            // Uses the URL stored under `K_API` when present; otherwise it uses `API`.
            conn = (HttpURLConnection) new URL(prefs.getString(K_API, API)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Mullu-App", "mullu-android");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(ping.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Error responses are still read as JSON so the server's `"error"` text can be used; a
            // null stream becomes `"{}"`, which fails the `ok` check.
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            JSONObject resp = new JSONObject(read(in));
            if (!resp.optBoolean("ok")) {
                // Thrown into the catch below, which discards every pending edit in `ed` and
                // records only the generic connection message.
                throw new IllegalStateException(resp.optString("error", "Respuesta " + code));
            }

            SharedPreferences.Editor ed = prefs.edit();
            // Fin de prueba del servidor, llevado al reloj local.
            long serverNow = parseServerTime(resp.optString("hora"));
            long serverTrialEnd = parseServerTime(resp.optString("prueba_fin"));
            if (serverNow > 0 && serverTrialEnd > 0) {
                // Only the server's remaining interval is applied to the local clock, so device
                // clock skew and time zone cancel out. For example, a server time of 10:00 and a
                // trial end of 10:00 three days later store local-now + 3 days.
                long localEquivalent = System.currentTimeMillis()
                        + (serverTrialEnd - serverNow);
                ed.putLong(K_SERVER_TRIAL_END, localEquivalent);
            }
            // Overwritten on every successful response; a response without `"bloqueada"` stores
            // false and lifts an earlier block.
            ed.putBoolean(K_BLOCKED, resp.optBoolean("bloqueada"));
            ed.putString(K_BLOCK_MSG, resp.optString("mensaje", ""));
            // Revocaciones: si la clave instalada está en la lista, se borra.
            JSONArray revocadas = resp.optJSONArray("revocadas");
            if (revocadas != null && !currentKey.isEmpty()) {
                String hash = LicenseCrypto.hash(currentKey);
                for (int i = 0; i < revocadas.length(); i++) {
                    if (hash.equals(revocadas.optString(i))) {
                        // Revocations are applied before a new key is read, so a revoked key can
                        // be replaced by one sent in the same response.
                        ed.remove(K_KEY);
                        currentKey = "";
                    }
                }
            }
            String licencia = resp.isNull("licencia") ? "" : resp.optString("licencia", "");
            // A key sent by the server is stored only if it verifies and carries this device's
            // install code.
            if (!licencia.isEmpty() && parse(licencia, due) != null) {
                ed.putString(K_KEY, licencia);
                currentKey = licencia;
            }
            // Contact counts as successful only while a key remains, so trial devices never record
            // `K_LAST_OK`.
            if (!currentKey.isEmpty()) {
                ed.putLong(K_LAST_OK, System.currentTimeMillis());
            }
            JSONObject upd = resp.optJSONObject("actualizacion");
            if (upd != null && upd.optInt("version_code") > 0) {
                ed.putInt(K_UPD_CODE, upd.optInt("version_code"));
                ed.putString(K_UPD_NAME, upd.optString("version", ""));
                ed.putString(K_UPD_NOTES, upd.optString("notas", ""));
                ed.putBoolean(K_UPD_FORCE, upd.optBoolean("obligatoria"));
                ed.putString(K_UPD_URL, upd.optString("url", WEB_DESCARGA));
            } else {
                // Only the code is removed, which is enough: `pendingUpdate` returns null when the
                // code is 0.
                ed.remove(K_UPD_CODE);
            }
            ed.putString(K_LAST_ERROR, "");
            ed.apply();
        } catch (Exception e) {
            prefs.edit()
                    .putString(K_LAST_ERROR, "No se pudo conectar con vendor.example. Revisa tu internet.")
                    .apply();
        } finally {
            // Runs on success and failure alike; `conn` is null if the failure happened before the
            // connection opened.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Server time strings are parsed in the device zone, which is harmless because `refresh` uses
     * only their difference; 0 means absent or unparseable.
     */
    private static long parseServerTime(String s) {
        if (s == null || s.isEmpty()) return 0L;
        try {
            Date d = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(s);
            return d != null ? d.getTime() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "{}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    // ---- Actualizaciones ------------------------------------------------

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int appVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // On API 28 and later the long version code is cast to int, keeping its low 32 bits.
            if (Build.VERSION.SDK_INT >= 28) return (int) info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Defaults let `pendingUpdate` return a usable object even when some stored fields are empty.
     */
    public static final class Update {
        public int code;
        public String name = "";
        public String notes = "";
        public boolean force;
        public String url = WEB_DESCARGA;
    }

    /** Actualización anunciada por el servidor y todavía no instalada. */
    public static Update pendingUpdate(Context context) {
        SharedPreferences prefs = prefs(context);
        int offered = prefs.getInt(K_UPD_CODE, 0);
        // Returns null when nothing is stored or the offered code is not newer than the installed
        // one, so the prompt stops after updating.
        if (offered <= 0 || offered <= appVersionCode(context)) return null;
        Update u = new Update();
        u.code = offered;
        u.name = prefs.getString(K_UPD_NAME, "");
        u.notes = prefs.getString(K_UPD_NOTES, "");
        u.force = prefs.getBoolean(K_UPD_FORCE, false);
        String url = prefs.getString(K_UPD_URL, "");
        // Solo se aceptan enlaces del propio sitio.
        if (url != null && url.startsWith("https://vendor.example/")) u.url = url;
        return u;
    }

    /**
     * Labels sent as `licencia_estado` in the heartbeat; an unexpected value reports as blocked.
     */
    static String panelState(State state) {
        switch (state) {
            case ACTIVE: return "Activa";
            case TRIAL: return "Prueba";
            case TRIAL_ENDED: return "PruebaVencida";
            case EXPIRED: return "Vencida";
            case NEEDS_CHECK: return "SinConexion";
            case BLOCKED: return "Bloqueada";
            default: return "Bloqueada";
        }
    }

    /** Línea de estado legible de la licencia. */
    public static String summary(Status s) {
        // Uses the singular only when exactly one trial day remains; `EXPIRED` shows the stored
        // `yyyy-MM-dd` text as is.
        switch (s.state) {
            case ACTIVE:
                return "Activa · " + s.plan
                        + (s.expires.isEmpty() ? " · sin vencimiento" : " · vence " + s.expires);
            case TRIAL:
                return "Prueba gratis · " + (s.daysLeft == 1
                        ? "queda 1 día" : "quedan " + s.daysLeft + " días");
            case TRIAL_ENDED:
                return "La prueba terminó · activa tu licencia";
            case EXPIRED:
                return "Licencia vencida el " + s.expires;
            case NEEDS_CHECK:
                return "Conéctate a internet para validar la licencia";
            case BLOCKED:
                return "Desactivada";
            default:
                return "";
        }
    }
}
