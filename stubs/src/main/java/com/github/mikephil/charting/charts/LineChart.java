/*
 * Draws the chart in one onDraw pass from the current data and settings: it scans every entry for
 * the x and y ranges, derives a rounded value step, measures labels to size the insets, then
 * paints grid, axes and each set's fill, curve, circles and value labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served here): a View, inflated from
 * a layout, that draws its data sets as lines over a left value axis with grid lines and a bottom
 * x axis whose labels come from the axis formatter, each point with its value label. Without data
 * it shows the no-data text. Description, legend and right axis are never drawn; touch and zoom do
 * nothing.
 */
public class LineChart extends View {

    private static final int Y_LABELS = 5;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private float extraBottomOffset;

    /**
     * Only this layout constructor exists; the library also has LineChart(Context) for building
     * the chart in code.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public XAxis getXAxis() { return xAxis; }

    public void setNoDataText(String text) { noDataText = text; }

    public void setNoDataTextColor(int color) { noDataTextColor = color; }

    /** Extra room below the x labels, in dp. */
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    /** Drops the data; the chart then shows the no-data text. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getEntries()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (xMin > xMax) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // The value axis's granularity is ignored here, unlike the library, where it sets the
        // smallest step between labels.
        if (axisLeft.isAxisMinCustom()) yMin = axisLeft.getAxisMinimum();
        if (yMax <= yMin) yMax = yMin + 1f;
        float step = niceStep((yMax - yMin) / Y_LABELS);
        // The top is the data maximum rounded up to a whole step: 0 to 93 gives a raw step of
        // 18.6, a step of 20 and a top of 100. The library instead adds top and bottom space to
        // the data range (10% by default).
        yMax = (float) (Math.ceil(yMax / step) * step);

        paint.setTextSize(dp(10));
        DecimalFormat yFormat = new DecimalFormat(step >= 1 ? "#,##0" : "#,##0.##");
        float labelWidth = 0;
        if (axisLeft.isEnabled()) {
            for (float v = yMin; v <= yMax + step / 2; v += step) {
                labelWidth = Math.max(labelWidth, paint.measureText(yFormat.format(v)));
            }
        }
        // The first and last points sit in from the sides by half their widest label.
        float inset = 0, maxValueText = 0;
        float granularity = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        float firstX = (float) Math.ceil(xMin / granularity) * granularity;
        if (xAxis.isEnabled()) {
            // A label sits at every multiple of the granularity between the data's ends. The
            // library instead spaces labels by its label count and uses granularity only as their
            // smallest step, so here a wide x range with granularity 1 gets one label per unit.
            for (float v = firstX; v <= xMax; v += granularity) {
                inset = Math.max(inset, paint.measureText(xLabel(v, yFormat)) / 2);
            }
        }
        for (LineDataSet set : data.getDataSets()) {
            inset = Math.max(inset, dp(set.getCircleRadius()));
            maxValueText = Math.max(maxValueText, dp(set.getValueTextSize()));
            paint.setTextSize(dp(set.getValueTextSize()));
            for (Entry e : set.getEntries()) {
                inset = Math.max(inset, paint.measureText(valueLabel(set, e.getY(), yFormat)) / 2);
            }
        }
        paint.setTextSize(dp(10));
        float axisX = getPaddingLeft() + labelWidth + (labelWidth > 0 ? dp(6) : 0);
        float left = axisX + inset;
        float right = getWidth() - getPaddingRight() - inset;
        float top = getPaddingTop() + maxValueText + inset + dp(8);
        float bottom = getHeight() - getPaddingBottom() - dp(10) - dp(8) - dp(extraBottomOffset);
        if (right <= left || bottom <= top) return;
        float xSpan = xMax > xMin ? xMax - xMin : 1f;
        float ySpan = yMax - yMin;

        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (float v = yMin; v <= yMax + step / 2; v += step) {
                float y = bottom - (v - yMin) / ySpan * (bottom - top);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(axisLeft.getGridColor());
                    paint.setStrokeWidth(dp(1));
                    canvas.drawLine(axisX, y, right + inset, y, paint);
                }
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(yFormat.format(v), axisX - dp(6), y + dp(4), paint);
            }
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(axisX, top, axisX, bottom, paint);
        }

        if (xAxis.isEnabled()) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (float v = firstX; v <= xMax; v += granularity) {
                float x = xMax > xMin ? left + (v - xMin) / xSpan * (right - left) : (left + right) / 2;
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xLabel(v, yFormat), x, bottom + dp(8) + dp(10), paint);
            }
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(dp(1));
            canvas.drawLine(axisX, bottom, right + inset, bottom, paint);
        }

        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) continue;
            float[] px = new float[entries.size()];
            float[] py = new float[entries.size()];
            for (int i = 0; i < px.length; i++) {
                Entry e = entries.get(i);
                px[i] = xMax > xMin ? left + (e.getX() - xMin) / xSpan * (right - left) : (left + right) / 2;
                py[i] = bottom - (e.getY() - yMin) / ySpan * (bottom - top);
            }
            Path line = path(px, py, set);
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[px.length - 1], bottom);
                fill.lineTo(px[0], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(set.getValueTextSize()));
            float radius = dp(set.getCircleRadius());
            for (int i = 0; i < px.length; i++) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px[i], py[i], radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(px[i], py[i], radius / 2, paint);
                }
                float y = entries.get(i).getY();
                paint.setColor(set.getValueTextColor());
                canvas.drawText(valueLabel(set, y, yFormat), px[i], py[i] - radius - dp(4), paint);
            }
        }
    }

    /** A cubic curve through the points. */
    private static Path path(float[] px, float[] py, LineDataSet set) {
        Path p = new Path();
        p.moveTo(px[0], py[0]);
        float k = set.getCubicIntensity();
        int last = px.length - 1;
        for (int i = 1; i <= last; i++) {
            int prevPrev = Math.max(0, i - 2), prev = i - 1, next = Math.min(last, i + 1);
            p.cubicTo(px[prev] + (px[i] - px[prevPrev]) * k, py[prev] + (py[i] - py[prevPrev]) * k,
                    px[i] - (px[next] - px[prev]) * k, py[i] - (py[next] - py[prev]) * k,
                    px[i], py[i]);
        }
        return p;
    }

    private String xLabel(float v, DecimalFormat format) {
        ValueFormatter f = xAxis.getValueFormatter();
        return f != null ? f.getFormattedValue(v) : format.format(v);
    }

    private static String valueLabel(LineDataSet set, float y, DecimalFormat format) {
        ValueFormatter f = set.getValueFormatter();
        return f != null ? f.getFormattedValue(y) : format.format(y);
    }

    /** 1, 2, 2.5 or 5 times a power of ten, at least {@code raw}. */
    private static float niceStep(float raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double m : new double[]{1, 2, 2.5, 5, 10}) {
            if (m * magnitude >= raw) return (float) (m * magnitude);
        }
        return (float) (10 * magnitude);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
