package com.example.fredtechsystem.sri;

import com.google.zxing.oned.Code128Writer;

/**
 * Código de barras Code 128 de la clave de acceso para el RIDE: los módulos de
 * izquierda a derecha (true = barra), con 10 módulos de zona libre a cada lado.
 * Los pares de dígitos van en el juego C.
 */
public final class Code128 {

    private Code128() {}

    private static final int QUIET = 10;

    public static boolean[] modules(String data) {
        boolean[] code = new Code128Writer().encode(data);
        boolean[] out = new boolean[code.length + 2 * QUIET];
        System.arraycopy(code, 0, out, QUIET, code.length);
        return out;
    }
}
