package com.example.fredtechsystem.sri;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Cliente SOAP de los servicios "offline" del SRI: recepción (validarComprobante) y
 * autorización (autorizacionComprobante). Cualquier falla de red, HTTP o respuesta
 * ilegible sale como IOException.
 */
public final class SriWebService {

    private SriWebService() { }

    private static final String HOST_TEST = "https://celcer.sri.gob.ec";
    private static final String HOST_PRODUCTION = "https://cel.sri.gob.ec";
    private static final String WS = "/comprobantes-electronicos-ws/";
    private static final int TIMEOUT_MS = 15_000;

    /** Ajuste sri_host (SriSettings.load): vacío usa los hosts del SRI; si no, p. ej. "http://127.0.0.1:8089". */
    static volatile String host = "";

    /** Base de los servicios del SRI: el ajuste sri_host o, si está vacío, el host real dado. */
    static String base(String sriHost) {
        return host.isEmpty() ? sriHost : host;
    }

    public static final class Reception {
        final String state;
        public final List<String> messages = new ArrayList<>();
        final List<String> ids = new ArrayList<>();

        Reception(String state) {
            this.state = state;
        }

        public boolean received() {
            return "RECIBIDA".equals(state);
        }

        public boolean alreadyRegistered() {
            return "DEVUELTA".equals(state) && ids.contains("43");
        }

        public boolean inProcess() {
            return "DEVUELTA".equals(state) && ids.contains("70");
        }
    }

    public static final class Authorization {
        String state;
        public String date;
        public final List<String> messages = new ArrayList<>();
        String number = "";
        String environment = "";
        String comprobante = "";

        public boolean authorized() {
            return "AUTORIZADO".equals(state);
        }

        public boolean rejected() {
            return "NO AUTORIZADO".equals(state);
        }

        public String authorizedXml() {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><autorizacion>"
                    + "<estado>" + FacturaXmlBuilder.text(state) + "</estado>"
                    + "<numeroAutorizacion>" + FacturaXmlBuilder.text(number) + "</numeroAutorizacion>"
                    + "<fechaAutorizacion>" + FacturaXmlBuilder.text(date) + "</fechaAutorizacion>"
                    + "<ambiente>" + FacturaXmlBuilder.text(environment) + "</ambiente>"
                    + "<comprobante><![CDATA[" + comprobante + "]]></comprobante><mensajes/></autorizacion>";
        }
    }

    public static Reception send(int environment, String signedXml) throws IOException {
        String body = "<ec:validarComprobante><xml>"
                + Base64.getEncoder().encodeToString(signedXml.getBytes(StandardCharsets.UTF_8))
                + "</xml></ec:validarComprobante>";
        Element answer = call(environment, "RecepcionComprobantesOffline",
                "http://ec.gob.sri.ws.recepcion", body, "RespuestaRecepcionComprobante");
        Reception r = new Reception(text(child(answer, "estado")));
        if (r.state.isEmpty()) throw new IOException("Respuesta de recepción sin estado");
        readMessages(answer, r.messages, r.ids);
        return r;
    }

    public static Authorization authorize(int environment, String accessKey) throws IOException {
        String body = "<ec:autorizacionComprobante><claveAccesoComprobante>" + accessKey
                + "</claveAccesoComprobante></ec:autorizacionComprobante>";
        Element answer = call(environment, "AutorizacionComprobantesOffline",
                "http://ec.gob.sri.ws.autorizacion", body, "RespuestaAutorizacionComprobante");
        Element chosen = null;
        NodeList list = answer.getElementsByTagNameNS("*", "autorizacion");
        for (int i = 0; i < list.getLength(); i++) {
            Element a = (Element) list.item(i);
            String state = text(child(a, "estado"));
            if ("AUTORIZADO".equals(state)) {
                chosen = a;
                break;
            }
            if (chosen == null && "NO AUTORIZADO".equals(state)) chosen = a;
        }
        Authorization r = new Authorization();
        if (chosen == null) return r;
        r.state = text(child(chosen, "estado"));
        r.date = text(child(chosen, "fechaAutorizacion"));
        r.number = text(child(chosen, "numeroAutorizacion"));
        r.environment = text(child(chosen, "ambiente"));
        r.comprobante = text(child(chosen, "comprobante"));
        readMessages(chosen, r.messages, new ArrayList<>());
        return r;
    }

    /** Mensajes del SRI en una línea: "43 CLAVE ACCESO REGISTRADA (detalle); …". */
    public static String join(List<String> messages) {
        return messages.isEmpty() ? "sin detalle" : String.join("; ", messages);
    }

    // -------------------------------------------------------------------- //

    private static Element call(int environment, String service, String namespace, String body,
                                String answerTag) throws IOException {
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ec=\"" + namespace + "\"><soapenv:Header/><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
        String url = base(environment == SriConfig.ENV_PRODUCTION ? HOST_PRODUCTION : HOST_TEST)
                + WS + service;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            conn.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("El SRI respondió HTTP " + code);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc;
            try (InputStream in = conn.getInputStream()) {
                doc = f.newDocumentBuilder().parse(in);
            }
            NodeList answer = doc.getElementsByTagNameNS("*", answerTag);
            if (answer.getLength() == 0) throw new IOException("Respuesta del SRI sin " + answerTag);
            return (Element) answer.item(0);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Respuesta del SRI ilegible", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Los mensaje{identificador, mensaje, informacionAdicional} bajo el elemento dado. */
    private static void readMessages(Element under, List<String> messages, List<String> ids) {
        NodeList list = under.getElementsByTagNameNS("*", "mensaje");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            if (!"mensajes".equals(m.getParentNode().getLocalName())) continue;
            String id = text(child(m, "identificador"));
            String info = text(child(m, "informacionAdicional"));
            ids.add(id);
            messages.add((id + " " + text(child(m, "mensaje"))).trim()
                    + (info.isEmpty() ? "" : " (" + info + ")"));
        }
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
