package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's chart description; the LineChart stand-in never draws one. */
public class Description extends ComponentBase {
}
