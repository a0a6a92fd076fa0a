// Stand-in for Firebase Auth (Firebase is not served here). One session per process. Signing in
// with a Google credential reads the claims of its ID token (a JWT: header.payload.signature, the
// payload holding "email" and "name") and makes that account the current user; the uid is derived
// from the email, so it is the same on every sign-in. The token's signature is not checked.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            current = user(claims.getString("email"), claims.optString("name", null));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException(
                    "The supplied auth credential is malformed or has expired."));
        }
        return Tasks.forResult(new AuthResult() { });
    }

    public void signOut() {
        current = null;
    }

    private static FirebaseUser user(String email, String name) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 14; i++) uid.append(String.format(Locale.ROOT, "%02x", h[i]));
        return new FirebaseUser() {
            @Override public String getUid() { return uid.toString(); }
            @Override public String getEmail() { return email; }
            @Override public String getDisplayName() { return name; }
        };
    }
}
