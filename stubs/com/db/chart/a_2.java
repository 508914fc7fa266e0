/*
 * Stand-in for the chart library's unit helper (obfuscated, served by no registry), written from
 * AnalyticsActivity's calls.
 */
package com.db.chart;

import android.content.res.Resources;

public class a_2 {

    /** Converts dp to pixels. */
    public static float a(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
