/*
 * Shows the signed-in user's customers and lets each one be edited or deleted. An observed query
 * is the only thing that fills customerList, which the adapter shares by reference. Edits and
 * deletes write on the db executor, and the observer then redraws the list and the empty label.
 * The edit dialog validates on the main thread, saves in the background and posts results back to
 * the main thread. A constraint failure re-enables Save and marks the document field.
 */
package com.example.fredtechsystem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CustomerEntity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

public class CustomerListActivity extends AppCompatActivity {

    /**
     * The adapter holds this same instance, so clearing and refilling it here changes what the
     * adapter shows.
     */
    private final List<CustomerEntity> customerList = new ArrayList<>();
    private CustomerAdapter adapter;
    private AppDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no email comes back, onCreate stops before inflating the layout, so no views,
        // adapter or observer exist.
        String userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(R.layout.activity_customer_list);

        // The application context is used so the database reference does not hold on to this
        // activity.
        db = AppDatabase.getDatabase(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbarCustomers);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView rv = findViewById(R.id.recyclerViewCustomers);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerAdapter(customerList, new CustomerAdapter.OnCustomerClickListener() {
            @Override public void onEditClick(CustomerEntity customer) { showEditCustomerDialog(customer); }
            @Override public void onDeleteClick(CustomerEntity customer) { showDeleteConfirmationDialog(customer); }
        });
        rv.setAdapter(adapter);

