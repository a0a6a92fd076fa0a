package com.example.fredtechsystem.sync;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Conversión entre filas SQLite y documentos del sync, sin dependencias de
 * Firebase. Testeable sin el SDK.
 */
public final class SyncCodec {

    private SyncCodec() {}

    // ── Campos meta propios del engine (siempre se adjuntan/retiran) ──
    public static final String F_WRITER      = "w";
    public static final String F_SERVER_TIME = "su";
    public static final String F_DELETED     = "deleted";
    public static final String F_ITEMS       = "items";
    public static final String F_XML         = "xml";
    public static final String F_PRODUCT     = "productSyncId";
    public static final String F_DOC_ID      = "_id";

    /**
     * toRow never copies these keys into a row, even when the table has a column with the same
     * name. "syncId" is in this set along with the engine's own fields.
     */
    private static final Set<String> META = new HashSet<>(Arrays.asList(
            F_WRITER, F_SERVER_TIME, F_DELETED, F_ITEMS, F_XML,
            F_PRODUCT, F_DOC_ID, "syncId"));

    // Campos monotónicos de un renglón: al fusionar dos cambios gana el máximo.
    public static final List<String> ITEM_MONOTONIC = Collections.unmodifiableList(
            Arrays.asList("kitchenStatus", "sentAt", "readyAt", "cancelled", "paid"));

    // ── Anulación de factura ──
    public static final List<String> ANNUL_FIELDS = Collections.unmodifiableList(
            Arrays.asList("status", "annulledAt", "annulReason", "annulledBy"));
    public static final List<String> ORDER_MONOTONIC = Collections.unmodifiableList(
            Arrays.asList("status", "closedAt", "paidParts", "paidCents", "tipCents", "stockDone"));

    /** Fusiona monotónicos: cada llave sube al máx(local,remote); devuelve solo
     *  lo que difiere del local. */
    public static Map<String, Object> monotonicMerge(Map<String, Object> local,
                                                     Map<String, Object> remote,
                                                     List<String> keys, boolean full) {
        // When full is false, the output starts as the whole remote doc, so non-monotonic remote
        // fields pass through. When full is true, only the listed keys can appear.
        Map<String, Object> out = new LinkedHashMap<>();
        if (!full) out.putAll(remote);
        for (String k : keys) {
            // Llave ausente de ambos lados: se omite.
            if (!remote.containsKey(k) && !local.containsKey(k)) continue;
            // A side that lacks the key counts as 0 through asLong. For example, local paid=0 and
            // remote paid=1 give paid=1. Local sentAt=500 and remote 300 keep 500, and the final
            // filter then drops it as unchanged.
            long l = asLong(local.get(k));
            long r = asLong(remote.get(k));
            long fin = Math.max(l, r);
            if (fin != l || out.containsKey(k)) out.put(k, fin);   // escribe si supera al local o si ya venía en la salida
        }
        // Quita lo que en realidad no cambió para no generar escrituras vacías.
        out.entrySet().removeIf(e -> sameValue(local.get(e.getKey()), e.getValue()));
        return out;
    }

