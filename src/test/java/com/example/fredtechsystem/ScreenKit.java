package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.shadows.ShadowDialog;

/** What the screen tests do to views and dialogs: read and type text, answer dialogs, go back. */
public final class ScreenKit {

    private ScreenKit() {}

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits (15 s at most) for the view to show this text, as background work and LiveData post it. */
    public static void shows(Activity a, int id, String expected) {
        long end = System.currentTimeMillis() + 15_000;
        while (!text(a, id).equals(expected) && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        assertEquals(expected, text(a, id));
    }

    public static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** The dialog on top, which must carry this title. */
    public static AlertDialog dialog(String title) {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return d;
    }

    public static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog d, int button) {
        idle();
        d.getButton(button).performClick();
        idle();
    }

    /** Picks a row of a list dialog. */
    public static void choose(AlertDialog d, int position) {
        d.getListView().performItemClick(null, position, position);
        idle();
    }

    /** The toolbar's navigation (back) button. */
    public static void back(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
