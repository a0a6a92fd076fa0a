/*
 * Signs the user in with a Google account, then hands them to MainActivity. A tap on the button
 * disables it and launches the sign-in intent, and the launcher's callback passes the returned
 * task to handleSignInResult. A success stores the account email and a derived working email,
 * loads access for that working email, and starts cloud sign-in and sync unless withoutCloud is
 * set. On status 10 with the cloud still enabled, it switches to an email-only client and retries
 * once.
 */
package com.example.fredtechsystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.fredtechsystem.sync.CloudAuth;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;

public class LoginActivity extends AppCompatActivity {

    private MaterialButton btnGoogleLogin;
    /**
     * Set to true only in the status-10 branch, so a second status 10 falls through to the error
     * toast instead of retrying again.
     */
    private boolean withoutCloud = false;
    /**
     * Swapped for an email-only client in the fallback branch, so later taps reuse that client.
     */
    private GoogleSignInClient googleSignInClient;

    // Controlador para cuando el usuario elige su cuenta de Google
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Re-enabled before handling the result because the status-10 retry disables the
                // button again.
                btnGoogleLogin.setEnabled(true); // Reactivar el botón
                Intent data = result.getData();
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        googleSignInClient = GoogleSignIn.getClient(this, CloudAuth.options(this));

        btnGoogleLogin = findViewById(R.id.btnGoogleLogin);
        btnGoogleLogin.setOnClickListener(v -> {
            btnGoogleLogin.setEnabled(false); // Evita toques múltiples
            Intent signInIntent = googleSignInClient.getSignInIntent();
            signInLauncher.launch(signInIntent);
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when the sign-in task failed, which sends control to the
            // status-code branches below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String email = account != null ? account.getEmail() : null;

            if (email != null && !email.isEmpty()) {
                // Se guarda el correo de la cuenta y, aparte, la identidad con la
                // que se trabaja localmente.
                Session.setAccount(this, email);
                // The working email comes from SyncPrefs and can differ from the account email, so
                // Session and Access use this value rather than the raw Google email.
                String operational = SyncPrefs.scopeEmailFor(this, email);
                Session.setEmail(this, operational);
                Access.loadFor(this, operational);
                Toast.makeText(this, "Bienvenido: " + email, Toast.LENGTH_SHORT).show();

                // The application context is captured because the cloud callback can run after
                // finish() has destroyed this activity.
                Context appContext = getApplicationContext();
                // Con la nube disponible, inicia sesión en ella y arranca la sincronización.
                if (!withoutCloud) CloudAuth.signIn(account,
                        (ok, err) -> CloudSync.start(appContext));

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // Clearing the task keeps Back from returning to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, "No se pudo obtener el correo de la cuenta.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (ApiException e) {
            int code = e.getStatusCode();
            // If status 10 arrives with withoutCloud false, it flips the flag, rebuilds the client
            // and relaunches; if withoutCloud is already true, status 10 only shows the error
            // toast.
            if (code == 10 && !withoutCloud) {
                // DEVELOPER_ERROR: no bloquear el acceso; entrar sin nube y avisar.
                withoutCloud = true;
                googleSignInClient = GoogleSignIn.getClient(this,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail().build());
                Toast.makeText(this,
                        "La nube no está bien configurada todavía; entrando sin sincronizar.",
                        Toast.LENGTH_LONG).show();
                // Disabled again so the relaunched sign-in cannot be started twice before its
                // result arrives.
                btnGoogleLogin.setEnabled(false);
                signInLauncher.launch(googleSignInClient.getSignInIntent());
                return;
            }
            // 12501 = el usuario cerró la ventana; no es un error.
            if (code != 12501) {
                Toast.makeText(this,
                        "Error al iniciar sesión con Google (código " + code + ")",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
