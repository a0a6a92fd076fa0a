/*
 * Lets the signed-in account turn PIN login on or off, choose how long it can stay in the
 * background before the PIN is asked again, and create, edit or delete staff users. onCreate wires
 * the controls and observes the account's staff rows. Each emission refills the in-memory staff
 * list, which the owner checks, the duplicate checks and the row rendering all read. Turning the
 * switch on with no owner opens the edit dialog in bootstrap mode, and enabling finishes in its
 * OnSaved callback. Saves run on the database executor against a snapshot of the list, then return
 * to the main thread to refresh the session and UI.
 */
package com.example.fredtechsystem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StaffDao;
import com.example.fredtechsystem.database.StaffEntity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Activación del PIN y administración de usuarios (dueño y vendedores).
 */
public class StaffActivity extends AppCompatActivity {

    /** Entrar directo a editar un usuario concreto. */
    public static final String EXTRA_EDIT_STAFF_ID = "edit_staff_id";

    /** Tiempo fuera de la app tras el cual se vuelve a pedir el PIN. */
    private static final long[] TIMEOUTS = {
            0,
            60_000L,
            5 * 60_000L,
            15 * 60_000L,
            30 * 60_000L,
            60 * 60_000L
    };

    /**
     * Must stay index-aligned with TIMEOUTS, because the dropdown position the user picks is used
     * directly as an index into TIMEOUTS.
     */
    private static final String[] TIMEOUT_LABELS = {
            "Cada vez que vuelvas a la app",
            "Después de 1 minuto fuera",
            "Después de 5 minutos fuera",
            "Después de 15 minutos fuera",
            "Después de 30 minutos fuera",
            "Después de 1 hora fuera"
    };

    /**
     * Rows from the latest observeAll emission for this email, cleared and refilled on each one;
     * read on the main thread by firstOwner, ownerCount, renderList and the dialog's validation.
     */
    private final java.util.List<StaffEntity> staff = new java.util.ArrayList<>();
    private StaffDao dao;
    private String email;
    private MaterialSwitch switchPin;
    /**
     * Staff id to open once the list first loads; 0 means none. It is reset after the first
     * emission so later refreshes do not reopen the dialog.
     */
    private long pendingEditId;
    /** Evita disparar el listener cuando el switch se repinta desde código. */
    private boolean updatingSwitch;

    /**
     * Called on the main thread after a successful save, with the stored entity; on insert that
     * entity already carries the new id.
     */
    private interface OnSaved {
        void saved(StaffEntity saved);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no email comes back the activity returns before inflating any layout, so nothing
        // below may run without it.
        email = Session.requireEmail(this);
        if (email == null) return;
        setContentView(R.layout.activity_staff);

        dao = AppDatabase.getDatabase(getApplicationContext()).staffDao();

        MaterialToolbar toolbar = findViewById(R.id.toolbarStaff);
        toolbar.setNavigationOnClickListener(v -> finish());

        pendingEditId = getIntent().getLongExtra(EXTRA_EDIT_STAFF_ID, 0);

        switchPin = findViewById(R.id.switchPinEnabled);
        // Enabling before the list loads would make firstOwner() see an empty list and wrongly
        // start the create-owner flow.
        switchPin.setEnabled(false); // hasta que la lista cargue
        switchPin.setOnCheckedChangeListener((v, isChecked) -> {
            // Programmatic setChecked calls from renderSwitch land here too; the flag stops them
            // from re-running enable or disable.
            if (updatingSwitch) return;
            if (isChecked) enablePin();
            else disablePin();
        });

        MaterialAutoCompleteTextView dropdown = findViewById(R.id.actvLockTimeout);
        dropdown.setSimpleItems(TIMEOUT_LABELS);
        long current = Access.timeoutMs(this);
        // Falls back to index 2 (5 minutes) when the stored timeout matches no entry; e.g. a
        // stored 300000 matches index 2, while 120000 matches nothing and shows index 2 without
        // saving it.
        int pos = 2;
        for (int i = 0; i < TIMEOUTS.length; i++) if (TIMEOUTS[i] == current) pos = i;
        dropdown.setText(TIMEOUT_LABELS[pos], false);
        dropdown.setOnItemClickListener((parent, view, position, id) ->
                Access.setTimeoutMs(this, TIMEOUTS[position]));

