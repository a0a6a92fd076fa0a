package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's legend; the LineChart stand-in never draws one. */
public class Legend extends ComponentBase {
}