    /**
     * Null equals only null. Numbers compare by value, so 2L and 2.0 are equal and do not count as
     * a change.
     */
    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) return a == b;
        // Números: compara por valor numérico (Long(0) == Double(0.0)); el resto por igualdad.
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    /** Columnas → doc: omite las columnas locales y syncId. */
    public static Map<String, Object> toDoc(SyncSchema.Table t, Map<String, Object> cols) {
        Map<String, Object> doc = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : cols.entrySet()) {
            String k = e.getKey();
            // Columns in localOnly and the syncId are never pushed. Every other value is copied as
            // is, without normalize.
            if (t.localOnly.contains(k) || "syncId".equals(k)) continue;
            Object v = e.getValue();
            doc.put(k, v);
        }
        return doc;
    }

    /** Renglón de factura → doc (excluye las llaves dadas e id). */
    public static Map<String, Object> itemToDoc(Map<String, Object> it, String... excluir) {
        // "id" is always excluded, whatever the caller passes.
        java.util.Set<String> skip = new java.util.HashSet<>(java.util.Arrays.asList(excluir));
        skip.add("id");
        Map<String, Object> d = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : it.entrySet()) {
            if (skip.contains(e.getKey())) continue;
            d.put(e.getKey(), e.getValue());
        }
        return d;
    }

    /**
     * Doc → fila para upsert SQLite. Descarta meta, columnas locales y columnas
     * que la tabla no tiene; normaliza los valores (Boolean→0/1).
     */
    public static Map<String, Object> toRow(Set<String> localOnly,
                                            Map<String, Object> doc, Set<String> tableCols) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            String k = e.getKey();
            // Meta keys are dropped before the column check, so a doc never fills a table column
            // that shares a meta key's name.
            if (META.contains(k) || localOnly.contains(k)) continue;
            if (!tableCols.contains(k)) continue;                    // defensivo: columna aún no migrada
            row.put(k, normalize(e.getValue()));
        }
        return row;
    }

    /** Overload sobre SyncSchema.Table. */
    public static Map<String, Object> toRow(SyncSchema.Table t,
                                            Map<String, Object> doc, Set<String> cols) {
        return toRow(t.localOnly, doc, cols);
    }

    /** SQLite guarda booleanos como 0/1. */
    static Object normalize(Object v) {
        // Example: true becomes 1L, an Integer 7 becomes 7L, and a Float becomes a Double. Any
        // other type passes through unchanged.
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;   // String / Number-long / null
    }

    /** Long tolerante (Long/Integer/Double/Boolean/String → long). */
    public static long asLong(Object v) {
        // Doubles truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. Unparseable strings,
        // other types and null all give 0.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof String) { try { return Long.parseLong((String) v); } catch (NumberFormatException e) { return 0; } }
        return 0;
    }

    public static boolean asBool(Object v) { return asLong(v) != 0; }

    /**
     * Doc de factura para el push. Con permiso completo va el doc entero (sin
     * campos de anulación si no está anulada); sin él, solo los campos de anulación.
     */
    public static Map<String, Object> invoicePushDoc(Map<String, Object> inv, boolean canApproveVoid) {
        if (canApproveVoid) {
            Map<String, Object> d = toDoc(SyncSchema.INVOICES, inv);
            // Status 1 is the annulled state. Any other value, a missing one included, counts as
            // not annulled.
            if (asLong(inv.get("status")) != 1) {
                for (String f : ANNUL_FIELDS) d.remove(f);   // no anulada: SIN campos de anulación
            }
            return d;
        }
        // Without the permission only the four annul fields go out, and each is null when inv
        // lacks it.
        Map<String, Object> d = new LinkedHashMap<>();
        for (String f : ANNUL_FIELDS) d.put(f, inv.get(f));
        return d;
    }

    /** Componente REMOTO a escribir al local. Si viene ANULADO y local no, adopta
     *  los campos de anulación del remoto. */
    public static Map<String, Object> invoiceRemoteUpdate(Map<String, Object> old,
                                                          Map<String, Object> rem, boolean full) {
        Map<String, Object> out = new LinkedHashMap<>();
        // With full, out starts empty, so only the annul fields can be written.
        if (!full) {
            out.putAll(rem);
            for (String f : ANNUL_FIELDS) out.remove(f);   // no contaminar con anulación del snapshot
        }
        long sr = asLong(rem.get("status")), sl = asLong(old.get("status"));
        // Example: remote status 1 and local 0 copy all four annul fields, nulls included. If
        // local is already 1, the remote's annul data is ignored.
        if (sr == 1 && sl != 1)                            // anula GANA: adopta lo del otro
            for (String f : ANNUL_FIELDS) out.put(f, rem.get(f));
        // Quita lo que el local ya tiene igual (2L==2, "" vs "").
        out.entrySet().removeIf(e -> same(e.getValue(), old.get(e.getKey())));
        return out;
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    /** Gana el syncId menor ⇒ determinista para todos. */
    public static boolean adoptRemoteId(String local, String remoto) {
        // Compares by UTF-16 code unit, so "a9" beats "b1". A null local always adopts the remote
        // id. A null remote never replaces a non-null local.
        return local == null || (remoto != null && remoto.compareTo(local) < 0);
    }

    /** El doc PERTENECE a este dispositivo si su origen está vacío o es el suyo. */
    public static boolean isMine(String origin, String deviceId) {
        // A null or empty origin counts as this device's own.
        return origin == null || origin.isEmpty() || origin.equals(deviceId);
    }

    /** Siguiente serie PTO-EMI libre: primer libre desde 002, formato %03d.
     *  codes = todo lo ya usado; si no queda ninguna, "999". */
    public static String nextPtoEmi(Collection<String> codes) {
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (String c : codes) {
            // Only exactly three digits count, so "7" or "0007" are ignored. "001" never blocks
            // anything because the search starts at 2.
            if (c != null && c.matches("\\d{3}")) used.add(Integer.parseInt(c));
        }
        // Example: used {"002","003","005"} gives "004". When 002 through 999 are all taken, the
        // loop ends and "999" is returned anyway.
        for (int i = 2; i <= 999; i++) if (!used.contains(i)) {
            return String.format(java.util.Locale.US, "%03d", i);
        }
        return "999";
    }

    // Invitaciones: alfabeto sin 0/O/1/I, 8 chars.
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Código de invitación aleatorio con el generador del llamador. */
    public static String inviteCode(java.util.Random rng) {
        StringBuilder sb = new StringBuilder();
        // The alphabet has 32 symbols and there are 8 draws, giving 32^8 = 2^40 possible codes.
        // How unpredictable a code is depends on the caller's Random.
        for (int i = 0; i < 8; i++) sb.append(CODE_CHARS.charAt(rng.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }

    /** "ab-cd12" → "ABCD12": mayúsculas, fuera lo que no sea A-Z/0-9. */
    public static String cleanCode(String raw) {
        if (raw == null) return "";
        // Locale.ROOT keeps the uppercase mapping independent of the device language, such as
        // Turkish dotted and dotless i.
        return raw.toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /** 8 chars, todos del alfabeto de invitación. */
    public static boolean validCode(String clean) {
        if (clean == null || clean.length() != 8) return false;
        // A cleaned code can still hold 0, O, 1 or I, and this check rejects those.
        for (char c : clean.toCharArray()) if (CODE_CHARS.indexOf(c) < 0) return false;
        return true;
    }
}
