/*
 * Drives SriQueue end to end against a local SriStandIn HTTP server. Each test records a sale
 * through SaleService, asks SriQueue to send it, and waits on the callback for the resulting
 * InvoiceEntity. setUp works in order: it installs the fake keystore, starts the server on a free
 * port, signs the owner in, writes SRI preferences whose sri_host names that port, and then
 * imports a keytool-made signature. The port is kept so that a stopped server can be restarted at
 * the address the stored preferences still name.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.example.fredtechsystem.TestSupport.bg;

import android.content.Context;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.TestSupport;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.servers.SriStandIn;

@RunWith(RobolectricTestRunner.class)
public class SriQueueTest {

    private static final String EMAIL = "dueno@example.com";
    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private static final Path TAXPAYERS = Path.of("stubs/servers/sri-taxpayers.json");
    private Context app;
    private HttpServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and the next line reads the chosen port back.
        server = SriStandIn.start(0, TAXPAYERS);
        port = server.getAddress().getPort();
        Session.setEmail(app, EMAIL);
        // commit is synchronous, so these values are already stored before any send reads them.
        Session.prefs(app).edit().putBoolean("sri_enabled", true).putString("sri_ruc", TestFirma.RUC)
                .putString("sri_razon", "Comercial Andina S.A.").putString("sri_dir_matriz", "Av. Amazonas N24-03")
                .putString("sri_host", "http://127.0.0.1:" + port).commit();
        SriSettings.importFirmaBytes(app, TestFirma.p12(), TestFirma.PASSWORD, "firma.p12");
    }

    @After
    public void tearDown() {
        server.stop(0);
        TestSupport.reset();
    }

    @Test
    public void saleIsAuthorizedAndItsXmlWritten() throws Exception {
        InvoiceEntity done = sendNow(sale());

        // Status 3 is the state this test pairs with an authorized XML on disk. The message is
        // passed as the assertion text so that a failure shows the SRI's reason.
        assertEquals(done.sriMessage, 3, done.sriStatus);
        String xml = Files.readString(SriSettings.authorizedXml(app, done.sriAccessKey).toPath());
        // The stored file must hold both the authorization state and the signature value, so it is
        // the signed document and not only a status.
        assertTrue(xml.contains("<estado>AUTORIZADO</estado>") && xml.contains("<ds:SignatureValue"));
    }

    @Test
    public void serverDownLeavesItPendingUntilTheNextKick() throws Exception {
        long id = sale();
        // Stopping the server before the send makes the connection fail. That must leave status 1
        // with the retry message, not a rejection.
        server.stop(0);

        InvoiceEntity pending = sendNow(id);
        assertEquals(1, pending.sriStatus);
        assertEquals("Sin conexión con el SRI. Se reintentará solo.", pending.sriMessage);

        // Restart on the same port because sri_host still names it. kick must then pick up the
        // pending invoice without another sendNow.
        server = SriStandIn.start(port, TAXPAYERS);
        SriQueue.kick(app);
        TestSupport.await(() -> {
            try {
                // load throws checked exceptions, so the predicate wraps them in AssertionError
                // and a database failure fails the test.
                return load(id).sriStatus == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void signatureThatDoesNotMatchComesBackReturned() throws Exception {
        // A .p12 whose certificate is not its key's: the signature does not verify.
        char[] pwd = TestFirma.PASSWORD.toCharArray();
        // Two separate keytool runs give two different key pairs. Pairing one store's key with the
        // other's certificate makes a signature that will not verify against the certificate.
        KeyStore a = keyStore(TestFirma.p12()), b = keyStore(TestFirma.p12());
        KeyStore mixed = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty PKCS12 store, which must happen before entries can
        // be set.
        mixed.load(null, null);
        mixed.setKeyEntry("firma", a.getKey("firma", pwd), pwd, new Certificate[]{b.getCertificate("firma")});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mixed.store(out, pwd);
        SriSettings.importFirmaBytes(app, out.toByteArray(), TestFirma.PASSWORD, "otra.p12");

        InvoiceEntity done = sendNow(sale());
        // Status 4 is the state that carries the "Devuelto" rejection text.
        assertEquals(4, done.sriStatus);
        assertTrue(done.sriMessage, done.sriMessage.startsWith("Devuelto: 39 FIRMA INVALIDA"));
    }

    private static KeyStore keyStore(byte[] p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(p12), TestFirma.PASSWORD.toCharArray());
        return ks;
    }

    /**
     * Blocks until SriQueue's callback delivers the finished invoice. The AtomicReference makes
     * the value set on the callback's thread visible to the test thread.
     */
    private InvoiceEntity sendNow(long id) {
        AtomicReference<InvoiceEntity> result = new AtomicReference<>();
        SriQueue.sendNow(app, id, result::set);
        TestSupport.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Records a one-item sale for a customer with id type 07 and returns the new invoice's id. The
     * sale runs through bg.
     */
    private long sale() throws Exception {
        SaleService.CustomerInput consumidorFinal = new SaleService.CustomerInput();
        consumidorFinal.idType = "07";
        return bg(() -> SaleService.performSale(app, EMAIL, consumidorFinal, null, Collections.singletonList(
                new CartManager.CartItem(0, "P1", "Piña", 1150, true, 15, 500, 1))).invoice.id);
    }

    /**
     * Reloads the invoice from the database, scoped to the test owner's email.
     */
    private InvoiceEntity load(long id) throws Exception {
        return bg(() -> AppDatabase.getDatabase(app).invoiceDao().getInvoice(id, EMAIL));
    }
}
