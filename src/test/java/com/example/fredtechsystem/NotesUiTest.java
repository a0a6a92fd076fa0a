package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.database.AppDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesUiTest {

    @After
    public void close() {
        TestSupport.reset();
    }

    @Test
    public void noteAddedOnHomeIsListedEditedAndMarkedDone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Session.setEmail(app, "notas@example.com");
        // The home screen's licence heartbeat stays on this machine.
        app.getSharedPreferences("MulluLicencia", Context.MODE_PRIVATE).edit()
                .putString("license_api", "http://127.0.0.1:9/").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup notes = a.findViewById(R.id.notesContainer);

        a.findViewById(R.id.btnAddNote).performClick();
        TestSupport.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        find(form, EditText.class).setText("Pedir gas");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> texts(notes).contains("Pedir gas"));

        notes.getChildAt(0).performClick();
        TestSupport.idle();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        find(form, EditText.class).setText("Pedir gas y hielo");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> texts(notes).contains("Pedir gas y hielo"));

        notes.getChildAt(0).performClick();
        TestSupport.idle();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        find(form, CheckBox.class).setChecked(true);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> notes.getChildCount() == 0);
        String stored = TestSupport.bg(() -> {
            try (Cursor c = AppDatabase.getDatabase(app).getOpenHelper().getReadableDatabase()
                    .query("SELECT text, done FROM notes")) {
                return c.moveToFirst() ? c.getCount() + " " + c.getString(0) + " " + c.getInt(1) : "";
            }
        });
        assertEquals("1 Pedir gas y hielo 1", stored);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static <T extends View> T find(Dialog d, Class<T> type) {
        return find(d.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
