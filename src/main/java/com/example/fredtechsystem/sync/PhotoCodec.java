package com.example.fredtechsystem.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Foto de producto empaquetada como JPEG pequeño para la nube, y guardada en
 * un caché propio en disco al recibirla.
 */
final class PhotoCodec {

    private PhotoCodec() {}

    /** Lado mayor del JPEG que viaja. */
    static final int MAX_SIDE = 480;
    /** Tamaño máximo del JPEG que viaja. */
    static final int MAX_BYTES = 250_000;

    /**
     * Carga la foto, la reduce a {@code MAX_SIDE}, la endereza según EXIF y la
     * comprime en JPEG (calidad 72, y 50 si no cabe).
     *
     * {@code null} cuando la foto no se puede leer, está vacía, o supera
     * {@code MAX_BYTES} en cualquier nivel.
     */
    static byte[] encode(Context ctx, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        Uri u = Uri.parse(uri);
        try {
            // Dos lecturas: la primera solo pide las dimensiones, la segunda
            // decodifica submuestreando sin bajar de MAX_SIDE.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(u)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, probe);
            }
            // When the stream cannot be decoded, the bounds stay non-positive.
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;

            int sample = 1;
            // The sample size doubles only while both halved sides stay at or above MAX_SIDE. For
            // 4000×3000 it stops at 4, giving 1000×750, because halving again would make 375 <
            // 480.
            while (probe.outWidth / (sample * 2) >= MAX_SIDE
                    && probe.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2;

            BitmapFactory.Options load = new BitmapFactory.Options();
            load.inSampleSize = sample;
            Bitmap src;
            try (InputStream in = ctx.getContentResolver().openInputStream(u)) {
                if (in == null) return null;
                src = BitmapFactory.decodeStream(in, null, load);
            }
            if (src == null) return null;

            // Escala final y rotación.
            int turn = rotationOf(ctx, u);
            // The scale is capped at 1, so small photos are never enlarged. For 1000×750 it is
            // 0.48, giving 480×360.
            float scale = Math.min(1f, MAX_SIDE / (float) Math.max(src.getWidth(), src.getHeight()));
            Bitmap img = src;
            if (scale < 1f || turn != 0) {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                if (turn != 0) m.postRotate(turn);
                // createBitmap may return the same instance, which is why src is recycled only
                // when a new bitmap came back.
                Bitmap out = Bitmap.createBitmap(src, 0, 0,
                        src.getWidth(), src.getHeight(), m, true);
                if (out != src) src.recycle();
                img = out;
            }

            // Primero calidad 72; si no cabe, 50.
            byte[] result = compress(img, 72);
            // The fallback to quality 50 happens only when 72 exceeds MAX_BYTES. If 50 still does
            // not fit, encode returns null.
            if (result.length > MAX_BYTES) result = compress(img, 50);
            img.recycle();
            return result.length > MAX_BYTES ? null : result;
        } catch (IOException | SecurityException | OutOfMemoryError e) {
            return null;
        }
    }

    private static byte[] compress(Bitmap bmp, int quality) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static int rotationOf(Context ctx, Uri uri) {
        // A third stream is opened just for EXIF. Read errors and every orientation other than the
        // three rotations, including mirrored ones, give 0.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return 0;
            int o = new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (IOException | RuntimeException ignored) { }
        return 0;
    }

    // ------------------------------------------------------------------ caché en disco

    /** {@code <files>/product_photos/}. */
    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "product_photos");
    }

    /**
     * Guarda el JPEG y devuelve su URI {@code file://}. La versión va en el
     * nombre, así que cada versión de la foto tiene su propia ruta.
     */
    static String save(Context ctx, String productSid, String photoVersion, byte[] bytes)
            throws IOException {
        File d = dir(ctx);
        // The directory is created on first use. Failing to create it is reported as IOException.
        if (!d.exists() && !d.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de fotos");
        }
        // Only the version is stripped to letters and digits, and productSid goes in as is. For
        // example, "p7" with "3:01-b" becomes "p7_301b.jpg", and the same pair overwrites the same
        // file.
        File f = new File(d, productSid + "_" + photoVersion.replaceAll("[^0-9A-Za-z]", "") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return Uri.fromFile(f).toString();
    }

    /**
     * Borra una foto del caché propio. Solo toca URIs {@code file:} cuyo
     * archivo está directamente bajo {@code product_photos/}.
     */
    static void deleteIfOurs(Context ctx, String photoUri) {
        if (photoUri == null || !photoUri.startsWith("file:")) return;
        String path = Uri.parse(photoUri).getPath();
        if (path == null) return;
        File f = new File(path);
        // File.equals compares paths, so only files exactly one level under dir(ctx) are deleted.
        // Subfolders and other paths are left alone.
        if (f.getParentFile() != null && f.getParentFile().equals(dir(ctx))) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

}
