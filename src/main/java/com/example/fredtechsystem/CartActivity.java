/*
 * Runs the sales cart screen. It lists the cart lines, lets the user change quantities, remove
 * lines, add products by barcode and set line or whole-cart discounts, and it keeps a tax
 * breakdown and total in step with the cart. Each change goes through CartManager and then through
 * refreshCart, which redraws the rows and recomputes the totals. Checkout collects payment and
 * customer data in a dialog and records the sale on a database thread through SaleService. The
 * saleInProgress flag blocks a second sale until the first one succeeds or fails. After saving,
 * the screen shares a PDF, and electronic invoices are sent through SriQueue first.
 */
package com.example.fredtechsystem;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.CustomerEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.facturasPDF.PdfInvoiceGenerator;
import com.example.fredtechsystem.sri.SriQueue;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Carrito de venta: líneas, descuentos y cobro con comprobante al cliente.
 */
public class CartActivity extends AppCompatActivity {

    /**
     * Renders the list returned by CartManager.getCartItems(). It is null when onCreate returned
     * early, which is why onResume checks it.
     */
    private CartAdapter cartAdapter;
    private TextView tvTotal;
    private TextView tvBreakdown;
    private TextView tvEmpty;
    /**
     * The signed-in account's email. Every product and customer lookup and every sale on this
     * screen is scoped to it.
     */
    private String userEmail;
    // Evita que un doble toque en "Cobrar" registre la misma venta dos veces.
    private boolean saleInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Session.requireEmail yields null when there is no usable session. In that case onCreate
        // stops before setContentView, so no views or adapter are created.
        userEmail = Session.requireEmail(this);
        if (userEmail == null) return;

