/*
 * Lists stock movements for the signed-in account, either for one product passed in the intent or
 * across all products. onCreate picks one of two DAO LiveData queries depending on whether a
 * positive product id arrived. Each emission replaces the adapter's items and toggles the empty
 * message. The adapter binds each movement to a row with its type label, optional product name, a
 * joined detail line, date, signed change and remaining stock, and colors the change by direction.
 */
package com.example.fredtechsystem;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.StockMovementEntity;

import java.util.ArrayList;
import java.util.List;

public class StockMovementsActivity extends AppCompatActivity {

    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_PRODUCT_NAME = "product_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(R.layout.activity_stock_movements);

        Toolbar toolbar = findViewById(R.id.toolbarMovements);
        toolbar.setNavigationOnClickListener(v -> finish());

        // A missing extra gives -1; only a positive id scopes the screen, so 0 or a missing id
        // shows the list across all products.
        long productId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1);
        String productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);

        boolean scoped = productId > 0;
        TextView subtitle = findViewById(R.id.tvMovementsSubtitle);
        // Falls back to "Producto" when the caller sent an id without a name.
        subtitle.setText(scoped
                ? (productName != null ? productName : "Producto")
                : "Todos los productos (últimos 500)");

        TextView empty = findViewById(R.id.tvEmptyMovements);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewMovements);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // El nombre del producto solo se muestra en la lista global.
        MovementAdapter adapter = new MovementAdapter(!scoped);
        recyclerView.setAdapter(adapter);

        AppDatabase db = AppDatabase.getDatabase(this);
        LiveData<List<StockMovementEntity>> source = scoped
                ? db.stockMovementDao().getByProduct(userEmail, productId)
                : db.stockMovementDao().getRecent(userEmail);

        // Also fires with the initial query result; a null or empty list shows the empty message.
        source.observe(this, items -> {
            adapter.setItems(items);
            empty.setVisibility(items == null || items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private static class MovementAdapter extends RecyclerView.Adapter<MovementAdapter.VH> {

        private final List<StockMovementEntity> items = new ArrayList<>();
        private final boolean showProduct;

        MovementAdapter(boolean showProduct) {
            this.showProduct = showProduct;
        }

        /**
         * Copies the given list into the adapter and redraws every row; a null list leaves it
         * empty.
         */
        void setItems(List<StockMovementEntity> list) {
            items.clear();
            if (list != null) items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_stock_movement, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            StockMovementEntity movement = items.get(position);
            holder.type.setText(StockMovementEntity.typeLabel(movement.type));
            // Visibility is set on every bind because holders are recycled.
            holder.product.setVisibility(showProduct ? View.VISIBLE : View.GONE);
            holder.product.setText(movement.productName);

            // Joins up to three parts with " · ": the note, the unit cost (only for type 1 with a
            // positive cost), and "por" plus the user name. E.g. with all three present: "<note> ·
            // Costo <formatted cost> c/u · por <user>".
            StringBuilder detail = new StringBuilder();
            if (movement.note != null) detail.append(movement.note);
            if (movement.type == 1 && movement.unitCostCents > 0) {
                if (detail.length() > 0) detail.append(" · ");
                detail.append("Costo ").append(Money.format(movement.unitCostCents)).append(" c/u");
            }
            if (movement.userName != null && !movement.userName.isEmpty()) {
                if (detail.length() > 0) detail.append(" · ");
                detail.append("por ").append(movement.userName);
            }
            // With no parts the line is hidden, so rows keep no blank gap.
            holder.note.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
            holder.note.setText(detail);

            holder.date.setText(InvoiceListActivity.formatDate(movement.createdAt));
            // Positive changes get an explicit "+", negatives already carry "-", and zero shows
            // "0" with no sign.
            holder.delta.setText((movement.quantityDelta > 0 ? "+" : "")
                    + movement.quantityDelta);
            holder.after.setText("Queda: " + movement.stockAfter);

            // Zero counts as an outflow and gets the rose colors.
            boolean inflow = movement.quantityDelta > 0;
            int bg = inflow ? R.color.pastel_mint : R.color.pastel_rose;
            int ink = inflow ? R.color.pastel_mint_ink : R.color.pastel_rose_ink;
            // Tint and text color are set on every bind so a recycled holder never keeps the
            // previous row's colors.
            ViewCompat.setBackgroundTintList(holder.delta,
                    ColorStateList.valueOf(
                            ContextCompat.getColor(holder.itemView.getContext(), bg)));
            holder.delta.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), ink));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once per holder so binding does not repeat findViewById.
         */
        static class VH extends RecyclerView.ViewHolder {
            final TextView type, product, note, date, delta, after;

            VH(@NonNull View v) {
                super(v);
                type = v.findViewById(R.id.tvMovType);
                product = v.findViewById(R.id.tvMovProduct);
                note = v.findViewById(R.id.tvMovNote);
                date = v.findViewById(R.id.tvMovDate);
                delta = v.findViewById(R.id.tvMovDelta);
                after = v.findViewById(R.id.tvMovStockAfter);
            }
        }
    }
}
