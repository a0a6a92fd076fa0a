/*
 * Shows the session user's products in a RecyclerView, fed by an observed productDao query and
 * filtered locally as the search text changes. Each observer update replaces allProducts and
 * reruns applyFilter. applyFilter hands either the full list or the matches to ProductAdapter and
 * sets the empty-state message. Buttons open the cart, product creation through Access, or a
 * barcode scan; the scanned code is looked up on the database executor to open that product's
 * detail or to offer creating it.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla principal de productos: la lista del negocio (observada en vivo) con
 * búsqueda instantánea, el carrito y los accesos a crear / escanear producto.
 * Las acciones de cada fila las resuelve {@link ProductActions}.
 */
public class ProductListActivity extends AppCompatActivity {

    private ProductAdapter productAdapter;
    private TextView tvEmpty;
    private EditText etSearch;

    /** Inventario completo; la búsqueda filtra esta copia local. */
    private final List<ProductEntity> allProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sin sesión no se pinta esta pantalla.
        String email = Session.requireEmail(this);
        // When requireEmail returns null, onCreate stops before setContentView and every view
        // field stays null, which is why onResume checks productAdapter.
        if (email == null) return;

        setContentView(R.layout.activity_product_list);

        Toolbar toolbar = findViewById(R.id.toolbarProducts);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvEmpty = findViewById(R.id.tvEmptyProducts);

        RecyclerView rv = findViewById(R.id.recyclerViewProducts);
        rv.setLayoutManager(new LinearLayoutManager(this));
        productAdapter = new ProductAdapter(new ProductActions(this, email));
        rv.setAdapter(productAdapter);

        etSearch = findViewById(R.id.etSearchProduct);
        MaterialButton btnAdd = findViewById(R.id.btnAddProduct);
        btnAdd.setOnClickListener(v ->
                Access.openForOwner(this, AddProductActivity.class, "Para crear productos."));

        MaterialButton btnScan = findViewById(R.id.btnScanProduct);
        // The email captured in onCreate is passed with each scanned code into openByCode.
        btnScan.setOnClickListener(v -> BarcodeScanner.scan(this, code -> openByCode(email, code)));

        MaterialButton btnCart = findViewById(R.id.btnViewCart);
        // The cart button and the search field are null-checked; applyFilter treats a missing
        // search field as an empty query.
        if (btnCart != null) {
            btnCart.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
        }

        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) { applyFilter(); }
            });
        }

        // The observer is bound to this activity's lifecycle. Each delivered list rebuilds the
        // local copy, and a null list leaves it empty.
        AppDatabase.getDatabase(this).productDao().getProductsByUser(email).observe(this, list -> {
            allProducts.clear();
            if (list != null) {
                allProducts.addAll(list);
            }
            applyFilter();
        });
    }

    /** Filtra el inventario por el texto de búsqueda (nombre o código). */
    private void applyFilter() {
        String query = etSearch != null ? normalize(etSearch.getText().toString()) : "";

        // An empty query shows every product, with the first-use message when there are none.
        if (query.isEmpty()) {
            productAdapter.setProducts(allProducts);
            tvEmpty.setText("Aún no tienes productos.\nToca «Nuevo producto» para agregar el primero.");
            tvEmpty.setVisibility(allProducts.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        List<ProductEntity> matches = new ArrayList<>();
        for (ProductEntity product : allProducts) {
            // Both sides are normalized, so "cafe" matches "Café" and "CAFÉ". The code is also
            // checked as a substring when present.
            boolean byName = normalize(product.name).contains(query);
            boolean byCode = product.code != null && normalize(product.code).contains(query);
            if (byName || byCode) {
                matches.add(product);
            }
        }
        productAdapter.setProducts(matches);
        // etSearch is non-null here, because a null field yields an empty query above. The message
        // echoes the raw trimmed query, not the normalized one.
        tvEmpty.setText("No se encontraron productos para «" + etSearch.getText().toString().trim() + "».");
        tvEmpty.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Al escanear un código: si ya existe lo abre en su detalle; si no, ofrece
     * crearlo con el código precargado.
     */
    private void openByCode(String userEmail, String code) {
        AppExecutors.db(() -> {
            ProductEntity found = AppDatabase.getDatabase(getApplicationContext())
                    .productDao().getProductByCode(userEmail, code);
            AppExecutors.main(() -> {
                // Skips the navigation and the dialog if the activity closed during the lookup.
                if (isFinishing() || isDestroyed()) return;
                if (found != null) {
                    Intent detail = new Intent(this, ProductDetailActivity.class);
                    // The detail screen receives the row id under "product_id".
                    detail.putExtra("product_id", found.id);
                    startActivity(detail);
                } else {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Código no registrado")
                            .setMessage("No hay ningún producto con el código " + code + ". ¿Quieres crearlo?")
                            .setPositiveButton("Crear producto", (d, w) ->
                                    Access.ownerOnly(this, "Para crear productos.", authorizer -> {
                                        Intent add = new Intent(this, AddProductActivity.class);
                                        add.putExtra("code", code);
                                        startActivity(add);
                                    }))
                            .setNegativeButton("Cancelar", null)
                            .show();
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (productAdapter != null) {
            // Rebinds the rows on return from other screens without running the query again.
            productAdapter.notifyDataSetChanged();
        }
    }

    /** Minúsculas sin tildes, para buscar sin tener en cuenta acentos ni mayúsculas. */
    private static String normalize(String value) {
        if (value == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, the \p{M} pattern
        // drops those marks, and ROOT lowercasing avoids locale-specific case rules; for example,
        // " Ñandú " becomes "nandu".
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }
}
