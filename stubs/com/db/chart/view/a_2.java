/*
 * Stand-in for the chart library's axis settings (obfuscated, served by no registry): only the
 * label position that AnalyticsActivity names.
 */
package com.db.chart.view;

public class a_2 {

    /** Where an axis draws its labels. */
    public enum a {
        OUTSIDE
    }
}
