// Stand-in for Firestore's FieldValue sentinels (Firebase is not served here); the store resolves
// them when a write is committed.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public class FieldValue {

    private static final FieldValue DELETE = new FieldValue(null);
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(null);

    /** Elements of an arrayUnion; null for the other sentinels. */
    final List<Object> union;

    private FieldValue(List<Object> union) {
        this.union = union;
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Arrays.asList(elements));
    }

    boolean isDelete() {
        return this == DELETE;
    }

    boolean isServerTimestamp() {
        return this == SERVER_TIMESTAMP;
    }
}
