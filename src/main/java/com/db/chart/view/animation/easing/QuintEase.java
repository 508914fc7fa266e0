/*
 * Quintic easing curves: easeIn raises progress to the fifth power, easeOut is its mirror around
 * the end, and easeInOut joins a half-scale ease-in to a half-scale ease-out.
 */
package com.db.chart.view.animation.easing;

public class QuintEase extends BaseEasingMethod {

    @Override
    protected float easeOut(float f) {
        // (f-1)^5+1 gives 0 at f=0 and 1 at f=1, rising fastest at the start.
        return (((float) Math.pow(f - 1f, 5)) + 1.0f);
    }

    @Override
    protected float easeInOut(float f) {
        // For f in 0..1, f1 spans 0..2; the first half is the ease-in scaled by 0.5, so f=0.25
        // gives f1=0.5 and 0.5*0.5^5=0.015625.
        float f1 = f / 0.5f;
        if (f1 < 1f)
            return 0.5f * f1 * f1 * f1 * f1 * f1;
        // Second half mirrors the first: f=1 gives f2=0, so 0.5*(0+2)=1.
        float f2 = f1 - 2f;
        return 0.5f * (f2 * f2 * f2 * f2 * f2 + 2f);
    }

    @Override
    protected float easeIn(float f) {
        return f * f * f * f * f;
    }

}
