/*
 * Starts the app's own entry points under Robolectric and follows the screens they open:
 * FredTechApp.onCreate, SplashActivity, LoginActivity and MainActivity. GooglePicker stands in for
 * the account picker: it either picks an account or fails with a given status code. Each test then
 * checks toasts, the Session preferences, CloudAuth and the next started intent. setUp points the
 * licence heartbeat at this machine, and tearDown signs the Google client out before closing the
 * screens and resetting shared state.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.example.fredtechsystem.sync.CloudAuth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app as Android starts it: FredTechApp, SplashActivity, then Login or the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final FredTechApp app = (FredTechApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.licenceHere(app);
    }

    @After
    public void tearDown() {
        // The sign-in library keeps the account between starts, as the second splash in
        // signInFromSplash shows by going straight home, so it is signed out here and the next
        // test starts at Login.
        GoogleSignIn.getClient(app, com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                .signOut();
        Shop.closeAll();
        TestSupport.reset();
    }

    @Test
    public void processStartAppliesTheSavedModeAndTheAccountsPinGate() {
        // Saves a dark-mode choice, a session email and that account's PIN flag, whose key is
        // "pin_enabled_" followed by the email, then runs onCreate again so it reads them.
        Session.prefs(app).edit().putBoolean(FredTechApp.KEY_DARK_MODE, true)
                .putString(Session.KEY_EMAIL, "ana@tienda.ec").putBoolean("pin_enabled_ana@tienda.ec", true).commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(StaffSession.isEnabled());
        // onCreate is also expected to register at least one network callback.
        assertFalse(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void signInFromSplashStoresTheSessionAndOpensHome() throws Exception {
        // With no saved session the splash sends the user to Login.
        Intent first = splash();
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
        LoginActivity login = Shop.open(LoginActivity.class, first);
        login.findViewById(R.id.btnGoogleLogin).performClick();
        GooglePicker.pick(login, "ana@tienda.ec");
        assertEquals("Bienvenido: ana@tienda.ec", ShadowToast.getTextOfLatestToast());
        assertEquals("ana@tienda.ec", Session.getEmail(app));
        assertEquals("ana@tienda.ec", Session.getAccount(app));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK together with NEW_TASK leaves Login out of the back stack, and Login finishes
        // as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(login.isFinishing());
        // The cloud sign-in completes after the local session is stored, so the test waits for it.
        TestSupport.await(() -> CloudAuth.isSignedIn(app));
        // The next start goes straight home: the library kept the account.
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void developerErrorSignsInAgainWithoutTheCloud() throws Exception {
        LoginActivity login = Shop.open(LoginActivity.class);
        login.findViewById(R.id.btnGoogleLogin).performClick();
        // After a failure with code 10 the app says it goes on without the cloud; the next pick
        // still stores the session email but leaves CloudAuth signed out.
        GooglePicker.fail(login, 10);
        assertEquals("La nube no está bien configurada todavía; entrando sin sincronizar.",
                ShadowToast.getTextOfLatestToast());
        GooglePicker.pick(login, "ana@tienda.ec");
        assertEquals("ana@tienda.ec", Session.getEmail(app));
        assertFalse(CloudAuth.isSignedIn(app));
    }

    @Test
    public void cancelledPickerStaysQuietAndOtherErrorsSayTheirCode() {
        LoginActivity login = Shop.open(LoginActivity.class);
        login.findViewById(R.id.btnGoogleLogin).performClick();
        // Code 13 is expected to show no toast and to leave the button enabled for another try;
        // code 7 instead puts its number in the toast and stores no session.
        GooglePicker.fail(login, 13);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnGoogleLogin).isEnabled());
        login.findViewById(R.id.btnGoogleLogin).performClick();
        GooglePicker.fail(login, 7);
        assertEquals("Error al iniciar sesión con Google (código 7)", ShadowToast.getTextOfLatestToast());
        assertNull(Session.getEmail(app));
    }

    @Test
    public void logoutFromHomeReturnsToLogin() throws Exception {
        LoginActivity login = Shop.open(LoginActivity.class);
        login.findViewById(R.id.btnGoogleLogin).performClick();
        GooglePicker.pick(login, "ana@tienda.ec");
        MainActivity home = Shop.open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        home.findViewById(R.id.cardLogout).performClick();
        // The logout card asks for confirmation, and the screen finishes some time after the
        // positive button, hence the wait.
        ScreenKit.press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout clears both the app's session email and the sign-in library's last account.
        assertNull(Session.getEmail(app));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        // Without a session a screen that needs one sends the user to Login.
        MainActivity again = Shop.open(MainActivity.class);
        assertNotNull(again);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** Starts SplashActivity and returns the screen it opens after its 1.5 s. */
    private Intent splash() {
        SplashActivity splash = Shop.open(SplashActivity.class);
        // Idling the main looper for 2 s covers the splash's 1.5 s delay, after which it has
        // finished and started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
