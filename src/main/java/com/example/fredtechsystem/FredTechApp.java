package com.example.fredtechsystem;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.example.fredtechsystem.sri.SriQueue;
import com.example.fredtechsystem.sri.SriSettings;
import com.example.fredtechsystem.sync.CloudSync;

/**
 * Ciclo de vida de la app. Conserva la preferencia de modo oscuro y, cuando
 * hay sesión, bloquea la app después del tiempo de inactividad configurado.
 */
public class FredTechApp extends Application {

    public static final String KEY_DARK_MODE = "dark_mode";

    /**
     * Counts started activities. Only the 0-to-1 and 1-to-0 transitions mark foreground and
     * background, not every screen change.
     */
    private int startedActivities;

    /** Pantallas que se pueden ver sin desbloquear (evita bloquear en bucle). */
    private static boolean isExempt(Activity activity) {
        return activity instanceof SplashActivity
                || activity instanceof LoginActivity
                || activity instanceof PinLockActivity
                // Libraries' screens, such as Google's sign-in, are not the app's own.
                || !activity.getClass().getName().startsWith(FredTechApp.class.getPackage().getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashLog.install(this);
        // Applied before any activity exists, so the first screen already uses the saved mode.
        applyTheme(Session.prefs(this).getBoolean(KEY_DARK_MODE, false));
        // Carga el acceso del usuario con sesión.
        Access.loadFor(this, Session.getEmail(this));
        // Carga la configuración de facturación electrónica en memoria.
        SriSettings.load(this);
        // Si hay sesión guardada, los cambios locales suben a la nube solos.
        if (Session.getEmail(this) != null) CloudSync.start(this);
        // Despierta la cola de envíos al SRI.
        SriQueue.kick(this);
        // Cada vez que vuelve la red se reintenta la cola.
        try {
            // Any runtime failure while registering the callback is swallowed, and the app starts
            // without it.
            ConnectivityManager cm =
                    getSystemService(ConnectivityManager.class);
            if (cm != null) cm.registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            SriQueue.kick(FredTechApp.this);
                        }
                    });
        } catch (RuntimeException ignored) {
            // Sin aviso de red la cola sigue su curso normal.
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the first start records the foreground time, together with the configured
                // timeout.
                if (startedActivities++ == 0) {
                    StaffSession.onForeground(System.currentTimeMillis(), Access.timeoutMs(activity));
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Checked on every resume, not only on return to the foreground, so any non-exempt
                // screen shows the lock while unlock is pending. Exempt screens are skipped so the
                // lock screen never locks itself and Google's sign-in can answer "Olvidé mi PIN".
                if (!isExempt(activity)
                        && StaffSession.needsUnlock()
                        && Session.getEmail(activity) != null) {
                    Access.showLock(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    StaffSession.onBackground(System.currentTimeMillis());
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }

    /**
     * Sets the process-wide default, which AppCompat applies to activities already started as well
     * as new ones.
     */
    public static void applyTheme(boolean darkMode) {
        AppCompatDelegate.setDefaultNightMode(
                darkMode ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
