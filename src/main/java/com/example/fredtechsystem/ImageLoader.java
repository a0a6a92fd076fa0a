package com.example.fredtechsystem;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Carga una imagen desde un URI en un ImageView,
 * con el placeholder cuando no hay imagen. Usa Glide.
 */
public final class ImageLoader {

    private ImageLoader() {}

    /** @param uri URI en texto, o null/vacío para mostrar el placeholder. */
    public static void load(ImageView target, String uri) {
        if (uri == null || uri.isEmpty()) {
            // Cancels any pending Glide request on this view, so an earlier load finishing late
            // cannot replace the placeholder.
            Glide.with(target).clear(target);
            target.setImageResource(R.drawable.img_placeholder);
            return;
        }
        Glide.with(target)
                .load(Uri.parse(uri))
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .centerCrop()
                .into(target);
    }
}
