/*
 * Builds a reports dashboard for the signed-in owner: customer and product counts, inventory value
 * at sale price and at cost, today's and this month's sales totals and counts, monthly profit with
 * a note about lines lacking cost, and a line chart of the latest sales. onCreate resolves the
 * owner email, binds the views, styles the chart, then subscribes to Room LiveData queries
 * filtered by that email. Each observer writes straight into its own TextView whenever its query
 * emits. The chart is rebuilt from scratch by renderSalesChart on every emission of the invoice
 * list.
 */
package com.example.fredtechsystem;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportsActivity extends AppCompatActivity {

    private TextView tvTotalCustomers, tvTotalProducts, tvInventoryValue;
    private LineChart chartSalesTrend;

    private static final int CHART_LAST_SALES = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ownerEmail = Session.requireEmail(this);
        // With no email, nothing below runs, so no layout is set and no queries are observed.
        if (ownerEmail == null) return;

        setContentView(R.layout.activity_reports);

        Toolbar toolbar = findViewById(R.id.toolbarReports);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvTotalCustomers = findViewById(R.id.tvTotalCustomers);
        tvTotalProducts = findViewById(R.id.tvTotalProducts);
        tvInventoryValue = findViewById(R.id.tvInventoryValue);
        chartSalesTrend = findViewById(R.id.chartSalesTrend);

        findViewById(R.id.cardSalesReport).setOnClickListener(v ->
                startActivity(new Intent(this, SalesReportActivity.class)));

        // Styling runs before any observer is attached, so the no-data text and axis setup are
        // already in place when the first invoice list arrives.
        setupChartStyle();

        AppDatabase db = AppDatabase.getDatabase(getApplicationContext());

        db.customerDao().countCustomers(ownerEmail).observe(this, total -> {
            // A null count from the query is shown as 0.
            tvTotalCustomers.setText(String.valueOf(total != null ? total : 0));
        });

        db.productDao().getProductsByUser(ownerEmail).observe(this, products -> {
            int totalProducts = 0;
            long valueSalesCents = 0;
            long valueCostCents = 0;

            if (products != null) {
                totalProducts = products.size();
                for (ProductEntity p : products) {
                    // Services and products with zero or negative stock add nothing to the
                    // sale-price value. Otherwise the whole stock is priced as one tax line, using
                    // the product's price, its IVA-inclusion flag and its effective rate, and that
                    // line's subtotal is added.
                    if (!p.isService && p.stock > 0) {
                        valueSalesCents += TaxCalculator.line(p.priceCents, p.priceIncludesIva, TaxRegime.effectiveRate(p.ivaRate), p.stock).subtotalCents;
                    }
                    // También el valor a costo del inventario.
                    valueCostCents += InventoryService.costValue(p);
                }
            }
            tvTotalProducts.setText(String.valueOf(totalProducts));
            tvInventoryValue.setText(Money.format(valueSalesCents));
            ((TextView) findViewById(R.id.tvInventoryCost))
                    .setText("Inventario a costo: " + Money.format(valueCostCents));
        });

        // Gráfico con las últimas ventas; los subtítulos usan hoy y el mes en curso.
        db.invoiceDao().getInvoicesByUserAsc(ownerEmail).observe(this, this::renderSalesChart);

        // Both boundaries use the device's local time zone and are computed once here. Every query
        // below reuses these same values for as long as the activity lives.
        long startOfDayMs = startOf(Calendar.DAY_OF_MONTH);
        long startOfMonthMs = startOf(Calendar.MONTH);

        TextView tvSalesToday = findViewById(R.id.tvSalesToday);
        TextView tvSalesTodayCount = findViewById(R.id.tvSalesTodayCount);
        TextView tvSalesMonth = findViewById(R.id.tvSalesMonth);
        TextView tvSalesMonthCount = findViewById(R.id.tvSalesMonthCount);
        TextView tvProfitMonth = findViewById(R.id.tvProfitMonth);
        TextView tvProfitNote = findViewById(R.id.tvProfitNote);

        db.invoiceDao().salesSince(ownerEmail, startOfDayMs).observe(this, v ->
                tvSalesToday.setText(Money.format(v != null ? v : 0)));
        db.invoiceDao().countSalesSince(ownerEmail, startOfDayMs).observe(this, v ->
                tvSalesTodayCount.setText(plural(v)));

        db.invoiceDao().salesSince(ownerEmail, startOfMonthMs).observe(this, v ->
                tvSalesMonth.setText(Money.format(v != null ? v : 0)));
        db.invoiceDao().countSalesSince(ownerEmail, startOfMonthMs).observe(this, v ->
                tvSalesMonthCount.setText(plural(v)));

        // Profit and the missing-cost count share the month start, so the note describes the same
        // sales as the profit figure.
        db.invoiceDao().profitSince(ownerEmail, startOfMonthMs).observe(this, v ->
                tvProfitMonth.setText(Money.format(v != null ? v : 0)));
        db.invoiceDao().linesWithoutCostSince(ownerEmail, startOfMonthMs).observe(this, missing -> {
            // A null or zero count falls back to the plain explanation of how profit is computed.
            if (missing != null && missing > 0) {
                tvProfitNote.setText("Venta sin IVA menos costo. " + missing
                        + " producto(s) vendido(s) sin costo registrado no se cuentan.");
            } else {
                tvProfitNote.setText("Venta sin IVA menos el costo de compra");
            }
        });
    }

    /** Inicio de hoy (DAY_OF_MONTH) o del mes en curso (MONTH). */
    private static long startOf(int field) {
        Calendar cal = Calendar.getInstance();
        // For MONTH the day is moved to the 1st before the time is cleared. Example: 15 March
        // 14:30 gives 1 March 00:00:00.000 for MONTH and 15 March 00:00:00.000 for DAY_OF_MONTH.
        if (field == Calendar.MONTH) cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String plural(Integer n) {
        int c = n != null ? n : 0;
        // A null count reads as zero, giving "0 ventas". Only a count of exactly 1 uses the
        // singular form.
        return c == 1 ? "1 venta" : c + " ventas";
    }

    private int color(int resId) { return ContextCompat.getColor(this, resId); }

    /** Estilo visual del gráfico de ventas. */
    private void setupChartStyle() {
        chartSalesTrend.getDescription().setEnabled(false);
        chartSalesTrend.getLegend().setEnabled(false);
        chartSalesTrend.getAxisRight().setEnabled(false);
        chartSalesTrend.setNoDataText("Aún no hay ventas registradas");
        chartSalesTrend.setNoDataTextColor(color(R.color.text_secondary));

        chartSalesTrend.getXAxis().setTextColor(color(R.color.text_secondary));
        chartSalesTrend.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chartSalesTrend.getXAxis().setAxisLineColor(color(R.color.stroke_soft));
        chartSalesTrend.getXAxis().setDrawGridLines(false);
        // Granularity 1 keeps the X labels on whole-number positions, which match the 0-based
        // indices renderSalesChart gives each point and its label.
        chartSalesTrend.getXAxis().setGranularity(1f);

        chartSalesTrend.getAxisLeft().setTextColor(color(R.color.text_secondary));
        // Quitar la LÍNEA del eje izquierdo (quedan solo números y grilla)
        chartSalesTrend.getAxisLeft().setAxisLineColor(android.graphics.Color.TRANSPARENT);
        chartSalesTrend.getAxisLeft().setGridColor(color(R.color.stroke_soft));
        chartSalesTrend.setExtraBottomOffset(6f);

        // Toque habilitado, sin zoom ni escala
        chartSalesTrend.setTouchEnabled(true);
        chartSalesTrend.setPinchZoom(false);
        chartSalesTrend.setScaleEnabled(false);
        // The minimum is pinned at 0, and resetting the maximum lets the chart scale it to the
        // data.
        chartSalesTrend.getAxisLeft().setAxisMinimum(0f);
        chartSalesTrend.getAxisLeft().resetAxisMaximum();
    }

    /** Gráfico de las últimas ventas, un punto por venta con su fecha como etiqueta. */
    private void renderSalesChart(java.util.List<InvoiceEntity> sales) {
        if (sales == null || sales.isEmpty()) {
            // Clearing the data makes the chart show its no-data text instead of an old line.
            chartSalesTrend.clear();
            return;
        }
        java.util.ArrayList<Entry> entries = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
        // Only the last CHART_LAST_SALES entries of the list are plotted. With 10 sales, from = 3,
        // so items 3 to 9 become x = 0 to 6; with 4 sales, from = 0 and all of them are plotted.
        int from = Math.max(0, sales.size() - CHART_LAST_SALES);
        int i = 0;
        for (int j = from; j < sales.size(); j++) {
            InvoiceEntity v = sales.get(j);
            // Cents become dollars as a float, e.g. 1234 becomes 12.34. Because i grows in step
            // with labels, each x value is also the index of its label.
            entries.add(new Entry(i, v.totalCents / 100f));
            // Labels carry only day and month, so sales on the same date share the same label.
            labels.add(sdf.format(new Date(v.createdAt)));
            i++;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Últimas ventas ($)");
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setCubicIntensity(0.2f);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(color(R.color.brand_primary));
        dataSet.setFillAlpha(40);
        dataSet.setColor(color(R.color.brand_primary));
        dataSet.setLineWidth(3f);
        dataSet.setCircleColor(color(R.color.brand_primary));
        dataSet.setCircleRadius(5f);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleHoleColor(color(R.color.bg_surface));
        dataSet.setHighLightColor(color(R.color.pastel_peach_ink));
        dataSet.setValueTextColor(color(R.color.text_primary));
        dataSet.setValueTextSize(11f);
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override public String getFormattedValue(float value) {
                // Locale.US fixes the dot as the decimal separator whatever the device locale,
                // e.g. 12.5 prints as "$12.50".
                return String.format(Locale.US, "$%.2f", value);
            }
        });

        chartSalesTrend.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
        chartSalesTrend.setData(new LineData(dataSet));
        // invalidate forces a redraw with the data set just before.
        chartSalesTrend.invalidate();
    }
}
