package com.example.fredtechsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.fredtechsystem.sync.CloudAuth;
import com.example.fredtechsystem.sync.CloudSync;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Quién tiene la sesión abierta: el correo y la cuenta guardados en las preferencias.
 */
public final class Session {

    private Session() {}

    public static final String PREFS = "FredTechPrefs";
    public static final String KEY_EMAIL = "logged_email";
    /** Cuenta con la que se inició sesión. */
    public static final String KEY_ACCOUNT = "logged_account";

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getEmail(Context c) {
        String email = prefs(c).getString(KEY_EMAIL, null);
        // A blank or whitespace-only email counts as no session.
        return (email == null || email.trim().isEmpty()) ? null : email;
    }

    public static void setEmail(Context c, String email) {
        prefs(c).edit().putString(KEY_EMAIL, email).apply();
    }

    /**
     * La cuenta guardada. Si no hay ninguna, cae al correo.
     */
    public static String getAccount(Context c) {
        String account = prefs(c).getString(KEY_ACCOUNT, null);
        // It can still return null when neither key holds a value.
        return (account == null || account.trim().isEmpty()) ? getEmail(c) : account;
    }

    public static void setAccount(Context c, String account) {
        prefs(c).edit().putString(KEY_ACCOUNT, account).apply();
    }

    /** El correo logueado, o vuelve al login si no hay sesión iniciada. */
    public static String requireEmail(Activity a) {
        String email = getEmail(a);
        // After starting the login screen this still returns null, so the caller must check and
        // stop.
        if (email == null) goToLogin(a);
        return email;
    }

    /** Cerrar la cuenta: detiene la nube, borra la sesión local y vuelve al login. */
    public static void logout(Activity a) {
        CloudSync.stop();
        // Quitamos el correo y la cuenta.
        prefs(a).edit().remove(KEY_EMAIL).remove(KEY_ACCOUNT).apply();
        CartManager.clearCart();
        // Sale también del modo operador.
        StaffSession.setFixed(null);
        StaffSession.setEnabled(false);
        CloudAuth.signOut();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Login opens only when the Google sign-out finishes, whether it succeeds or fails.
        GoogleSignIn.getClient(a, gso).signOut().addOnCompleteListener(t -> goToLogin(a));
    }

    private static void goToLogin(Activity a) {
        Intent i = new Intent(a, LoginActivity.class);
        // Clearing the task means the back button cannot return to screens that were open while
        // signed in.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(i);
        a.finish();
    }
}
