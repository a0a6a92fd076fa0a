package com.example.fredtechsystem.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fredtechsystem.Session;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Estado por-dispositivo del sync: identidad, rol, vínculo y cursores. SharedPreferences. */
public final class SyncPrefs {
    private SyncPrefs() {}

    public static final String ROLE_OWNER     = "owner";
    public static final String ROLE_MEMBER    = "member";
    public static final String STATUS_ACTIVE  = "active";
    public static final String STATUS_PENDING = "pending";

    private static final String FILE = "FredTechSync";
    private static final String DEVICE_ID   = "device_id";
    private static final String BIZ         = "biz_id";
    private static final String ROLE        = "role";          // owner | member
    private static final String STATUS      = "status";        // active | pending
    private static final String ACCOUNT     = "account";       // email de la cuenta de ESTE dispositivo
    private static final String SCOPE       = "scope_email";   // email cuya sesión da acceso al negocio
    private static final String BIZ_NAME    = "biz_name";
    private static final String MEMBER_NAME = "member_name";
    private static final String PTO         = "pto_emi";
    private static final String START_SEQ    = "start_seq";   // inicio secuencial asignado al miembro
    private static final String START_SEQ_NC = "start_seq_nc"; // inicio secuencial NC asignado al miembro
    private static final String CAN_INVOICE  = "can_invoice";   // permiso de facturación
    private static final String CAN_DISCOUNT = "can_discount";  // permiso de modo descuento
    private static final String ADOPTED      = "adopted_devices"; // deviceIds adoptados como propios
    private static final String PHOTOS_SEEDED = "photos_seeded"; // siembra de fotos hecha
    private static final String CURSOR      = "cursor_";       // cursor_<colección> = "seconds:nanos"
    private static final String INITIAL     = "initial_";      // initial_<colección> = bool
    private static final String NOTICE      = "notice";        // mensaje para la pantalla de setup

