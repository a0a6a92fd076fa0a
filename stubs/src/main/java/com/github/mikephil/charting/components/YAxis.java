package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's value axis. The LineChart stand-in draws only the left one, with
 * its labels at the left of the chart.
 */
public class YAxis extends AxisBase {
}
