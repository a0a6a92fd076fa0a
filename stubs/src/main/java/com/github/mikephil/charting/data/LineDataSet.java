package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served here): the points of one
 * line and how the LineChart stand-in draws them. Widths, radii and text sizes are in dp.
 */
public class LineDataSet {

    /** How the points are joined; the stand-in draws only the cubic curve. */
    public enum Mode { CUBIC_BEZIER }

    private final List<Entry> entries;
    private float cubicIntensity = 0.2f;
    private boolean drawFilled;
    private int fillColor = Color.rgb(140, 234, 255);
    private int fillAlpha = 85;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private int circleColor = Color.rgb(140, 234, 255);
    private float circleRadius = 8f;
    private boolean drawCircleHole = true;
    private int circleHoleColor = Color.WHITE;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private ValueFormatter valueFormatter;

    /** The label names the set in a legend, which the stand-in never draws. */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    public List<Entry> getEntries() { return entries; }

    public void setMode(Mode mode) {
    }

    /** 0.05 to 1: how far the curve bends between points. */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public float getCubicIntensity() { return cubicIntensity; }

    public void setDrawFilled(boolean filled) { drawFilled = filled; }

    public boolean isDrawFilledEnabled() { return drawFilled; }

    public void setFillColor(int color) { fillColor = color; }

    public int getFillColor() { return fillColor; }

    /** 0 to 255. */
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }

    public int getFillAlpha() { return fillAlpha; }

    public void setColor(int color) { this.color = color; }

    public int getColor() { return color; }

    public void setLineWidth(float width) { lineWidth = Math.max(0.2f, Math.min(10f, width)); }

    public float getLineWidth() { return lineWidth; }

    public void setCircleColor(int color) { circleColor = color; }

    public int getCircleColor() { return circleColor; }

    public void setCircleRadius(float radius) { circleRadius = radius; }

    public float getCircleRadius() { return circleRadius; }

    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }

    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }

    public void setCircleHoleColor(int color) { circleHoleColor = color; }

    public int getCircleHoleColor() { return circleHoleColor; }

    /** The stand-in draws no touch highlight, so the colour is not used. */
    public void setHighLightColor(int color) {
    }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public int getValueTextColor() { return valueTextColor; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public float getValueTextSize() { return valueTextSize; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
