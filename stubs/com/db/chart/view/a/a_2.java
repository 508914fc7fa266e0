/*
 * Stand-in for the chart library's entry animation (obfuscated, served by no registry). It keeps
 * its settings; the chart shows the data at once.
 */
package com.db.chart.view.a;

public class a_2 {
    public float overlap;
    public int[] order;

    /** Sets the overlap between entries and the order in which they appear. */
    public a_2 a(float overlap, int[] order) {
        this.overlap = overlap;
        this.order = order;
        return this;
    }
}
