/*
 * Stand-in for the licence server, which can't be had here. It answers every heartbeat the way the real server
 * answers a device that has not paid: {"ok": false}. It never grants a licence, so the trial and its end stay in
 * force. The app reaches it when its "license_api" setting (MulluLicense.K_API) points here.
 *
 *     java stubs/servers/LicenseStandIn.java [port]        (default port 8091)
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseStandIn {

    private final HttpServer server;

    public LicenseStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = "{\"ok\":false,\"error\":\"Este equipo no tiene una licencia activa\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public LicenseStandIn start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseStandIn s = new LicenseStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8091).start();
        System.out.println("Licence stand-in on http://127.0.0.1:" + s.port() + "/ (always refuses)");
    }
}
