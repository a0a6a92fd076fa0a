/*
 * Shows the open restaurant orders either as a grid of numbered tables or as a list of takeaway
 * cards, and lets the user open new ones. Two database observers keep the orders and items lists
 * current. Every data change, tab switch or settings change runs rebuild, which turns those lists
 * into the slots the adapter draws and beeps when more kitchen items are ready. A tap goes through
 * onSlot: an occupied slot opens OrderActivity directly, while a free table first asks for the
 * guest count and creates the order on the database executor. The opening flag blocks further taps
 * until that creation finishes.
 */
package com.example.fredtechsystem.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapa de mesas. Una grilla de cuadros de color según el estado de cada mesa. Tocar una libre
 * pregunta cuántas personas y abre la mesa; tocar una ocupada abre su pedido. Tab "Para llevar"
 * separado con botón para anotar pedidos sin mesa.
 */
public class TablesActivity extends AppCompatActivity {

    /**
     * Snapshot of the open orders, replaced in full by the observer on each emission.
     */
    private final List<RestaurantOrderEntity> orders = new ArrayList<>();
    private final List<OrderItemEntity> items = new ArrayList<>();
    /**
     * Built by rebuild and indexed by position in the adapter, so each change to it is followed by
     * notifyDataSetChanged.
     */
    private final List<Slot> slots = new ArrayList<>();

    private RestaurantSettings settings;
    private RecyclerView rv;
    private TextView tvEmpty;
    private MaterialButton btnNewTakeaway;
    private SlotAdapter adapter;

    private String userEmail;
    private boolean takeawayTab;
    /**
     * True while a table or takeaway order is being created in the background. It is cleared on
     * failure, and in onResume when the user comes back from OrderActivity.
     */
    private boolean opening;
    /**
     * Null means no layout manager has been installed yet, which forces the first rebuild to set
     * one.
     */
    private Boolean layoutIsTakeaway;
    /**
     * Stays at -1 until the items list has loaded once, so the first load never counts as newly
     * ready dishes.
     */
    private int lastReadyCount = -1;
    private boolean itemsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no email comes back, the method returns before any layout or observer is set up.
        userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(R.layout.activity_tables);
        settings = RestaurantSettings.load(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbarTables);
        toolbar.setNavigationOnClickListener(v -> finish());
        // This is the only menu item, so the listener below opens KitchenActivity without checking
        // which item was tapped.
        MenuItem cocina = toolbar.getMenu().add("Cocina");
        cocina.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(i -> {
            startActivity(new Intent(this, KitchenActivity.class));
            return true;
        });

        rv = findViewById(R.id.rvTables);
        tvEmpty = findViewById(R.id.tvTablesEmpty);
        btnNewTakeaway = findViewById(R.id.btnNewTakeaway);

        adapter = new SlotAdapter();
        rv.setAdapter(adapter);

        MaterialButtonToggleGroup toggle = findViewById(R.id.toggleTables);
        if (!settings.takeaway) toggle.setVisibility(android.view.View.GONE);
        // With no tables configured but takeaway enabled, the screen starts on the takeaway tab.
        if (settings.tables <= 0 && settings.takeaway) {
            takeawayTab = true;
            toggle.check(R.id.btnTabTakeaway);
        }
        // The toggle group reports both the unchecked and the newly checked button. Only the
        // checked event is acted on.
        toggle.addOnButtonCheckedListener((group, id, checked) -> {
            if (!checked) return;
            takeawayTab = (id == R.id.btnTabTakeaway);
            rebuild();
        });

        btnNewTakeaway.setOnClickListener(v -> askTakeawayName());