        setContentView(R.layout.activity_cart);
        Toolbar toolbar = findViewById(R.id.toolbarCart);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerViewCart);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tvTotal = findViewById(R.id.tvCartTotal);
        tvBreakdown = findViewById(R.id.tvCartBreakdown);
        tvEmpty = findViewById(R.id.tvEmptyCart);

        MaterialButton btnClear = findViewById(R.id.btnClearCart);
        MaterialButton btnShare = findViewById(R.id.btnShareInvoice);
        MaterialButton btnDiscount = findViewById(R.id.btnGlobalDiscount);

        // The listener only forwards row actions to the activity. All cart edits and confirmations
        // stay in this class rather than in the adapter.
        cartAdapter = new CartAdapter(CartManager.getCartItems(), new CartAdapter.Listener() {
            @Override public void onChangeQuantity(CartManager.CartItem item, int newQuantity) {
                changeQuantity(item, newQuantity);
            }
            @Override public void onRemove(CartManager.CartItem item) {
                confirmRemoveItem(item);
            }
            @Override public void onDiscount(CartManager.CartItem item) {
                showDiscountDialog(item);
            }
        });
        recyclerView.setAdapter(cartAdapter);
        // Draws the breakdown, total and empty-state label once before the user acts, so a cart
        // that already has items opens with correct totals.
        updateTotals();

        btnClear.setOnClickListener(v -> {
            // Clearing an empty cart would only open a pointless confirmation, so the tap is
            // ignored.
            if (CartManager.isEmpty()) return;
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Vaciar carrito")
                    .setMessage("¿Quitar todos los productos del carrito?")
                    .setPositiveButton("Vaciar", (d, w) -> {
                        CartManager.clearCart();
                        refreshCart();
                        Toast.makeText(this, "Carrito vaciado", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
        });

        MaterialButton btnScanToCart = findViewById(R.id.btnScanToCart);
        // The scanner hands each read code to addScannedToCart, which accumulates it into the
        // cart.
        btnScanToCart.setOnClickListener(v -> BarcodeScanner.scan(this, this::addScannedToCart));

        btnDiscount.setOnClickListener(v -> {
            if (CartManager.isEmpty()) return;
            showDiscountDialog(null); // null = se aplica a todo el carrito
        });

        // Checkout is refused with a message on an empty cart, so the checkout dialog and
        // SaleService never see an empty item list.
        btnShare.setOnClickListener(v -> {
            if (CartManager.isEmpty()) {
                Toast.makeText(this, "El carrito está vacío.", Toast.LENGTH_SHORT).show();
                return;
            }
            showCheckoutDialog();
        });
    }

    /**
     * The cart lives in CartManager and can change while this screen is hidden, so it is redrawn
     * each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cartAdapter != null) refreshCart();
    }

    /**
     * Single redraw step used after every cart change. It re-binds all rows, because quantity,
     * discount and removal changes can affect any position, and then recomputes the totals.
     */
    private void refreshCart() {
        cartAdapter.notifyDataSetChanged();
        updateTotals();
    }

    // ---- Carrito ----
    /** Escanear un código acumula el producto: la primera lectura lo agrega,
     *  las siguientes solo suman una unidad más. */
    private void addScannedToCart(String code) {
        // The product lookup runs on the database executor, and only the result is handled on the
        // main thread. The query is filtered by userEmail, so codes from other accounts never
        // match.
        AppExecutors.db(() -> {
            ProductEntity product = AppDatabase.getDatabase(getApplicationContext())
                    .productDao().getProductByCode(userEmail, code);
            AppExecutors.main(() -> {
                // The scan may finish after the user has left the screen. Touching views or
                // showing toasts then is skipped.
                if (isFinishing() || isDestroyed()) return;
                if (product == null) {
                    Toast.makeText(this, "No hay ningún producto con el código " + code,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Adds one unit per scan. Only ADDED changes the cart view, so only that case
                // refreshes it. A full stock or a sold-out product just gives a message.
                switch (CartManager.addProduct(product, 1)) {
                    case ADDED:
                        Toast.makeText(this, "+1 " + product.name, Toast.LENGTH_SHORT).show();
                        refreshCart();
                        break;
                    case OUT_OF_STOCK:
                        Toast.makeText(this, product.name + " está agotado", Toast.LENGTH_SHORT).show();
                        break;
                    case EXCEEDS_STOCK:
                        Toast.makeText(this, "Ya tienes todo el stock de " + product.name + " en el carrito",
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Any other result from addProduct is ignored silently.
                    default:
                        break;
                }
            });
        });
    }

    /**
     * Handles the row's minus and plus buttons. The new quantity is the current one minus or plus
     * one.
     */
    private void changeQuantity(CartManager.CartItem item, int newQuantity) {
        // Going from 1 down to 0 does not drop the line directly. It asks for confirmation like
        // the remove button does.
        if (newQuantity <= 0) {
            confirmRemoveItem(item);
            return;
        }
        // When the stock check fails, the message shows the item's known stock and the method
        // returns without a refresh.
        if (CartManager.setQuantity(item.productId, newQuantity) == CartManager.AddResult.EXCEEDS_STOCK) {
            Toast.makeText(this, "Solo hay " + item.stockAvailable + " en stock.", Toast.LENGTH_SHORT).show();
            return;
        }
        refreshCart();
    }

    /**
     * Removal happens only from the dialog's positive button. Cancelling leaves the cart
     * untouched.
     */
    private void confirmRemoveItem(CartManager.CartItem item) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Quitar producto")
                .setMessage("¿Quitar \"" + item.productName + "\" del carrito?")
                .setPositiveButton("Quitar", (d, w) -> {
                    CartManager.removeProduct(item.productId);
                    refreshCart();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Builds the multi-line breakdown from CartManager.calculateTotals(). All subtotals by rate
     * are listed first, then all IVA amounts by rate, in the maps' iteration order.
     */
    private void updateTotals() {
        CartManager.Totals totals = CartManager.calculateTotals();

        // Una línea de subtotal e IVA por cada tarifa presente.
        StringBuilder breakdown = new StringBuilder();
        for (Map.Entry<Integer, Long> e : totals.baseByRate.entrySet()) {
            breakdown.append("Subtotal ").append(e.getKey()).append("%: ")
                    .append(Money.format(e.getValue())).append('\n');
        }
        for (Map.Entry<Integer, Long> e : totals.ivaByRate.entrySet()) {
            breakdown.append("IVA ").append(e.getKey()).append("%: ")
                    .append(Money.format(e.getValue())).append('\n');
        }
        // The saving line appears only when some discount actually lowers the total.
        if (totals.savingCents > 0) {
            breakdown.append("Ahorro del cliente: −").append(Money.format(totals.savingCents)).append('\n');
        }
        // When both rate maps are empty and there is no saving, a zeroed placeholder keeps the
        // panel from being blank.
        if (breakdown.length() == 0) {
            breakdown.append("Subtotal: $0.00\nIVA: $0.00");
        }
        // trim drops the trailing newline left by the last appended line.
        tvBreakdown.setText(breakdown.toString().trim());

        tvTotal.setText(Money.format(totals.totalCents));
        tvEmpty.setVisibility(CartManager.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ---- Descuentos (siempre sobre el TOTAL de la línea, nunca el precio unitario) ----
    private static String text(TextInputEditText et) {
        // Null-safe, trimmed read of an input field. An empty field gives "", which the callers
        // treat as "nothing entered".
        return et.getText() != null ? et.getText().toString().trim() : "";
    }

    /**
     * Entry point for both discount buttons, where a null item means the whole cart. Staff without
     * discount rights must get owner authorization first, and the same dialog then opens from the
     * callback.
     */
    private void showDiscountDialog(@Nullable CartManager.CartItem item) {
        // Sin permiso para descontar, se pide la autorización del dueño.
        if (!StaffSession.canDiscount()) {
            Access.ownerOnly(this, "Para aplicar un descuento.",
                    authorizer -> openDiscountDialog(item));
            return;
        }
        openDiscountDialog(item);
    }

    /**
     * Builds and shows the discount dialog. Whole-cart discounts are always percentages, while
     * line discounts can be a percentage or a fixed amount taken off the line total.
     */
    private void openDiscountDialog(@Nullable CartManager.CartItem item) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_discount, null);
        TextView tvDiscountTitle = v.findViewById(R.id.tvDiscountTitle);
        TextView tvDiscountSubtitle = v.findViewById(R.id.tvDiscountSubtitle);
        MaterialButtonToggleGroup tgDiscountType = v.findViewById(R.id.toggleDiscountType);
        TextInputLayout tilDiscountValue = v.findViewById(R.id.tilDiscountValue);
        TextInputEditText etDiscountValue = v.findViewById(R.id.etDiscountValue);
        TextView tvDiscountPreview = v.findViewById(R.id.tvDiscountPreview);
        MaterialButton btnDiscRemove = v.findViewById(R.id.btnDiscRemove);
        MaterialButton btnDiscApply = v.findViewById(R.id.btnDiscApply);

        // The global flag decides the wording, hides the type toggle and, when applying, switches
        // between setPercentForAll and setDiscount.
        boolean global = item == null;
        if (global) {
            tvDiscountTitle.setText("Descuento a toda la venta");
            tvDiscountSubtitle.setText("Se aplica el mismo porcentaje a cada producto");
            // A la venta completa el descuento va en %.
            tgDiscountType.setVisibility(View.GONE);
        } else {
            tvDiscountSubtitle.setText(item.quantity + " × " + item.productName);
            // Prefills an existing line discount so that reopening the dialog shows the current
            // type and value. A line with a value of 0 keeps the field empty.
            if (item.discountType == TaxCalculator.DISCOUNT_AMOUNT) {
                tgDiscountType.check(R.id.btnDiscAmount);
            }
            if (item.discountValue > 0) etDiscountValue.setText(Money.toPlain(item.discountValue));
        }

        // Recomputes the hint, the %/$ affixes and the live preview from the current type and
        // text. It runs on every toggle change and every edit, so the preview never lags the
        // input.
        Runnable updateUi = () -> {
            boolean percent = global || tgDiscountType.getCheckedButtonId() == R.id.btnDiscPercent;
            tilDiscountValue.setHint(percent ? "Porcentaje de descuento" : "Monto a rebajar del total");
            tilDiscountValue.setSuffixText(percent ? "%" : null);
            tilDiscountValue.setPrefixText(percent ? null : "$ ");
            tvDiscountPreview.setText(discountPreview(item, percent, text(etDiscountValue)));
        };

        // The toggle group also reports the button being unchecked. Reacting only to the newly
        // checked one avoids a second redraw per switch.
        tgDiscountType.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) updateUi.run();
        });
        etDiscountValue.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) { updateUi.run(); }
        });
        // First run, so the hint and preview match the prefilled state before the user types.
        updateUi.run();

        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setView(v).create();
        // The window can be null, so both window tweaks are guarded. Resize mode keeps the input
        // field and buttons visible above the keyboard.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Clears the discount and closes the dialog. A global removal sets 0 % on every line, and
        // a line removal resets both the discount type and the value to 0.
        btnDiscRemove.setOnClickListener(view -> {
            if (global) CartManager.setPercentForAll(0L);
            else CartManager.setDiscount(item.productId, 0, 0L);
            refreshCart();
            dialog.dismiss();
        });
        // Validation order: empty, then format, then the 100 % ceiling, then for a fixed amount
        // the line-total ceiling. The first failure sets the field error and keeps the dialog
        // open.
        btnDiscApply.setOnClickListener(view -> {
            boolean percent = global || tgDiscountType.getCheckedButtonId() == R.id.btnDiscPercent;
            String raw = text(etDiscountValue);
            if (raw.isEmpty()) {
                etDiscountValue.setError("Escribe el descuento");
                return;
            }
            String err = PriceForm.priceError(raw);
            if (err != null) {
                etDiscountValue.setError(err);
                return;
            }
            // Percentages go through the same hundredths scale as money, so 100 % is 10000. For
            // example, "12.5" becomes 1250 and means 12.50 %.
            long value = Money.parseToCents(raw);
            if (percent && value > 10000) {
                etDiscountValue.setError("Máximo 100 %");
                return;
            }
            if (global) {
                CartManager.setPercentForAll(value);
            } else {
                // The ceiling for a fixed amount is the line total before any discount, computed
                // without the discount arguments. A discount can therefore make the line free but
                // never negative.
                long lineTotal = TaxCalculator.line(item.unitPriceCents, item.priceIncludesIva,
                        item.ivaRate, item.quantity).totalCents;
                if (percent == false && value > lineTotal) {
                    etDiscountValue.setError("No puede ser mayor que " + Money.format(lineTotal));
                    return;
                }
                // Tipo 1 = porcentaje, 2 = monto fijo.
                CartManager.setDiscount(item.productId, percent ? 1 : 2, value);
            }
            // Only a successful apply or removal reaches the refresh and the dismiss.
            refreshCart();
            dialog.dismiss();
        });
        dialog.show();
    }

    /** Antes / descuento / cliente paga, en vivo mientras se escribe. */
    private String discountPreview(@Nullable CartManager.CartItem item, boolean percent, String raw) {
        // Returns a readable message for each invalid input instead of a figure. The preview never
        // throws while the user is mid-typing.
        if (raw.isEmpty()) return "Escribe el descuento para ver cómo queda";
        if (PriceForm.priceError(raw) != null) return "Valor no válido (máximo 2 decimales)";
        // Applies the same limits as the apply button, so the preview and the apply step agree on
        // what is valid.
        long value = Money.parseToCents(raw);
        if (percent && value > 10000) return "El porcentaje no puede pasar de 100 %";

        long before = 0;
        long after = 0;
        // A global preview prices every cart line with the typed percentage, and a line preview
        // prices just that line. Existing discounts are replaced in the calculation, not stacked.
        List<CartManager.CartItem> lines = item == null
                ? CartManager.getCartItems()
                : Collections.singletonList(item);
        for (CartManager.CartItem l : lines) {
            TaxCalculator.Line t = TaxCalculator.line(l.unitPriceCents, l.priceIncludesIva,
                    l.ivaRate, l.quantity, percent ? 1 : 2, value);
            // The lines are summed before and after the discount, so the discount shown is their
            // difference. For example, a before of 20.00 and an after of 18.00 shows −2.00.
            before += t.totalBeforeDiscountCents;
            after += t.totalCents;
        }
        return "Antes: " + Money.format(before)
                + "\nDescuento: −" + Money.format(before - after)
                + "\nCliente paga: " + Money.format(after);
    }

    // ---- Checkout (comprobante al cliente) ----
    private void showCheckoutDialog() {
        // Builds the checkout dialog. It combines the payment method with cash and change, the
        // customer fields with lookup by document, and validation before processSale.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_client_invoice, null);
        TextView tvCheckoutTotal = v.findViewById(R.id.tvCheckoutTotal);
        MaterialAutoCompleteTextView actvPaymentMethod = v.findViewById(R.id.actvPaymentMethod);
        TextInputLayout tilCashReceived = v.findViewById(R.id.tilCashReceived);
        TextInputEditText etCashReceived = v.findViewById(R.id.etCashReceived);
        TextView tvChange = v.findViewById(R.id.tvChange);
        TextInputEditText etName = v.findViewById(R.id.etClientName);
        TextInputEditText etDoc = v.findViewById(R.id.etClientDocument);
        TextInputEditText etEmail = v.findViewById(R.id.etClientEmail);
        TextInputEditText etPhone = v.findViewById(R.id.etClientPhone);
        TextInputEditText etAddress = v.findViewById(R.id.etClientAddress);
        MaterialButton btnCancel = v.findViewById(R.id.btnCancelDialog);
        MaterialButton btnGenerate = v.findViewById(R.id.btnGeneratePdfDialog);

        // The total is read once when the dialog opens. The cart cannot change while the dialog is
        // up, so both the change display and the cash check compare against this value.
        long total = CartManager.calculateTotals().totalCents;
        tvCheckoutTotal.setText("Total: " + Money.format(total));

        // Efectivo → se anota el valor recibido y se muestra el cambio.
        PaymentPicker.setup(actvPaymentMethod);
        Runnable updateCashPanel = () -> {
            // Payment code "01" is the one that shows the cash field. Any other method hides it
            // and hides the change line.
            boolean isCash = "01".equals(PaymentPicker.codeFrom(actvPaymentMethod));
            tilCashReceived.setVisibility(isCash ? View.VISIBLE : View.GONE);
            String raw = text(etCashReceived);
            // The change line stays hidden until a well-formed amount is entered, so partial input
            // like "12.345" shows nothing rather than a wrong figure.
            if (!isCash || raw.isEmpty() || PriceForm.priceError(raw) != null) {
                tvChange.setVisibility(View.GONE);
                return;
            }
            // For example, a total of 12.50 and a received amount of "20" gives 2000 − 1250 = 750
            // cents, shown as change. A received amount of "10" gives −250, shown as 2.50 still
            // missing.
            long change = Money.parseToCents(raw) - total;
            tvChange.setVisibility(View.VISIBLE);
            if (change >= 0) {
                tvChange.setText("Cambio: " + Money.format(change));
                tvChange.setTextColor(getColor(R.color.pastel_mint_ink));
            } else {
                tvChange.setText("Faltan " + Money.format(-change));
                tvChange.setTextColor(getColor(R.color.state_danger));
            }
        };
        etCashReceived.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) { updateCashPanel.run(); }
        });
        actvPaymentMethod.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) { updateCashPanel.run(); }
        });
        // Sets the panel for the payment method PaymentPicker preselected, before any typing.
        updateCashPanel.run();

        // Same window setup as the discount dialog: transparent background and resize for the
        // keyboard.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setView(v).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Al completar una cédula o RUC, autocompleta el cliente si ya existe.
        final String[] lastLookedUp = {""};
        // Looks up a stored customer once the normalized document reaches 10 or 13 characters.
        // lastLookedUp holds the last number queried, so edits that leave the same number do not
        // re-query it.
        etDoc.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) {
                String raw = e != null ? e.toString() : "";
                String docNumber = DocumentValidator.normalize(raw);
                if (docNumber.length() == 10 || docNumber.length() == 13) {
                    if (docNumber.equals(lastLookedUp[0])) return;
                    lastLookedUp[0] = docNumber;
                    lookupCustomer(docNumber, etName, etEmail, etPhone, etAddress);
                }
            }
        });

        btnCancel.setOnClickListener(view -> dialog.dismiss());
        // Validation runs top to bottom and stops at the first bad field. The saleInProgress check
        // ignores taps while an earlier sale is still being saved.
        btnGenerate.setOnClickListener(view -> {
            // Evita un segundo toque mientras se registra la primera venta
            if (saleInProgress) return;

            // Efectivo: el valor recibido, si se anotó, no puede ser menor al total.
            SaleService.PaymentInput payment = new SaleService.PaymentInput();
            payment.method = PaymentPicker.codeFrom(actvPaymentMethod);
            // A received cash amount is optional. When it is given, it must be well formed and at
            // least the total, and it is passed on as receivedCents.
            if ("01".equals(payment.method) && !text(etCashReceived).isEmpty()) {
                String raw = text(etCashReceived);
                String err = PriceForm.priceError(raw);
                if (err != null) { etCashReceived.setError(err); return; }
                payment.receivedCents = Money.parseToCents(raw);
                if (payment.receivedCents < total) {
                    etCashReceived.setError("Es menor que el total");
                    return;
                }
            }

            // DocumentValidator decides both validity and the id type. The type is stored on the
            // customer as given.
            DocumentValidator.Result doc = DocumentValidator.detect(text(etDoc));
            if (!doc.valid) {
                etDoc.setError(doc.error);
                return;
            }
            String name = text(etName);
            // Only document type "07" may leave the name empty, and then the fixed generic name is
            // used. Every other type requires a name.
            boolean finalConsumer = "07".equals(doc.type);
            if (name.isEmpty()) {
                if (!finalConsumer) { etName.setError("El nombre es obligatorio"); return; }
                name = "CONSUMIDOR FINAL";
            }
            String email = text(etEmail);
            // The email is optional, but a non-empty value must match the platform's email
            // pattern.
            if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.setError("Correo no válido");
                return;
            }

            SaleService.CustomerInput customer = new SaleService.CustomerInput();
            customer.idType = doc.type;
            customer.document = doc.document;
            customer.name = name;
            customer.email = email;
            customer.phone = text(etPhone);
            customer.address = text(etAddress);

            // The dialog and button are passed along so that processSale can close the dialog on
            // success or re-enable the button on failure.
            processSale(customer, payment, dialog, btnGenerate);
        });
        dialog.show();
    }

    /**
     * Registra la venta y, si el comprobante es electrónico, la envía al SRI.
     */
    private void processSale(SaleService.CustomerInput customer,
                             SaleService.PaymentInput payment,
                             AlertDialog dialog, MaterialButton btnGenerate) {
        // The flag and the disabled button go up on the main thread before any background work
        // starts, so a fast second tap cannot start another sale.
        saleInProgress = true;
        btnGenerate.setEnabled(false);
        btnGenerate.setText("Guardando...");

        // The items are copied here on the main thread, so the sale records the cart exactly as it
        // was at the tap.
        List<CartManager.CartItem> itemsSnapshot = CartManager.snapshot();
        // SaleService.performSale runs on the database executor. All results, successful or
        // failed, are posted back to the main thread before views are touched.
        AppExecutors.db(() -> {
            try {
                SaleService.SaleResult sale = SaleService.performSale(
                        getApplicationContext(), userEmail, customer, payment, itemsSnapshot);

                AppExecutors.main(() -> {
                    // The flag is reset and the cart cleared before the lifecycle check. This way
                    // the saved sale's items leave the cart even if the screen is already gone.
                    saleInProgress = false;
                    CartManager.clearCart();
                    if (isFinishing() || isDestroyed()) return;
                    refreshCart();
                    dialog.dismiss();

                    // The change part of the message is added only when the saved invoice records
                    // positive change.
                    String changeMsg = sale.invoice.changeCents > 0
                            ? ". Cambio: " + Money.format(sale.invoice.changeCents) : "";
                    if (!sale.invoice.isElectronic()) {
                        // Comprobante interno: se guarda y se comparte en PDF.
                        Toast.makeText(this,
                                "Venta N° " + sale.invoice.displayNumber() + " guardada" + changeMsg,
                                Toast.LENGTH_LONG).show();
                        PdfInvoiceGenerator.generateAndShareInvoice(this, sale.invoice, sale.items);
                    } else {
                        // Factura electrónica: se envía al SRI y luego se comparte el PDF.
                        Toast.makeText(this,
                                "Factura " + sale.invoice.displayNumber() + " guardada" + changeMsg
                                + ". Enviando al SRI…",
                                Toast.LENGTH_LONG).show();
                        // The PDF is shared only after SriQueue reports back. The shared document
                        // therefore carries the status the send produced.
                        SriQueue.sendNow(this, sale.invoice.id, enviada -> {
                            if (isFinishing() || isDestroyed()) return;
                            // A null callback value falls back to the invoice as saved, and its
                            // status and message are shown instead.
                            InvoiceEntity result = enviada != null ? enviada : sale.invoice;
                            String msg;
                            // Estado SRI: 3 = autorizada, 2 = recibida, 1 = pendiente.
                            if (result.sriStatus == InvoiceEntity.SRI_AUTHORIZED) {
                                msg = "✅ Autorizada por el SRI";
                            } else if (result.sriStatus == InvoiceEntity.SRI_RECEIVED) {
                                msg = "Recibida por el SRI, falta la autorización";
                            } else if (result.sriStatus == InvoiceEntity.SRI_PENDING) {
                                msg = "Pendiente: " + result.sriMessage;
                            } else {
                                msg = "⚠ " + result.sriMessage;
                            }
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            // The PDF is shared whatever the SRI outcome, including the warning
                            // case.
                            PdfInvoiceGenerator.generateAndShareInvoice(this, result, sale.items);
                        });
                    }
                });
            } catch (SaleService.SaleException e) {
                // SaleException messages are shown to the user as they are. Any other runtime
                // failure gets a generic retry message instead.
                AppExecutors.main(() -> onSaleFailed(e.getMessage(), btnGenerate));
            } catch (RuntimeException e) {
                AppExecutors.main(() -> onSaleFailed(
                        "No se pudo guardar la venta. Intenta de nuevo.", btnGenerate));
            }
        });
    }

    /**
     * Undoes processSale's busy state so the user can try again. The flag is cleared even if the
     * screen is closing, and the button and toast only when the views are still alive.
     */
    private void onSaleFailed(String message, MaterialButton btnGenerate) {
        saleInProgress = false;
        if (isFinishing() || isDestroyed()) return;
        btnGenerate.setEnabled(true);
        btnGenerate.setText("Cobrar");
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up a stored customer for this account by document number on the database thread. When
     * none is found, nothing is posted and the fields stay as they are.
     */
    private void lookupCustomer(String doc,
                                TextInputEditText etName, TextInputEditText etEmail,
                                TextInputEditText etPhone, TextInputEditText etAddress) {
        AppExecutors.db(() -> {
            CustomerEntity existing = AppDatabase.getDatabase(getApplicationContext())
                    .customerDao().getCustomerByDocument(userEmail, doc);
            if (existing == null) return;
            AppExecutors.main(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Each field is filled only if it is still empty, so text the user already typed
                // wins over stored data.
                fillIfEmpty(etName, existing.name);
                fillIfEmpty(etEmail, existing.email);
                fillIfEmpty(etPhone, existing.phone);
                fillIfEmpty(etAddress, existing.address);
                Toast.makeText(this, "Cliente encontrado", Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Rellena el campo solo si trae dato y el usuario aún no escribió uno. */
    private static void fillIfEmpty(TextInputEditText field, @Nullable String value) {
        // Blank or whitespace-only stored values never overwrite anything, and neither does a
        // field that already has text.
        if (value != null && !value.trim().isEmpty() && text(field).isEmpty()) {
            field.setText(value);
        }
    }

    // ========== Adaptador de líneas ==========
    private static class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

        /**
         * The callbacks for a row's buttons. The adapter never changes the cart itself.
         */
        interface Listener {
            void onChangeQuantity(CartManager.CartItem item, int newQuantity);
            void onRemove(CartManager.CartItem item);
            void onDiscount(CartManager.CartItem item);
        }

        /**
         * The list handed in by the activity. Row positions index into it both when binding and
         * when a click happens.
         */
        private final List<CartManager.CartItem> items;
        private final Listener listener;

        CartAdapter(List<CartManager.CartItem> items, Listener listener) {
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
            return new CartViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
            // Each row shows the final unit price including IVA, the line's IVA, the line total
            // and, when there is a discount, the old total struck through.
            CartManager.CartItem item = items.get(position);
            TaxCalculator.Line line = item.line();

            holder.txtName.setText(item.productName);
            // Precio final que ve y que paga el cliente (con IVA incluido).
            String unitPrice = Money.format(TaxCalculator.finalUnitPriceCents(
                    item.unitPriceCents, item.priceIncludesIva, item.ivaRate));
            // A 0 % rate shows only the label, without an amount.
            String ivaDetail = item.ivaRate > 0
                    ? " · IVA " + item.ivaRate + "%: " + Money.format(line.ivaCents)
                    : " · IVA 0%";
            holder.txtDetails.setText(item.quantity + " × " + unitPrice + ivaDetail);
            holder.txtSubtotal.setText(Money.format(line.totalCents));
            holder.tvQty.setText(String.valueOf(item.quantity));
            ImageLoader.load(holder.ivPhoto, item.photoUri);

            // Si la línea tiene descuento: precio anterior tachado + ahorro.
            if (line.savingCents() > 0) {
                // The old total shown is the line total before the discount. The discount button
                // then shows the saving as a percentage or as an amount, depending on the discount
                // type.
                holder.txtOldTotal.setVisibility(View.VISIBLE);
                holder.txtOldTotal.setText(Money.format(line.totalBeforeDiscountCents));
                holder.txtOldTotal.setPaintFlags(holder.txtOldTotal.getPaintFlags()
                        | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                String saving = item.discountType == TaxCalculator.DISCOUNT_PERCENT
                        ? "−" + Money.toPlain(item.discountValue) + "%"
                        : "−" + Money.format(line.savingCents());
                holder.btnDiscount.setText(saving);
            } else {
                holder.txtOldTotal.setVisibility(View.GONE);
                holder.btnDiscount.setText("Descuento");
            }

            // Listeners are set again on every bind. They resolve the item at click time, not from
            // the bind-time position.
            holder.btnMinus.setOnClickListener(v -> withItem(holder, current ->
                    listener.onChangeQuantity(current, current.quantity - 1)));
            holder.btnPlus.setOnClickListener(v -> withItem(holder, current ->
                    listener.onChangeQuantity(current, current.quantity + 1)));
            holder.btnDiscount.setOnClickListener(v -> withItem(holder, listener::onDiscount));
            holder.btnRemove.setOnClickListener(v -> withItem(holder, listener::onRemove));
            // Tapping anywhere on the row opens the discount dialog, just like the discount button
            // does.
            holder.itemView.setOnClickListener(v -> withItem(holder, listener::onDiscount));
        }

        private interface ItemAction { void run(CartManager.CartItem item); }

        /**
         * Reads the holder's current adapter position when clicked. If the row has been removed or
         * is waiting for a layout, the position is NO_POSITION and the click is ignored instead of
         * acting on the wrong line.
         */
        private void withItem(@NonNull CartViewHolder holder, ItemAction action) {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) action.run(items.get(pos));
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Caches the row's views once per inflated row, so binding does not search the layout
         * again.
         */
        static class CartViewHolder extends RecyclerView.ViewHolder {
            ImageView ivPhoto;
            TextView txtName;
            TextView txtDetails;
            TextView txtSubtotal;
            TextView txtOldTotal;
            TextView tvQty;
            MaterialButton btnMinus;
            MaterialButton btnPlus;
            MaterialButton btnDiscount;
            ImageButton btnRemove;

            CartViewHolder(@NonNull View itemView) {
                super(itemView);
                ivPhoto = itemView.findViewById(R.id.ivCartPhoto);
                txtName = itemView.findViewById(R.id.tvCartItemName);
                txtDetails = itemView.findViewById(R.id.tvCartItemDetails);
                txtSubtotal = itemView.findViewById(R.id.tvCartItemSubtotal);
                txtOldTotal = itemView.findViewById(R.id.tvCartItemOldTotal);
                tvQty = itemView.findViewById(R.id.tvCartQty);
                btnMinus = itemView.findViewById(R.id.btnCartMinus);
                btnPlus = itemView.findViewById(R.id.btnCartPlus);
                btnDiscount = itemView.findViewById(R.id.btnCartDiscount);
                btnRemove = itemView.findViewById(R.id.btnCartRemove);
            }
        }
    }
}
