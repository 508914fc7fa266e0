/*
 * Stand-in for the chart library's bar chart view (obfuscated, served by no registry), written
 * from AnalyticsActivity's calls: one bar per value, its height value / top of the axis, in the
 * set's colour with its label under it, and the axis steps at the left.
 */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.db.chart.b.b;

import java.util.ArrayList;
import java.util.List;

public class BarChartView extends View {
    public final List<b> sets = new ArrayList<>();
    public float setSpacing;
    public float barSpacing;
    public float roundCorners;
    public float borderSpacing;
    public int axisMin;
    public int axisMax;
    public int axisStep = 1;
    public boolean xAxis;
    public a_2.a xLabels;
    public a_2.a yLabels;
    public int axisColor = Color.GRAY;
    public boolean shown;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Removes every data set. */
    public void a() {
        sets.clear();
        shown = false;
    }

    public void a(b set) {
        sets.add(set);
    }

    public void setSetSpacing(float spacing) {
        setSpacing = spacing;
    }

    public void setBarSpacing(float spacing) {
        barSpacing = spacing;
    }

    public void setRoundCorners(float radius) {
        roundCorners = radius;
    }

    /** Sets the spacing between the axis and the first and last bars. */
    public BarChartView a(float spacing) {
        borderSpacing = spacing;
        return this;
    }

    /** Sets the y-axis range and its step. */
    public BarChartView a(int min, int max, int step) {
        axisMin = min;
        axisMax = max;
        axisStep = step;
        return this;
    }

    /** Shows or hides the x-axis line. */
    public BarChartView a(boolean show) {
        xAxis = show;
        return this;
    }

    public BarChartView b(a_2.a position) {
        xLabels = position;
        return this;
    }

    public BarChartView a(a_2.a position) {
        yLabels = position;
        return this;
    }

    /** Sets the colour of the axis and its labels. */
    public BarChartView b(int color) {
        axisColor = color;
        return this;
    }

    /** Shows the data sets. */
    public void a(com.db.chart.view.a.a_2 animation) {
        shown = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown || sets.isEmpty() || axisMax <= axisMin) {
            return;
        }
        float textSize = com.db.chart.a_2.a(12f);
        paint.setTextSize(textSize);
        paint.setColor(axisColor);
        float left = getPaddingLeft() + paint.measureText(String.valueOf(axisMax)) + textSize / 2;
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textSize / 2;
        float bottom = getHeight() - getPaddingBottom() - textSize * 1.5f;
        float scale = (bottom - top) / (axisMax - axisMin);
        for (int step = axisMin; step <= axisMax; step += axisStep) {
            canvas.drawText(String.valueOf(step), getPaddingLeft(), bottom - (step - axisMin) * scale + textSize / 3, paint);
        }
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        int count = sets.get(0).values.length;
        float slot = (right - left - 2 * borderSpacing) / count;
        float barWidth = (slot - barSpacing - setSpacing * (sets.size() - 1)) / sets.size();
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float x = left + borderSpacing + i * slot + barSpacing / 2;
            for (b set : sets) {
                paint.setColor(set.color);
                bar.set(x, bottom - (set.values[i] - axisMin) * scale, x + barWidth, bottom);
                canvas.drawRoundRect(bar, roundCorners, roundCorners, paint);
                x += barWidth + setSpacing;
            }
            paint.setColor(axisColor);
            canvas.drawText(sets.get(0).labels[i], left + borderSpacing + (i + 0.5f) * slot, bottom + textSize * 1.2f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
