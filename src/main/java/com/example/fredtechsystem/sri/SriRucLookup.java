/*
 * Looks up an Ecuadorian taxpayer number against two public SRI REST endpoints and turns the JSON
 * into a Result used to pre-fill issuer settings. fetch calls get twice, then passes both bodies
 * to parse. The consolidated record must succeed, while a failed establishments call falls back to
 * an empty array. parse reads the first record and every establishment into Result and
 * Establishment objects. get maps HTTP 404 and 204 to "[]", and turns other failures into
 * LookupException messages ready to show the user.
 */
package com.example.fredtechsystem.sri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-llena el emisor consultando los webservices PÚBLICOS del SRI: el consolidado de RUC
 * y la lista de establecimientos. No requiere certificado ni clave — es solo autocompletado.
 * Va por HTTPS.
 */
public final class SriRucLookup {

    private SriRucLookup() { }

    private static String base() {
        // Both endpoints share this prefix, rebuilt on every request from SriWebService.base with
        // the public host as its argument.
        return SriWebService.base("https://srienlinea.sri.gob.ec") + "/sri-catastro-sujeto-servicio-internet/rest/";
    }
    /**
     * Applied separately to connecting and to each read, not as a limit on the whole request.
     */
    private static final int TIMEOUT_MS = 15_000;

    /** Lo que se pudo obtener. Los campos pueden quedar vacíos si el SRI no lo informa. */
    public static final class Result {
        public String ruc = "";
        public String razonSocial = "";
        public String estado = "";          // "ACTIVO"
        public String regimenText = "";     // texto original del SRI
        public String actividad = "";
        /**
         * parse overwrites this default through regimeFrom.
         */
        public int regime = SriConfig.REGIME_GENERAL;
        public boolean obligadoContabilidad;
        public boolean agenteRetencion;
        public boolean contribuyenteEspecial;
        public final List<Establishment> establishments = new ArrayList<>();

        public boolean isActive() {
            return "ACTIVO".equalsIgnoreCase(estado);
        }

        /** Establecimientos abiertos — son los que se pueden usar. */
        public List<Establishment> openEstablishments() {
            List<Establishment> open = new ArrayList<>();
            for (Establishment e : establishments) if (e.open) open.add(e);
            return open;
        }

        /** La matriz si aparece; si no, el primero de la lista. */
        public Establishment matriz() {
            // The first establishment flagged as matriz wins; null is returned only when the list
            // is empty.
            for (Establishment e : establishments) if (e.matriz) return e;
            return establishments.isEmpty() ? null : establishments.get(0);
        }
    }

    public static final class Establishment {
        public String code = "";      // "001"
        public String name = "";      // nombre comercial
        public String address = "";   // direccionCompleta
        public boolean matriz;
        public boolean open;

        public String label() {
            // Example: code "001", name "Tienda" and address "Av. Uno" give "001 · Tienda", a
            // newline, then "Av. Uno". An empty name drops the separator.
            return code + (name.isEmpty() ? "" : " · " + name) + "\n" + address;
        }
    }

    /**
     * Consulta SRI. Lanza una excepción con un mensaje listo para mostrar si falla.
     * Bloqueante: llamar desde un hilo de fondo.
     */
    public static Result fetch(String ruc) throws LookupException {
        // A failure here propagates, since without the consolidated record there is nothing to
        // fill.
        String consolidado = get(base()
                + "ConsolidadoContribuyente/obtenerPorNumerosRuc?&ruc=" + ruc);
        // This default lets parse run with zero establishments when the second call throws.
        String establecimientos = "[]";
        try {
            establecimientos = get(base()
                    + "Establecimiento/consultarPorNumeroRuc?numeroRuc=" + ruc);
        } catch (LookupException ignored) {
            // El consolidado ya trae el grueso; el detalle de establecimientos es un extra.
        }
        try {
            return parse(consolidado, establecimientos);
        } catch (JSONException e) {
            throw new LookupException("El SRI respondió algo inesperado. Llena los datos a mano.");
        }
    }

