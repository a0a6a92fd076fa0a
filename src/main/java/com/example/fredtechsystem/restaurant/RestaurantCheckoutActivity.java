/*
 * Charges an open restaurant order as one bill, as equal parts, or by the dishes each person
 * marks. Two database observers keep `order` and `items` current, and each emission calls render.
 * render rebuilds the dish rows and trims the selection to pending dishes, then renderTotals
 * computes the bill over pending dishes and sets the hint and the pay button for the current mode.
 * pay recomputes the amount for the dialog and runs RestaurantService.charge on the database
 * executor, then posts the outcome back to the main thread. The `charging` flag stays set from
 * confirmation until that outcome arrives, and it blocks a second charge in the meantime.
 */
package com.example.fredtechsystem.restaurant;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.SaleService;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cobro de una cuenta en cualquiera de sus formas:
 *  • Todo junto (una sola factura).
 *  • Partes iguales (cada persona paga una).
 *  • Por consumo: cada parte paga los platos que marca.
 */
public class RestaurantCheckoutActivity extends AppCompatActivity {

    /**
     * Intent extra that carries the order's sync id; onCreate finishes the activity when it is
     * missing.
     */
    public static final String EXTRA_ORDER = "order_sync_id";

    /**
     * Split modes that match the toggle buttons. MODE_NONE charges everything in one bill and is
     * the default.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_EVEN = 1;
    private static final int MODE_ITEMS = 2;

    /**
     * Latest observed dish list, including paid and cancelled dishes; pending() filters it for
     * every bill calculation.
     */
    private final List<OrderItemEntity> items = new ArrayList<>();
    /**
     * Ids of the dishes checked in MODE_ITEMS. render trims it to pending ids, and a successful
     * charge clears it.
     */
    private final Set<Long> selected = new HashSet<>();

    private String userEmail;
    private String orderSyncId;
    private RestaurantSettings settings;

    private RestaurantOrderEntity order;
    private int mode = MODE_NONE;
    /**
     * Number of equal parts. The buttons keep it between 2 and 20, and an order already stored
     * with more than one part overwrites it.
     */
    private int parts = 2;
    /**
     * True while a charge is running on the database thread; pay returns early and renderTotals
     * disables the button while it is set.
     */
    private boolean charging;

    private MaterialToolbar toolbar;
    private MaterialButtonToggleGroup toggle;
    private View groupParts;
    private TextView tvParts, tvHint, tvTotals;
    private LinearLayout llLines;
    private MaterialSwitch swService;
    private MaterialButton btnPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userEmail = Session.requireEmail(this);
        // With no session email the activity returns before setting a layout, so no view or
        // observer is created.
        if (userEmail == null) return;
        orderSyncId = getIntent().getStringExtra(EXTRA_ORDER);
        if (orderSyncId == null) { finish(); return; }
        setContentView(R.layout.activity_restaurant_checkout);
        settings = RestaurantSettings.load(this);

        toolbar = findViewById(R.id.toolbarCheckout);
        toolbar.setNavigationOnClickListener(v -> finish());
        toggle = findViewById(R.id.toggleSplit);
        groupParts = findViewById(R.id.groupSplitParts);
        tvParts = findViewById(R.id.tvParts);
        tvHint = findViewById(R.id.tvCheckoutHint);
        tvTotals = findViewById(R.id.tvCheckoutTotals);
        llLines = findViewById(R.id.llCheckoutLines);
        swService = findViewById(R.id.swService);
        btnPay = findViewById(R.id.btnCheckoutPay);

        ((android.widget.TextView) findViewById(R.id.tvServiceLabel))
                .setText("Cobrar servicio " + settings.servicePercent + "%");
        // Unchecking the hidden switch matters because renderTotals and pay read
        // swService.isChecked() to decide whether service is added.
        if (!settings.service || settings.servicePercent <= 0) {
            findViewById(R.id.groupService).setVisibility(View.GONE);
            swService.setChecked(false);
        }
        // With the toggle hidden, mode stays MODE_NONE unless the stored order already has more
        // than one part.
        if (!settings.split) toggle.setVisibility(View.GONE);

