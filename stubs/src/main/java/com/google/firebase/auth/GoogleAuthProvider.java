// Stand-in for Firebase Auth's GoogleAuthProvider (Firebase is not served here): wraps the ID token
// that Google Sign-In gave into a credential.
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken) {};
    }
}
