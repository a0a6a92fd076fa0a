/*
 * Calls SriWebService's reception and authorization directly against SriStandIn, with the static
 * host pointed at it for each test and reset afterward. Each test signs a TestFirma factura with a
 * freshly generated key. The two tests use different sequentials so that their access keys differ.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Path;
import java.util.Date;

import stubs.servers.SriStandIn;

public class SriWebServiceTest {

    private static final Path TAXPAYERS = Path.of("stubs/servers/sri-taxpayers.json");
    private HttpServer server;
    private P12Signature firma;

    @Before
    public void setUp() throws Exception {
        server = SriStandIn.start(0, TAXPAYERS);
        SriWebService.host = "http://127.0.0.1:" + server.getAddress().getPort();
        firma = TestFirma.load();
    }

    @After
    public void tearDown() {
        server.stop(0);
        SriWebService.host = "";
    }

    @Test
    public void facturaSentTwiceIsAlreadyRegistered() throws Exception {
        // The first send is received. An identical second send must report the document as already
        // registered.
        String signed = XadesSigner.sign(TestFirma.factura(TestFirma.key(1)), firma.key, firma.cert, new Date());

        SriWebService.Reception r = SriWebService.send(1, signed);
        assertTrue(SriWebService.join(r.messages), r.received());
        assertTrue(SriWebService.send(1, signed).alreadyRegistered());
    }

    @Test
    public void alteredDocumentComesBackWithTheSignatureMessage() throws Exception {
        String key = TestFirma.key(2);
        String signed = XadesSigner.sign(TestFirma.factura(key), firma.key, firma.cert, new Date());

        // Changing the total after signing breaks the signature. Reception refuses it with message
        // 39, and no authorization exists for the key.
        SriWebService.Reception r = SriWebService.send(1, signed.replace("<importeTotal>11.50", "<importeTotal>1.50"));
        assertFalse(r.received() || r.alreadyRegistered() || r.inProcess());
        assertTrue(SriWebService.join(r.messages), SriWebService.join(r.messages).startsWith("39 FIRMA INVALIDA"));
        assertFalse(SriWebService.authorize(1, key).authorized());
    }
}
