/*
 * Builds a readable end-of-day summary for one calendar day: sales, tables versus takeaway,
 * service collected, best-selling dishes, orders per waiter, and products below their stock
 * threshold. The previous and next buttons move `day` and call load, which works out that day's
 * start and end times. load runs every query on the database executor, packs the results into a
 * Data holder and posts it to render on the main thread. render draws one card per section and
 * builds the shared text alongside; the share button sends that text.
 */
package com.example.fredtechsystem.restaurant;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.fredtechsystem.AppExecutors;
import com.example.fredtechsystem.InventoryActivity;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.R;
import com.example.fredtechsystem.Session;
import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.database.RestaurantDao;
import com.example.fredtechsystem.database.RestaurantOrderEntity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Cierre del día en texto: ventas, platos más vendidos, cuentas por mesero y qué falta comprar.
 * El resumen se puede compartir como texto.
 */
public class RestaurantReportActivity extends AppCompatActivity {

    /**
     * Only the date part matters; load copies it and resets the time to midnight before querying.
     */
    private final Calendar day = Calendar.getInstance(); // día que se está viendo

    private String userEmail;
    private LinearLayout ll;
    private TextView tvDay;
    /**
     * Empty until the first render completes; the share button does nothing while it is empty.
     */
    private String shareText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userEmail = Session.requireEmail(this);
        if (userEmail == null) return;
        setContentView(R.layout.activity_restaurant_report);

        ((MaterialToolbar) findViewById(R.id.toolbarRestReport))
                .setNavigationOnClickListener(v -> finish());
        ll = findViewById(R.id.llReport);
        tvDay = findViewById(R.id.tvReportDay);