        findViewById(R.id.btnLockNow).setOnClickListener(v -> Access.lockNow(this));
        findViewById(R.id.btnAddStaff).setOnClickListener(
                v -> showEditDialog(null, null));

        // Room delivers a new list on every table change while the activity is started, so
        // inserts, updates and deletes made below reach the UI through this observer.
        dao.observeAll(email).observe(this, loaded -> {
            staff.clear();
            if (loaded != null) staff.addAll(loaded);
            switchPin.setEnabled(true);
            renderList();

            // Abrir directamente el usuario pedido en el intent.
            if (pendingEditId != 0) {
                for (StaffEntity s : staff) {
                    // If no loaded row has that id, nothing opens and the request is still
                    // dropped.
                    if (s.id == pendingEditId) showEditDialog(s, null);
                }
                pendingEditId = 0;
            }
        });

        // Runs before the first emission, so the switch reflects StaffSession's state even while
        // it is still disabled.
        renderSwitch();
    }

    /** Sincroniza el interruptor y los controles con el estado del PIN. */
    private void renderSwitch() {
        // The flag is raised only around setChecked, which is the one call that fires the change
        // listener.
        updatingSwitch = true;
        switchPin.setChecked(StaffSession.isEnabled());
        updatingSwitch = false;

        // The timeout dropdown and lock button are hidden while the PIN is off.
        boolean on = StaffSession.isEnabled();
        ((TextView) findViewById(R.id.tvPinStatus)).setText(on
                ? "Encendido: cada uno entra con su PIN"
                : "Apagado: cualquiera puede usar todo");
        findViewById(R.id.tilLockTimeout).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnLockNow).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** Activarlo por primera vez exige dejar creado al dueño. */
    private void enablePin() {
        // Depends on the list having loaded, which the disabled switch guarantees.
        if (firstOwner() != null) {
            // Ya hay dueño: activar y bloquear para que cada uno entre con su PIN.
            Access.setPinEnabled(this, email, true);
            renderSwitch();
            Access.lockNow(this);
            return;
        }
        // Sin dueño todavía: primero hay que crearlo.
        showEditDialog(null, dueno -> {
            Access.setPinEnabled(this, email, true);
            StaffSession.login(Access.toActor(dueno));
            Access.setLastStaffId(this, email, dueno.id);
            renderSwitch();
            android.widget.Toast.makeText(this,
                    "PIN activado. Ya puedes agregar vendedores.",
                    android.widget.Toast.LENGTH_LONG).show();
        });
    }

    private void disablePin() {
        // Cancel and back-out both call renderSwitch, redrawing the switch from the unchanged PIN
        // state so it does not stay visually off.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Apagar el PIN")
                .setMessage("Cualquiera que tenga el teléfono podrá usar todo: editar "
                        + "productos, anular ventas y ver reportes. Los usuarios se "
                        + "conservan para cuando lo vuelvas a encender.")
                .setPositiveButton("Apagar", (d, w) -> {
                    Access.setPinEnabled(this, email, false);
                    renderSwitch();
                    // The list is redrawn so the "Tú" tag is recomputed from the current actor
                    // after the PIN change.
                    renderList();
                })
                .setNegativeButton("Cancelar", (d, w) -> renderSwitch())
                .setOnCancelListener(d -> renderSwitch())
                .show();
    }

    /**
     * Returns the first owner in list order, or null when the list has no owner or is empty.
     */
    private StaffEntity firstOwner() {
        for (StaffEntity s : staff) if (s.role == StaffSession.ROLE_OWNER) return s;
        return null;
    }

