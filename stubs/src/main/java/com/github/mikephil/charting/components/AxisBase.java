package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served here): the axis settings the
 * LineChart stand-in draws with. A null formatter means plain numbers.
 */
public abstract class AxisBase extends ComponentBase {

    private int axisLineColor = Color.GRAY;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private float granularity = 1f;
    private boolean customAxisMin;
    private float axisMinimum;
    private ValueFormatter valueFormatter;

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public int getAxisLineColor() { return axisLineColor; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setGridColor(int color) { gridColor = color; }

    public int getGridColor() { return gridColor; }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) { this.granularity = granularity; }

    public float getGranularity() { return granularity; }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public boolean isAxisMinCustom() { return customAxisMin; }

    public float getAxisMinimum() { return axisMinimum; }

    /** The stand-in has no fixed maximum: the axis always ends at the data's top. */
    public void resetAxisMaximum() {
    }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
