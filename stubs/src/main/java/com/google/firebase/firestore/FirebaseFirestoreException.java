// Stand-in for Firestore's FirebaseFirestoreException (Firebase is not served here).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * A failure carrying one of three status codes; Firestore's Code enum has many more.
 */
public class FirebaseFirestoreException extends FirebaseException {

    public enum Code { PERMISSION_DENIED, UNAVAILABLE, INVALID_ARGUMENT }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
