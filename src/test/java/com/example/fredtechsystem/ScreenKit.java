package com.example.fredtechsystem;

import static com.example.fredtechsystem.TestSupport.await;
import static com.example.fredtechsystem.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** What the screen tests do to views and dialogs: read, type, click, find views and rows, answer dialogs, go back. */
public final class ScreenKit {

    private ScreenKit() {}

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits (15 s at most) for the view to show this text, as background work and LiveData post it. */
    public static void shows(Activity a, int id, String expected) {
        TestSupport.waitFor(() -> text(a, id).equals(expected));
        assertEquals(expected, text(a, id));
    }

    /** Types {@code value} into the field and runs what its watchers posted. */
    public static void type(Activity a, int id, String value) {
        type(a.getWindow().getDecorView(), id, value);
    }

    public static void type(Dialog d, int id, String value) {
        type(d.getWindow().getDecorView(), id, value);
    }

    public static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
        idle();
    }

    /** Clicks {@code v} and runs what the click posted (dialog buttons, shown dialogs). */
    public static void click(View v) {
        v.performClick();
        idle();
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    public static void click(View root, int id) {
        click(root.findViewById(id));
    }

    /** The latest dialog, once its show listener has run. */
    public static AlertDialog dialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** Waits (15 s at most) for a shown dialog titled {@code title}. */
    public static AlertDialog dialog(String title) {
        await(() -> {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView t = d != null && d.isShowing() ? d.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            return t != null && title.contentEquals(t.getText());
        });
        return dialog();
    }

    public static String message(AlertDialog d) {
        return text(d, android.R.id.message);
    }

    /** Presses a button of {@code d} and runs what the dialog posts for it. */
    public static void press(AlertDialog d, int button) {
        idle();
        click(d.getButton(button));
    }

    /** Presses a button of the latest dialog. */
    public static void press(int button) {
        press(dialog(), button);
    }

    /** Picks a row of a list dialog. */
    public static void choose(AlertDialog d, int position) {
        d.getListView().performItemClick(null, position, position);
        idle();
    }

    /** Picks {@code label} in the latest dialog's item list. */
    public static void choose(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                choose(d, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Row {@code pos} of a list, laid out as the screen shows it. */
    public static View row(RecyclerView rv, int pos) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("no row " + pos, h);
        return h.itemView;
    }

    /** The row at {@code pos} once the list holds {@code count} rows. */
    public static View row(RecyclerView rv, int count, int pos) {
        await(() -> rv.getAdapter().getItemCount() == count);
        return row(rv, pos);
    }

    /** The first view under {@code root}, itself included, that passes {@code test}, or null. */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of {@code type} under {@code root} (showing {@code text}, if given), or null. */
    public static <T extends View> T first(View root, Class<T> type, String text) {
        return type.cast(find(root, v -> type.isInstance(v)
                && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText()))));
    }

    /** The first view of {@code type} (showing {@code text}, if given) in the latest dialog, such as its field. */
    public static <T extends View> T inDialog(Class<T> type, String text) {
        T v = first(dialog().getWindow().getDecorView(), type, text);
        assertNotNull("not in the dialog: " + text, v);
        return v;
    }

    /** The next screen {@code a} starts, once its background work has started it. */
    public static Intent started(Activity a) {
        Intent[] next = {null};
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the toast {@code text}. */
    public static void awaitToast(String text) {
        await(() -> ShadowToast.showedToast(text));
    }

    /** The toolbar's navigation (back) button. */
    public static void back(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
    }
}
