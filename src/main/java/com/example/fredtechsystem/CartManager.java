package com.example.fredtechsystem;

import com.example.fredtechsystem.database.ProductEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Carrito en memoria compartido entre las pantallas.
 *
 * Los totales se calculan con TaxCalculator y se acumulan por tasa.
 */
public final class CartManager {

    /**
     * There is one line per product id, because addProduct merges repeats into the same item.
     */
    public static class CartItem {
        public final long productId;
        public final String productCode;
        public final String productName;
        public final long unitPriceCents;
        public final boolean priceIncludesIva;
        public final int ivaRate;
        public final String photoUri;
        /** Costo unitario, para saber qué se ganó. */
        public final long costCents;
        /**
         * quantity, stockAvailable and the discount fields are the only state that changes after
         * creation.
         */
        public int quantity;
        /**
         * This is the cap setQuantity checks, as seen on the last addProduct. Integer.MAX_VALUE
         * means no cap.
         */
        public int stockAvailable;
        public final boolean isService;
        /** Receta del producto; null si no tiene. */
        public final String recipeSpec;

        /** Descuento por renglón: 0 ninguno, 1 % o 2 $. */
        public int discountType = TaxCalculator.DISCOUNT_NONE;
        /** % o cents totales según discountType. */
        public long discountValue = 0;

        /** Desde un producto del catálogo. */
        CartItem(ProductEntity product, int quantity) {
            this.isService = product.isService;
            this.recipeSpec = product.recipeSpec;
            this.productId = product.id;
            this.productCode = product.code;
            this.productName = product.name;
            this.unitPriceCents = product.priceCents;
            this.priceIncludesIva = product.priceIncludesIva;
            // Tasa efectiva según el régimen del negocio.
            this.ivaRate = TaxRegime.effectiveRate(product.ivaRate);
            this.photoUri = product.photoUri;
            this.costCents = product.costCents;
            this.quantity = quantity;
            // Services get no cap, so setQuantity never refuses them.
            this.stockAvailable = product.isService ? Integer.MAX_VALUE : product.stock;
        }

        /** Ítem libre (no está en el catálogo). */
        public CartItem(long productId, String productCode, String productName,
                        long unitPriceCents, boolean priceIncludesIva, int ivaRate,
                        long costCents, int quantity) {
            this.isService = true; // no lee receta ni controla stock
            this.recipeSpec = null;
            this.productId = productId;
            this.productCode = productCode;
            this.productName = productName;
            this.unitPriceCents = unitPriceCents;
            this.priceIncludesIva = priceIncludesIva;
            // Misma tasa efectiva que un producto del catálogo.
            this.ivaRate = TaxRegime.effectiveRate(ivaRate);
            this.photoUri = null;
            this.costCents = costCents;
            this.quantity = quantity;
            this.stockAvailable = Integer.MAX_VALUE; // ítem libre: sin tope de stock
        }

        /**
         * Recomputed on every call from the current quantity and discount; nothing is cached.
         */
        public TaxCalculator.Line line() {
            return TaxCalculator.line(unitPriceCents, priceIncludesIva, ivaRate,
                    quantity, discountType, discountValue);
        }

        /** Neto del renglón. */
        public long subtotalCents() { return line().subtotalCents; }

        public long totalCents() { return line().totalCents; }
    }

    public static class Totals {
        /** Base imponible por tasa. */
        public final Map<Integer, Long> baseByRate = new TreeMap<>();
        /** IVA por cada tasa > 0. */
        public final Map<Integer, Long> ivaByRate = new TreeMap<>();
        /** Base de renglones al 0 %. */
        public long subtotal0Cents;
        /** Base total de renglones con IVA. */
        public long subtotalTaxedCents;
        public long ivaCents;
        public long totalCents;
        /** Total descontado en la venta. Para el ticket. */
        public long discountCents;
        /** Ahorro acumulado de los renglones. */
        public long savingCents;
    }

    public enum AddResult {
        ADDED,
        EXCEEDS_STOCK,
        OUT_OF_STOCK
    }

    /**
     * A single static cart shared by every screen.
     */
    private static final List<CartItem> cartList = new ArrayList<>();

    private CartManager() {}