        AppDatabase db = AppDatabase.getDatabase(this);
        db.restaurantDao().observeOpenOrders(userEmail).observe(this, list -> {
            orders.clear();
            if (list != null) orders.addAll(list);
            rebuild();
        });
        db.restaurantDao().observeOpenItems(userEmail).observe(this, list -> {
            // Set before rebuild so that this rebuild already records the ready-dish baseline.
            itemsLoaded = true;
            items.clear();
            if (list != null) items.addAll(list);
            rebuild();
        });
        // Draws the configured free tables right away, before either query has answered.
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        opening = false;
        // Solo se reconstruye si cambió la cantidad de mesas o el modo para llevar.
        RestaurantSettings fresh = RestaurantSettings.load(this);
        // Rebuilding is skipped when neither the table count nor the takeaway flag changed.
        if (fresh.tables == settings.tables && fresh.takeaway == settings.takeaway) return;
        settings = fresh;
        MaterialButtonToggleGroup toggle = findViewById(R.id.toggleTables);
        toggle.setVisibility(settings.takeaway ? android.view.View.VISIBLE : android.view.View.GONE);
        // Checking the tables button fires the toggle listener, which clears takeawayTab and
        // rebuilds before the rebuild below.
        if (!settings.takeaway && takeawayTab) toggle.check(R.id.btnTabTables);
        rebuild();
    }

    /**
     * Groups the items by order id and counts those marked ready. It then fills slots for the
     * current tab, updates the tab label, swaps the layout manager if the tab changed, and shows
     * the empty message when nothing is listed.
     */
    private void rebuild() {
        Map<String, List<OrderItemEntity>> itemsByOrder = new HashMap<>();
        int readyNow = 0;
        for (OrderItemEntity it : items) {
            List<OrderItemEntity> l = itemsByOrder.get(it.orderSyncId);
            if (l == null) {
                l = new ArrayList<>();
                itemsByOrder.put(it.orderSyncId, l);
            }
            l.add(it);
            if (it.kitchenStatus == OrderItemEntity.KITCHEN_READY) readyNow++;
        }
        // Pitido cuando hay más platos listos que en la reconstrucción anterior.
        if (lastReadyCount >= 0 && readyNow > lastReadyCount) RestaurantUi.beep();
        if (itemsLoaded) lastReadyCount = readyNow;

        slots.clear();
        if (!takeawayTab) {
            Map<Integer, RestaurantOrderEntity> byTable = new HashMap<>();
            for (RestaurantOrderEntity o : orders) {
                // Only the first order seen for a table number is kept, so a second open order on
                // the same table is not shown.
                if (!o.isTakeaway() && !byTable.containsKey(o.tableNumber)) byTable.put(o.tableNumber, o);
            }
            int count = settings.tables;
            // The grid reaches the highest occupied table even beyond the setting. With 10 tables
            // configured and an order on table 12, it shows 12 slots. Tables are numbered from 1,
            // so orders with a number of 0 or less get no slot.
            for (int n : byTable.keySet()) count = Math.max(count, n);
            for (int i = 1; i <= count; i++) {
                Slot s = new Slot();
                s.table = i;
                s.order = byTable.get(i);
                fill(s, itemsByOrder);
                slots.add(s);
            }
        }
        // Takeaway orders are counted on both tabs so the tab label always shows how many are
        // open.
        int takeawayCount = 0;
        for (RestaurantOrderEntity o : orders) {
            if (!o.isTakeaway()) continue;
            takeawayCount++;
            if (!takeawayTab) continue;
            Slot s = new Slot();
            s.order = o;
            fill(s, itemsByOrder);
            slots.add(s);
        }

        MaterialButton tabTakeaway = findViewById(R.id.btnTabTakeaway);
        tabTakeaway.setText(takeawayCount > 0 ? "Para llevar · " + takeawayCount : "Para llevar");

        // Al cambiar de tab se cambia el layout manager: lista para llevar, grilla para mesas.
        if (layoutIsTakeaway == null || layoutIsTakeaway != takeawayTab) {
            layoutIsTakeaway = takeawayTab;
            rv.setLayoutManager(takeawayTab
                    ? new LinearLayoutManager(this)
                    : new GridLayoutManager(this, columns()));
        }
        btnNewTakeaway.setVisibility(takeawayTab ? android.view.View.VISIBLE : android.view.View.GONE);
        if (slots.isEmpty()) {
            tvEmpty.setVisibility(android.view.View.VISIBLE);
            tvEmpty.setText(takeawayTab
                    ? "No hay pedidos para llevar abiertos."
                    : "No hay mesas configuradas. Ve a Configuración › Modo restaurante.");
        } else {
            tvEmpty.setVisibility(android.view.View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fits roughly one 110 dp cell per column, clamped to 3..8 columns.
     */
    private int columns() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: 1080 px at density 2.625 is about 411 dp, and 411 / 110 gives 3 columns. 1600
        // px at density 2.0 is 800 dp, which gives 7.
        int c = (int) ((dm.widthPixels / dm.density) / 110f);
        return Math.max(3, Math.min(8, c));
    }

    /**
     * A free table returns at once, keeping state FREE and a total of 0.
     */
    private void fill(Slot s, Map<String, List<OrderItemEntity>> itemsByOrder) {
        if (s.order == null) return;
        List<OrderItemEntity> its = itemsByOrder.get(s.order.syncId);
        if (its == null) its = new ArrayList<>();
        // The state is computed from every item of the order, cancelled ones included. The total
        // below skips cancelled items.
        s.state = RestaurantUi.stateOf(s.order, its);
        long total = 0;
        for (OrderItemEntity it : its) {
            if (it.cancelled) continue;
            // Each line's tax-inclusive total comes from TaxCalculator using the item's price, its
            // IVA flag and its effective rate.
            total += TaxCalculator.line(it.unitPriceCents, it.priceIncludesIva,
                    TaxRegime.effectiveRate(it.ivaRate), it.quantity).totalCents;
        }
        s.totalCents = total;
    }

    private void onSlot(Slot s) {
        // Ignores taps while an earlier creation is still running, so a double tap cannot open two
        // orders.
        if (opening) return;
        if (s.order != null) {
            openOrder(s.order.syncId);
            return;
        }
        askGuests(s.table);
    }

    private void askGuests(int table) {
        String[] opts = {"1", "2", "3", "4", "5", "6", "7", "8", "Más de 8"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Mesa " + table + " · ¿Cuántas personas?")
                .setItems(opts, (d, idx) -> openTable(table, idx < 8 ? idx + 1 : 9))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void openTable(int table, int guests) {
        // Set on the main thread before the background work starts, so taps made meanwhile are
        // rejected.
        opening = true;
        AppExecutors.db(() -> {
            try {
                // Runs on the database executor and returns the new order's sync id, which is then
                // opened on the main thread.
                String id = RestaurantService.openTable(getApplicationContext(), userEmail, table, guests);
                AppExecutors.main(() -> openOrder(id));
            } catch (RuntimeException e) {
                AppExecutors.main(() -> {
                    opening = false;
                    Toast.makeText(this, "No se pudo abrir la mesa: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void askTakeawayName() {
        EditText input = new EditText(this);
        input.setHint("Nombre del cliente (opcional)");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        int pad = RestaurantUi.dp(this, 20);
        wrap.setPadding(pad, RestaurantUi.dp(this, 8), pad, 0);
        wrap.addView(input, new android.widget.LinearLayout.LayoutParams(-1, -2));

        new MaterialAlertDialogBuilder(this)
                .setTitle("Pedido para llevar")
                .setView(wrap)
                .setPositiveButton("Crear", (d, w) -> {
                    // The name is trimmed and may be empty, since the field is optional.
                    String name = input.getText().toString().trim();
                    opening = true;
                    AppExecutors.db(() -> {
                        try {
                            String id = RestaurantService.openTakeaway(getApplicationContext(), userEmail, name);
                            AppExecutors.main(() -> openOrder(id));
                        } catch (RuntimeException e) {
                            AppExecutors.main(() -> {
                                opening = false;
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void openOrder(String orderSyncId) {
        // The callback may arrive after the user has left, so no activity is started from a
        // finishing or destroyed screen.
        if (isFinishing() || isDestroyed()) return;
        Intent i = new Intent(this, OrderActivity.class);
        i.putExtra("order_sync_id", orderSyncId);
        startActivity(i);
    }

    /** Una celda de la grilla: mesa libre, mesa ocupada o tarjeta de pedido para llevar. */
    private static final class Slot {
        int table;
        RestaurantOrderEntity order;
        RestaurantUi.TableState state = RestaurantUi.TableState.FREE;
        long totalCents;
    }

    private final class SlotAdapter extends RecyclerView.Adapter<SlotAdapter.VH> {
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_table, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            Slot s = slots.get(pos);
            // Index 0 is the card background colour resource and index 1 the text colour, used for
            // all three labels.
            int[] c = RestaurantUi.colors(s.state);
            h.card.setCardBackgroundColor(ContextCompat.getColor(TablesActivity.this, c[0]));
            int fg = ContextCompat.getColor(TablesActivity.this, c[1]);
            // A takeaway card shows the order title in a smaller size instead of a table number.
            if (s.order != null && s.order.isTakeaway()) {
                h.number.setText(s.order.title());
                h.number.setTextSize(17f);
            } else {
                h.number.setText(String.valueOf(s.table));
                h.number.setTextSize(24f);
            }
            h.number.setTextColor(fg);
            h.state.setText(RestaurantUi.label(s.state));
            h.state.setTextColor(fg);
            h.amount.setTextColor(fg);
            if (s.order != null) {
                // The guest count is appended only when it is positive. Takeaway orders without
                // guests show just the amount.
                String detail = s.order.guests > 0 ? " · " + s.order.guests + " pers." : "";
                h.amount.setText(Money.format(s.totalCents) + detail);
                h.amount.setVisibility(android.view.View.VISIBLE);
            } else {
                h.amount.setVisibility(android.view.View.GONE);
            }
            h.card.setOnClickListener(v -> {
                // The position is read when the click happens, not the bound pos, so a click after
                // a rebuild still hits the right slot.
                int p = h.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) onSlot(slots.get(p));
            });
        }

        @Override
        public int getItemCount() {
            return slots.size();
        }

        final class VH extends RecyclerView.ViewHolder {
            final com.google.android.material.card.MaterialCardView card;
            final TextView number;
            final TextView state;
            final TextView amount;

            VH(@NonNull android.view.View v) {
                super(v);
                card = v.findViewById(R.id.cardTable);
                number = v.findViewById(R.id.tvTableNumber);
                state = v.findViewById(R.id.tvTableState);
                amount = v.findViewById(R.id.tvTableAmount);
            }
        }
    }
}
