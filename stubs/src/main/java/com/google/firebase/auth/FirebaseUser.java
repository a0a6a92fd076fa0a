// Stand-in for Firebase Auth's FirebaseUser (Firebase is not served here): the signed-in account.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();
    public abstract String getEmail();
    public abstract String getDisplayName();
}
