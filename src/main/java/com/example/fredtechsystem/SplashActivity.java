/*
 * Shows the splash layout and, after 1.5 seconds, opens the main screen when both a local session
 * email and a last Google account exist, and the login screen otherwise.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that onDestroy can remove exactly the callback that
     * was posted.
     */
    private final Runnable next = this::goNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(next, SPLASH_MS);
    }

    private void goNext() {
        Class<?> target;
        // Entra a la app solo si hay correo local y cuenta de Google.
        if (Session.getEmail(this) != null && GoogleSignIn.getLastSignedInAccount(this) != null) {
            target = MainActivity.class;
        } else {
            target = LoginActivity.class;
        }
        startActivity(new Intent(this, target));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps goNext from starting an activity after the splash is
        // gone.
        handler.removeCallbacks(next);
        super.onDestroy();
    }
}
