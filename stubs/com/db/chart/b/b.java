/*
 * Stand-in for the chart library's bar data set (obfuscated, served by no registry): labels and
 * values, one bar each, drawn in one colour.
 */
package com.db.chart.b;

import android.graphics.Color;

public class b {
    public final String[] labels;
    public final float[] values;
    public int color = Color.GRAY;

    public b(String[] labels, float[] values) {
        this.labels = labels;
        this.values = values;
    }

    /** Sets the bars' colour. */
    public void a(int color) {
        this.color = color;
    }
}
