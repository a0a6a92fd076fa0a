/*
 * Exercises CloudActivity as both the owner and a seller, with Firestore for business data and a
 * local licence server started once for the class. login() points the licence API at that server
 * and sets a business name before the screen is opened with open(). tearDown destroys the
 * controller, so every test must have opened a screen. newPhone destroys the current screen and
 * calls TestSupport.newPhone before signing in again. Dialogs are detected by comparing
 * ShadowDialog.getLatestDialog with the one seen before a tap.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.awaitToast;
import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.find;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.license.MulluLicense;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.servers.LicenseStandIn;

/** CloudActivity's jobs through the Firebase stand-in: the owner's cloud and team, the seller's request. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    private static LicenseStandIn licence;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CloudActivity> controller;
    private CloudActivity screen;

    @BeforeClass
    public static void startLicence() throws Exception {
        // Port 0 lets the server take any free port, which login() reads back through port().
        licence = new LicenseStandIn(0).start();
    }

    @AfterClass
    public static void stopLicence() {
        licence.stop();
    }

    @After
    public void tearDown() {
        // controller is set only by open(), and pause, stop, destroy follows the lifecycle order
        // Robolectric expects.
        controller.pause().stop().destroy();
        TestSupport.reset();
    }

    @Test
    public void ownerTurnsTheCloudOn() throws Exception {
        login("nube1@tienda.ec");
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.groupCloudOff).getVisibility());
        assertEquals("Sincronización apagada", text(screen, R.id.tvCloudTitle));
        assertEquals("Los datos solo están en este celular", text(screen, R.id.tvCloudStatus));
        enable("¡Nube activada! Ya puedes invitar vendedores.");
        assertEquals("Nube activada · Tienda nube1@tienda.ec", text(screen, R.id.tvCloudTitle));
        assertEquals(View.GONE, screen.findViewById(R.id.groupCloudOff).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardCloudTeam).getVisibility());
        // The team card appears at once, but the members list shows its empty label only after the
        // team has been read.
        await(() -> screen.findViewById(R.id.tvCloudMembersEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownerDisconnectsAndTurnsSyncBackOn() throws Exception {
        ownerOnline("nube2@tienda.ec");
        click(screen, R.id.btnCloudDisconnect);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sincronización apagada", text(screen, R.id.tvCloudTitle));
        // Disconnecting clears the business id. Enabling again reports reactivation and marks this
        // phone as the owner's device.
        assertNull(SyncPrefs.bizId(app));
        enable("Sincronización reactivada");
        assertTrue(SyncPrefs.isOwnerDevice(app));
    }

    @Test
    public void ownerMovesTheBusinessToANewPhone() throws Exception {
        ownerOnline("nube3@tienda.ec");
        // The same owner on a fresh phone always gets a confirmation dialog here, so the test
        // waits for the new dialog and confirms it instead of calling enable().
        newPhone("nube3@tienda.ec");
        open();
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.btnCloudEnable);
        await(() -> ShadowDialog.getLatestDialog() != before);
        press(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Listo. Se están descargando los datos del negocio.");
        assertEquals("Nube activada · Tienda nube3@tienda.ec", text(screen, R.id.tvCloudTitle));
    }

    @Test
    public void ownerApprovesThenRemovesASeller() throws Exception {
        ownerOnline("nube4@tienda.ec");
        // The team list is watched again when the screen comes back from the background.
        controller.pause().stop().restart().start().resume();
        Map<String, Object> request = new HashMap<>();
        request.put("email", "vende4@tienda.ec");
        request.put("name", "Vero");
        request.put("status", "pending");
        // A pending member document is written straight into businesses/<bizId>/members/u4. The
        // screen picks it up through its watch, which the lifecycle cycle above restarted.
        FirebaseFirestore.getInstance().collection("businesses").document(SyncPrefs.bizId(app))
                .collection("members").document("u4").set(request);
        View row = awaitRow("Solicitud");
        assertEquals("vende4@tienda.ec · quiere unirse", ((TextView) row.findViewById(R.id.tvMemberInfo)).getText().toString());

        click(row);
        AlertDialog dialog = dialog();
        TextInputEditText pto = dialog.findViewById(R.id.etMemberPto);
        // The approval dialog proposes point of sale 002, and "000" is refused with the
        // three-digit hint.
        assertEquals("002", pto.getText().toString());
        pto.setText("000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Tres dígitos, por ejemplo 002",
                ((TextInputLayout) dialog.findViewById(R.id.tilMemberPto)).getError().toString());
        pto.setText("002");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Vendedor aprobado. Su celular se está llenando con tus datos.");
        row = awaitRow("Activo");
        // An approved seller's info ends with the point of sale and "factura".
        assertTrue(((TextView) row.findViewById(R.id.tvMemberInfo)).getText().toString().endsWith("-002 · factura"));

        click(row);
        // Neutral on the member dialog leads to a second confirmation, and positive there removes
        // the seller and empties the list.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Vero ya no está en el negocio");
        await(() -> ((LinearLayout) screen.findViewById(R.id.llCloudMembers)).getChildCount() == 0);
    }

    @Test
    public void sellerJoinsWithTheSharedCodeThenCancels() throws Exception {
        ownerOnline("nube5@tienda.ec");
        click(screen, R.id.btnCloudInvite);
        // The test polls until the invite dialog is showing and one of its texts matches the code
        // format.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && code(ShadowDialog.getLatestDialog()) != null);
        String code = code(ShadowDialog.getLatestDialog());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the
        // code and its 48-hour note.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Escribe el código " + code + " (vence en 48 horas)."));

        newPhone("vende5@tienda.ec");
        // The seller's home screen is created and sent to the background, so its return after
        // cancelling can be checked.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        open();
        click(screen, R.id.btnCloudJoin);
        AlertDialog join = dialog();
        TextInputEditText etCode = join.findViewById(R.id.etJoinCode);
        etCode.setText("abc");
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A three-character code is refused before any request is sent.
        assertEquals("El código tiene 8 letras y números",
                ((TextInputLayout) join.findViewById(R.id.tilJoinCode)).getError().toString());
        // The shown code, hyphen kept and lowercased, is accepted.
        etCode.setText(code.toLowerCase());
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The owner's business name, set by login(), appears in the seller's confirmation.
        awaitToast("Solicitud enviada a Tienda nube5@tienda.ec. Espera su aprobación.");
        assertEquals("Esperando aprobación", text(screen, R.id.tvCloudTitle));
        assertEquals("Cancelar solicitud", text(screen, R.id.btnCloudLeave));

        click(screen, R.id.btnCloudLeave);
        press(AlertDialog.BUTTON_POSITIVE);
        // Cancelling finishes CloudActivity and clears the business id.
        await(screen::isFinishing);
        assertTrue(ShadowToast.showedToast("Solicitud cancelada"));
        assertNull(SyncPrefs.bizId(app));
        // Resuming the old home screen starts a new MainActivity and finishes itself.
        home.restart().start().resume();
        Intent again = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(home.get().isFinishing());
        home.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ the phones

    /** The owner, signed in, turns the cloud on from this screen. */
    private void ownerOnline(String email) throws Exception {
        login(email);
        open();
        enable("¡Nube activada! Ya puedes invitar vendedores.");
    }

    /** Taps "Activar": a new business asks first; one of this phone comes back at once. */
    private void enable(String done) {
        // The latest dialog is kept from before the tap so the await below can tell when a new one
        // has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.btnCloudEnable);
        await(() -> ShadowToast.showedToast(done) || ShadowDialog.getLatestDialog() != before);
        // If the success toast has not shown, a new dialog must have appeared, and it is
        // confirmed.
        if (!ShadowToast.showedToast(done)) press(AlertDialog.BUTTON_POSITIVE);
        awaitToast(done);
    }

    /** Another phone: its own data and device id, signed in as {@code email}. */
    private void newPhone(String email) throws Exception {
        controller.pause().stop().destroy();
        TestSupport.newPhone();
        login(email);
    }

    /** Signs in as the login screen does, the licence checked against the stand-in. */
    private void login(String email) throws Exception {
        // commit() writes synchronously, so the licence URL is stored before the sign-in reads it.
        app.getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE).edit()
                .putString(MulluLicense.K_API, "http://127.0.0.1:" + licence.port() + "/").commit();
        // This name is the "Tienda <email>" that the cloud title and the join toast display.
        Session.prefs(app).edit().putString("business_name", "Tienda " + email).commit();
        TestSupport.signInToCloud(app, email);
    }

    // ------------------------------------------------------------------ the screen

    private void open() {
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        screen = controller.get();
    }

    /** The first team row once its chip reads {@code chip}. */
    private View awaitRow(String chip) {
        LinearLayout list = screen.findViewById(R.id.llCloudMembers);
        // The test polls until there is exactly one row and its chip text equals the wanted
        // status.
        await(() -> list.getChildCount() == 1
                && chip.equals(((TextView) list.getChildAt(0).findViewById(R.id.tvMemberChip)).getText().toString()));
        return list.getChildAt(0);
    }

    /** The invite code the dialog shows ("ABCD-2345"), or null. */
    private static String code(Dialog dialog) {
        // Scans the dialog's views for a TextView in XXXX-XXXX form over A–Z and 2–9. Returning
        // null lets callers keep polling.
        View v = find(dialog.getWindow().getDecorView(),
                t -> t instanceof TextView && ((TextView) t).getText().toString().matches("[A-Z2-9]{4}-[A-Z2-9]{4}"));
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
