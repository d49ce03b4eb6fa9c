/*
 * Stand-in for the chart library, which no registry here serves: only the members the app calls.
 * A plain pie chart that keeps its data and legend and draws its slices.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * The description is ignored and no description text is drawn, unlike MPAndroidChart, which
     * draws it on the chart.
     */
    public void setDescription(Description description) {
    }

    public void highlightValues(Highlight[] highlights) {
    }

    /**
     * Redraws at once and ignores the duration and easing, while MPAndroidChart animates the
     * slices over the given milliseconds.
     */
    public void animateY(int millis, Easing.EasingOption easing) {
        invalidate();
    }

    /**
     * This setter and the styling setters below ignore their arguments, whereas MPAndroidChart
     * applies each one when drawing.
     */
    public void setUsePercentValues(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawSliceText(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    /** Slices in the data set's colours, the legend's labels beside them in black. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        List<PieEntry> entries = data.getDataSet().getEntries();
        List<Integer> colors = data.getDataSet().getColors();
        float total = 0;
        for (PieEntry e : entries) {
            total += e.getY();
        }
        float size = Math.min(getWidth() / 2f, getHeight());
        RectF oval = new RectF(getWidth() - size, 0, getWidth(), size);
        float start = -90;
        for (int i = 0; i < entries.size() && total > 0; i++) {
            float sweep = 360f * entries.get(i).getY() / total;
            paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
        paint.setTextSize(28);
        float y = 32;
        for (LegendEntry le : legend.getEntries()) {
            paint.setColor(le.formColor);
            canvas.drawRect(8, y - 22, 30, y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(le.label, 40, y, paint);
            y += 36;
        }
    }
}
