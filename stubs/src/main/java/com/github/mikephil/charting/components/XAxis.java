package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's x axis: drawn by the LineChart stand-in below the data. */
public class XAxis extends AxisBase {

    /** Where the axis goes; the stand-in knows only the bottom. */
    public enum XAxisPosition { BOTTOM }

    public void setPosition(XAxisPosition position) {
    }
}