    public static AddResult addProduct(ProductEntity product, int quantity) {
        // Los servicios no controlan inventario.
        if (!product.isService && product.stock <= 0) return AddResult.OUT_OF_STOCK;
        CartItem existing = findItem(product.id);
        int alreadyInCart = existing == null ? 0 : existing.quantity;
        // A non-positive quantity is refused as EXCEEDS_STOCK and the cart is left unchanged.
        if (quantity <= 0) return AddResult.EXCEEDS_STOCK;
        // The check counts what is already in the cart: with stock 5 and 3 in the cart, adding 3
        // is refused (6 > 5).
        if (!product.isService && alreadyInCart + quantity > product.stock) {
            return AddResult.EXCEEDS_STOCK;
        }
        if (existing != null) {
            existing.quantity += quantity;
            // Refreshes the cap to the product's current stock.
            existing.stockAvailable = product.isService ? Integer.MAX_VALUE : product.stock;
        } else {
            cartList.add(new CartItem(product, quantity));
        }
        return AddResult.ADDED;
    }

    public static int quantityInCart(long productId) {
        CartItem item = findItem(productId);
        return item == null ? 0 : item.quantity;
    }

    /**
     * Fija la cantidad exacta de un renglón.
     * Bajarla a 0 o menos lo quita. Respeta el stock disponible.
     * ADDED si quedó aplicado; EXCEEDS_STOCK si no alcanza; OUT_OF_STOCK si no
     * está en el carrito.
     */
    public static AddResult setQuantity(long productId, int newQuantity) {
        CartItem item = findItem(productId);
        if (item == null) return AddResult.OUT_OF_STOCK;
        // Zero or less removes the line and counts as applied.
        if (newQuantity <= 0) {
            cartList.remove(item);
            return AddResult.ADDED;
        }
        if (newQuantity > item.stockAvailable) return AddResult.EXCEEDS_STOCK;
        item.quantity = newQuantity;
        return AddResult.ADDED;
    }

    /** Descuento por renglón: type 1 = %, 2 = $ (cents totales); 0 o value<=0 = ninguno. */
    public static void setDiscount(long productId, int type, long value) {
        CartItem item = findItem(productId);
        if (item == null) return;
        // A non-positive value clears both fields, so a type is never set with a zero value.
        item.discountType = value > 0 ? type : 0;
        item.discountValue = value > 0 ? value : 0;
    }

    /** Aplica (o quita con 0) un porcentaje a todos los productos del carrito.
     *  %: 0 quita; >0 aplica type 1 con ese valor. */
    public static void setPercentForAll(long percent) {
        for (CartItem item : cartList) {
            // Overwrites every line's discount, including fixed-amount ones.
            item.discountType = percent > 0 ? 1 : 0;
            item.discountValue = percent > 0 ? Math.max(0L, percent) : 0L;
        }
    }

    public static void removeProduct(long productId) {
        CartItem item = findItem(productId);
        if (item != null) cartList.remove(item);
    }

    private static CartItem findItem(long productId) {
        // The first match wins.
        for (CartItem item : cartList) {
            if (item.productId == productId) return item;
        }
        return null;
    }

    public static List<CartItem> getCartItems() {
        // A read-only view over the live list, so later cart changes show through it.
        return Collections.unmodifiableList(cartList);
    }

    /** Copia de la lista. */
    public static List<CartItem> snapshot() {
        // An independent list, but the CartItem objects are shared, so changes to a line still
        // show.
        return new ArrayList<>(cartList);
    }

    public static boolean isEmpty() {
        return cartList.isEmpty();
    }

    public static void clearCart() {
        cartList.clear();
    }

    public static Totals calculateTotals() {
        return calculateTotals(cartList);
    }

    /** Los mismos totales sobre una lista cualquiera. */
    public static Totals calculateTotals(List<CartItem> items) {
        Totals totals = new Totals();
        for (CartItem item : items) {
            TaxCalculator.Line line = item.line();
            // Rate 0 also goes into baseByRate, while ivaByRate only gets rates above 0.
            add(totals.baseByRate, item.ivaRate, line.subtotalCents);
            if (item.ivaRate > 0) {
                add(totals.ivaByRate, item.ivaRate, line.ivaCents);
                totals.subtotalTaxedCents += line.subtotalCents;
                totals.ivaCents += line.ivaCents;
            } else {
                totals.subtotal0Cents += line.subtotalCents;
            }
            // Per-line amounts are summed, so totalCents equals the sum of line totals.
            // subtotal0Cents plus subtotalTaxedCents equals the sum of baseByRate.
            totals.totalCents += line.totalCents;
            totals.discountCents += line.discountCents;
            totals.savingCents += line.savingCents();
        }
        return totals;
    }

    private static void add(Map<Integer, Long> map, int rate, long cents) {
        // A rate with no entry yet starts from 0.
        map.put(rate, (map.get(rate) == null ? 0L : map.get(rate)) + cents);
    }
}
