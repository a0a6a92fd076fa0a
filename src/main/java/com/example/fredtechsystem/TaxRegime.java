package com.example.fredtechsystem;

/**
 * Régimen fiscal del PDV: define si el negocio es <b>"Negocio Popular"</b>, cuyos
 * productos quedan <b>exentos de IVA</b>.
 *
 * <p>Si está activo, cualquier tarifa de producto se reemplaza por 0% <b>en tiempo de
 * cálculo</b>; la tarifa guardada en cada producto no se modifica.
 *
 * <p>El estado se mantiene en memoria (campo volátil).
 */
public final class TaxRegime {

    /** Etiqueta de la exención. */
    public static final String EXEMPT_LABEL = "sin IVA (Negocio Popular)";

    /**
     * The field is volatile so a change made on one thread is seen by others without locking. It
     * is not persisted and is false at every process start.
     */
    private static volatile boolean ivaExempt = false;

    private TaxRegime() { }

    /** Fija el estado en memoria. */
    public static void setIvaExempt(boolean exempt) {
        ivaExempt = exempt;
    }

    /** ¿El negocio está bajo el régimen popular (IVA exento)? */
    public static boolean isIvaExempt() {
        return ivaExempt;
    }

    /**
     * Tarifa efectiva a usar en el cálculo y en la visualización.
     * En régimen popular devuelve {@code 0} (IVA exento); en caso contrario devuelve la tarifa
     * almacenada del producto, intacta.
     *
     * @param storedRate tarifa guardada en el producto
     */
    public static int effectiveRate(int storedRate) {
        // Outside the exempt regime a negative stored rate is returned unchanged; TaxCalculator
        // then clamps it to 0.
        return isIvaExempt() ? 0 : storedRate;
    }
}