    static Result parse(String json, String establecimientosJson)
            throws JSONException, LookupException {
        String text = json == null ? "" : json.trim();
        // Covers the "[]" that get returns for 404 or 204, as well as an empty body or a literal
        // null.
        if (text.isEmpty() || text.equals("[]") || text.equals("null")) {
            throw new LookupException("El SRI no tiene registrado ese RUC. Revisa los 13 dígitos.");
        }
        JSONArray array = new JSONArray(text);
        if (array.length() == 0) {
            throw new LookupException("El SRI no tiene registrado ese RUC. Revisa los 13 dígitos.");
        }
        // Only the first record is read when the array holds several.
        JSONObject j = array.getJSONObject(0);
        Result r = new Result();
        r.ruc = str(j, "numeroRuc");
        r.razonSocial = str(j, "razonSocial");
        r.estado = str(j, "estadoContribuyenteRuc");
        r.actividad = str(j, "actividadEconomicaPrincipal");
        String regimen = str(j, "regimen");
        String categoria = str(j, "categoria");
        r.regime = regimeFrom(regimen, categoria);
        // Example: regimen "RIMPE" and categoria "EMPRENDEDOR" give "RIMPE EMPRENDEDOR"; if both
        // are empty the result is "".
        r.regimenText = (regimen + (categoria.isEmpty() ? "" : " " + categoria)).trim();
        r.obligadoContabilidad = yes(str(j, "obligadoLlevarContabilidad"));
        r.agenteRetencion = yes(str(j, "agenteRetencion"));
        r.contribuyenteEspecial = yes(str(j, "contribuyenteEspecial"));

        String e = establecimientosJson == null ? "" : establecimientosJson.trim();
        // A body that is not a JSON array is skipped, leaving the establishment list empty.
        if (e.startsWith("[")) {
            JSONArray arr = new JSONArray(e);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject es = arr.getJSONObject(i);
                Establishment est = new Establishment();
                est.code = str(es, "numeroEstablecimiento");
                est.name = str(es, "nombreFantasiaComercial");
                est.address = str(es, "direccionCompleta");
                est.matriz = yes(str(es, "matriz"))
                        || "MAT".equalsIgnoreCase(str(es, "tipoEstablecimiento"));
                est.open = "ABIERTO".equalsIgnoreCase(str(es, "estado"));
                // Zero-pads purely numeric codes of one to three digits, so "1" becomes "001".
                // Longer or non-numeric codes are kept as given.
                if (est.code.matches("\\d{1,3}")) {
                    est.code = String.format(java.util.Locale.US, "%03d",
                            Integer.parseInt(est.code));
                }
                r.establishments.add(est);
            }
        }
        return r;
    }

    /**
     * Mapea el régimen y la categoría que declara el SRI al régimen de la app:
     * 2 = RIMPE Popular, 1 = RIMPE Emprendedor, 0 = General.
     */
    static int regimeFrom(String regimen, String categoria) {
        // Example: regimen "RIMPE" with categoria "NEGOCIO POPULAR" contains POPULAR and maps to
        // Negocio Popular. That check comes first because the same text would also match RIMPE.
        // Locale.ROOT keeps the uppercasing independent of the device language.
        String blob = (regimen + " " + categoria).toUpperCase(Locale.ROOT);
        if (blob.contains("POPULAR")) return SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR;
        if (blob.contains("RIMPE") || blob.contains("EMPRENDEDOR")) return SriConfig.REGIME_RIMPE_EMPRENDEDOR;
        // Todo lo demás cae en General.
        return SriConfig.REGIME_GENERAL;
    }

    private static boolean yes(String v) {
        // Accepts "SI", "SÍ" or "S" in any case; anything else, including an empty string, counts
        // as false.
        return "SI".equalsIgnoreCase(v) || "SÍ".equalsIgnoreCase(v) || "S".equalsIgnoreCase(v);
    }

    private static String str(JSONObject o, String key) {
        // JSON null and missing keys both yield "", so Result fields never hold null or the text
        // "null".
        if (o.isNull(key)) return "";
        Object v = o.opt(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /** Mensaje de error ya en español, listo para mostrar al usuario. */
    public static final class LookupException extends Exception {
        public LookupException(String message) {
            super(message);
        }
    }

    private static String get(String url) throws LookupException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // For the consolidated call this leads parse to report an unregistered RUC. For the
            // establishments call it yields no establishments.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_NO_CONTENT) {
                return "[]";
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new LookupException("El SRI no respondió (código " + code
                        + "). Intenta más tarde o llena los datos a mano.");
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // The size is checked after writing, so the buffer can exceed 2,000,000 bytes
                    // by up to one 8192-byte chunk before the loop stops.
                    if (buf.size() > 2_000_000) break; // tope de tamaño de la respuesta
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (LookupException e) {
            throw e;
        } catch (IOException e) {
            // Any IOException becomes this single message, including timeouts and a malformed URL.
            throw new LookupException("No se pudo conectar con el SRI. Revisa tu internet o llena los datos a mano.");
        } finally {
            // Runs on every path, including the early "[]" return and thrown exceptions.
            if (conn != null) conn.disconnect();
        }
    }
}
