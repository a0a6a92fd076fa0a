/*
 * Drives LicenseActivity under Robolectric against one LicenseStandIn server, which is started
 * once for the whole class and whose address each test writes into the licence preferences before
 * the screen opens. Each test opens the screen through open, which waits for the check button to
 * become enabled again. The test then clicks buttons and checks texts, the clipboard, toasts,
 * dialogs and the intents the screen starts. Every test that checks the licence state expects it
 * to stay TRIAL. tearDown runs the activity through pause, stop and destroy before
 * TestSupport.reset runs.
 */
package com.example.fredtechsystem.license;

import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.dialog;
import static com.example.fredtechsystem.ScreenKit.inDialog;
import static com.example.fredtechsystem.ScreenKit.message;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.ScreenKit.started;
import static com.example.fredtechsystem.ScreenKit.text;
import static com.example.fredtechsystem.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.MainActivity;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.TestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.LicenseStandIn;

/** The licence screen in the trial: install code, "ya pagué" against the refusing stand-in, keys, links, backup. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    /**
     * Shared by every test: created once in startServer and stopped in stopServer.
     */
    private static LicenseStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; tearDown uses it, so each test must open the screen first.
     */
    private ActivityController<LicenseActivity> controller;
    private LicenseActivity screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Built with port 0; the port it actually listens on is read back through port() in setUp.
        server = new LicenseStandIn(0).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(app, "dueno@tienda.ec");
        // Points the licence client at the local server through the MulluLicense.K_API entry;
        // commit writes synchronously, so the value is stored before the activity is built.
        app.getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE).edit()
                .putString(MulluLicense.K_API, "http://127.0.0.1:" + server.port() + "/").commit();
    }

    @After
    public void tearDown() {
        // Finishes the activity's lifecycle so the next test builds a fresh screen.
        controller.pause().stop().destroy();
        TestSupport.reset();
    }

    @Test
    public void trialScreenShowsTheInstallCodeAndCopiesIt() {
        open(new Intent(app, LicenseActivity.class));
        String code = text(screen, R.id.tvLicCode);
        // Three groups of four uppercase hex digits joined by hyphens, in the form XXXX-XXXX-XXXX.
        assertTrue(code.matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals("Te quedan 15 días de prueba", text(screen, R.id.tvLicTitle));
        assertTrue(text(screen, R.id.tvLicDetail).startsWith("Mullu funciona completa durante 15 días."));
        // Opened with a plain intent, the screen hides the continue button; the blocking intent in
        // the last test shows it.
        assertEquals(View.GONE, screen.findViewById(R.id.btnLicContinue).getVisibility());
        click(screen, R.id.btnLicCopy);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must match the code shown on screen exactly.
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Código copiado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alreadyPaidIsAnsweredByTheServersRefusal() {
        open(new Intent(app, LicenseActivity.class));
        click(screen, R.id.btnLicCheck);
        // Right after the click, before any answer arrives, the button shows its busy label.
        assertEquals("Revisando…", text(screen, R.id.btnLicCheck));
        // The button is enabled again only when the request has ended.
        await(() -> screen.findViewById(R.id.btnLicCheck).isEnabled());
        // The server's refusal surfaces as the connection-failure toast; the state stays TRIAL and
        // the button gets its normal label back.
        assertEquals("No se pudo conectar con vendor.example. Revisa tu internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(MulluLicense.State.TRIAL, MulluLicense.status(app).state);
        assertEquals("Ya pagué: revisar activación", text(screen, R.id.btnLicCheck));
    }

    @Test
    public void pastedKeyThatIsNotValidIsRefused() {
        open(new Intent(app, LicenseActivity.class));
        click(screen, R.id.btnLicKey);
        // The pasted key has a line break in the middle; the screen must still answer with the
        // invalid-key message.
        inDialog(EditText.class, null).setText("FTL1-eyJpIjoiQUJDRCJ9.\nc2lnbmF0dXJh");
        press(AlertDialog.BUTTON_POSITIVE);
        // The refusal is read from the message of the dialog that is open after OK is pressed.
        assertEquals("La clave no es válida. Cópiala completa, desde FTL1-.", message(dialog()));
        assertEquals(MulluLicense.State.TRIAL, MulluLicense.status(app).state);
    }

    @Test
    public void linksOpenTheShopWhatsAppAndPlansWithTheCode() {
        open(new Intent(app, LicenseActivity.class));
        String code = text(screen, R.id.tvLicCode);
        click(screen, R.id.btnLicCard);
        // Each link click starts one ACTION_VIEW intent, and viewed consumes it, so the three
        // clicks are checked in order; the install code is appended as the codigo parameter.
        assertEquals("https://tienda.example/comprar.php?app=mullu&codigo=" + code, viewed());
        click(screen, R.id.btnLicBuy);
        // Compared after Uri.decode, so the spaces and punctuation of the text parameter are
        // matched in plain form.
        assertEquals("https://wa.me/10000000000?text=Hola, quiero activar Mullu. El código de mi celular es "
                + code, Uri.decode(viewed()));
        click(screen, R.id.btnLicPlans);
        assertEquals("https://tienda.example/mullu.php#precios", viewed());
    }

    @Test
    public void backupButtonSendsTheBackup() {
        open(new Intent(app, LicenseActivity.class));
        click(screen, R.id.btnLicBackup);
        // For the backup, the started intent is a chooser whose EXTRA_INTENT is an ACTION_SEND
        // share.
        Intent chooser = started(screen);
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void blockingScreenInTheTrialContinuesToTheApp() {
        // blockingIntent opens the screen in its blocking mode, which shows the continue button
        // during the trial.
        open(LicenseActivity.blockingIntent(app));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLicContinue).getVisibility());
        click(screen, R.id.btnLicContinue);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag is tested by masking, so other flags may also be set; the licence screen
        // finishes itself.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen and waits for its silent check against the stand-in to end. */
    private void open(Intent intent) {
        // setup runs create, start, resume and visible, so the screen's first silent check begins
        // here.
        controller = Robolectric.buildActivity(LicenseActivity.class, intent).setup();
        screen = controller.get();
        // The button stays disabled while the silent check runs; waiting here keeps that check's
        // answer from arriving in the middle of a test.
        await(() -> screen.findViewById(R.id.btnLicCheck).isEnabled());
    }

    private String viewed() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive launches.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
