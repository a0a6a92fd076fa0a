// Stand-in for Firestore's CollectionReference (Firebase is not served here).
package com.google.firebase.firestore;

import java.security.SecureRandom;

/**
 * Builds document paths under this collection's path.
 */
public class CollectionReference extends Query {

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore fs, String path) {
        super(fs, path);
    }

    public DocumentReference document(String id) {
        // The id is not checked, whereas Firestore rejects an empty one.
        return new DocumentReference(fs, path + "/" + id);
    }

    /** A document with a new 20-character id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }
}
