package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.AppDatabase;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Users and PIN (StaffActivity): turning the PIN on and off, the timeout, and the users' form. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    private static final String EMAIL = "ana@tienda.ec";
    private final FredTechApp app = (FredTechApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.signIn(app, EMAIL);
    }

    @After
    public void tearDown() {
        Shop.closeAll();
        TestSupport.reset();
    }

    @Test
    public void turningThePinOnFirstCreatesTheOwner() throws Exception {
        StaffActivity screen = screen();
        Shop.click(screen.findViewById(R.id.switchPinEnabled));
        AlertDialog form = form("Crea el usuario dueño");
        assertEquals("Dueño", field(form, R.id.etStaffName).getText().toString());
        save(form, null, "1234", "1234");
        assertEquals("PIN activado. Ya puedes agregar vendedores.", ShadowToast.getTextOfLatestToast());
        assertTrue(StaffSession.isEnabled());
        assertEquals("Dueño", StaffSession.current().name);
        assertEquals(StaffSession.ROLE_OWNER, staff().get(0).role);
    }

    @Test
    public void withThePinOnUsersAreAddedEditedAndDeleted() throws Exception {
        StaffActivity screen = screenWithOwner();
        Shop.click(screen.findViewById(R.id.btnAddStaff));
        save(form("Nuevo usuario"), "Vero", "5678", "5678");
        assertEquals("Usuario creado", ShadowToast.getTextOfLatestToast());
        LinearLayout list = screen.findViewById(R.id.llStaff);
        TestSupport.await(() -> Shop.text(list, "Vero") != null);

        Shop.click(row(list, "Vero"));
        save(form("Editar usuario"), "Verónica", "", "");
        assertEquals("Usuario actualizado", ShadowToast.getTextOfLatestToast());
        StaffEntity edited = staff().get(1);
        assertEquals("Verónica", edited.name);
        assertTrue(PinHasher.verify("5678", edited.pinSalt, edited.pinHash));

        TestSupport.await(() -> Shop.text(list, "Verónica") != null);
        Shop.click(row(list, "Verónica"));
        Shop.click(form("Editar usuario").getButton(AlertDialog.BUTTON_NEUTRAL));
        Shop.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        TestSupport.await(() -> "Usuario eliminado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, staff().size());
    }

    @Test
    public void theFormRefusesBadOrRepeatedPinsAndTheLastOwnerLeaving() throws Exception {
        StaffActivity screen = screenWithOwner();
        Shop.click(screen.findViewById(R.id.btnAddStaff));
        AlertDialog form = form("Nuevo usuario");
        assertEquals("El PIN debe tener de 4 a 6 números", save(form, "Vero", "12", "12"));
        assertEquals("Los PIN no coinciden", save(form, "Vero", "5678", "5679"));
        assertEquals("Otro usuario ya usa ese PIN", save(form, "Vero", "1234", "1234"));
        assertEquals(1, staff().size());
        form.dismiss();
        Shop.click(row(screen.findViewById(R.id.llStaff), "Dueño"));
        Shop.click(form("Editar usuario").getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("No puedes eliminar el usuario con el que estás conectado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeoutIsChosenLockNowLocksAndThePinTurnsOff() throws Exception {
        StaffActivity screen = screenWithOwner();
        MaterialAutoCompleteTextView timeout = screen.findViewById(R.id.actvLockTimeout);
        timeout.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(60_000L, Access.timeoutMs(app));

        Shop.click(screen.findViewById(R.id.btnLockNow));
        assertNull(StaffSession.current());
        assertEquals(PinLockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Shop.click(screen.findViewById(R.id.switchPinEnabled));
        Shop.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(StaffSession.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLockNow).getVisibility());
    }

    private StaffActivity screen() {
        StaffActivity screen = Shop.open(StaffActivity.class);
        TestSupport.await(() -> screen.findViewById(R.id.switchPinEnabled).isEnabled());
        return screen;
    }

    private StaffActivity screenWithOwner() throws Exception {
        StaffEntity owner = Shop.staff(app, EMAIL, "Dueño", StaffSession.ROLE_OWNER, "1234");
        Access.setPinEnabled(app, EMAIL, true);
        StaffSession.login(Access.toActor(owner));
        StaffActivity screen = screen();
        assertTrue(((MaterialSwitch) screen.findViewById(R.id.switchPinEnabled)).isChecked());
        return screen;
    }

    private static AlertDialog form(String title) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertTrue(Shop.text(form.getWindow().getDecorView(), title) != null);
        return form;
    }

    /** Fills the user form and saves; returns the PIN field's error, or null once the form closed. */
    private static String save(AlertDialog form, String name, String pin, String pin2) {
        if (name != null) field(form, R.id.etStaffName).setText(name);
        field(form, R.id.etStaffPin).setText(pin);
        field(form, R.id.etStaffPin2).setText(pin2);
        Shop.click(form.getButton(AlertDialog.BUTTON_POSITIVE));
        TextInputLayout pin1 = form.findViewById(R.id.tilStaffPin), pinAgain = form.findViewById(R.id.tilStaffPin2);
        TestSupport.await(() -> !form.isShowing() || pin1.getError() != null || pinAgain.getError() != null);
        if (!form.isShowing()) return null;
        return String.valueOf(pin1.getError() != null ? pin1.getError() : pinAgain.getError());
    }

    private static EditText field(AlertDialog form, int id) {
        return form.findViewById(id);
    }

    private static View row(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Shop.text(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private List<StaffEntity> staff() throws Exception {
        return TestSupport.bg(() -> AppDatabase.getDatabase(app).staffDao().getAll(EMAIL));
    }
}