    static SharedPreferences p(Context c) {
        // Uses the application context, so no Activity is held. All reads and writes share one
        // private file.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Crear taller (owner): este dispositivo ya es dueño; activa sin invitación. */
    public static void setOwner(Context c, String bizId, String account, String bizName) {
        // The owner's own email is both account and scope. apply() writes to disk asynchronously,
        // but reads in this process see the new values at once.
        p(c).edit()
                .putString(BIZ, bizId).putString(ROLE, "owner").putString(STATUS, "active")
                .putString(ACCOUNT, account).putString(SCOPE, account).putString(BIZ_NAME, bizName)
                .remove(NOTICE).apply();
    }

    /** Aceptó una invitación: queda PENDIENTE bajo el email dueño. */
    public static void setPendingMember(Context c, String bizId, String account,
                                        String ownerEmail, String bizName, String displayName) {
        // Scope is set to the owner's email, not the member's account. Status stays pending until
        // setMemberData or setOwner writes another one.
        p(c).edit()
                .putString(BIZ, bizId).putString(ROLE, "member").putString(STATUS, "pending")
                .putString(ACCOUNT, account).putString(SCOPE, ownerEmail)
                .putString(BIZ_NAME, bizName).putString(MEMBER_NAME, displayName)
                .remove(NOTICE).apply();
    }

    /** Guarda los datos del miembro; los inicios secuenciales nunca bajan de 1. */
    public static void setMemberData(Context c, String status, String displayName, String pto,
                                     int startSequential, int startSequentialCreditNote,
                                     boolean canInvoice, boolean canDiscount) {
        // Example: a start of 0 or -5 is stored as 1. Role, business and account are not touched
        // here.
        p(c).edit()
                .putString(STATUS, status).putString(MEMBER_NAME, displayName)
                .putString(PTO, pto).putInt(START_SEQ, Math.max(1, startSequential))
                .putInt(START_SEQ_NC, Math.max(1, startSequentialCreditNote))
                .putBoolean(CAN_INVOICE, canInvoice)
                .putBoolean(CAN_DISCOUNT, canDiscount).apply();
    }

    public static void setBusinessName(Context c, String name) {
        p(c).edit().putString(BIZ_NAME, name).apply();
    }

    // ── Aviso persistente para la pantalla de setup. ──
    /** Vacía el estado de vínculo y deja un aviso. */
    public static void clear(Context c, String notice) {
        SharedPreferences p = p(c);
        // The id is read before clear(), which would otherwise erase it, and this read creates one
        // if none exists. Everything else is wiped, including adopted devices, photo seeding and
        // cursors.
        String id = deviceId(c);   // conserva el identificador del dispositivo
        p.edit().clear().putString(DEVICE_ID, id).putString(NOTICE, notice).apply();
    }

    public static String takeNotice(Context c) {
        String n = p(c).getString(NOTICE, null);
        // One-shot: a notice is returned once and then removed.
        if (n != null) p(c).edit().remove(NOTICE).apply();
        return n;
    }

    // ── Gates. ──
    /** Vinculado y ACTIVO en ESTA cuenta (no se cruza negocio con otra cuenta). */
    public static boolean isActive(Context c) {
        // The stored account must match the session account, ignoring case. A missing or different
        // session account means not active, even when a business is stored.
        return bizId(c) != null && STATUS_ACTIVE.equals(status(c)) && sameAccount(c);
    }
    public static boolean isOwnerDevice(Context c) {
        return isActive(c) && ROLE_OWNER.equals(role(c));
    }
    public static boolean isMemberDevice(Context c) {
        return isActive(c) && ROLE_MEMBER.equals(role(c));
    }
    /** Aceptó como miembro pero el dueño aún NO lo activa. */
    public static boolean isPendingMember(Context c) {
        return bizId(c) != null && ROLE_MEMBER.equals(role(c))
                && STATUS_PENDING.equals(status(c)) && sameAccount(c);
    }
    private static boolean sameAccount(Context c) {
        String a = account(c);
        return a != null && a.equalsIgnoreCase(Session.getAccount(c));
    }

    /** Email de alcance en este dispositivo: miembro activo de esta cuenta → el
     *  email del dueño; si no → el email dado. */
    public static String scopeEmailFor(Context c, String accountEmail) {
        // Compares the stored account only with the given email, not the session. Owners and
        // pending members get the given email back.
        String acc = account(c), sc = scopeEmail(c);
        if (acc != null && acc.equalsIgnoreCase(accountEmail)
                && ROLE_MEMBER.equals(role(c)) && STATUS_ACTIVE.equals(status(c)) && sc != null) {
            return sc;
        }
        return accountEmail;
    }

    /** Serie PTO-EMI vigente de ESTE dispositivo (vacío si no es miembro activo). */
    public static String deviceSeries(Context c) { return isMemberDevice(c) ? ptoEmi(c) : ""; }

    /** ¿El doc es MÍO? (origen vacío también cuenta como propio). */
    public static boolean isMine(Context c, String origin) {
        return SyncCodec.isMine(origin, deviceId(c));
    }

    /** Ids de dispositivos adoptados como propios. */
    public static Set<String> adoptedDevices(Context c) {
        // The set from getStringSet must not be modified, so callers always get a copy.
        return new HashSet<>(p(c).getStringSet(ADOPTED, new HashSet<>()));
    }
    public static void addAdoptedDevice(Context c, String origin) {
        // Null or empty origins are skipped because isMine already treats them as its own.
        if (origin == null || origin.isEmpty()) return;
        Set<String> s = adoptedDevices(c);
        s.add(origin);
        // A new set instance is written so the change is actually persisted.
        p(c).edit().putStringSet(ADOPTED, s).apply();
    }

    /** Id del dispositivo; se genera y guarda la primera vez. */
    public static synchronized String deviceId(Context c) {
        // synchronized so that two first callers cannot each generate and store a different id.
        SharedPreferences p = p(c);
        String id = p.getString(DEVICE_ID, null);
        if (id == null) {
            // 16 hex characters taken from a random UUID with the dashes removed.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            p.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }
    /** null mientras no haya vínculo. */
    public static String bizId(Context c) { return p(c).getString(BIZ, null); }

    public static String  role(Context c)       { return p(c).getString(ROLE, null); }
    public static String  status(Context c)     { return p(c).getString(STATUS, null); }
    public static String  account(Context c)    { return p(c).getString(ACCOUNT, null); }
    public static String  scopeEmail(Context c) { return p(c).getString(SCOPE, null); }
    public static String  businessName(Context c) { return p(c).getString(BIZ_NAME, ""); }
    public static String  memberName(Context c) { return p(c).getString(MEMBER_NAME, ""); }
    public static String  ptoEmi(Context c)     { return p(c).getString(PTO, ""); }
    /** Inicio secuencial asignado al miembro (1 por defecto). */
    public static int startSequential(Context c) { return p(c).getInt(START_SEQ, 1); }
    /** Inicio secuencial NC asignado al miembro (1 por defecto). */
    public static int startSequentialCreditNote(Context c) { return p(c).getInt(START_SEQ_NC, 1); }
    /** ¿Este dispositivo puede facturar? DEFAULT-DENY: false sin dato. */
    public static boolean canInvoice(Context c) {
        return p(c).getBoolean(CAN_INVOICE, false);
    }
    /** ¿Este dispositivo puede usar el modo descuento? DEFAULT-DENY: false sin dato. */
    public static boolean canDiscount(Context c) {
        return p(c).getBoolean(CAN_DISCOUNT, false);
    }

    // ── Cursores y cargas iniciales por colección. ──
    /** Cursor por colección (segundos:nanos); {0,0} si aún no hay. */
    public static long[] cursor(Context c, String collection) {
        String v = p(c).getString(CURSOR + collection, null);
        // {0,0} means no cursor yet. The stored form is "seconds:nanos", so "12:500" gives {12,
        // 500}.
        if (v == null) return new long[]{0L, 0};
        String[] p = v.split(":");
        return new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])};
    }
    public static void setCursor(Context c, String collection, long sec, int nano) {
        p(c).edit().putString(CURSOR + collection, sec + ":" + nano).apply();
    }
    /** Carga inicial ya hecha para esta colección. */
    public static boolean initialDone(Context c, String collection) {
        return p(c).getBoolean(INITIAL + collection, false);
    }
    public static void setInitialDone(Context c, String collection) {
        p(c).edit().putBoolean(INITIAL + collection, true).apply();
    }
    /** ¿Todas las tablas del esquema completaron su carga inicial? */
    public static boolean allInitialDone(Context c) {
        // With an empty TABLES list this returns true.
        for (SyncSchema.Table t : SyncSchema.TABLES) if (!initialDone(c, t.collection)) return false;
        return true;
    }
    /** Olvida el estado de pull (cursores + initial_done) para que el siguiente
     *  pull reconstruya desde cero. PHOTOS_SEEDED y los adoptados se conservan. */
    public static void resetCursors(Context c) {
        // Clearing the initial flags makes every table do its initial load again.
        SharedPreferences.Editor e = p(c).edit();
        for (SyncSchema.Table t : SyncSchema.TABLES)
            e.remove(CURSOR + t.collection).remove(INITIAL + t.collection);
        // The photos cursor is not a table in TABLES, so it is removed by name.
        e.remove(CURSOR + "productPhotos").apply();   // cursor del pull de fotos
    }

    public static boolean photosSeeded(Context c) { return p(c).getBoolean(PHOTOS_SEEDED, false); }
    public static void setPhotosSeeded(Context c) { p(c).edit().putBoolean(PHOTOS_SEEDED, true).apply(); }
}
