package com.example.fredtechsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.StockMovementEntity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Shared by the products, stock and customer screen tests: seeded rows and reading the screens. */
final class ProductsKit {

    static final String EMAIL = "dueno@tienda.ec";

    private ProductsKit() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppDatabase db() {
        return AppDatabase.getDatabase(app());
    }

    /** A product saved the way AddProductActivity saves it. */
    static ProductEntity product(String name, long priceCents, int stock) throws Exception {
        ProductEntity p = new ProductEntity();
        p.userEmail = EMAIL;
        p.name = name;
        p.priceCents = priceCents;
        p.stock = stock;
        p.photoUri = "";
        p.createdAt = System.currentTimeMillis();
        p.id = TestSupport.bg(() -> InventoryService.createProduct(app(), p));
        return stored(p.id);
    }

    /** Writes the changed fields of {@code p} as the edit dialog does. */
    static void update(ProductEntity p) throws Exception {
        TestSupport.bg(() -> { InventoryService.updateProduct(app(), p, null); return null; });
    }

    static ProductEntity stored(long id) throws Exception {
        return TestSupport.bg(() -> db().productDao().getProductById(id, EMAIL));
    }

    static List<StockMovementEntity> moves(long productId, int count) {
        return TestSupport.await(db().stockMovementDao().getByProduct(EMAIL, productId), l -> l.size() == count);
    }

    /** The row at {@code pos} once the list holds {@code count} rows, laid out. */
    static View row(RecyclerView rv, int count, int pos) {
        TestSupport.await(() -> rv.getAdapter().getItemCount() == count);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The latest dialog, once its show listener has run. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of {@code d} and runs what the dialog posts for it. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
