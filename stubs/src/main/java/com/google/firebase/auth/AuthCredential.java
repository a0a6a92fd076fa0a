// Stand-in for Firebase Auth's AuthCredential (Firebase is not served here): what a sign-in
// provider hands to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    /** The Google ID token (a JWT) the credential was made from. */
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
