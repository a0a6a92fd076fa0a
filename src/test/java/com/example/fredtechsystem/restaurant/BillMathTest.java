package com.example.fredtechsystem.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The split bill as RestaurantService.evenPartAmount/evenPartLines charge it. */
public class BillMathTest {

    @Test
    public void splitPartsAddUpToTheBillAndDifferByAtMostACent() {
        Map<Integer, Long> totalByRate = new TreeMap<>();
        totalByRate.put(0, 500L);
        totalByRate.put(15, 1151L);
        long service = BillMath.serviceCents(1501, 10);
        assertEquals(150L, service);

        int parts = 3;
        long sum = 0, min = Long.MAX_VALUE, max = 0;
        Map<Integer, Long> byRate = new TreeMap<>();
        for (int i = 0; i < parts; i++) {
            long part = BillMath.evenShare(service, parts, i);
            for (Map.Entry<Integer, Long> e : BillMath.evenPartByRate(totalByRate, parts, i).entrySet()) {
                part += e.getValue();
                byRate.merge(e.getKey(), e.getValue(), Long::sum);
            }
            sum += part;
            min = Math.min(min, part);
            max = Math.max(max, part);
        }
        assertEquals(500 + 1151 + service, sum);
        assertEquals(totalByRate, byRate);
        assertTrue(max - min <= 1);
    }
}
