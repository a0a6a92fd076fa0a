/*
 * Shows and edits one open restaurant order, named by the sync id in the intent extra. Two Room
 * observers keep the order and its item list in the fields, and each emission calls render, which
 * recounts the unpaid total, unsent units and ready lines and then refreshes the toolbar, buttons
 * and list. Every user action goes through run or sendToKitchen, which do the database or service
 * work on the DB executor and post toasts back to the main thread. When the observed order stops
 * being open or disappears, the screen closes itself.
 */
package com.example.fredtechsystem.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.Access;
import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.OrderItemEntity;
import com.example.fredtechsystem.database.RestaurantOrderEntity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The running bill of one open restaurant order.
 *
 * <p>The screen observes Room, so the line list updates by itself whenever an
 * item is added, sent to the kitchen or marked as done. The waiter can add
 * dishes, send pending ones to the kitchen, mark them delivered, edit or drop
 * lines, and ask for the bill.</p>
 *
 * <p>Removing a line that was already sent to the kitchen, and cancelling the
 * whole order, are owner-only actions.</p>
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * Key for the order's sync id; it is also put on the intent for RestaurantCheckoutActivity, so
     * both screens read the order id under the same key.
     */
    public static final String EXTRA_ORDER = "order_sync_id";

    /**
     * Together with orderSyncId, this scopes every DAO and RestaurantService call; both are set
     * once in onCreate and never change.
     */
    private String userEmail;
    private String orderSyncId;

    /**
     * Shared by the items observer, render and the adapter. It is cleared and refilled on each
     * emission, so adapter positions index straight into it.
     */
    private final List<OrderItemEntity> items = new ArrayList<>();
    private LineAdapter adapter;

    private MaterialToolbar toolbar;
    private TextView tvTotal;
    private TextView tvInfo;
    private TextView tvEmpty;
    private MaterialButton btnSend;
    private MaterialButton btnBill;
    private MaterialButton btnPay;

    /**
     * Latest order emission; it stays null until the first one arrives, which is why render and
     * the add button check it.
     */
    private RestaurantOrderEntity order;

    /** Stops the user from triggering the same send twice. */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userEmail = Session.requireEmail(this);
        // A null email stops setup here, before any view, listener or observer exists.
        if (userEmail == null) return;

        orderSyncId = getIntent().getStringExtra(EXTRA_ORDER);
        // Without an order id there is nothing to observe, so the screen closes at once.
        if (orderSyncId == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_order);

        toolbar = findViewById(R.id.toolbarOrder);
        toolbar.setNavigationOnClickListener(v -> finish());

        Menu menu = toolbar.getMenu();
        // Item ids 1 to 4 are matched by the switch below; changing an id here means changing the
        // matching case too.
        menu.add(0, 1, 0, "Cambiar de mesa / juntar");
        menu.add(0, 2, 1, "Número de personas");
        menu.add(0, 3, 2, "Marcar todo como servido");
        menu.add(0, 4, 3, "Cancelar la cuenta");
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: askMove(); return true;
                case 2: askGuests(); return true;
                case 3:
                    run(() -> RestaurantService.markDelivered(
                                    getApplicationContext(), userEmail, orderSyncId),
                            "Listo");
                    return true;
                case 4: askCancelOrder(); return true;
                default: return false;
            }
        });

        tvTotal = findViewById(R.id.tvOrderTotal);
        tvInfo = findViewById(R.id.tvOrderInfo);
        tvEmpty = findViewById(R.id.tvOrderEmpty);
        btnSend = findViewById(R.id.btnOrderSend);
        btnBill = findViewById(R.id.btnOrderBill);
        btnPay = findViewById(R.id.btnOrderPay);

        RecyclerView rv = findViewById(R.id.rvOrderLines);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LineAdapter();
        rv.setAdapter(adapter);

        findViewById(R.id.btnOrderAdd).setOnClickListener(v -> {
            // Once part of the bill has been collected (paidParts above 0), no dishes may be
            // added. While order is still null the picker opens anyway.
            if (order != null && order.paidParts > 0) {
                Toast.makeText(this,
                        "Ya se están cobrando partes de esta cuenta.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            new MenuPicker(this, userEmail, orderSyncId).show();
        });

        btnSend.setOnClickListener(v -> sendToKitchen());

        // run shows this text only when requestBill throws no RuntimeException and the activity is
        // not finishing.
        btnBill.setOnClickListener(v -> run(
                () -> RestaurantService.requestBill(
                        getApplicationContext(), userEmail, orderSyncId),
                "La mesa pidió la cuenta"));

        btnPay.setOnClickListener(v -> {
            Intent i = new Intent(this, RestaurantCheckoutActivity.class);
            i.putExtra(EXTRA_ORDER, orderSyncId);
            startActivity(i);
        });

        // LiveData keeps the totals in sync with Room without re-querying.
        AppDatabase db = AppDatabase.getDatabase(this);
        // The two observers may fire in either order. Because render returns early while order is
        // null, items that arrive first are drawn on the order's first emission.
        db.restaurantDao().observeOrder(userEmail, orderSyncId).observe(this, o -> {
            order = o;
            if (o == null || !o.isOpen()) {
                // The order was cancelled (or paid) elsewhere; status 3 is paid.
                if (o != null && o.status == RestaurantOrderEntity.STATUS_PAID) {
                    Toast.makeText(this,
                            o.title() + ": cuenta cobrada y cerrada",
                            Toast.LENGTH_SHORT).show();
                }
                finish();
                return;
            }
            render();
        });

        // A null row list is treated as empty, so the empty-state text shows and the total becomes
        // zero.
        db.restaurantDao().observeItems(userEmail, orderSyncId).observe(this, rows -> {
            items.clear();
            if (rows != null) items.addAll(rows);
            render();
        });
    }

    private void render() {
        if (order == null) return;

        toolbar.setTitle(order.title());

        StringBuilder sub = new StringBuilder();
        // A guest count of 0 or below adds nothing. If the waiter name is also missing, the
        // subtitle is set to null and hidden.
        if (order.guests > 0) {
            sub.append(order.guests).append(order.guests == 1 ? " persona" : " personas");
        }
        if (order.waiterName != null && !order.waiterName.isEmpty()) {
            if (sub.length() > 0) sub.append(" · ");
            sub.append(order.waiterName);
        }
        toolbar.setSubtitle(sub.length() > 0 ? sub.toString() : null);

        // Everything that is not paid yet is what still has to be collected.
        long total = 0;
        int pending = 0;
        int ready = 0;
        int paid = 0;
        for (OrderItemEntity it : items) {
            if (it.paid) {
                paid++;
                continue;
            }
            total += lineTotal(it);
            // Kitchen status 0: not sent yet; 2: ready.
            if (it.kitchenStatus == OrderItemEntity.KITCHEN_NEW) {
                pending += it.quantity;
            }
            if (it.kitchenStatus == OrderItemEntity.KITCHEN_READY) {
                ready++;
            }
        }

        tvTotal.setText(Money.format(total));

        StringBuilder info = new StringBuilder("Consumo (sin servicio)");
        if (ready > 0) {
            info.append(" · ").append(ready).append(ready == 1 ? " plato listo" : " platos listos");
        }
        if (paid > 0) {
            info.append(" · ").append(paid).append(" ya cobrado(s)");
        }
        // Order status 1: bill requested; 0: open.
        if (order.status == RestaurantOrderEntity.STATUS_BILL) {
            info.append(" · pidió la cuenta");
        }
        tvInfo.setText(info.toString());

        // Send is enabled only while some unpaid line is still in KITCHEN_NEW, and the label shows
        // the unit count, e.g. "Enviar a cocina (4)".
        btnSend.setEnabled(pending > 0);
        btnSend.setText(pending > 0
                ? "Enviar a cocina (" + pending + ")" : "Todo enviado");

        // Asking for the bill needs status STATUS_OPEN and at least one line, and paid lines count
        // toward that.
        btnBill.setEnabled(order.status == RestaurantOrderEntity.STATUS_OPEN && !items.isEmpty());
        // Checkout opens only while something unpaid with a positive total remains.
        btnPay.setEnabled(total > 0);

        tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        // The whole list is redrawn on every render, which also refreshes the minutes shown for
        // sent lines.
        adapter.notifyDataSetChanged();
    }

    /** Line total in cents, with IVA applied at the effective rate. */
    static long lineTotal(OrderItemEntity it) {
        // Only totalCents of the TaxCalculator result is used. The same method feeds the header
        // total in render and each row's total in the adapter.
        return TaxCalculator.line(it.unitPriceCents, it.priceIncludesIva,
                TaxRegime.effectiveRate(it.ivaRate), it.quantity).totalCents;
    }

    private void sendToKitchen() {
        // busy is set and cleared only on the main thread, so a second tap before the DB work
        // finishes is ignored.
        if (busy) return;
        busy = true;
        AppExecutors.db(() -> {
            try {
                // The returned list holds what this call sent; when it is empty, no toast is shown
                // and nothing is printed.
                List<OrderItemEntity> sent = RestaurantService.sendToKitchen(
                        getApplicationContext(), userEmail, orderSyncId);
                // Capture the order now so the printer gets the same one.
                RestaurantOrderEntity current = order;
                AppExecutors.main(() -> {
                    busy = false;
                    if (sent.isEmpty()) return;

                    Toast.makeText(this,
                            sent.size() == 1 ? "1 plato enviado a cocina"
                                    : sent.size() + " platos enviados a cocina",
                            Toast.LENGTH_SHORT).show();

                    // Printing needs both a captured order and the print setting; otherwise the
                    // toast alone reports the send.
                    if (current != null && RestaurantSettings.printEnabled(this)) {
                        KitchenPrinter.printAsync(this, current, sent);
                    }
                });
            } catch (RuntimeException e) {
                AppExecutors.main(() -> {
                    busy = false;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** Runs an action on the DB thread and surfaces any failure as a toast. */
    private void run(Runnable action, String okMessage) {
        AppExecutors.db(() -> {
            try {
                action.run();
                AppExecutors.main(() -> {
                    // The success toast is skipped once the activity is finishing, for example
                    // when the action closed the order and the observer has already called finish.
                    if (okMessage != null && !isFinishing()) {
                        Toast.makeText(this, okMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (RuntimeException e) {
                AppExecutors.main(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    // --- Editing one line -------------------------------------------------

    private void onLine(OrderItemEntity it) {
        // Paid lines offer no actions at all, only this toast.
        if (it.paid) {
            Toast.makeText(this, "Este plato ya se cobró.", Toast.LENGTH_SHORT).show();
            return;
        }

        // options and actions are parallel lists: the dialog's which index picks the Runnable at
        // the same position, so they must always be added in pairs.
        List<String> options = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        if (it.kitchenStatus == OrderItemEntity.KITCHEN_NEW) {
            options.add("Cambiar cantidad o nota");
            actions.add(() -> editLine(it));
        } else {
            // Already sent: only the note can still change.
            options.add("Cambiar nota");
            actions.add(() -> editLine(it));
        }

        // This passes the order id, not it.id, making it the same call as menu item 3.
        if (it.kitchenStatus == OrderItemEntity.KITCHEN_READY) {
            options.add("Marcar como servido");
            actions.add(() -> run(() -> RestaurantService.markDelivered(
                    getApplicationContext(), userEmail, orderSyncId), null));
        }

        options.add("Quitar de la cuenta");
        actions.add(() -> {
            // A line not yet sent is removed directly. Any other status hands the removal to
            // Access.ownerOnly as its callback.
            if (it.kitchenStatus == OrderItemEntity.KITCHEN_NEW) {
                run(() -> RestaurantService.cancelItem(getApplicationContext(), userEmail, it.id),
                        "Quitado");
                return;
            }

            // The kitchen already has this ticket: ask the owner.
            Access.ownerOnly(this,
                    "Para quitar un plato que ya se envió a cocina.",
                    authorizer -> run(() -> RestaurantService.cancelItem(getApplicationContext(), userEmail, it.id),
                            "Quitado"));
        });

        // The title reads like "2 × " followed by the dish's full name, and tapping a row runs
        // actions.get(which).
        new MaterialAlertDialogBuilder(this)
                .setTitle(it.quantity + " × " + it.fullName())
                .setItems(options.toArray(new String[0]),
                        (d, which) -> actions.get(which).run())
                .show();
    }

    private void editLine(OrderItemEntity it) {
        int pad = RestaurantUi.dp(this, 20);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, RestaurantUi.dp(this, 8), pad, 0);

        EditText qty = new EditText(this);
        qty.setHint("Cantidad");
        qty.setInputType(InputType.TYPE_CLASS_NUMBER);
        qty.setText(String.valueOf(it.quantity));
        // The quantity field is disabled once the line was sent, but its text is still parsed on
        // save, so a sent line keeps its current quantity.
        qty.setEnabled(it.kitchenStatus == OrderItemEntity.KITCHEN_NEW);
        box.addView(qty);

        EditText note = new EditText(this);
        note.setHint("Nota para cocina");
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        note.setText(it.note != null ? it.note : "");
        box.addView(note);

        new MaterialAlertDialogBuilder(this)
                .setTitle(it.fullName())
                .setView(box)
                .setPositiveButton("Guardar", (d, w) -> {
                    int q;
                    try {
                        // Empty or non-numeric text falls back to the current quantity, and values
                        // above 99 are cut to 99. For example, "150" becomes 99 and "abc" keeps 3;
                        // zero or negative numbers are passed on unchanged.
                        q = Integer.parseInt(qty.getText().toString().trim());
                    } catch (NumberFormatException ex) {
                        q = it.quantity;
                    }
                    if (q > 99) q = 99;

                    // q is reassigned above, so it needs an effectively final copy before the
                    // lambda can capture it.
                    int finalQty = q;
                    // The note goes to editItem exactly as typed, with no trim, and may be empty.
                    String n = note.getText().toString();
                    run(() -> RestaurantService.editItem(
                                    getApplicationContext(), userEmail, it.id, finalQty, n),
                            null);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // --- Order actions ----------------------------------------------------

    private void askMove() {
        RestaurantSettings settings = RestaurantSettings.load(this);
        // A table count of zero or below from the settings means there is no list to offer.
        if (settings.tables <= 0) {
            Toast.makeText(this, "No hay mesas configuradas.", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] tables = new String[settings.tables];
        for (int i = 0; i < tables.length; i++) {
            // Index i is shown as "Mesa i+1", and the click handler sends which + 1, so the first
            // entry moves the order to table 1.
            tables[i] = "Mesa " + (i + 1);
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("Pasar la cuenta a…")
                .setItems(tables, (d, which) -> run(() -> RestaurantService.moveToTable(
                        getApplicationContext(), userEmail, orderSyncId, which + 1),
                        "Cuenta movida a la mesa " + (which + 1)))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void askGuests() {
        // The chosen index maps to which + 1 guests, so the range is 1 to 12.
        String[] options = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("¿Cuántas personas?")
                .setItems(options, (d, which) -> run(() -> {
                    // On the DB thread the order is read fresh instead of using the cached field,
                    // and the update is skipped if it has closed meanwhile; the new count reaches
                    // the screen through the order observer.
                    AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
                    RestaurantOrderEntity o = db.restaurantDao()
                            .getOrder(userEmail, orderSyncId);
                    if (o == null || !o.isOpen()) return;
                    o.guests = which + 1;
                    db.restaurantDao().updateOrder(o);
                }, null))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void askCancelOrder() {
        // The confirmation dialog is built inside the ownerOnly callback, so cancelOrder runs only
        // from its positive button.
        Access.ownerOnly(this, "Para cancelar una cuenta.", authorizer ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Cancelar la cuenta")
                        .setMessage("Se cierra sin cobrar y la mesa (si tiene) queda libre. ¿Seguro?")
                        .setPositiveButton("Cancelar cuenta", (d, w) -> run(() -> RestaurantService.cancelOrder(
                                getApplicationContext(), userEmail, orderSyncId),
                                "Cuenta cancelada"))
                        .setNegativeButton("Volver", null)
                        .show());
    }

    // --- Line adapter -----------------------------------------------------

    private final class LineAdapter extends RecyclerView.Adapter<LineAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_order_line, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // Rows read from the shared items list, which the observer replaces before each
            // render.
            OrderItemEntity it = items.get(position);

            h.qty.setText(String.valueOf(it.quantity));
            h.name.setText(it.fullName());

            StringBuilder detail = new StringBuilder();
            if (it.note != null) {
                detail.append("Nota: ").append(it.note);
            }
            // Kitchen status 1: being prepared.
            if (it.sentAt > 0 && it.kitchenStatus == OrderItemEntity.KITCHEN_SENT) {
                long minutes = RestaurantUi.minutesSince(it.sentAt, System.currentTimeMillis());
                if (detail.length() > 0) detail.append(" · ");
                detail.append(minutes < 1 ? "Enviado recién" : "Enviado hace " + minutes + " min");
            }
            h.detail.setText(detail.toString());
            h.detail.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

            // Paid lines get a fixed "Cobrado" chip, and all others take their label and colours
            // from the kitchen status.
            if (it.paid) {
                h.status.setText("Cobrado");
                RestaurantUi.chip(h.status, new int[]{
                        R.color.bg_surface_variant, R.color.text_secondary});
            } else {
                h.status.setText(RestaurantUi.kitchenLabel(it.kitchenStatus));
                RestaurantUi.chip(h.status, RestaurantUi.kitchenColors(it.kitchenStatus));
            }

            // Each row shows its line total even when paid, while the header total leaves paid
            // lines out.
            h.total.setText(Money.format(lineTotal(it)));

            h.itemView.setOnClickListener(v -> {
                // The position is looked up at click time because the bound position can go stale
                // after the list changes; NO_POSITION clicks are ignored.
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) onLine(items.get(pos));
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the five row text views so each bind avoids repeated findViewById calls.
         */
        final class VH extends RecyclerView.ViewHolder {
            final TextView qty;
            final TextView name;
            final TextView detail;
            final TextView status;
            final TextView total;

            VH(@NonNull View v) {
                super(v);
                qty = v.findViewById(R.id.tvLineQty);
                name = v.findViewById(R.id.tvLineName);
                detail = v.findViewById(R.id.tvLineDetail);
                status = v.findViewById(R.id.tvLineStatus);
                total = v.findViewById(R.id.tvLineTotal);
            }
        }
    }
}
