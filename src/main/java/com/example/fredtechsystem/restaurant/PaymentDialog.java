/*
 * Builds and shows a checkout dialog that gathers the payment method, the cash received and the
 * customer's data, validates them on screen, and passes typed inputs to a Listener. Edits to the
 * method or cash field recompute the change shown. A complete document triggers a background
 * customer lookup that fills empty fields on the main thread. The confirm handler validates, locks
 * the button through the shared busy flag and waits for the Done callback, which either closes the
 * dialog or unlocks the button.
 */
package com.example.fredtechsystem.restaurant;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentPicker;
import com.example.fredtechsystem.PriceForm;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CustomerEntity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Pago + datos del cliente, juntos.
 *
 * Un solo campo de identificación que decide solo el
 * {@link DocumentValidator}, y autocompleta buscando por dueño.
 */
public final class PaymentDialog {

    /** Confirma la venta con datos ya validados. */
    public interface Listener {
        /**
         * Receives inputs that already passed every check in show; the implementation must
         * eventually call done.finish, otherwise busy stays true and the button stays disabled
         * showing "Guardando…".
         */
        void onConfirm(SaleService.CustomerInput customer,
                       SaleService.PaymentInput payment, Done done);
    }

    /** Cierre del intento: true si ya quedó todo, false si faltó algo. */
    public interface Done {
        /**
         * With confirmed true the dialog is dismissed; with false the button is re-enabled and a
         * non-null error appears as a long Toast. It touches views, so it has to run on the main
         * thread.
         */
        void finish(boolean confirmed, String error);
    }

    private PaymentDialog() { }

    public static void show(@NonNull Activity activity, @NonNull String userEmail,
                            @Nullable String subtitle, long totalCents,
                            @NonNull Listener listener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_client_invoice, null);