        swService.setOnCheckedChangeListener((b, c) -> render());
        toggle.addOnButtonCheckedListener((group, id, checked) -> {
            // Switching buttons also fires an unchecked event for the old button, which is ignored
            // so the mode follows the newly checked one.
            if (!checked) return;
            mode = id == R.id.btnSplitEven ? MODE_EVEN
                    : id == R.id.btnSplitItems ? MODE_ITEMS : MODE_NONE;
            render();
        });
        findViewById(R.id.btnPartsMinus).setOnClickListener(v -> {
            // Once a part is paid, the part count is frozen, because the amounts of the remaining
            // parts are computed from `parts`.
            if (order != null && order.paidParts > 0) return; // ya hay partes cobradas
            if (parts > 2) parts--;
            render();
        });
        findViewById(R.id.btnPartsPlus).setOnClickListener(v -> {
            if (order != null && order.paidParts > 0) return;
            if (parts < 20) parts++;
            render();
        });
        btnPay.setOnClickListener(v -> pay());

        AppDatabase db = AppDatabase.getDatabase(this);
        // Each emission replaces `order`; a null order, for example a deleted one, closes the
        // screen.
        db.restaurantDao().observeOrder(userEmail, orderSyncId).observe(this, o -> {
            order = o;
            if (o == null) { finish(); return; }
            // Cuando la cuenta ya viene a partes, se fija el modo de partes iguales.
            if (o.splitParts > 1) {
                mode = MODE_EVEN;
                parts = o.splitParts;
                toggle.check(R.id.btnSplitEven);
            }
            render();
        });
        // The whole list is replaced on each emission, so `items` never keeps stale rows.
        db.restaurantDao().observeItems(userEmail, orderSyncId).observe(this, list -> {
            items.clear();
            if (list != null) items.addAll(list);
            render();
        });
    }

    // ── Render ────────────────────────────────────────────────────────────────

    /** Platos que aún no se han cobrado y no se cancelaron. */
    private List<OrderItemEntity> pending() {
        List<OrderItemEntity> out = new ArrayList<>();
        for (OrderItemEntity it : items) {
            if (!it.paid && !it.cancelled) out.add(it);
        }
        return out;
    }

    private void render() {
        // Item emissions that arrive before the order has loaded draw nothing.
        if (order == null) return;
        toolbar.setTitle("Cuenta · " + order.title());

        // Ya hay cobros parciales: se bloquea cambiar a otro modo de división.
        boolean locked = order.splitParts > 1 && order.paidParts > 0;
        for (int id : new int[] {R.id.btnSplitNone, R.id.btnSplitItems}) {
            findViewById(id).setEnabled(!locked);
        }
        groupParts.setVisibility(mode == MODE_EVEN ? View.VISIBLE : View.GONE);
        tvParts.setText(String.valueOf(parts));

        // A closed order shows only what was collected. The pay button now closes the screen, and
        // renderTotals returns early for closed orders, so this listener stays in place.
        if (!order.isOpen()) {
            llLines.removeAllViews();
            tvHint.setText("Cuenta cerrada. Cobrado: " + Money.format(order.paidCents)
                    + (order.tipCents > 0 ? " (servicio " + Money.format(order.tipCents) + ")" : ""));
            tvTotals.setText("");
            btnPay.setText("Volver a las mesas");
            btnPay.setEnabled(true);
            btnPay.setOnClickListener(v -> finish());
            return;
        }
        List<OrderItemEntity> pending = pending();

        int pad = RestaurantUi.dp(this, 6);
        llLines.removeAllViews();
        // Every dish gets a row. In MODE_ITEMS, unpaid dishes become checkboxes whose changes
        // refresh only the totals, not the rows, so checking a box does not rebuild the list.
        for (OrderItemEntity it : items) {
            String line = it.quantity + " × " + it.fullName()
                    + "   " + Money.format(OrderActivity.lineTotal(it));
            if (mode == MODE_ITEMS && !it.paid) {
                MaterialCheckBox cb = new MaterialCheckBox(this);
                cb.setText(line);
                cb.setChecked(selected.contains(it.id));
                cb.setOnCheckedChangeListener((bt, ck) -> {
                    if (ck) selected.add(it.id); else selected.remove(it.id);
                    renderTotals();
                });
                llLines.addView(cb);
            } else {
                TextView tv = new TextView(this);
                tv.setText(it.paid ? line + "   ✓ cobrado" : line);
                tv.setTextSize(14f);
                tv.setPadding(0, pad, 0, pad);
                tv.setAlpha(it.paid ? 0.5f : 1f);
                llLines.addView(tv);
            }
        }
        if (items.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("No hay platos en la cuenta.");
            llLines.addView(tv);
        }
        // No conservar selecciones de platos que ya no están pendientes.
        Set<Long> pendingIds = new HashSet<>();
        for (OrderItemEntity it : pending) pendingIds.add(it.id);
        selected.retainAll(pendingIds);

        renderTotals();
    }

    private void renderTotals() {
        if (order == null || !order.isOpen()) return;
        // The bill covers only pending dishes. All amounts below, including each equal part, are
        // computed from it.
        List<OrderItemEntity> pending = pending();
        boolean withService = swService.isChecked();
        int pct = settings.servicePercent;
        RestaurantService.Bill bill = RestaurantService.bill(pending, withService, pct);

        StringBuilder detail = new StringBuilder();
        detail.append("Subtotal sin IVA: ").append(Money.format(bill.subtotalCents))
                .append("\nIVA: ").append(Money.format(bill.ivaCents)).append('\n');
        if (withService) {
            detail.append("Servicio ").append(pct).append("%: ").append(Money.format(bill.serviceCents)).append('\n');
        }
        // After paying by dish, bill covers only pending items, so its total is what is still owed.
        // In the even split no dish is paid before the last part: what is owed is the parts left.
        long owed = bill.totalCents;
        // Subtracts the equal-part amount for every index already paid. With paidParts 0 the loop
        // does not run, and owed equals the bill total.
        for (int i = 0; i < order.paidParts; i++) owed -= RestaurantService.evenPartAmount(bill, parts, i);
        // Once anything has been collected, the remaining balance is shown instead of the full
        // total.
        if (order.paidCents > 0) {
            detail.append("Falta por cobrar: ").append(Money.format(owed));
            detail.append("\nYa cobrado: ").append(Money.format(order.paidCents));
        } else {
            detail.append("Total de la cuenta: ").append(Money.format(bill.totalCents));
        }

        long amount;
        switch (mode) {
            case MODE_EVEN: {
                // The clamp keeps the index on a valid part. For example, parts 3 with paidParts 3
                // gives index 2, not 3.
                int idx = Math.min(order.paidParts, parts - 1);
                amount = RestaurantService.evenPartAmount(bill, parts, idx);
                StringBuilder hint = new StringBuilder();
                // Lists every part, marking paid ones and showing the amount for the rest.
                for (int i = 0; i < parts; i++) {
                    if (hint.length() > 0) hint.append('\n');
                    hint.append("Parte ").append(i + 1).append(": ").append(
                            i < order.paidParts ? "✓ pagada"
                                    : Money.format(RestaurantService.evenPartAmount(bill, parts, i)));
                }
                tvHint.setText(hint.toString());
                btnPay.setText("Cobrar parte " + (idx + 1) + " de " + parts + " · " + Money.format(amount));
                break;
            }
            case MODE_ITEMS: {
                List<OrderItemEntity> chosen = new ArrayList<>();
                for (OrderItemEntity it : pending) if (selected.contains(it.id)) chosen.add(it);
                // The partial bill uses the same service choice and percentage as the full bill,
                // applied only to the checked pending dishes.
                RestaurantService.Bill partial = RestaurantService.bill(chosen, withService, pct);
                amount = partial.totalCents;
                tvHint.setText("Marca los platos que paga esta persona. Cada parte puede tener su propia factura.");
                btnPay.setText(chosen.isEmpty() ? "Elige los platos"
                        : "Cobrar seleccionados · " + Money.format(amount));
                break;
            }
            default:
                amount = bill.totalCents;
                tvHint.setText("Se cobra todo en una sola factura.");
                btnPay.setText("Cobrar " + Money.format(amount));
                break;
        }
        tvTotals.setText(detail.toString());
        // A zero amount disables the button, for example when no dish is checked in MODE_ITEMS or
        // nothing is pending.
        btnPay.setEnabled(amount > 0 && !charging);
        // Puts back the pay listener, since the closed-order branch of render replaces it with
        // finish.
        btnPay.setOnClickListener(v -> pay());
    }

    // ── Cobro ─────────────────────────────────────────────────────────────────

    private void pay() {
        // Guards against stale clicks on a closed or missing order and against a second charge
        // while one is running.
        if (order == null || !order.isOpen() || charging) return;
        List<OrderItemEntity> pending = pending();
        boolean withService = swService.isChecked();
        int pct = settings.servicePercent;
        // The amount is recomputed from the current state rather than taken from the last
        // renderTotals.
        RestaurantService.Bill bill = RestaurantService.bill(pending, withService, pct);

        final int payParts;
        final List<Long> payItemIds;
        String label;
        long amount;

        if (mode == MODE_EVEN) {
            // charge receives the total number of parts and no dish ids; the amount computed here
            // is only what the dialog shows.
            payParts = parts;
            payItemIds = null;
            int idx = Math.min(order.paidParts, parts - 1);
            amount = RestaurantService.evenPartAmount(bill, parts, idx);
            label = "Parte " + (idx + 1) + " de " + parts;
        } else if (mode == MODE_ITEMS) {
            payParts = 0;
            // Copies the selection so later changes to `selected` do not alter the ids passed to
            // charge.
            payItemIds = new ArrayList<>(selected);
            if (payItemIds.isEmpty()) {
                Toast.makeText(this, "Marca los platos que se van a cobrar.", Toast.LENGTH_SHORT).show();
                return;
            }
            List<OrderItemEntity> chosen = new ArrayList<>();
            for (OrderItemEntity it : pending) if (payItemIds.contains(it.id)) chosen.add(it);
            amount = RestaurantService.bill(chosen, withService, pct).totalCents;
            label = "Platos seleccionados";
        } else {
            payParts = 0;
            payItemIds = null;
            amount = bill.totalCents;
            label = order.title();
        }

        // The callback runs when the payment is confirmed. `done` reports success or an error
        // message back to the dialog.
        PaymentDialog.show(this, userEmail, label, amount, (customer, payment, done) -> {
            charging = true;
            // The charge runs on the database executor, and every outcome is posted back to the
            // main thread, where `charging` is cleared.
            AppExecutors.db(() -> {
                try {
                    SaleService.SaleResult result = RestaurantService.charge(
                            getApplicationContext(), userEmail, orderSyncId, payItemIds,
                            payParts, withService, customer, payment);
                    AppExecutors.main(() -> {
                        charging = false;
                        done.finish(true, null);
                        selected.clear();
                        // SaleFinisher runs only while the activity is alive; the dialog is still
                        // told the charge succeeded.
                        if (!isFinishing() && !isDestroyed()) {
                            SaleFinisher.finish(this, result);
                        }
                    });
                } catch (SaleService.SaleException | RestaurantService.RestaurantException e) {
                    AppExecutors.main(() -> {
                        charging = false;
                        done.finish(false, e.getMessage());
                        renderTotals();
                    });
                } catch (RuntimeException e) {
                    // Any other runtime failure shows a generic retry message instead of crashing
                    // the executor task.
                    AppExecutors.main(() -> {
                        charging = false;
                        done.finish(false, "No se pudo guardar el cobro. Intenta de nuevo.");
                        renderTotals();
                    });
                }
            });
        });
    }
}
