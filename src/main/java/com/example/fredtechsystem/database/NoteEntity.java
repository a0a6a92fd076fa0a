package com.example.fredtechsystem.database;

/**
 * Nota rápida del usuario. Si {@link #remindAt} &gt; 0 la nota tiene
 * recordatorio y se lista antes que las demás.
 */
public class NoteEntity {

    /** Paleta fija. */
    public static final String[] COLORS = {
            "#FEF08A", "#BBF7D0", "#BFDBFE", "#FBCFE8", "#FED7AA"
    };
    /**
     * Matched to COLORS by index. Both arrays must keep the same length and order.
     */
    public static final String[] COLOR_NAMES = {
            "Amarilla", "Verde", "Celeste", "Rosada", "Naranja"
    };

    public long id;

    public String userEmail = "";

    public String text = "";

    /** Índice dentro de {@link #COLORS}. */
    public int color;

    /** Hora del recordatorio. 0 = sin recordatorio. */
    public long remindAt;

    /** 0 pendiente, 1 hecha. */
    public int done;

    public long createdAt;

    public String createdBy;

    /** @hide UUID remoto de la nota. */
    public String syncId;

    /** @hide Marca de cambio remoto. */
    public long syncUpdatedAt;

    /** @hide 1 = falta sincronizar. */
    public int syncDirty;

    public String colorHex() {
        // floorMod keeps any stored index inside the palette, including negatives. With 5 colors,
        // 7 gives index 2 and -1 gives index 4.
        return COLORS[Math.floorMod(color, COLORS.length)];
    }
}
