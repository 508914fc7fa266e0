/*
 * Stand-in for the chart library's easing base (obfuscated, served by no registry), which the
 * easing curve b in the app's sources extends: ease out, ease in-out and ease in of a fraction.
 */
package com.db.chart.view.a.a;

public abstract class a {

    protected abstract float a(float f);

    protected abstract float b(float f);

    protected abstract float c(float f);
}
