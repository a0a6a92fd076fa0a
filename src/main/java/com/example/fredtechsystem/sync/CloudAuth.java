package com.example.fredtechsystem.sync;

import android.content.Context;

import com.example.fredtechsystem.R;
import com.example.fredtechsystem.Session;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Puente entre la sesión local de Google (en {@code Session}) y la sesión de
 * Firebase que exige Firestore.
 *
 * La sesión de Firebase solo cuenta como válida si su correo es el mismo de
 * la cuenta local; se obtiene con el idToken de esa misma cuenta de Google.
 */
public final class CloudAuth {

    /** Resultado asíncrono de autenticar en Firebase. */
    public interface Callback {
        /** ok=true, o false con el mensaje para mostrarle al usuario. */
        void done(boolean ok, String error);
    }

    private CloudAuth() {}

    /** Opciones del login de Google, pidiendo además el correo y el idToken. */
    public static GoogleSignInOptions options(Context ctx) {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(ctx.getString(R.string.mullu_web_client_id))
                .build();
    }

    /**
     * ¿Hay una sesión de Firebase válida para la cuenta local?
     *
     * No alcanza con que {@code FirebaseAuth.getCurrentUser()} exista: su
     * correo debe coincidir con el de la cuenta local.
     */
    public static boolean isSignedIn(Context ctx) {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        String acct = Session.getAccount(ctx);
        // The correct Firebase user must exist and both emails must be non-null. Emails are
        // compared ignoring case, so a leftover Firebase user for another account counts as signed
        // out.
        return u != null
                && u.getEmail() != null
                && acct != null
                && u.getEmail().equalsIgnoreCase(acct);
    }

    /** UID de Firebase, o null. */
    public static String uid() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        return u != null ? u.getUid() : null;
    }

    /** Nombre legible de la cuenta de Firebase, o vacío. */
    public static String displayName() {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        return (u != null && u.getDisplayName() != null) ? u.getDisplayName() : "";
    }

    /**
     * Cambia la sesión de Google por una de Firebase usando su idToken. Falla
     * si la cuenta no entregó el token.
     */
    public static void signIn(GoogleSignInAccount acct, Callback cb) {
        // getIdToken is null when the sign-in did not request a token.
        if (acct == null || acct.getIdToken() == null) {
            cb.done(false, "La cuenta de Google no entregó el permiso para la nube");
            return;
        }
        FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(acct.getIdToken(), null))
                .addOnCompleteListener(t -> cb.done(t.isSuccessful(),
                        t.isSuccessful() ? null : messageOf(t.getException())));
    }

    /**
     * Garantiza que haya una sesión válida ANTES de tocar Firestore. Si no la
     * hay, intenta un login silencioso de Google con la misma cuenta local.
     */
    public static void ensure(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        // This fast path skips the network when the Firebase user already matches the local
        // account.
        if (isSignedIn(app)) { cb.done(true, null); return; }

        GoogleSignIn.getClient(app, options(app)).silentSignIn()
                .addOnCompleteListener(t -> {
                    // A silent sign-in that returns a different Google account is refused. It is
                    // never exchanged, so Firebase cannot switch to another user.
                    if (t.isSuccessful() && t.getResult() != null
                            && t.getResult().getEmail() != null
                            && t.getResult().getEmail().equalsIgnoreCase(Session.getAccount(app))) {
                        signIn(t.getResult(), cb);
                    } else {
                        cb.done(false, "Cierra sesión y vuelve a entrar con tu cuenta de Google para usar la nube.");
                    }
                });
    }

    /** Sale de Firebase. La sesión local de Google no se toca. */
    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /** Saca un texto legible de una excepción. */
    static String messageOf(Exception e) {
        // This never returns null: a missing message falls back to the class's simple name.
        if (e == null) return "Error desconocido";
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
