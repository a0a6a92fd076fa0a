/*
 * Checks that the dashboard's sales trend chart draws one labeled point per invoice. Two invoices
 * on consecutive days are stored directly. The chart is then measured, laid out and drawn onto a
 * Canvas that records every drawText call, repeating until the first amount label appears.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.example.fredtechsystem.database.AppDatabase;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsChartTest {

    private static final String EMAIL = "reportes@example.com";

    @After
    public void close() {
        TestSupport.reset();
    }

    @Test
    public void chartDrawsOnePointPerSaleWithItsDateAndAmount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Session.setEmail(app, EMAIL);
        AppDatabase db = AppDatabase.getDatabase(app);
        // bg needs a result, so the lambda returns the second insert's id.
        TestSupport.bg(() -> {
            sale(db, 1, 2024, Calendar.MARCH, 1, 1234);
            return sale(db, 2, 2024, Calendar.MARCH, 2, 500);
        });

        ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        LineChart chart = a.findViewById(R.id.chartSalesTrend);
        List<String> texts = new ArrayList<>();
        // The chart's data arrives after setup, so layout and drawing repeat, clearing texts each
        // time, until "$12.34" (from 1234 cents) appears.
        TestSupport.await(() -> {
            texts.clear();
            chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 600, 400);
            chart.draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            });
            return texts.contains("$12.34");
        });
        assertTrue(texts.contains("$5.00"));
        // Exactly two texts begin with "$": one amount label per sale and no other money text.
        assertEquals(2, texts.stream().filter(t -> t.startsWith("$")).count());
        // Date labels show each invoice's day/month.
        assertTrue(texts.contains("01/03"));
        assertTrue(texts.contains("02/03"));
    }

    private static long sale(AppDatabase db, int sequential, int year, int month, int day, long totalCents) {
        Calendar c = Calendar.getInstance();
        // Noon keeps the local time well inside the day, away from midnight boundaries.
        c.set(year, month, day, 12, 0, 0);
        InvoiceEntity inv = new InvoiceEntity();
        inv.userEmail = EMAIL;
        inv.sequential = sequential;
        inv.createdAt = c.getTimeInMillis();
        inv.totalCents = totalCents;
        return db.invoiceDao().insertInvoice(inv);
    }
}