        TextView tvTotal = view.findViewById(R.id.tvCheckoutTotal);
        MaterialAutoCompleteTextView actvMetodo = view.findViewById(R.id.actvPaymentMethod);
        TextInputLayout tilEfectivo = view.findViewById(R.id.tilCashReceived);
        TextInputEditText etEfectivo = view.findViewById(R.id.etCashReceived);
        TextView tvCambio = view.findViewById(R.id.tvChange);
        TextInputEditText etName = view.findViewById(R.id.etClientName);
        TextInputEditText etDoc = view.findViewById(R.id.etClientDocument);
        TextInputEditText etEmail = view.findViewById(R.id.etClientEmail);
        TextInputEditText etPhone = view.findViewById(R.id.etClientPhone);
        TextInputEditText etAddress = view.findViewById(R.id.etClientAddress);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancelDialog);
        MaterialButton btnConfirm = view.findViewById(R.id.btnGeneratePdfDialog);

        // With a null subtitle the line shows only the total, with no separator in front.
        tvTotal.setText((subtitle != null ? subtitle + " · " : "")
                + "Total: " + Money.format(totalCents));
        btnConfirm.setText("Cobrar " + Money.format(totalCents));

        // ── Método de pago + cambio ──────────────────────────────
        PaymentPicker.setup(actvMetodo);
        // Change is received minus total: with totalCents 1250 and "20" typed, 2000 − 1250 = 750
        // is shown as change; with "10", −250 gives "Faltan" with 250 in the danger color. Empty
        // or rejected text hides the line, so parseToCents only sees text that PriceForm accepts.
        Runnable recalcCambio = () -> {
            // "01" es el código de efectivo
            boolean cash = "01".equals(PaymentPicker.codeFrom(actvMetodo));
            tilEfectivo.setVisibility(cash ? View.VISIBLE : View.GONE);
            String raw = text(etEfectivo);
            if (!cash || raw.isEmpty() || PriceForm.priceError(raw) != null) {
                tvCambio.setVisibility(View.GONE);
                return;
            }
            long change = Money.parseToCents(raw) - totalCents;
            tvCambio.setVisibility(View.VISIBLE);
            if (change >= 0) {
                tvCambio.setText("Cambio: " + Money.format(change));
                tvCambio.setTextColor(activity.getColor(R.color.pastel_mint_ink));
            } else {
                tvCambio.setText("Faltan " + Money.format(-change));
                tvCambio.setTextColor(activity.getColor(R.color.state_danger));
            }
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { recalcCambio.run(); }
        };
        etEfectivo.addTextChangedListener(watcher);
        // The same watcher sits on the method field, so switching away from cash hides the cash
        // field and the change line at once.
        actvMetodo.addTextChangedListener(watcher);
        // Runs once up front so visibility matches the method PaymentPicker selected before any
        // typing.
        recalcCambio.run();

        // ── Autocompletado por documento ─────────────────────────
        final String[] lastLookup = {""};
        etDoc.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int start, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                String doc = DocumentValidator.normalize(s != null ? s.toString() : "");
                // Solo se busca con 10 o 13 caracteres.
                if (doc.length() != 10 && doc.length() != 13) return;
                // Deleting a digit and retyping it passes through a 9-character state that returns
                // early, so the rebuilt document equals lastLookup and is not queried again.
                if (doc.equals(lastLookup[0])) return;
                lastLookup[0] = doc;
                lookup(activity, userEmail, doc, etName, etEmail, etPhone, etAddress);
            }
        });

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setView(view)
                .create();
        // The window is only touched when present; the transparent background lets the layout's
        // own shape show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // el botón de confirmar debe verse con el teclado abierto
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Un toque guarda una sola venta; el toque que lo repite
        // no crea un cobro distinto.
        final boolean[] busy = {false};
        btnConfirm.setOnClickListener(v -> {
            // busy only turns true after every check below passes, so a tap that fails validation
            // leaves the button usable.
            if (busy[0]) return;

            // ── Texto → datos tipados, validados aquí ────────────
            SaleService.PaymentInput payment = new SaleService.PaymentInput();
            payment.method = PaymentPicker.codeFrom(actvMetodo);
            // Cash received is optional: an empty field skips both checks and leaves receivedCents
            // untouched, while a typed amount below the total blocks the sale.
            if ("01".equals(payment.method)) {
                String raw = text(etEfectivo);
                if (!raw.isEmpty()) {
                    String err = PriceForm.priceError(raw);
                    if (err != null) { etEfectivo.setError(err); return; }
                    payment.receivedCents = Money.parseToCents(raw);
                    if (payment.receivedCents < totalCents) {
                        etEfectivo.setError("Es menor que el total");
                        return;
                    }
                }
            }

            // DocumentValidator decides the identification type from the text itself; an invalid
            // result shows its own message on the field.
            DocumentValidator.Result doc = DocumentValidator.detect(text(etDoc));
            if (!doc.valid) { etDoc.setError(doc.error); return; }

            String name = text(etName);
            // "07" es el tipo de consumidor final
            boolean finalConsumer = "07".equals(doc.type);
            if (name.isEmpty()) {
                // Consumidor final puede ir sin nombre;
                // cualquier otra identificación, no.
                if (!finalConsumer) { etName.setError("El nombre es obligatorio"); return; }
                // This default is reached only for type "07", because any other type returned with
                // an error just above.
                name = "CONSUMIDOR FINAL";
            }
            String email = text(etEmail);
            // Email is optional and checked against Android's EMAIL_ADDRESS pattern only when
            // something was typed.
            if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.setError("Correo no válido");
                return;
            }

            SaleService.CustomerInput customer = new SaleService.CustomerInput();
            customer.idType = doc.type;
            customer.document = doc.document;
            customer.name = name;
            customer.email = email;
            // Phone and address go through trimmed but unvalidated.
            customer.phone = text(etPhone);
            customer.address = text(etAddress);

            // The flag and the disabled button are set before calling the listener, so a second
            // tap while the sale is saving returns at the busy check.
            busy[0] = true;
            btnConfirm.setEnabled(false);
            btnConfirm.setText("Guardando…");
            listener.onConfirm(customer, payment, (confirmed, err) -> {
                busy[0] = false;
                // busy is cleared on both outcomes; on success the dialog closes and the button is
                // not restored.
                if (confirmed) { dialog.dismiss(); return; }
                btnConfirm.setEnabled(true);
                btnConfirm.setText("Cobrar " + Money.format(totalCents));
                if (err != null) Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
            });
        });

        dialog.show();
    }

    /** Completa nombre, correo, teléfono y dirección con lo que ya
     *  se conoce del cliente. No pisa lo que se escribió, y deja
     *  avisado a quien lo está llenando. */
    private static void lookup(Activity activity, String userEmail, String doc,
                               TextInputEditText etName, TextInputEditText etEmail,
                               TextInputEditText etPhone, TextInputEditText etAddress) {
        // The query runs on the database executor, filtered by the user's email and the document,
        // and a missing customer ends silently with no message.
        AppExecutors.db(() -> {
            AppDatabase db = AppDatabase.getDatabase(activity.getApplicationContext());
            CustomerEntity found = db.customerDao().getCustomerByDocument(userEmail, doc);
            if (found == null) return;
            AppExecutors.main(() -> {
                // The activity may have finished while the query ran; writing to its views or
                // showing a Toast then is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                fill(etName, found.name);
                fill(etEmail, found.email);
                fill(etPhone, found.phone);
                fill(etAddress, found.address);
                // The Toast appears whenever a customer was found, even if every field already had
                // text and nothing changed.
                Toast.makeText(activity, "Cliente encontrado",
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Solo rellena campos vacíos: no pisa un nombre que ya se escribió. */
    private static void fill(TextInputEditText field, @Nullable String value) {
        // Blank stored values never overwrite anything.
        if (value == null || value.trim().isEmpty()) return;
        // The check uses trimmed text, so a field holding only spaces counts as empty and gets
        // replaced.
        if (text(field).isEmpty()) field.setText(value);
    }

    @NonNull
    private static String text(@NonNull TextInputEditText field) {
        // Every read in this class goes through here, so all checks and the values sent to the
        // listener are trimmed, and a null Editable reads as "".
        return field.getText() != null ? field.getText().toString().trim() : "";
    }
}
