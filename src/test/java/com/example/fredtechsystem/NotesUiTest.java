/*
 * Drives the home screen's notes list in Robolectric. A note is added, edited and ticked done
 * through dialogs opened from the list. The stored row is then read straight from the notes table.
 * After each action the test polls the list with TestSupport.await instead of checking it right
 * after the click.
 */
package com.example.fredtechsystem;

import static com.example.fredtechsystem.ScreenKit.click;
import static com.example.fredtechsystem.ScreenKit.first;
import static com.example.fredtechsystem.ScreenKit.inDialog;
import static com.example.fredtechsystem.ScreenKit.press;
import static com.example.fredtechsystem.TestSupport.db;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesUiTest {

    @After
    public void close() {
        // Runs after every test, whether it passed or failed.
        TestSupport.reset();
    }

    @Test
    public void noteAddedOnHomeIsListedEditedAndMarkedDone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Session.setEmail(app, "notas@example.com");
        // Both the email and the licence are set before buildActivity, so they are in place when
        // MainActivity is created.
        TestSupport.licenceHere(app);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup notes = a.findViewById(R.id.notesContainer);

        click(a, R.id.btnAddNote);
        inDialog(EditText.class, null).setText("Pedir gas");
        press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> first(notes, TextView.class, "Pedir gas") != null);

        // Tapping the only row opens that note's dialog; the text field's content is replaced
        // outright.
        click(notes.getChildAt(0));
        inDialog(EditText.class, null).setText("Pedir gas y hielo");
        press(AlertDialog.BUTTON_POSITIVE);
        TestSupport.await(() -> first(notes, TextView.class, "Pedir gas y hielo") != null);

        click(notes.getChildAt(0));
        inDialog(CheckBox.class, null).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // A note marked done drops out of the list, yet its row stays in the table.
        TestSupport.await(() -> notes.getChildCount() == 0);
        String stored = TestSupport.bg(() -> {
            try (Cursor c = db().getOpenHelper().getReadableDatabase()
                    .query("SELECT text, done FROM notes")) {
                // Row count, text and done flag go into one string. A single assert then shows
                // that the edit changed the existing row (count 1) and that done became 1; an
                // empty table gives "".
                return c.moveToFirst() ? c.getCount() + " " + c.getString(0) + " " + c.getInt(1) : "";
            }
        });
        assertEquals("1 Pedir gas y hielo 1", stored);
    }
}
