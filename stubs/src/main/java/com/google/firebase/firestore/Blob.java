// Stand-in for Firestore's Blob (Firebase is not served here): immutable bytes.
package com.google.firebase.firestore;

import java.util.Arrays;

/**
 * Bytes copied in and out and equal by content; unlike Firestore's Blob, it is not Comparable.
 */
public final class Blob {

    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Blob && Arrays.equals(bytes, ((Blob) o).bytes);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
