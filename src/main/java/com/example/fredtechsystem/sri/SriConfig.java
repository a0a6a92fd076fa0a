package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.DocumentValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos del emisor que el SRI exige en el encabezado de cada comprobante, y los
 * parámetros que elige el tendero (ambiente, tipo de contribuyente).
 */
public final class SriConfig {

    // Identificador del proveedor de la aplicación; es igual para todos los emisores.
    public static final String PROVIDER_RUC = "";

    public static final int ENV_TEST = 1;
    public static final int ENV_PRODUCTION = 2;

    // Régimen tributario del emisor.
    public static final int REGIME_GENERAL = 0;
    public static final int REGIME_RIMPE_EMPRENDEDOR = 1;
    public static final int REGIME_RIMPE_NEGOCIO_POPULAR = 2;

    public boolean enabled;

    /**
     * New configs start in the test environment.
     */
    public int environment = ENV_TEST;

    public String ruc = "";
    public String razonSocial = "";
    public String nombreComercial = "";
    public String dirMatriz = "";
    public String dirEstablecimiento = "";
    public String estab = "001";
    public String ptoEmi = "001";
    public String contribuyenteEspecial = "";
    public boolean obligadoContabilidad;

    /** Resolución de agente de retención (si la tuviera). */
    public String agenteRetencion = "";

    /** Régimen del emisor; por defecto el régimen general. */
    public int regime = REGIME_GENERAL;

    /** Desde qué número empezar si ya se emitieron comprobantes fuera de la app */
    public int startSequential = 1;
    public int startSequentialCreditNote = 1;

    /** Serie del comprobante: ESTAB-PUNTO, p. ej. "001-001". */
    public String series() {
        return estab + "-" + ptoEmi;
    }

    public boolean isProduction() {
        return environment == ENV_PRODUCTION;
    }

    public String environmentLabel() {
        return isProduction() ? "PRODUCCIÓN" : "PRUEBAS";
    }

    /** Leyenda exigida por régimen RIMPE; null si no corresponde ninguna. */
    public String rimpeLegend() {
        // The general regime, or any unknown regime value, gets no legend.
        switch (regime) {
            case REGIME_RIMPE_EMPRENDEDOR:
                return "CONTRIBUYENTE RÉGIMEN RIMPE";
            case REGIME_RIMPE_NEGOCIO_POPULAR:
                return "CONTRIBUYENTE NEGOCIO POPULAR - RÉGIMEN RIMPE";
            default:
                return null;
        }
    }

    /**
     * Monto límite (en centavos) para emitir a un consumidor final según el
     * régimen del emisor.
     */
    public long consumidorFinalLimitCents() {
        // Amounts are in cents: 200_00 is 200.00 for RIMPE negocio popular, and 50_00 is 50.00 for
        // every other regime.
        return regime == REGIME_RIMPE_NEGOCIO_POPULAR ? 200_00L : 50_00L;
    }

    /**
     * Todo lo que el SRI rechazaría. Se chequea antes de firmar y enviar.
     */
    public List<String> problems() {
        // Returns every problem found, in this order. An empty list means the issuer data is ready
        // to sign.
        List<String> p = new ArrayList<>();
        // Null is rejected before the validator is called.
        if (ruc == null || !DocumentValidator.isValidRuc(ruc))
            p.add("RUC del emisor no válido");
        if (blank(razonSocial)) p.add("Falta la razón social");
        if (blank(dirMatriz)) p.add("Falta la dirección matriz");
        if (!threeDigits(estab)) p.add("Código de establecimiento inválido (ej. 001)");
        if (!threeDigits(ptoEmi)) p.add("Punto de emisión inválido (ej. 001)");
        // These fields are optional. Blank is accepted; otherwise they must be digits only, 3 to
        // 13 here and 1 to 8 for the retention resolution.
        if (!blank(contribuyenteEspecial) && !contribuyenteEspecial.matches("\\d{3,13}"))
            p.add("Número de contribuyente especial inválido");
        if (!blank(agenteRetencion) && !agenteRetencion.matches("\\d{1,8}"))
            p.add("Resolución de agente de retención inválida");
        // Sequentials must fit in nine digits: 1 to 999,999,999.
        if (startSequential < 1 || startSequential > 999_999_999)
            p.add("Secuencial inicial inválido");
        if (startSequentialCreditNote < 1 || startSequentialCreditNote > 999_999_999)
            p.add("Secuencial inicial de notas de crédito inválido");
        return p;
    }

    private static boolean threeDigits(String v) {
        // Exactly three digits, and never "000".
        return v != null && v.matches("\\d{3}") && !"000".equals(v);
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }
}