        findViewById(R.id.btnReportPrev).setOnClickListener(v -> {
            // Each press moves one day back and reloads; the next button mirrors it one day
            // forward.
            day.add(Calendar.DATE, -1);
            load();
        });
        findViewById(R.id.btnReportNext).setOnClickListener(v -> {
            day.add(Calendar.DATE, 1);
            load();
        });
        findViewById(R.id.btnReportShare).setOnClickListener(v -> {
            if (shareText.isEmpty()) return;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(send, "Compartir el cierre del día"));
        });
        load();
    }

    private void load() {
        // Working on a clone leaves `day` untouched, so repeated presses keep shifting from the
        // same point.
        Calendar s = (Calendar) day.clone();
        s.set(Calendar.HOUR_OF_DAY, 0);
        s.set(Calendar.MINUTE, 0);
        s.set(Calendar.SECOND, 0);
        s.set(Calendar.MILLISECOND, 0);
        Calendar e = (Calendar) s.clone();
        e.add(Calendar.DATE, 1);
        final long start = s.getTimeInMillis();
        // The range runs inclusively from midnight to one millisecond before the next midnight,
        // for example 00:00:00.000 through 23:59:59.999 of the viewed day.
        final long end = e.getTimeInMillis() - 1;

        // The heading uses Spanish (Ecuador) day and month names, and the same text opens the
        // shared summary.
        String when = new SimpleDateFormat("EEEE d 'de' MMMM yyyy", Locale.forLanguageTag("es-EC"))
                .format(s.getTime());
        tvDay.setText(when);
        // Next is enabled only once the following midnight has passed; while viewing today it is
        // disabled.
        findViewById(R.id.btnReportNext).setEnabled(e.getTimeInMillis() <= System.currentTimeMillis());

        AppExecutors.db(() -> {
            AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
            RestaurantDao rDao = db.restaurantDao();
            long total = rDao.salesTotal(userEmail, start, end);
            int count = rDao.salesCount(userEmail, start, end);
            long tips = rDao.tipsTotal(userEmail, start, end);

            int tables = 0, takeout = 0, guests = 0;
            for (RestaurantOrderEntity o : rDao.paidOrders(userEmail, start, end)) {
                // Each paid order counts as either takeaway or a table, so tables plus takeaway
                // equals the number of paid orders.
                if (o.isTakeaway()) takeout++; else tables++;
                // Guests are summed over every paid order of the day.
                guests += o.guests;
            }
            List<RestaurantDao.Row> top = rDao.topDishes(userEmail, start, end);
            List<RestaurantDao.Row> waiters = rDao.byWaiter(userEmail, start, end);
            // Low stock ignores the date range and uses a fixed threshold, so this section shows
            // current stock, not the viewed day's.
            List<ProductEntity> low = db.productDao().lowStock(userEmail, InventoryActivity.LOW_STOCK_THRESHOLD);

            Data d = new Data();
            d.sales = total;
            d.salesCount = count;
            d.tips = tips;
            d.tables = tables;
            d.takeaway = takeout;
            d.guests = guests;
            d.top = top;
            d.waiters = waiters;
            d.low = low;
            AppExecutors.main(() -> {
                // Skips drawing when the activity has closed before the background query finished.
                if (isFinishing() || isDestroyed()) return;
                render(when, d);
            });
        });
    }

    private void render(String when, Data d) {
        // Clears all cards because every load redraws the whole report, which avoids duplicates
        // after changing the day.
        ll.removeAllViews();
        // Texto para compartir, armado mientras se pinta.
        StringBuilder share = new StringBuilder();
        share.append("Cierre del día · ").append(when).append('\n');

        // Counts switch between singular and plural for 1. Guests appear only when above zero, and
        // the shared text leaves them out.
        card("Ventas del día", Money.format(d.sales) + "\n"
                + d.salesCount + (d.salesCount == 1 ? " venta" : " ventas")
                + " · " + d.tables + (d.tables == 1 ? " mesa" : " mesas")
                + " · " + d.takeaway + " para llevar"
                + (d.guests > 0 ? " · " + d.guests + " personas" : "")
                + "\nServicio cobrado: " + Money.format(d.tips), true);

        share.append("Ventas: ").append(Money.format(d.sales)).append(" (").append(d.salesCount).append(")\n")
                .append("Mesas: ").append(d.tables).append(" · Para llevar: ").append(d.takeaway).append('\n')
                .append("Servicio: ").append(Money.format(d.tips)).append("\n\n");

        StringBuilder topText = new StringBuilder();
        for (RestaurantDao.Row r : d.top) {
            if (topText.length() > 0) topText.append('\n');
            topText.append(r.qty).append(" × ").append(r.name);
        }
        card("Platos más vendidos", topText.length() > 0 ? topText.toString()
                : "Aún no hay cuentas cerradas este día.", false);
        // Each section is added to the shared text only when it has rows; the on-screen empty
        // messages are not shared.
        if (topText.length() > 0) share.append("Platos más vendidos:\n").append(topText).append("\n\n");

        StringBuilder waitTxt = new StringBuilder();
        for (RestaurantDao.Row r : d.waiters) {
            if (waitTxt.length() > 0) waitTxt.append('\n');
            // A waiter row with a null or empty name is labeled "Sin mesero".
            waitTxt.append(r.name == null || r.name.isEmpty() ? "Sin mesero" : r.name)
                    .append(" · ").append(r.qty).append(r.qty == 1 ? " cuenta · " : " cuentas · ")
                    .append(Money.format(r.amount));
        }
        card("Por mesero", waitTxt.length() > 0 ? waitTxt.toString() : "Sin cuentas cerradas.", false);
        if (waitTxt.length() > 0) share.append("Por mesero:\n").append(waitTxt).append("\n\n");

        StringBuilder lowTxt = new StringBuilder();
        for (ProductEntity p : d.low) {
            if (lowTxt.length() > 0) lowTxt.append('\n');
            // The unit and the minimum are appended only when the product has them set.
            lowTxt.append(p.name).append(": ").append(p.stock)
                    .append(p.unit != null ? " " + p.unit : "")
                    .append(p.minStock > 0 ? " (mínimo " + p.minStock + ")" : "");
        }
        card("Por acabarse (comprar)", lowTxt.length() > 0 ? lowTxt.toString()
                : "Todo el inventario está sobre su mínimo.", false);
        if (lowTxt.length() > 0) share.append("Por acabarse:\n").append(lowTxt).append('\n');

        // Trimming drops the trailing blank lines left by the last section added.
        shareText = share.toString().trim();
    }

    /** Una "hoja" del reporte con título y texto; la resaltada usa el color de la marca. */
    private void card(String title, String body, boolean highlight) {
        MaterialCardView c = new MaterialCardView(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = RestaurantUi.dp(this, 12);
        c.setLayoutParams(cp);
        c.setRadius(RestaurantUi.dp(this, 16));
        c.setCardElevation(0f);
        c.setStrokeWidth(RestaurantUi.dp(this, 1));
        c.setStrokeColor(ContextCompat.getColor(this, R.color.stroke_soft));
        if (highlight) c.setCardBackgroundColor(ContextCompat.getColor(this, R.color.brand_primary));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = RestaurantUi.dp(this, 16);
        col.setPadding(p, p, p, p);

        TextView t = new TextView(this);
        t.setText(title);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(13f);
        t.setTextColor(ContextCompat.getColor(this,
                highlight ? R.color.brand_on_primary : R.color.text_secondary));

        TextView b = new TextView(this);
        b.setText(body);
        b.setTextSize(highlight ? 16f : 14f);
        b.setLineSpacing(RestaurantUi.dp(this, 3), 1f);
        b.setPadding(0, RestaurantUi.dp(this, 6), 0, 0);
        b.setTextColor(ContextCompat.getColor(this,
                highlight ? R.color.brand_on_primary : R.color.text_primary));
        if (highlight) b.setTypeface(Typeface.DEFAULT_BOLD);

        col.addView(t);
        col.addView(b);
        c.addView(col);
        ll.addView(c);
    }

    /**
     * Holder for one load's results. It is filled on the database thread and read only by render
     * on the main thread.
     */
    private static final class Data {
        long sales, tips;
        int salesCount, tables, takeaway, guests;
        List<RestaurantDao.Row> top, waiters;
        List<ProductEntity> low;
    }
}
