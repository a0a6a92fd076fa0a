// Part of the Firestore stand-in (Firebase is not served here): how the store copies, converts,
// writes and orders field values, following Firestore's rules for the value types it keeps.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {}

    /** A deep copy of a stored value (stored values hold only the kept types). */
    @SuppressWarnings("unchecked")
    static <T> T copy(T v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return (T) out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(copy(o));
            return (T) out;
        }
        return v;
    }

    /**
     * Writes {@code in} over {@code base} (null: a new document). With merge, nested maps are
     * merged and other fields replaced; without it the result holds only {@code in}. Sentinels
     * are resolved here with the commit's timestamp.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> write(Map<String, Object> base, Map<?, ?> in, boolean merge,
                                     Timestamp now) {
        Map<String, Object> out = merge && base != null ? copy(base) : new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            String k = (String) e.getKey();
            Object v = e.getValue();
            if (v instanceof FieldValue) {
                FieldValue f = (FieldValue) v;
                if (f.isDelete()) {
                    out.remove(k);
                } else if (f.isServerTimestamp()) {
                    out.put(k, now);
                } else {
                    List<Object> list = out.get(k) instanceof List
                            ? (List<Object>) out.get(k) : new ArrayList<>();
                    for (Object el : f.union) {
                        Object c = convert(el, now);
                        if (!list.contains(c)) list.add(c);
                    }
                    out.put(k, list);
                }
            } else if (v instanceof Map && merge && out.get(k) instanceof Map) {
                out.put(k, write((Map<String, Object>) out.get(k), (Map<?, ?>) v, true, now));
            } else {
                out.put(k, convert(v, now));
            }
        }
        return out;
    }

    /** A caller's value as the store keeps it: whole numbers as Long, decimals as Double. */
    private static Object convert(Object v, Timestamp now) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp || v instanceof Blob) {
            return v;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) return write(null, (Map<?, ?>) v, false, now);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                if (o instanceof FieldValue) {
                    throw new IllegalArgumentException("FieldValue inside an array is not supported");
                }
                out.add(convert(o, now));
            }
            return out;
        }
        throw new IllegalArgumentException("Unsupported type: " + v.getClass().getName());
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, bytes, arrays, maps. */
    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof Blob) return 5;
        if (v instanceof List) return 6;
        return 7;
    }

    /** Orders two values of the same rank; numbers by value. Arrays and maps are not ordered. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && rank(a) == rank(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return Integer.compare(rank(a), rank(b));
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }
}
