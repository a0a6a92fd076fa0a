/*
 * Shows the account's notes as colored cards that are rebuilt from a live Room query, and offers
 * one dialog form to create, edit, complete or delete a note. start() attaches a single stored
 * observer to noteDao().observeActive(userEmail). Each emission calls render, which clears the
 * container and adds one card per note, and each card reopens the form on that note. The form
 * keeps its pending choices in one-element arrays that its button lambdas share, and copies them
 * into the entity only when Guardar passes validation. Every write goes through run(), which
 * executes it on AppExecutors.db and reports a failure with a Toast on the main thread.
 */
package com.example.fredtechsystem;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.NoteEntity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Notas rápidas del negocio en el inicio: lista en vivo de las notas pendientes (una tarjeta de su
 * color por nota) y el formulario para agregarlas, editarlas, marcarlas hechas o borrarlas.
 */
public class NotesUi {

    /** Texto oscuro: los colores de las notas son pasteles claros también en modo oscuro. */
    private static final int INK = 0xDE000000;

    private final Activity activity;
    private final String userEmail;
    private final ViewGroup container;
    /**
     * Kept as one stored instance so that removeObserver in stop() removes the exact object that
     * start() added; a fresh this::render at that point would be a different object and would not
     * match.
     */
    private final Observer<List<NoteEntity>> observer = this::render;
    /**
     * Non-null only between start() and stop(), so it also serves as the "already started" flag.
     */
    private LiveData<List<NoteEntity>> live;

    public NotesUi(Activity activity, String userEmail, ViewGroup notesContainer, View addButton) {
        this.activity = activity;
        this.userEmail = userEmail;
        this.container = notesContainer;
        // Passing null puts the form in create mode.
        addButton.setOnClickListener(v -> showForm(null));
    }

    /** Empieza a mostrar las notas; cada cambio en la tabla vuelve a dibujar la lista. */
    public void start() {
        // Without this guard a second call would replace live with a new query, leaving the first
        // one still observed with no reference left to remove it.
        if (live != null) return;
        live = AppDatabase.getDatabase(activity).noteDao().observeActive(userEmail);
        // observeForever is not bound to any lifecycle, so the observer stays attached until
        // stop() runs; callers must pair each start() with a stop().
        live.observeForever(observer);
    }

    public void stop() {
        if (live == null) return;
        live.removeObserver(observer);
        // Clearing the field lets a later start() subscribe again.
        live = null;
    }