        TextView tvEmpty = findViewById(R.id.tvEmptyCustomers);
        // Observation is tied to this activity's lifecycle. A null list is treated as empty, and
        // the whole list is replaced, hence the full notifyDataSetChanged.
        db.customerDao().getCustomersByUser(userEmail).observe(this, list -> {
            customerList.clear();
            if (list != null) customerList.addAll(list);
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(customerList.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void showDeleteConfirmationDialog(CustomerEntity customer) {
        // The delete runs on the db executor, and only the toast goes back to the main thread. The
        // list updates through the observer, not here.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Eliminar Cliente")
                .setMessage("¿Estás seguro de que deseas eliminar a " + customer.name + "? Sus notas de venta anteriores se conservan.")
                .setPositiveButton("Eliminar", (d, w) -> AppExecutors.db(() -> {
                    db.customerDao().deleteCustomer(customer);
                    AppExecutors.main(() ->
                            Toast.makeText(CustomerListActivity.this, "Cliente eliminado", Toast.LENGTH_SHORT).show());
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // --- MODIFICAR DATOS ---
    private void showEditCustomerDialog(CustomerEntity customer) {
        // Inflated with no parent because the dialog becomes its container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_customer, null);

        TextInputEditText etName = dialogView.findViewById(R.id.etEditClientName);
        TextInputEditText etDoc = dialogView.findViewById(R.id.etEditClientDoc);
        TextInputEditText etEmail = dialogView.findViewById(R.id.etEditClientEmail);
        TextInputEditText etPhone = dialogView.findViewById(R.id.etEditClientPhone);
        TextInputEditText etAddress = dialogView.findViewById(R.id.etEditClientAddress);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelEdit);
        MaterialButton btnSave = dialogView.findViewById(R.id.btnSaveEdit);

        // Nullable fields are shown as empty text, and empty text is turned back into null when
        // saving.
        etName.setText(customer.name);
        etDoc.setText(customer.document);
        etEmail.setText(nullToEmpty(customer.email));
        etPhone.setText(nullToEmpty(customer.phone));
        etAddress.setText(nullToEmpty(customer.address));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();
        // The window can be null. The transparent background lets the layout's own shape show, and
        // resize keeps the fields above the keyboard.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            // Checks run in order: name, document, then email. The first failure puts an error on
            // its field and stops without saving.
            String newName = textOf(etName);
            if (newName.isEmpty()) { etName.setError("El nombre es obligatorio"); return; }

            // detect treats an empty entry as consumer final, which is then rejected. As a result,
            // this dialog only saves a cédula, RUC or passport.
            DocumentValidator.Result docResult = DocumentValidator.detect(textOf(etDoc));
            if (!docResult.valid) { etDoc.setError(docResult.error); return; }
            if (DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(docResult.type)) {
                etDoc.setError("Ingresa una cédula, RUC o pasaporte");
                return;
            }

            // Email is optional. An empty value passes, and only non-empty text must match the
            // platform email pattern.
            String newEmail = textOf(etEmail);
            if (!newEmail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
                etEmail.setError("Correo no válido");
                return;
            }

            // A fresh entity keeps the original id and owner, so the update hits the same row, and
            // the shared list object stays untouched until the observer replaces it. The document
            // saved is the normalized form returned by detect.
            CustomerEntity updated = new CustomerEntity();
            updated.id = customer.id;
            updated.userEmail = customer.userEmail;
            updated.idType = docResult.type;
            updated.document = docResult.document;
            updated.name = newName;
            updated.email = newEmail.isEmpty() ? null : newEmail;
            updated.phone = textOf(etPhone).isEmpty() ? null : textOf(etPhone);
            updated.address = textOf(etAddress).isEmpty() ? null : textOf(etAddress);

            // Save stays disabled while the background write runs, which blocks double submits. It
            // is re-enabled only on a constraint failure, because success closes the dialog.
            btnSave.setEnabled(false);
            AppExecutors.db(() -> {
                try {
                    db.customerDao().updateCustomer(updated);
                    AppExecutors.main(() -> {
                        Toast.makeText(this, "Cliente actualizado con éxito", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    });
                } catch (SQLiteConstraintException e) {
                    AppExecutors.main(() -> {
                        btnSave.setEnabled(true);
                        etDoc.setError("Ya existe otro cliente con ese documento");
                    });
                }
            });
        });

        dialog.show();
    }

    /**
     * Null-safe read of the field's text, trimmed, so whitespace-only input counts as empty.
     */
    private static String textOf(TextInputEditText et) {
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    // --- ADAPTADOR ---
    private static class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder> {
        interface OnCustomerClickListener {
            void onEditClick(CustomerEntity customer);
            void onDeleteClick(CustomerEntity customer);
        }

        // Pares {fondo, tinta} de la paleta pastel para el avatar de inicial.
        private static final int[][] AVATAR_COLORS = {
                {R.color.pastel_blue, R.color.pastel_blue_ink},
                {R.color.pastel_peach, R.color.pastel_peach_ink},
                {R.color.pastel_mint, R.color.pastel_mint_ink},
                {R.color.pastel_lavender, R.color.pastel_lavender_ink},
                {R.color.pastel_sky, R.color.pastel_sky_ink},
                {R.color.pastel_rose, R.color.pastel_rose_ink}
        };

        /**
         * The activity's list, not a copy.
         */
        private final List<CustomerEntity> items;
        private final OnCustomerClickListener listener;

        CustomerAdapter(List<CustomerEntity> items, OnCustomerClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull @Override
        public CustomerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer, parent, false);
            return new CustomerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomerViewHolder h, int position) {
            CustomerEntity c = items.get(position);
            h.tvName.setText(c.name);

            // The initial is the first character of the trimmed name, uppercased, and a blank name
            // shows "?".
            String trimmed = c.name.trim();
            String initial = trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase();
            h.tvInitial.setText(initial);
            // The color is chosen by id, not position, so a customer keeps its color as the list
            // changes. For example, id 14 gives 14 % 6 = 2, the mint pair.
            int[] colors = AVATAR_COLORS[(int) (Math.abs(c.id) % AVATAR_COLORS.length)];
            Context ctx = h.itemView.getContext();
            ViewCompat.setBackgroundTintList(h.tvInitial,
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, colors[0])));
            h.tvInitial.setTextColor(ContextCompat.getColor(ctx, colors[1]));

            // typeLabel shows any unrecognized type as consumer final.
            h.tvDoc.setText(DocumentValidator.typeLabel(c.idType) + ": " + c.document);
            h.tvPhone.setText("Telf: " + (c.phone != null ? c.phone : "—"));
            h.tvEmail.setText(c.email != null ? c.email : "Sin correo");

            // Click handlers are set again on every bind because recycled holders would otherwise
            // act on the previous customer.
            h.btnEdit.setOnClickListener(v -> listener.onEditClick(c));
            h.btnDelete.setOnClickListener(v -> listener.onDeleteClick(c));
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Looks up the row's views once so each bind only sets text, colors and listeners.
         */
        static class CustomerViewHolder extends RecyclerView.ViewHolder {
            TextView tvInitial;
            TextView tvName;
            TextView tvDoc;
            TextView tvPhone;
            TextView tvEmail;
            ImageButton btnEdit;
            ImageButton btnDelete;

            CustomerViewHolder(@NonNull View v) {
                super(v);
                tvInitial = v.findViewById(R.id.tvCustomerInitial);
                tvName = v.findViewById(R.id.tvCustomerName);
                tvDoc = v.findViewById(R.id.tvCustomerDoc);
                tvPhone = v.findViewById(R.id.tvCustomerPhone);
                tvEmail = v.findViewById(R.id.tvCustomerEmail);
                btnEdit = v.findViewById(R.id.btnEditCustomer);
                btnDelete = v.findViewById(R.id.btnDeleteCustomer);
            }
        }
    }
}
