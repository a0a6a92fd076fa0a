package com.example.fredtechsystem;

import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.license.MulluLicense;
import com.example.fredtechsystem.sync.CloudAuth;
import com.example.fredtechsystem.sync.CloudSync;
import com.example.fredtechsystem.sync.SyncPrefs;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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
        licence = new LicenseStandIn(0).start();
    }

    @AfterClass
    public static void stopLicence() {
        licence.stop();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.reset();
    }

    @Test
    public void ownerTurnsTheCloudOn() throws Exception {
        login("nube1@tienda.ec");
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.groupCloudOff).getVisibility());
        assertEquals("Sincronización apagada", text(R.id.tvCloudTitle));
        assertEquals("Los datos solo están en este celular", text(R.id.tvCloudStatus));
        enable("¡Nube activada! Ya puedes invitar vendedores.");
        assertEquals("Nube activada · Tienda nube1@tienda.ec", text(R.id.tvCloudTitle));
        assertEquals(View.GONE, screen.findViewById(R.id.groupCloudOff).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardCloudTeam).getVisibility());
        await(() -> screen.findViewById(R.id.tvCloudMembersEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownerDisconnectsAndTurnsSyncBackOn() throws Exception {
        ownerOnline("nube2@tienda.ec");
        click(R.id.btnCloudDisconnect);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sincronización apagada", text(R.id.tvCloudTitle));
        assertNull(SyncPrefs.bizId(app));
        enable("Sincronización reactivada");
        assertTrue(SyncPrefs.isOwnerDevice(app));
    }

    @Test
    public void ownerMovesTheBusinessToANewPhone() throws Exception {
        ownerOnline("nube3@tienda.ec");
        newPhone("nube3@tienda.ec");
        open();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btnCloudEnable);
        await(() -> ShadowDialog.getLatestDialog() != before);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("Listo. Se están descargando los datos del negocio."));
        assertEquals("Nube activada · Tienda nube3@tienda.ec", text(R.id.tvCloudTitle));
    }

    @Test
    public void ownerApprovesThenRemovesASeller() throws Exception {
        ownerOnline("nube4@tienda.ec");
        Map<String, Object> request = new HashMap<>();
        request.put("email", "vende4@tienda.ec");
        request.put("name", "Vero");
        request.put("status", "pending");
        FirebaseFirestore.getInstance().collection("businesses").document(SyncPrefs.bizId(app))
                .collection("members").document("u4").set(request);
        View row = awaitRow("Solicitud");
        assertEquals("vende4@tienda.ec · quiere unirse", ((TextView) row.findViewById(R.id.tvMemberInfo)).getText().toString());

        tap(row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText pto = dialog.findViewById(R.id.etMemberPto);
        assertEquals("002", pto.getText().toString());
        pto.setText("000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Tres dígitos, por ejemplo 002",
                ((TextInputLayout) dialog.findViewById(R.id.tilMemberPto)).getError().toString());
        pto.setText("002");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.showedToast("Vendedor aprobado. Su celular se está llenando con tus datos."));
        row = awaitRow("Activo");
        assertTrue(((TextView) row.findViewById(R.id.tvMemberInfo)).getText().toString().endsWith("-002 · factura"));

        tap(row);
        answer(AlertDialog.BUTTON_NEUTRAL);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast("Vero ya no está en el negocio"));
        await(() -> ((LinearLayout) screen.findViewById(R.id.llCloudMembers)).getChildCount() == 0);
    }

    @Test
    public void sellerJoinsWithTheSharedCodeThenCancels() throws Exception {
        ownerOnline("nube5@tienda.ec");
        click(R.id.btnCloudInvite);
        await(() -> ShadowDialog.getLatestDialog().isShowing() && code(ShadowDialog.getLatestDialog()) != null);
        String code = code(ShadowDialog.getLatestDialog());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Escribe el código " + code + " (vence en 48 horas)."));

        newPhone("vende5@tienda.ec");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        open();
        click(R.id.btnCloudJoin);
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText etCode = join.findViewById(R.id.etJoinCode);
        etCode.setText("abc");
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("El código tiene 8 letras y números",
                ((TextInputLayout) join.findViewById(R.id.tilJoinCode)).getError().toString());
        etCode.setText(code.toLowerCase());
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.showedToast("Solicitud enviada a Tienda nube5@tienda.ec. Espera su aprobación."));
        assertEquals("Esperando aprobación", text(R.id.tvCloudTitle));
        assertEquals("Cancelar solicitud", text(R.id.btnCloudLeave));

        click(R.id.btnCloudLeave);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(screen::isFinishing);
        assertTrue(ShadowToast.showedToast("Solicitud cancelada"));
        assertNull(SyncPrefs.bizId(app));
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
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btnCloudEnable);
        await(() -> ShadowToast.showedToast(done) || ShadowDialog.getLatestDialog() != before);
        if (!ShadowToast.showedToast(done)) answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowToast.showedToast(done));
    }

    /** Another phone: its own data and device id, signed in as {@code email}. */
    private void newPhone(String email) throws Exception {
        controller.pause().stop().destroy();
        CloudSync.stop();
        AppDatabase.closeInstance();
        app.deleteDatabase(AppDatabase.DATABASE_NAME);
        Session.prefs(app).edit().clear().commit();
        app.getSharedPreferences("FredTechSync", Context.MODE_PRIVATE).edit().clear().commit();
        login(email);
    }

    /** Signs in as the login screen does: the account picker's ID token goes to Firebase. */
    private void login(String email) throws Exception {
        app.getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE).edit()
                .putString(MulluLicense.K_API, "http://127.0.0.1:" + licence.port() + "/").commit();
        Session.setAccount(app, email);
        Session.setEmail(app, SyncPrefs.scopeEmailFor(app, email));
        Session.prefs(app).edit().putString("business_name", "Tienda " + email).commit();
        String claims = Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"tokenId\":\"e30." + claims + ".c2ln\",\"email\":\""
                + email + "\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\""
                + email + "\"}");
        boolean[] ok = {false, false};
        CloudAuth.signIn(account, (done, err) -> { ok[0] = true; ok[1] = done; });
        await(() -> ok[0]);
        assertTrue(ok[1]);
    }

    // ------------------------------------------------------------------ the screen

    private void open() {
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        screen = controller.get();
    }

    private void click(int id) {
        tap(screen.findViewById(id));
    }

    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first team row once its chip reads {@code chip}. */
    private View awaitRow(String chip) {
        LinearLayout list = screen.findViewById(R.id.llCloudMembers);
        await(() -> list.getChildCount() == 1
                && chip.equals(((TextView) list.getChildAt(0).findViewById(R.id.tvMemberChip)).getText().toString()));
        return list.getChildAt(0);
    }

    /** The invite code the dialog shows ("ABCD-2345"), or null. */
    private static String code(Dialog dialog) {
        return code(dialog.getWindow().getDecorView());
    }

    private static String code(View v) {
        if (v instanceof TextView && ((TextView) v).getText().toString().matches("[A-Z2-9]{4}-[A-Z2-9]{4}")) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String found = code(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
