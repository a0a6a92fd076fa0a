/*
 * Shared helpers for the table screens: stateOf turns an open order and its items into one table
 * state, label and colors map that state to text and a pair of color resources, and chip applies
 * such a pair to a TextView. kitchenLabel and kitchenColors do the same for one item's kitchen
 * status. It also holds a minute counter for timers, a dp converter and a beep that reuses one
 * lazily created ToneGenerator.
 */
package com.example.fredtechsystem.restaurant;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.example.fredtechsystem.R;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;

import java.util.List;

/** Lo que comparten las pantallas de mesas (estados, pistas, crono y el pitido). */
final class RestaurantUi {

    /** El estado que una mesa le muestra al cajero de un vistazo. */
    enum TableState { FREE, BUSY, KITCHEN, READY, BILL }

    private RestaurantUi() {
    }

    /**
     * No open order means FREE whatever the items. Cancelled items are skipped, a ready item
     * outranks a bill request, and a bill request outranks cooking: an order in bill status with
     * one sent and one ready item gives READY, and without the ready item it gives BILL. items
     * must not be null when open is set.
     */
    static TableState stateOf(RestaurantOrderEntity open, List<OrderItemEntity> items) {
        if (open == null) return TableState.FREE;
        boolean anyReady = false;
        boolean anyCooking = false;
        for (OrderItemEntity it : items) {
            if (it.cancelled) continue;
            if (it.kitchenStatus == OrderItemEntity.KITCHEN_READY) anyReady = true;
            else if (it.kitchenStatus == OrderItemEntity.KITCHEN_SENT) anyCooking = true;
        }
        if (anyReady) return TableState.READY;
        if (open.status == RestaurantOrderEntity.STATUS_BILL) return TableState.BILL;
        if (anyCooking) return TableState.KITCHEN;
        return TableState.BUSY;
    }

    /**
     * FREE and any unlisted state fall to the default label.
     */
    static String label(TableState state) {
        switch (state) {
            case BUSY:
                return "Ocupada";
            case KITCHEN:
                return "En cocina";
            case READY:
                return "Plato listo";
            case BILL:
                return "Pide cuenta";
            default:
                return "Libre";
        }
    }

    /** Color de fondo + color de texto de la pastilla. */
    static int[] colors(TableState state) {
        // Index 0 is the background and index 1 the text, both color resource ids rather than
        // resolved colors; chip resolves them.
        switch (state) {
            case BUSY:
                return new int[]{R.color.pastel_peach, R.color.pastel_peach_ink};
            case KITCHEN:
                return new int[]{R.color.pastel_sky, R.color.pastel_sky_ink};
            case READY:
                return new int[]{R.color.pastel_mint, R.color.pastel_mint_ink};
            case BILL:
                return new int[]{R.color.pastel_lavender, R.color.pastel_lavender_ink};
            default:
                return new int[]{R.color.bg_surface, R.color.text_secondary};
        }
    }

    /**
     * Any status other than the three listed, including the not-yet-sent one, reads as not sent.
     */
    static String kitchenLabel(int kitchenStatus) {
        switch (kitchenStatus) {
            case OrderItemEntity.KITCHEN_SENT:
                return "En cocina";
            case OrderItemEntity.KITCHEN_READY:
                return "Listo";
            case OrderItemEntity.KITCHEN_DELIVERED:
                return "Servido";
            default:
                return "Sin enviar";
        }
    }

    /**
     * Unsent items use the warning pair so they stand out from the ones already in the kitchen.
     */
    static int[] kitchenColors(int kitchenStatus) {
        switch (kitchenStatus) {
            case OrderItemEntity.KITCHEN_SENT:
                return new int[]{R.color.pastel_sky, R.color.pastel_sky_ink};
            case OrderItemEntity.KITCHEN_READY:
                return new int[]{R.color.pastel_mint, R.color.pastel_mint_ink};
            case OrderItemEntity.KITCHEN_DELIVERED:
                return new int[]{R.color.bg_surface_variant, R.color.text_secondary};
            default:
                return new int[]{R.color.state_warning_container, R.color.state_warning};
        }
    }

    /** Tiñe una pastilla con su par de colores. */
    static void chip(TextView view, int[] colorPair) {
        Context context = view.getContext();
        // Tinting the background keeps the view's own drawable shape and only changes its color.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(
                ContextCompat.getColor(context, colorPair[0])));
        view.setTextColor(ContextCompat.getColor(context, colorPair[1]));
    }

    /** Minutos transcurridos desde {@code since}, o 0 si no hay cuándo. */
    static long minutesSince(long since, long now) {
        // Integer division truncates: since = now − 150000 ms gives 2. A since of 0 or less gives
        // 0, and a since later than now is clamped to 0.
        return since <= 0 ? 0 : Math.max(0, (now - since) / 60000L);
    }

    /**
     * Static and shared by every caller; it is created on the first beep, reused afterwards and
     * never released here.
     */
    private static ToneGenerator tone;

    /** Un pitido corto. Nunca rompe nada. */
    static void beep() {
        try {
            // Volume 90 is on ToneGenerator's 0–100 scale, and the tone lasts 250 ms.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 250);
        } catch (RuntimeException ignored) {
            // RuntimeException para también cubrir errores de soporte de audio.
        }
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
