/*
 * Exercises SriSettingsActivity through its views under Robolectric. Each test signs the owner in
 * and seeds preferences, a signature or invoices as needed. It then opens the activity with
 * open(), types, clicks and answers dialogs through the ScreenKit helpers, and checks the views,
 * the toasts and what SriSettings stored. Tests that need the network start SriStandIn on a free
 * port and write its address to sri_host. A fake Android keystore is installed before anything
 * touches a signature.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.example.fredtechsystem.ScreenKit.*;
import static com.example.fredtechsystem.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.SriSettingsActivity;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import stubs.servers.SriStandIn;

/** SriSettingsActivity's jobs, driven through its views with a signed-in owner. */
@RunWith(RobolectricTestRunner.class)
public class SriSettingsActivityTest {

    private static final String EMAIL = "dueno@example.com";
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();
        TestSupport.signIn(app, EMAIL);
    }

    @After
    public void tearDown() {
        // server is set only by startStandIn, so it stays null in tests that never call it.
        if (server != null) server.stop(0);
        TestSupport.reset();
    }

    @Test
    public void savesIssuerDataEnvironmentAndRegime() throws Exception {
        // These are general business preferences, not SRI ones. The first assertion shows the SRI
        // RUC field is filled from business_ruc.
        Session.prefs(app).edit().putString("business_ruc", TestFirma.RUC)
                .putString("business_name", "Comercial Andina S.A.")
                .putString("business_address", "Av. Amazonas N24-03").commit();
        SriSettings.importFirmaBytes(app, TestFirma.p12(), TestFirma.PASSWORD, "firma.p12");
        SriSettingsActivity a = open();
        assertEquals(TestFirma.RUC, text(a, R.id.etSriRuc));
        assertTrue(text(a, R.id.tvSriStatus).startsWith("Apagado"));

        MaterialAutoCompleteTextView regime = a.findViewById(R.id.actvSriRegime);
        // The dropdown must be shown and the looper idled before a list selection exists. Entry 1
        // is saved as REGIME_RIMPE_EMPRENDEDOR, as asserted at the end.
        regime.showDropDown();
        idle();
        regime.setListSelection(1);
        regime.performCompletion();
        MaterialButtonToggleGroup env = a.findViewById(R.id.toggleSriEnv);
        // Choosing production asks for confirmation. The negative button leaves the test
        // environment checked, so the choice is repeated and confirmed.
        a.findViewById(R.id.btnEnvProd).performClick();
        press(dialog("Cambiar a PRODUCCIÓN"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(R.id.btnEnvTest, env.getCheckedButtonId());
        a.findViewById(R.id.btnEnvProd).performClick();
        press(dialog("Cambiar a PRODUCCIÓN"), AlertDialog.BUTTON_POSITIVE);
        // The single digit 2 is padded to 002 on save, as both the field and the "Serie 002-001"
        // status show. The point of emission was not typed and appears as 001.
        type(a, R.id.etSriEstab, "2");
        ((Checkable) a.findViewById(R.id.switchSriEnabled)).setChecked(true);
        a.findViewById(R.id.btnSaveSri).performClick();

        assertEquals("Guardado. Las próximas ventas serán facturas electrónicas.", ShadowToast.getTextOfLatestToast());
        assertEquals("Encendido en PRODUCCIÓN: las facturas son reales.\nSerie 002-001", text(a, R.id.tvSriStatus));
        assertEquals("002", text(a, R.id.etSriEstab));
        SriConfig saved = SriSettings.load(app);
        assertTrue(saved.enabled && saved.isProduction());
        assertEquals(SriConfig.REGIME_RIMPE_EMPRENDEDOR, saved.regime);
        // razonSocial came from business_name, because the test never typed it.
        assertEquals("Comercial Andina S.A.", saved.razonSocial);
    }

    @Test
    public void enablingIsRefusedWithEachProblemAndWithoutSignature() {
        SriSettingsActivity a = open();
        // Each field gets a value the dialog below reports as invalid, one message per field in
        // the dialog's order. Razón social and dirección matriz are left empty.
        type(a, R.id.etSriRuc, "1790012345");
        type(a, R.id.etSriEstab, "000");
        type(a, R.id.etSriPto, "1a");
        type(a, R.id.etSriEspecial, "12");
        type(a, R.id.etSriAgente, "123456789");
        type(a, R.id.etSriStartSeq, "0");
        type(a, R.id.etSriStartSeqNc, "x");
        Checkable enabled = a.findViewById(R.id.switchSriEnabled);
        enabled.setChecked(true);
        a.findViewById(R.id.btnSaveSri).performClick();

        // All problems appear together in one dialog, one bulleted line each, rather than stopping
        // at the first.
        assertEquals("• RUC del emisor no válido\n• Falta la razón social\n• Falta la dirección matriz\n"
                        + "• Código de establecimiento inválido (ej. 001)\n• Punto de emisión inválido (ej. 001)\n"
                        + "• Número de contribuyente especial inválido\n• Resolución de agente de retención inválida\n"
                        + "• Secuencial inicial inválido\n• Secuencial inicial de notas de crédito inválido",
                message(dialog("Faltan datos para activar")));
        // The RUC problem is also set as the error on its TextInputLayout.
        assertEquals("RUC del emisor no válido",
                String.valueOf(((TextInputLayout) a.findViewById(R.id.tilSriRuc)).getError()));
        // A refused enable turns the switch back off and nothing is stored as enabled.
        assertFalse(enabled.isChecked() || SriSettings.isEnabled(app));

        // With every field valid and the special and agent fields empty, the only refusal left is
        // the missing signature, which is reported by toast.
        type(a, R.id.etSriRuc, TestFirma.RUC);
        type(a, R.id.etSriRazon, "Comercial Andina S.A.");
        type(a, R.id.etSriDirMatriz, "Av. Amazonas N24-03");
        type(a, R.id.etSriEstab, "1");
        type(a, R.id.etSriPto, "1");
        type(a, R.id.etSriEspecial, "");
        type(a, R.id.etSriAgente, "");
        type(a, R.id.etSriStartSeq, "1");
        type(a, R.id.etSriStartSeqNc, "1");
        enabled.setChecked(true);
        a.findViewById(R.id.btnSaveSri).performClick();
        assertEquals("Carga tu firma electrónica antes de activar", ShadowToast.getTextOfLatestToast());
        assertFalse(enabled.isChecked() || SriSettings.isEnabled(app));
        // The entered data is still saved even though enabling was refused.
        assertEquals(TestFirma.RUC, SriSettings.load(app).ruc);
    }

    @Test
    public void signatureLoadsFromThePickerWithItsPassword() throws Exception {
        byte[] p12 = TestFirma.p12();
        // The bytes go to a real temporary file so that the picker result can carry a file Uri the
        // activity can read.
        File file = File.createTempFile("firma", ".p12");
        Files.write(file.toPath(), p12);
        SriSettingsActivity a = open();
        a.findViewById(R.id.btnLoadFirma).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // receiveResult hands the activity the picker's result, with the file as its data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        AlertDialog d = dialog("Clave de la firma");
        assertEquals("Archivo: firma.p12", ((TextView) d.findViewById(R.id.tvFirmaFile)).getText().toString());
        TextInputLayout til = d.findViewById(R.id.tilFirmaPassword);
        // A wrong password must keep the dialog open with a field error and store nothing. The
        // check completes asynchronously, hence the await.
        til.getEditText().setText("otra");
        press(d, AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> til.getError() != null);
        assertEquals("Clave de la firma incorrecta", til.getError().toString());
        assertTrue(d.isShowing() && !SriSettings.hasFirma(app));

        til.getEditText().setText(TestFirma.PASSWORD);
        press(d, AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> !d.isShowing());
        assertEquals("Firma de MARIA PEREZ cargada", ShadowToast.getTextOfLatestToast());
        P12Signature firma = P12Signature.load(new ByteArrayInputStream(p12), TestFirma.PASSWORD.toCharArray());
        // The expected expiry is read from the same bytes and formatted dd/MM/yyyy in the US
        // locale, to match the status line.
        String vence = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(firma.expiresAt());
        TestSupport.await(() -> text(a, R.id.tvFirmaStatus).startsWith("Titular"));
        // Holder and issuer are the same name because keytool's certificate is self-signed.
        assertEquals("Titular: MARIA PEREZ\nEmitida por: MARIA PEREZ\nVence: " + vence, text(a, R.id.tvFirmaStatus));
        assertEquals("MARIA PEREZ", SriSettings.loadFirma(app).holderName());
    }

    @Test
    public void signatureNearExpiryIsFlaggedAndIsRemoved() throws Exception {
        // The certificate has 10 days of validity. The status line reports 9 days left and uses
        // the danger colour.
        SriSettings.importFirmaBytes(app, TestFirma.p12(10), TestFirma.PASSWORD, "firma.p12");
        SriSettingsActivity a = open();
        TestSupport.await(() -> text(a, R.id.tvFirmaStatus).startsWith("Titular: MARIA PEREZ"));
        assertTrue(text(a, R.id.tvFirmaStatus).endsWith("  ·  vence en 9 días"));
        assertEquals(app.getColor(R.color.state_danger),
                ((TextView) a.findViewById(R.id.tvFirmaStatus)).getCurrentTextColor());

        a.findViewById(R.id.btnDeleteFirma).performClick();
        // Removal goes through a confirmation dialog and then clears both the stored signature
        // flag and the firma file.
        press(dialog("Quitar la firma"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sin firma cargada", text(a, R.id.tvFirmaStatus));
        assertFalse(SriSettings.hasFirma(app) || SriSettings.firmaFile(app).exists());
    }

    @Test
    public void issuerIsFilledFromTheRuc() throws Exception {
        startStandIn();
        SriSettingsActivity a = open();
        // An 8-digit RUC is refused at once, with the error shown on the RUC field.
        type(a, R.id.etSriRuc, "17900123");
        a.findViewById(R.id.btnSriLookup).performClick();
        assertEquals("Escribe un RUC válido de 13 dígitos",
                String.valueOf(((TextInputLayout) a.findViewById(R.id.tilSriRuc)).getError()));

        type(a, R.id.etSriRuc, TestFirma.RUC);
        a.findViewById(R.id.btnSriLookup).performClick();
        // The lookup button is disabled while the request runs, so its re-enabling marks the end
        // of the lookup.
        TestSupport.await(() -> a.findViewById(R.id.btnSriLookup).isEnabled());
        AlertDialog found = dialog("Datos encontrados en el SRI");
        assertTrue(message(found).contains("Establecimientos abiertos: 2"));
        press(found, AlertDialog.BUTTON_POSITIVE);
        AlertDialog local = dialog("¿Desde qué local vas a facturar?");
        // Choosing entry 1 fills establishment 002 and its own address. The matriz address fills a
        // separate field.
        choose(local, 1);

        assertEquals("COMERCIAL ANDINA S.A.", text(a, R.id.etSriRazon));
        assertEquals("ANDINA NORTE", text(a, R.id.etSriComercial));
        assertEquals("002", text(a, R.id.etSriEstab));
        assertEquals("PICHINCHA / QUITO / AV. AMAZONAS N24-03", text(a, R.id.etSriDirMatriz));
        assertEquals("PICHINCHA / QUITO / AV. 6 DE DICIEMBRE N45-12", text(a, R.id.etSriDirEst));
        assertTrue(((Checkable) a.findViewById(R.id.switchSriObligado)).isChecked());
        assertEquals("Datos llenados. Revisa y toca Guardar.", ShadowToast.getTextOfLatestToast());
        // The lookup only changes the fields. Nothing reaches the preferences until Guardar is
        // tapped.
        assertFalse(Session.prefs(app).contains("sri_razon"));
    }

    @Test
    public void sendPendingPushesTheQueue() throws Exception {
        startStandIn();
        // Billing is enabled directly in the preferences, not through the screen, so the sale
        // below is left pending for the SRI.
        Session.prefs(app).edit().putBoolean("sri_enabled", true).putString("sri_ruc", TestFirma.RUC)
                .putString("sri_razon", "Comercial Andina S.A.").putString("sri_dir_matriz", "Av. Amazonas N24-03")
                .commit();
        SriSettings.importFirmaBytes(app, TestFirma.p12(), TestFirma.PASSWORD, "firma.p12");
        SaleService.CustomerInput consumidorFinal = new SaleService.CustomerInput();
        consumidorFinal.idType = "07";
        long id = TestSupport.bg(() -> SaleService.performSale(app, EMAIL, consumidorFinal, null,
                Collections.singletonList(new CartManager.CartItem(0, "P1", "Piña", 1150, true, 15, 500, 1)))
                .invoice.id);
        SriSettingsActivity a = open();
        // The invoice is still at status 1 when the screen opens.
        assertEquals(1, invoice(id).sriStatus);

        // The button only starts sending. The toast appears at once, and authorization (status 3)
        // is then awaited.
        a.findViewById(R.id.btnSendPendingSri).performClick();
        assertEquals("Enviando las facturas pendientes…", ShadowToast.getTextOfLatestToast());
        TestSupport.await(() -> invoice(id).sriStatus == 3);
    }

    @Test
    public void checklistShowsTheStepsAndTheLastRejection() throws Exception {
        // These fields are enough for checklist step 1, but the switch is off and no signature is
        // loaded.
        SriConfig cfg = new SriConfig();
        cfg.ruc = TestFirma.RUC;
        cfg.razonSocial = "Comercial Andina S.A.";
        cfg.dirMatriz = "Av. Amazonas N24-03";
        cfg.estab = "001";
        cfg.ptoEmi = "001";
        cfg.startSequential = 1;
        cfg.startSequentialCreditNote = 1;
        SriSettings.save(app, cfg);
        // The reason is 246 characters long: 46 of text plus 200 x's. The guide must cut it to 220
        // characters and append an ellipsis.
        String reason = "Devuelto: 35 ARCHIVO NO CUMPLE ESTRUCTURA XML " + "x".repeat(200);
        TestSupport.bg(() -> {
            InvoiceEntity inv = new InvoiceEntity();
            inv.userEmail = EMAIL;
            // Inserted straight into the database with status 4, the state from which the
            // checklist reads its last rejection.
            inv.sriStatus = 4;
            inv.sriMessage = reason;
            return TestSupport.db().invoiceDao().insertInvoice(inv);
        });
        SriSettingsActivity a = open();
        // The checklist fills in after the activity opens, so the test waits for the first tick
        // before comparing.
        TestSupport.await(() -> text(a, R.id.tvSriGuide).startsWith("✅"));

        assertEquals("✅ 1. Datos del emisor completos y guardados\n⬜ 2. Firma electrónica (.p12) cargada\n"
                + "⬜ 3. Habilitado en SRI en línea (ambiente de pruebas)\n⬜ 4. Facturación encendida en PRUEBAS\n"
                + "⬜ 5. Primera factura de prueba autorizada por el SRI\n"
                + "⬜ 6. Habilitado en producción y facturando de verdad\n\n"
                + "Último rechazo del SRI: " + reason.substring(0, 220) + "…", text(a, R.id.tvSriGuide));

        a.findViewById(R.id.btnSriGuideHelp).performClick();
        assertTrue(message(dialog("Cómo hacer cada paso")).contains("srienlinea.sri.gob.ec"));
        // Toolbar back navigation must finish the activity.
        back(a.findViewById(R.id.toolbarSri));
        assertTrue(a.isFinishing());
    }

    private SriSettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views are ready.
        return Robolectric.buildActivity(SriSettingsActivity.class).setup().get();
    }

    private void startStandIn() throws Exception {
        server = SriStandIn.start(0, Path.of("stubs/servers/sri-taxpayers.json"));
        // Points only the stored sri_host preference at the server and leaves SriWebService.host
        // alone.
        Session.prefs(app).edit().putString("sri_host", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    private InvoiceEntity invoice(long id) throws Exception {
        // Reads the invoice from the test database, scoped to the owner's email.
        return TestSupport.bg(() -> TestSupport.db().invoiceDao().getInvoice(id, EMAIL));
    }
}
