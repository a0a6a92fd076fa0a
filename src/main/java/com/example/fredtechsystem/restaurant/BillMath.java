package com.example.fredtechsystem.restaurant;

import com.example.fredtechsystem.Money;

import java.util.Map;
import java.util.TreeMap;

/** Cuentas de la mesa: el servicio y el reparto en partes iguales que suman exacto. */
final class BillMath {

    private BillMath() {}

    /** Servicio sobre la base sin IVA, redondeado al centavo (HALF_UP). */
    static long serviceCents(long baseCents, int percent) {
        return Money.iva(baseCents, percent);
    }

    /**
     * Parte {@code index} (desde 0) de {@code parts} partes de un total: las primeras
     * {@code total % parts} llevan un centavo más, así las partes suman el total.
     */
    static long evenShare(long totalCents, int parts, int index) {
        return share(totalCents, parts, index, 0);
    }

    /**
     * La parte {@code index} de cada tarifa de IVA, en orden de tarifa y sin las que quedan en 0.
     * Los centavos sobrantes van a las últimas partes, cada tarifa a continuación de la anterior,
     * y los del servicio (evenShare) a las primeras: los cobros de las partes difieren a lo más en
     * un centavo.
     */
    static Map<Integer, Long> evenPartByRate(Map<Integer, Long> totalByRate, int parts, int index) {
        if (parts < 1) parts = 1;
        Map<Integer, Long> part = new TreeMap<>();
        long used = 0;
        for (Map.Entry<Integer, Long> e : totalByRate.entrySet()) {
            long total = e.getValue();
            long share = share(total, parts, parts - 1 - index, used);
            if (share > 0) part.put(e.getKey(), share);
            if (total > 0) used += total % parts;
        }
        return part;
    }

    /** Parte {@code index}; los {@code total % parts} centavos sobrantes empiezan en la posición {@code offset}. */
    private static long share(long totalCents, int parts, int index, long offset) {
        if (parts < 1) parts = 1;
        if (totalCents <= 0 || index < 0 || index >= parts) return 0L;
        long extra = Math.floorMod(index - offset, (long) parts) < totalCents % parts ? 1 : 0;
        return totalCents / parts + extra;
    }
}
