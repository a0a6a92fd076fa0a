/*
 * Drives StaffActivity under Robolectric against the real database to check the PIN switch, the
 * user form and the lock timeout. Each test signs in the same account and opens the screen through
 * Shop. It then clicks views and dialog buttons by id or dialog title through ScreenKit, and reads
 * results from toasts, StaffSession's static state and the staff table. One helper opens the
 * screen bare; another first seeds an owner with PIN 1234, turns the PIN on and logs that owner
 * in. tearDown calls Shop.closeAll and then TestSupport.reset, which stops sync, closes the
 * database and clears the staff session and its enabled flag.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.first;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.ScreenKit.type;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.StaffEntity;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Users and PIN (StaffActivity): turning the PIN on and off, the timeout, and the users' form. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    private static final String EMAIL = "ana@tienda.ec";
    private final FredTechApp app = (FredTechApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every staff read below filters by EMAIL, so this session belongs to the same account.
        TestSupport.signIn(app, EMAIL);
    }

    @After
    public void tearDown() {
        Shop.closeAll();
        TestSupport.reset();
    }

    @Test
    public void turningThePinOnFirstCreatesTheOwner() throws Exception {
        // With no staff yet, turning the switch on opens the owner form instead of enabling the
        // PIN at once, and its name field comes prefilled.
        StaffActivity screen = screen();
        click(screen, R.id.switchPinEnabled);
        AlertDialog form = dialog("Crea el usuario dueño");
        assertEquals("Dueño", text(form, R.id.etStaffName));
        // A null name leaves the prefilled "Dueño" untouched, so only the two matching PINs are
        // typed.
        save(form, null, "1234", "1234");
        assertEquals("PIN activado. Ya puedes agregar vendedores.", ShadowToast.getTextOfLatestToast());
        assertTrue(StaffSession.isEnabled());
        assertEquals("Dueño", StaffSession.current().name);
        // The one saved row is the owner, stored with the owner role and already logged in as the
        // current actor.
        assertEquals(StaffSession.ROLE_OWNER, staff().get(0).role);
    }

    @Test
    public void withThePinOnUsersAreAddedEditedAndDeleted() throws Exception {
        StaffActivity screen = screenWithOwner();
        click(screen, R.id.btnAddStaff);
        save(dialog("Nuevo usuario"), "Vero", "5678", "5678");
        assertEquals("Usuario creado", ShadowToast.getTextOfLatestToast());
        LinearLayout list = screen.findViewById(R.id.llStaff);
        // The list is filled after the save rather than at once, so the test waits for Vero's row
        // before clicking it.
        TestSupport.await(() -> first(list, TextView.class, "Vero") != null);

        click(row(list, "Vero"));
        // Empty PIN fields on an edit keep the stored PIN: the name changes while 5678 still
        // verifies against the saved salt and hash.
        save(dialog("Editar usuario"), "Verónica", "", "");
        assertEquals("Usuario actualizado", ShadowToast.getTextOfLatestToast());
        // Index 1 is expected to be the edited user, the owner being the other row.
        StaffEntity edited = staff().get(1);
        assertEquals("Verónica", edited.name);
        assertTrue(PinHasher.verify("5678", edited.pinSalt, edited.pinHash));

        TestSupport.await(() -> first(list, TextView.class, "Verónica") != null);
        click(row(list, "Verónica"));
        // Deleting is the dialog's neutral button, and it asks again; the press without a dialog
        // accepts that with the positive button.
        press(dialog("Editar usuario"), AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> "Usuario eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, staff().size());
    }

    @Test
    public void theFormRefusesBadOrRepeatedPinsAndTheLastOwnerLeaving() throws Exception {
        StaffActivity screen = screenWithOwner();
        click(screen, R.id.btnAddStaff);
        AlertDialog form = dialog("Nuevo usuario");
        // The same open form is reused, because save returns the error while the form stays open.
        // Examples: "12" has two digits, under the minimum of four; 5678 and 5679 differ; 1234 is
        // the owner's PIN seeded by screenWithOwner.
        assertEquals("El PIN debe tener de 4 a 6 números", save(form, "Vero", "12", "12"));
        assertEquals("Los PIN no coinciden", save(form, "Vero", "5678", "5679"));
        assertEquals("Otro usuario ya usa ese PIN", save(form, "Vero", "1234", "1234"));
        // None of the refused attempts stored a row, so only the owner remains.
        assertEquals(1, staff().size());
        form.dismiss();
        click(row(screen.findViewById(R.id.llStaff), "Dueño"));
        press(dialog("Editar usuario"), AlertDialog.BUTTON_NEUTRAL);
        // The owner is the logged-in actor, so the neutral button is answered with a refusal
        // toast.
        assertEquals("No puedes eliminar el usuario con el que estás conectado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeoutIsChosenLockNowLocksAndThePinTurnsOff() throws Exception {
        StaffActivity screen = screenWithOwner();
        MaterialAutoCompleteTextView timeout = screen.findViewById(R.id.actvLockTimeout);
        // The listener is called directly with a null parent and view; position 1 is expected to
        // store a timeout of 60 000 ms.
        timeout.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(60_000L, Access.timeoutMs(app));

        // Lock now clears the current actor and starts PinLockActivity.
        click(screen, R.id.btnLockNow);
        assertNull(StaffSession.current());
        assertEquals(PinLockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Turning the switch off asks first; after the positive button the PIN is off and Lock now
        // is hidden.
        click(screen, R.id.switchPinEnabled);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(StaffSession.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLockNow).getVisibility());
    }

    private StaffActivity screen() {
        StaffActivity screen = Shop.open(StaffActivity.class);
        // Waits until the switch is enabled before any test clicks it.
        TestSupport.await(() -> screen.findViewById(R.id.switchPinEnabled).isEnabled());
        return screen;
    }

    private StaffActivity screenWithOwner() throws Exception {
        // The seeded PIN 1234 is the one the duplicate-PIN check later collides with; the PIN is
        // then turned on for EMAIL and the owner logged in, so the screen opens with the switch
        // checked.
        StaffEntity owner = Shop.staff(app, EMAIL, "Dueño", StaffSession.ROLE_OWNER, "1234");
        Access.setPinEnabled(app, EMAIL, true);
        StaffSession.login(Access.toActor(owner));
        StaffActivity screen = screen();
        assertTrue(((MaterialSwitch) screen.findViewById(R.id.switchPinEnabled)).isChecked());
        return screen;
    }

    /** Fills the user form and saves; returns the PIN field's error, or null once the form closed. */
    private static String save(AlertDialog form, String name, String pin, String pin2) {
        if (name != null) type(form, R.id.etStaffName, name);
        type(form, R.id.etStaffPin, pin);
        type(form, R.id.etStaffPin2, pin2);
        press(form, AlertDialog.BUTTON_POSITIVE);
        TextInputLayout pin1 = form.findViewById(R.id.tilStaffPin), pinAgain = form.findViewById(R.id.tilStaffPin2);
        // A press can either close the form or set an error, so the wait ends on whichever comes
        // first.
        TestSupport.await(() -> !form.isShowing() || pin1.getError() != null || pinAgain.getError() != null);
        if (!form.isShowing()) return null;
        // When both fields carry an error, the first PIN field's error is returned; String.valueOf
        // turns the CharSequence into a String for assertEquals.
        return String.valueOf(pin1.getError() != null ? pin1.getError() : pinAgain.getError());
    }

    private static View row(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row is the list child whose subtree holds a TextView showing the name; children
            // are checked in order and the first match is returned.
            if (first(list.getChildAt(i), TextView.class, name) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private List<StaffEntity> staff() throws Exception {
        // Room queries must not run on the main thread, so this read goes through TestSupport's
        // single background executor.
        return TestSupport.bg(() -> db().staffDao().getAll(EMAIL));
    }
}
