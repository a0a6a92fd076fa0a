/*
 * Checks SriRucLookup against a local SriStandIn server. It points the static SriWebService.host
 * at the server before each test and clears it afterward, so the static value does not carry into
 * other test classes.
 */
package com.example.fredtechsystem.sri;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Path;

import stubs.servers.SriStandIn;

public class SriRucLookupTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = SriStandIn.start(0, Path.of("stubs/servers/sri-taxpayers.json"));
        SriWebService.host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        SriWebService.host = "";
    }

    @Test
    public void unknownRucIsNotRegistered() {
        SriRucLookup.LookupException e = assertThrows(SriRucLookup.LookupException.class,
                () -> SriRucLookup.fetch("0990000000001"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("El SRI no tiene registrado ese RUC"));
    }
}