    /**
     * Used before demoting or deleting an owner so the account always keeps one.
     */
    private int ownerCount() {
        int n = 0;
        for (StaffEntity s : staff) if (s.role == StaffSession.ROLE_OWNER) n++;
        return n;
    }

    // -------- Lista

    private void renderList() {
        LinearLayout container = findViewById(R.id.llStaff);
        // Rows are rebuilt from scratch on each render, so no row keeps an owner tint after its
        // user changes role.
        container.removeAllViews();
        findViewById(R.id.tvStaffEmpty).setVisibility(staff.isEmpty()
                ? View.VISIBLE : View.GONE);

        StaffSession.Actor current = StaffSession.current();
        for (StaffEntity s : staff) {
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_report_row, container, false);

            // La burbuja muestra la inicial del nombre.
            TextView badge = row.findViewById(R.id.tvRowRank);
            badge.setVisibility(View.VISIBLE);
            // Shows the first character of the name in upper case, or "?" for an empty name.
            badge.setText(s.name.isEmpty() ? "?" : s.name.substring(0, 1).toUpperCase());
            if (s.role == StaffSession.ROLE_OWNER) {
                badge.setBackgroundTintList(
                        androidx.core.content.ContextCompat.getColorStateList(this,
                                R.color.pastel_peach));
                badge.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                        R.color.pastel_peach_ink));
            }

            ((TextView) row.findViewById(R.id.tvRowTitle)).setText(s.name);

            TextView subtitle = row.findViewById(R.id.tvRowSubtitle);
            subtitle.setVisibility(View.VISIBLE);
            // E.g. a seller with canDiscount gets "Vendedor · puede dar descuentos", while an
            // owner shows only "Dueño" whatever its flag holds.
            subtitle.setText(StaffSession.roleLabel(s.role)
                    + (s.role == StaffSession.ROLE_SELLER && s.canDiscount
                    ? " · puede dar descuentos" : ""));

            TextView tag = row.findViewById(R.id.tvRowValue);
            // Compares by id with StaffSession.current(), which returns the fixed actor when one
            // is set.
            tag.setText(current != null && current.id == s.id ? "Tú" : "");
            tag.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                    R.color.brand_primary));

            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.setOnClickListener(v -> showEditDialog(s, null));
            container.addView(row);
        }
    }

    // -------- Crear / editar

    private void showEditDialog(StaffEntity existing, OnSaved onSaved) {
        // Bootstrap means creating a user while the list has no owner; only then is the role
        // locked to owner.
        boolean isNew = existing == null;
        boolean bootstrap = isNew && firstOwner() == null;

        View form = LayoutInflater.from(this).inflate(R.layout.dialog_staff_edit, null);
        TextInputLayout tilName = form.findViewById(R.id.tilStaffName);
        TextInputEditText etName = form.findViewById(R.id.etStaffName);
        final MaterialButtonToggleGroup roleToggle =
                form.findViewById(R.id.toggleStaffRole);
        View rowDiscount = form.findViewById(R.id.rowCanDiscount);
        MaterialSwitch switchDiscount = form.findViewById(R.id.switchCanDiscount);
        TextInputLayout tilPin = form.findViewById(R.id.tilStaffPin);
        TextInputEditText etPin = form.findViewById(R.id.etStaffPin);
        TextInputLayout tilPin2 = form.findViewById(R.id.tilStaffPin2);
        TextInputEditText etPin2 = form.findViewById(R.id.etStaffPin2);
        // The hint appears only when editing, where a blank PIN keeps the current one.
        form.findViewById(R.id.tvStaffPinHint).setVisibility(
                isNew ? View.GONE : View.VISIBLE);

        if (existing != null) {
            etName.setText(existing.name);
            roleToggle.check(existing.role == StaffSession.ROLE_OWNER
                    ? R.id.btnRoleOwner : R.id.btnRoleSeller);
            switchDiscount.setChecked(existing.canDiscount);
        } else if (bootstrap) {
            etName.setText("Dueño");
            roleToggle.check(R.id.btnRoleOwner);
            // El primer usuario tiene que ser dueño.
            for (int i = 0; i < roleToggle.getChildCount(); i++) {
                roleToggle.getChildAt(i).setEnabled(false);
            }
        }

        // The discount option applies only to sellers, so its row follows the checked role button.
        Runnable syncDiscount = () -> rowDiscount.setVisibility(
                roleToggle.getCheckedButtonId() == R.id.btnRoleSeller
                        ? View.VISIBLE : View.GONE);
        syncDiscount.run();
        roleToggle.addOnButtonCheckedListener((g, id, isChecked) -> syncDiscount.run());

        String title = bootstrap ? "Crea el usuario dueño"
                : isNew ? "Nuevo usuario" : "Editar usuario";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setView(form)
                .setPositiveButton("Guardar", null)
                .setNegativeButton("Cancelar", null);
        if (!isNew) {
            builder.setNeutralButton("Eliminar", null);
        }
        AlertDialog dialog = builder.create();

        // A one-element array lets the background and main-thread lambdas record a successful save
        // for the dismiss listener.
        final boolean[] saved = {false};
        dialog.setOnDismissListener(d -> {
            // Cerró sin crear al dueño: el interruptor vuelve a su estado.
            if (bootstrap && !saved[0]) renderSwitch();
        });
        dialog.setOnShowListener(d -> {
            // Validation runs in order: name, duplicate name, PIN format, PIN match, then the last
            // owner. The first failure shows its error and leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                tilName.setError(null);
                tilPin.setError(null);
                tilPin2.setError(null);

                String name = etName.getText() != null
                        ? etName.getText().toString().trim() : "";
                String pin = etPin.getText() != null
                        ? etPin.getText().toString().trim() : "";
                String pin2 = etPin2.getText() != null
                        ? etPin2.getText().toString().trim() : "";
                int role = roleToggle.getCheckedButtonId() == R.id.btnRoleOwner
                        ? StaffSession.ROLE_OWNER : StaffSession.ROLE_SELLER;

                if (name.isEmpty()) {
                    tilName.setError("Escribe el nombre");
                    return;
                }
                // Names must be unique regardless of letter case; the row being edited is skipped
                // so it can keep its own name.
                for (StaffEntity s : staff) {
                    if ((existing == null || s.id != existing.id)
                            && s.name.equalsIgnoreCase(name)) {
                        tilName.setError("Ya hay un usuario con ese nombre");
                        return;
                    }
                }

                // Al editar, PIN vacío = conservar el actual.
                boolean changingPin = isNew || !pin.isEmpty() || !pin2.isEmpty();
                if (changingPin) {
                    // Returns null for an acceptable PIN, otherwise a message to show under the
                    // field.
                    String problem = PinHasher.validate(pin);
                    if (problem != null) {
                        tilPin.setError(problem);
                        return;
                    }
                    if (!pin.equals(pin2)) {
                        tilPin2.setError("Los PIN no coinciden");
                        return;
                    }
                }

                // No dejar la cuenta sin dueño.
                if (existing != null && existing.role == StaffSession.ROLE_OWNER
                        && role != StaffSession.ROLE_OWNER && ownerCount() <= 1) {
                    android.widget.Toast.makeText(this,
                            "Debe quedar al menos un dueño",
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }

                // Owners never store the discount flag, even if the hidden switch was left on.
                boolean discount = role == StaffSession.ROLE_SELLER
                        && switchDiscount.isChecked();
                // Disabled to prevent double saves; it is re-enabled only on a PIN clash, since
                // success dismisses the dialog.
                v.setEnabled(false);
                // The observer can clear and refill staff on the main thread while the background
                // check runs, so the check reads a private copy.
                java.util.List<StaffEntity> snapshot = new java.util.ArrayList<>(staff);
                AppExecutors.db(() -> {
                    // El PIN identifica a la persona: no puede repetirse.
                    if (changingPin) {
                        // PINs are stored salted, so a clash is found by verifying the typed PIN
                        // against each other user's own salt and hash, not by comparing hashes.
                        for (StaffEntity s : snapshot) {
                            if (existing != null && s.id == existing.id) continue;
                            if (PinHasher.verify(pin, s.pinSalt, s.pinHash)) {
                                AppExecutors.main(() -> {
                                    v.setEnabled(true);
                                    tilPin.setError("Otro usuario ya usa ese PIN");
                                });
                                return;
                            }
                        }
                    }

                    // Works on a copy so the entity held in the observed list is not changed from
                    // the background thread.
                    StaffEntity target = existing != null ? copy(existing)
                            : new StaffEntity();
                    target.userEmail = email;
                    target.name = name;
                    target.role = role;
                    target.canDiscount = discount;
                    if (changingPin) {
                        // Each PIN change gets a fresh salt; when the PIN is kept, the salt and
                        // hash copied from the existing row are written back unchanged.
                        target.pinSalt = PinHasher.newSalt();
                        target.pinHash = PinHasher.hash(pin, target.pinSalt);
                    }
                    if (existing == null) {
                        target.createdAt = System.currentTimeMillis();
                        // The id returned by insert lets onSaved and the session check below refer
                        // to the new row.
                        target.id = dao.insert(target);
                    } else {
                        dao.update(target);
                    }

                    AppExecutors.main(() -> {
                        // If the activity is finishing or destroyed, the row is still saved but no
                        // UI is touched.
                        if (isFinishing() || isDestroyed()) return;
                        // Set before dismiss so the dismiss listener does not reset the switch
                        // after a bootstrap save.
                        saved[0] = true;

                        // Si se cambió al usuario conectado, refrescar su sesión
                        // con los datos nuevos.
                        StaffSession.Actor cur = StaffSession.current();
                        if (cur != null && cur.id == target.id) {
                            StaffSession.login(Access.toActor(target));
                        }
                        dialog.dismiss();
                        android.widget.Toast.makeText(this,
                                isNew ? "Usuario creado" : "Usuario actualizado",
                                android.widget.Toast.LENGTH_SHORT).show();
                        if (onSaved != null) onSaved.saved(target);
                        renderList();
                    });
                });
            });

            if (!isNew) {
                // Overridden like the positive button so the edit dialog stays open until deletion
                // is confirmed, and confirmDelete can close it afterwards.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                        confirmDelete(existing, dialog));
            }
        });

        dialog.show();
    }

    private void confirmDelete(StaffEntity target, AlertDialog editDialog) {
        StaffSession.Actor current = StaffSession.current();
        // Deleting the user who is logged in is refused.
        if (current != null && current.id == target.id) {
            android.widget.Toast.makeText(this,
                    "No puedes eliminar el usuario con el que estás conectado",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // The last owner cannot be deleted, mirroring the demotion check in the save path.
        if (target.role == StaffSession.ROLE_OWNER && ownerCount() <= 1) {
            android.widget.Toast.makeText(this,
                    "Debe quedar al menos un dueño",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Eliminar a " + target.name)
                .setMessage("Ya no podrá entrar a la app. Sus ventas anteriores "
                        + "conservan su nombre.")
                .setPositiveButton("Eliminar", (d, w) -> AppExecutors.db(() -> {
                    // The row list refreshes through the observeAll observer, not here.
                    dao.delete(target);
                    AppExecutors.main(() -> {
                        editDialog.dismiss();
                        android.widget.Toast.makeText(this, "Usuario eliminado",
                                android.widget.Toast.LENGTH_SHORT).show();
                    });
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Copies field by field; a field added to StaffEntity but not copied here would be written by
     * dao.update with its default value.
     */
    private static StaffEntity copy(StaffEntity from) {
        StaffEntity t = new StaffEntity();
        t.id = from.id;
        t.userEmail = from.userEmail;
        t.name = from.name;
        t.role = from.role;
        t.pinHash = from.pinHash;
        t.pinSalt = from.pinSalt;
        t.canDiscount = from.canDiscount;
        t.createdAt = from.createdAt;
        return t;
    }
}
