/*
 * Binds a list of products to RecyclerView rows that show the name, price, photo and a colored
 * chip with either the remaining stock or, for services, the category. Tapping a row opens the
 * detail screen with the product id. Owners also get plus and minus stock buttons for non-service
 * items and a delete button, and their clicks go to the listener given in the constructor. A stock
 * change updates the in-memory entity and refreshes the row before notifying the listener, so
 * saving it is left to the listener. The label and chip-styling helpers are public and static, so
 * they can be used without an adapter instance.
 */
package com.example.fredtechsystem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.ProductEntity;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Callbacks implemented by the host; the adapter itself only changes the in-memory entity and
     * reports the new values here.
     */
    public interface OnProductActionListener {
        void onStockChanged(ProductEntity p, int newStock);
        void onDeleteProduct(ProductEntity p);
    }

    /**
     * Adapter-owned list whose contents setProducts replaces, so later changes to the caller's
     * list object do not change the rows.
     */
    private final List<ProductEntity> productList = new ArrayList<>();
    private final OnProductActionListener actionListener;

    public ProductAdapter(OnProductActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Passing null empties the list; notifyDataSetChanged rebinds every visible row.
     */
    public void setProducts(List<ProductEntity> newProducts) {
        productList.clear();
        if (newProducts != null) productList.addAll(newProducts);
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder h, int position) {
        ProductEntity p = productList.get(position);

        h.txtName.setText(p.name);
        h.txtPrice.setText(ProductDetailActivity.priceLabel(p));

        // For services, the chip shows the trimmed category, or the fixed fallback text when the
        // category is null or blank.
        if (p.isService) {
            String cat = p.category != null && !p.category.trim().isEmpty() ? p.category.trim() : "Plato / servicio";
            h.txtStock.setText(cat);
            styleServiceChip(h.txtStock);
        } else {
            h.txtStock.setText(stockLabel(p));
            styleStockChip(h.txtStock, p);
        }

        ImageLoader.load(h.ivPhoto, p.photoUri);

        h.itemView.setOnClickListener(v -> {
            android.content.Context ctx = v.getContext();
            android.content.Intent i = new android.content.Intent(ctx, com.example.fredtechsystem.ProductDetailActivity.class);
            i.putExtra("product_id", p.id);
            ctx.startActivity(i);
        });

        // Visibility is set on every bind in both directions because a recycled holder may still
        // carry a previous row's state; GONE also frees the buttons' space.
        boolean isOwner = StaffSession.isOwner();
        int vis = isOwner ? View.VISIBLE : View.GONE;
        int stockVis = isOwner && !p.isService ? View.VISIBLE : View.GONE;

        if (h.btnMinus != null) h.btnMinus.setVisibility(stockVis);
        if (h.btnPlus != null) h.btnPlus.setVisibility(stockVis);
        if (h.btnDelete != null) h.btnDelete.setVisibility(vis);

        // Listeners are attached only for owners; for anyone else the buttons are already hidden,
        // so a recycled holder's old listeners cannot be clicked.
        if (isOwner && h.btnMinus != null && h.btnPlus != null && actionListener != null) {
            h.btnMinus.setOnClickListener(v -> changeStock(h, -1));
            h.btnPlus.setOnClickListener(v -> changeStock(h, 1));
        }

        if (isOwner && h.btnDelete != null && actionListener != null) {
            h.btnDelete.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind, since rows can
                // shift; NO_POSITION means the row is being removed or layout is pending.
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    actionListener.onDeleteProduct(productList.get(pos));
                }
            });
        }
    }

    /**
     * Example: stock 0 with delta -1 gives -1, which is rejected with no change and no callback;
     * stock 2 with delta +1 becomes 3, the row rebinds, and the listener receives 3.
     */
    private void changeStock(ProductViewHolder holder, int delta) {
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        ProductEntity p = productList.get(pos);
        int newStock = p.stock + delta;
        if (newStock < 0) return;

        p.stock = newStock;
        notifyItemChanged(pos);
        actionListener.onStockChanged(p, newStock);
    }

    /**
     * Zero or negative stock gives "Agotado"; stock 5 with unit " kg " gives "Stock: 5 kg", and a
     * blank unit adds nothing.
     */
    public static String stockLabel(ProductEntity p) {
        if (p.stock <= 0) return "Agotado";
        String unit = p.unit != null && !p.unit.trim().isEmpty() ? " " + p.unit.trim() : "";
        return "Stock: " + p.stock + unit;
    }

    public static void styleServiceChip(android.widget.TextView chip) {
        android.content.Context ctx = chip.getContext();
        androidx.core.view.ViewCompat.setBackgroundTintList(chip,
                android.content.res.ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(ctx, com.example.fredtechsystem.R.color.pastel_blue)));
        chip.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, com.example.fredtechsystem.R.color.pastel_blue_ink));
    }

    /**
     * A minStock of zero or less falls back to a threshold of 3.
     */
    public static void styleStockChip(android.widget.TextView chip, ProductEntity p) {
        styleStockChip(chip, p.stock, p.minStock > 0 ? p.minStock : 3);
    }

    /** Uses a default low-stock threshold of 3. */
    public static void styleStockChip(android.widget.TextView chip, int stock) {
        styleStockChip(chip, stock, 3);
    }

    /**
     * Three bands: stock of 0 or less is rose, 1 up to lowThreshold is peach, and anything above
     * is mint; with a threshold of 3, stock 3 is peach and 4 is mint.
     */
    public static void styleStockChip(android.widget.TextView chip, int stock, int lowThreshold) {
        int bgRes;
        int fgRes;
        if (stock <= 0) {
            bgRes = com.example.fredtechsystem.R.color.pastel_rose;
            fgRes = com.example.fredtechsystem.R.color.pastel_rose_ink;
        } else if (stock <= lowThreshold) {
            bgRes = com.example.fredtechsystem.R.color.pastel_peach;
            fgRes = com.example.fredtechsystem.R.color.pastel_peach_ink;
        } else {
            bgRes = com.example.fredtechsystem.R.color.pastel_mint;
            fgRes = com.example.fredtechsystem.R.color.pastel_mint_ink;
        }
        android.content.Context ctx = chip.getContext();
        androidx.core.view.ViewCompat.setBackgroundTintList(chip,
                android.content.res.ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(ctx, bgRes)));
        chip.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, fgRes));
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Looks up the row's views once per holder; the stock and delete buttons may be null, which is
     * why binding checks them before use.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtPrice, txtStock;
        ImageView ivPhoto;
        Button btnMinus, btnPlus;
        android.widget.ImageButton btnDelete;

        ProductViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.tvItemName);
            txtPrice = itemView.findViewById(R.id.tvItemPrice);
            txtStock = itemView.findViewById(R.id.tvItemStock);
            ivPhoto = itemView.findViewById(R.id.ivItemPhoto);
            btnMinus = itemView.findViewById(R.id.btnMinusStock);
            btnPlus = itemView.findViewById(R.id.btnPlusStock);
            btnDelete = itemView.findViewById(R.id.btnDeleteProduct);
        }
    }
}
