/*
 * Runs the PIN lock screen in Robolectric. The shop has an owner and a seller, each with a PIN,
 * PIN locking is on and the owner is logged in to StaffSession. away() sends MainActivity through
 * pause, stop, a real sleep, restart and resume to reach the idle check. type() taps keypad keys
 * by their labels and waits for the check to end. forgot() walks the forgotten-PIN path through
 * Google sign-in. Shop and TestSupport keep state across calls, so tearDown signs Google out and
 * closes and resets them.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.first;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.StaffEntity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The PIN lock: after the idle timeout, unlocking, the lockout, forgotten PIN and Back. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private static final String EMAIL = "ana@tienda.ec";
    private final FredTechApp app = (FredTechApp) RuntimeEnvironment.getApplication();
    private StaffEntity owner;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(app, EMAIL);
        // The owner's PIN is 1234; the seller with 5678 is a second user in the same shop.
        owner = Shop.staff(app, EMAIL, "Dueño", StaffSession.ROLE_OWNER, "1234");
        Shop.staff(app, EMAIL, "Vero", StaffSession.ROLE_SELLER, "5678");
        Access.setPinEnabled(app, EMAIL, true);
        StaffSession.login(Access.toActor(owner));
    }

    @After
    public void tearDown() {
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Shop.closeAll();
        TestSupport.reset();
    }

    @Test
    public void theLockOpensAfterTheIdleTimeoutAndOnlyTheRightPinUnlocks() {
        Access.setTimeoutMs(app, 2_000L);
        ActivityController<MainActivity> home = Shop.start(MainActivity.class, null);
        // A trip shorter than the timeout starts nothing. One past it, 2.1 s against 2 s, starts
        // PinLockActivity.
        away(home, 0);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        away(home, 2_100);
        Intent lock = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
        PinLockActivity screen = Shop.open(PinLockActivity.class, lock);
        TestSupport.await(() -> text(screen, R.id.tvLockUser).startsWith("Hola, Dueño"));
        // The trailing ✓ is the keypad's confirm key. A wrong PIN shows the error and the screen
        // stays open; the right one closes it and keeps the owner as the current staff member.
        type(screen, "9999✓");
        assertEquals("PIN incorrecto", text(screen, R.id.tvPinError));
        assertFalse(screen.isFinishing());
        type(screen, "1234✓");
        assertTrue(screen.isFinishing());
        assertEquals("Dueño", StaffSession.current().name);
    }

    @Test
    public void tooManyWrongPinsLockTheScreenOutForAWhile() {
        PinLockActivity screen = Shop.open(PinLockActivity.class);
        TestSupport.await(() -> !text(screen, R.id.tvLockUser).isEmpty());
        for (int i = 0; i < 5; i++) type(screen, "9999✓");
        // Five wrong PINs start the 30 s lockout, and during it even the right PIN is refused.
        assertEquals("Demasiados intentos. Espera 30 s", text(screen, R.id.tvPinError));
        type(screen, "1234✓");
        assertFalse(screen.isFinishing());
        // The 30 s go by.
        Session.prefs(app).edit().putLong("pin_locked_until", System.currentTimeMillis()).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", text(screen, R.id.tvPinError));
        type(screen, "1234✓");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aForgottenPinIsResetAfterCheckingTheBusinessGoogleAccount() throws Exception {
        // The app comes back past the timeout: an unlock is pending while Google's screen shows.
        Access.setTimeoutMs(app, 1_000L);
        ActivityController<MainActivity> home = Shop.start(MainActivity.class, null);
        away(home, 1_100);
        PinLockActivity screen = Shop.open(PinLockActivity.class, shadowOf(home.get()).getNextStartedActivityForResult().intent);
        // Only the business's Google account resets the PIN. Another account gets a toast. The
        // right one finishes the lock, clears the pending unlock, keeps the owner current and
        // opens StaffActivity on the owner.
        forgot(screen, "otro@gmail.com");
        assertEquals("Esa no es la cuenta del negocio", ShadowToast.getTextOfLatestToast());
        forgot(screen, EMAIL);
        TestSupport.await(screen::isFinishing);
        assertFalse(StaffSession.needsUnlock());
        assertEquals(owner.id, StaffSession.current().id);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(owner.id, edit.getLongExtra(StaffActivity.EXTRA_EDIT_STAFF_ID, 0));
        // The edit intent opens StaffActivity straight into the owner's edit dialog.
        Shop.open(StaffActivity.class, edit);
        assertEquals("Dueño", text(dialog("Editar usuario"), R.id.etStaffName));
    }

    @Test
    public void backKeepsTheLockAndAPinWithoutUsersTurnsItselfOff() {
        PinLockActivity screen = Shop.open(PinLockActivity.class);
        // Back does not dismiss the lock.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        // With PIN locking on for an account that has no staff at all, the lock finishes itself
        // and switches PIN locking off.
        Access.setPinEnabled(app, "sin@tienda.ec", true);
        TestSupport.signIn(app, "sin@tienda.ec");
        PinLockActivity empty = Shop.open(PinLockActivity.class);
        TestSupport.await(empty::isFinishing);
        assertFalse(StaffSession.isEnabled());
    }

    /** The app goes to the background for {@code millis} and comes back. */
    private static void away(ActivityController<MainActivity> home, long millis) {
        home.pause().stop();
        try {
            // The time passes on the wall clock; Robolectric's looper clock is not advanced.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently cutting the time away short.
            throw new AssertionError(e);
        }
        home.restart().resume();
    }

    /** Taps the keypad keys and waits for the check the last one started. */
    private static void type(PinLockActivity screen, String keys) {
        View grid = screen.findViewById(R.id.gridKeypad);
        // Each key is found as the keypad TextView whose label is that character, so the digits
        // and ✓ must match the labels exactly.
        for (char k : keys.toCharArray()) click(first(grid, TextView.class, String.valueOf(k)));
        // The dots return to four empty circles once the check started by the last key has ended,
        // for a right or wrong PIN alike. idle() then runs whatever that check posted.
        TestSupport.await(() -> "○○○○".equals(text(screen, R.id.tvPinDots)));
        TestSupport.idle();
    }

    private static void forgot(PinLockActivity screen, String account) throws Exception {
        click(screen, R.id.btnForgotPin);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming starts Google sign-in for a result. Waiting for that request first means the
        // picker answers that exact request.
        TestSupport.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        GooglePicker.pick(screen, account);
        TestSupport.idle();
    }
}