    private void render(List<NoteEntity> notes) {
        // The whole list is rebuilt on every emission instead of being diffed, so cards for
        // deleted or completed notes vanish without extra bookkeeping; a null list leaves the
        // container empty.
        container.removeAllViews();
        if (notes == null) return;
        for (NoteEntity n : notes) {
            MaterialCardView card = new MaterialCardView(activity);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each card is full width and as tall as
            // its text.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(-1, -2);
            lp.topMargin = dp(8);
            card.setLayoutParams(lp);
            card.setRadius(dp(12));
            card.setCardElevation(0f);
            card.setCardBackgroundColor(Color.parseColor(n.colorHex()));

            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(14), dp(12), dp(14), dp(12));

            TextView text = new TextView(activity);
            text.setText(n.text);
            text.setTextSize(15f);
            text.setTextColor(INK);
            col.addView(text);

            // A remindAt of 0 or below means no reminder, so only a positive time adds the clock
            // line.
            if (n.remindAt > 0) {
                TextView when = new TextView(activity);
                when.setText("⏰ " + format(n.remindAt));
                when.setTextSize(12f);
                when.setTypeface(Typeface.DEFAULT_BOLD);
                when.setPadding(0, dp(4), 0, 0);
                // Un recordatorio ya vencido se pinta en rojo.
                when.setTextColor(n.remindAt <= System.currentTimeMillis()
                        ? ContextCompat.getColor(activity, R.color.state_danger) : INK);
                col.addView(when);
            }

            card.addView(col);
            // The lambda captures this NoteEntity instance, so the form edits the same object that
            // the card shows.
            card.setOnClickListener(v -> showForm(n));
            container.addView(card);
        }
    }

    // ---- Formulario ------------------------------------------------------

    private void showForm(NoteEntity existing) {
        // isNew decides the title, whether the done checkbox and the Eliminar button appear, and
        // whether save() inserts or updates.
        boolean isNew = existing == null;
        NoteEntity note = isNew ? new NoteEntity() : existing;
        // One-element arrays let the lambdas below change the value while it stays effectively
        // final. floorMod keeps a stored index inside the palette: with 6 colors, 7 would map to 1
        // and -1 to 5.
        int[] color = {Math.floorMod(note.color, NoteEntity.COLORS.length)};
        // The reminder lives here until Guardar, so a cancelled form leaves note.remindAt
        // unchanged.
        long[] remindAt = {note.remindAt};

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), 0);

        EditText et = new EditText(activity);
        et.setHint("Escribe la nota");
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        et.setGravity(Gravity.TOP | Gravity.START);
        // A new entity's text can be null, so it is shown as an empty field.
        et.setText(note.text == null ? "" : note.text);
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));

        MaterialButton btnColor = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        // Sets the label, tint and dark text together; it runs once for the initial state and
        // again after each pick.
        Runnable showColor = () -> {
            btnColor.setText("Color: " + NoteEntity.COLOR_NAMES[color[0]]);
            btnColor.setBackgroundTintList(ColorStateList.valueOf(
                    Color.parseColor(NoteEntity.COLORS[color[0]])));
            btnColor.setTextColor(INK);
        };
        showColor.run();
        btnColor.setOnClickListener(v -> new MaterialAlertDialogBuilder(activity)
                .setTitle("Color de la nota")
                .setItems(NoteEntity.COLOR_NAMES, (d, which) -> {
                    // which is the position in COLOR_NAMES and is also used to index COLORS, so
                    // the two arrays must stay in the same order.
                    color[0] = which;
                    showColor.run();
                })
                .show());
        box.addView(btnColor, new LinearLayout.LayoutParams(-1, -2));

        MaterialButton btnReminder = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        Runnable showReminder = () -> btnReminder.setText(remindAt[0] > 0
                ? "Recordar: " + format(remindAt[0]) : "Sin recordatorio");
        showReminder.run();
        btnReminder.setOnClickListener(v -> {
            // With no reminder set, the pickers open straight away; with one set, a menu first
            // offers to change it or remove it.
            if (remindAt[0] <= 0) {
                pickReminder(remindAt, showReminder);
                return;
            }
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("Recordatorio")
                    .setItems(new String[]{"Cambiar fecha y hora", "Quitar recordatorio"}, (d, which) -> {
                        if (which == 0) {
                            pickReminder(remindAt, showReminder);
                        } else {
                            // Zero is how "no reminder" is stored, matching the positive-value
                            // checks in render and showReminder.
                            remindAt[0] = 0;
                            showReminder.run();
                        }
                    })
                    .show();
        });
        box.addView(btnReminder, new LinearLayout.LayoutParams(-1, -2));

        MaterialCheckBox cbDone = new MaterialCheckBox(activity);
        cbDone.setText("Hecha (se quita de la lista)");
        cbDone.setChecked(note.done == 1);
        // For a new note the checkbox is never added to the form, but its state is still read when
        // saving.
        if (!isNew) box.addView(cbDone);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(isNew ? "Nueva nota" : "Nota")
                .setView(box)
                .setPositiveButton("Guardar", null)
                .setNegativeButton("Cancelar", null);
        // The delete choice goes through a confirmation dialog rather than deleting at once.
        if (!isNew) builder.setNeutralButton("Eliminar", (d, w) -> confirmDelete(note));
        AlertDialog dialog = builder.create();
        // The button handler is replaced after show, so an empty note keeps the dialog open with
        // its error.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Trimming rejects text made only of spaces and stores the note without
                    // surrounding whitespace.
                    String text = et.getText().toString().trim();
                    if (text.isEmpty()) {
                        et.setError("Escribe la nota");
                        return;
                    }
                    // The entity is changed only here, after validation, so Cancelar leaves it as
                    // it was.
                    note.text = text;
                    note.color = color[0];
                    note.remindAt = remindAt[0];
                    note.done = cbDone.isChecked() ? 1 : 0;
                    save(note, isNew);
                    // The dialog closes as soon as the write is queued, before it finishes; a
                    // failure appears later as the Toast from run().
                    dialog.dismiss();
                }));
        dialog.show();
    }

    /** Fecha y luego hora; parte del recordatorio actual o de ahora. */
    private void pickReminder(long[] remindAt, Runnable onPicked) {
        // The pickers start from the current reminder if there is one, otherwise from the present
        // moment.
        Calendar cal = Calendar.getInstance();
        if (remindAt[0] > 0) cal.setTimeInMillis(remindAt[0]);
        new DatePickerDialog(activity, (dp, year, month, day) -> {
            // The month is zero-based, as DatePickerDialog delivers it; hour and minute keep their
            // old values until the time picker overwrites them.
            cal.set(year, month, day);
            new TimePickerDialog(activity, (tp, hour, minute) -> {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                // Zeroing seconds and milliseconds puts the stored time exactly on the chosen
                // minute, instead of carrying over the seconds of the moment the form opened.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // remindAt changes only after both pickers are confirmed; cancelling the time
                // picker discards the date, because cal is local.
                remindAt[0] = cal.getTimeInMillis();
                onPicked.run();
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void confirmDelete(NoteEntity note) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Eliminar nota")
                .setMessage("¿Seguro que deseas eliminar esta nota?")
                .setPositiveButton("Eliminar", (d, w) -> run(() -> AppDatabase.getDatabase(activity)
                        .noteDao().delete(userEmail, note.id)))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * For new notes the owner, creation time and author are filled in on the database thread just
     * before the insert; updates keep the values already loaded.
     */
    private void save(NoteEntity note, boolean isNew) {
        run(() -> {
            AppDatabase db = AppDatabase.getDatabase(activity);
            if (isNew) {
                note.userEmail = userEmail;
                note.createdAt = System.currentTimeMillis();
                // Records the acting staff member's name as StaffSession reports it.
                note.createdBy = StaffSession.actorName();
                db.noteDao().insert(note);
            } else {
                db.noteDao().update(note);
            }
        });
    }

    /** Escribe en el hilo de la base; la lista se refresca sola por el LiveData. */
    private void run(Runnable write) {
        AppExecutors.db(() -> {
            try {
                write.run();
            } catch (RuntimeException e) {
                AppExecutors.main(() -> Toast.makeText(activity,
                        "No se pudo guardar la nota: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    private static String format(long millis) {
        // Day/month/year with 24-hour time, in the device's time zone; a new formatter is made on
        // each call.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: at density 2.75, dp(12) gives 33.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
