// Stand-in for MPAndroidChart's PieChart (no registry here serves that library): a small view that draws the
// slices of its data, the hole and the centre text, with the switches ChartFragment sets.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/**
 * Draws a pie in the largest square inside the padding: slices start at the top and run clockwise,
 * each sized by its share of the total, with label and value text at 80% of the radius, then an
 * optional two-ring hole and the centre text. The description and legend are kept but never drawn,
 * unlike MPAndroidChart, which renders both.
 */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private CharSequence centerText = "";
    private Typeface centerTextTypeface = Typeface.DEFAULT;
    private boolean drawEntryLabels = true;
    private boolean drawHole = true;
    private int transparentCircleAlpha = 100;
    private boolean touchEnabled = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (data != null) {
            PieDataSet set = data.getDataSet();
            float total = 0;
            for (PieEntry e : set.getEntries()) total += e.getValue();
            float angle = -90f;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius / 8f);
            for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
                PieEntry e = set.getEntries().get(i);
                float sweep = 360f * e.getValue() / total;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, paint);
                double mid = Math.toRadians(angle + sweep / 2f);
                float tx = cx + (float) Math.cos(mid) * radius * 0.8f;
                float ty = cy + (float) Math.sin(mid) * radius * 0.8f;
                paint.setColor(Color.WHITE);
                if (drawEntryLabels) canvas.drawText(e.getLabel(), tx, ty, paint);
                if (data.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getValue()), tx, ty + paint.getTextSize(), paint);
                angle += sweep;
            }
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * 0.6f, paint);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, radius * 0.5f, paint);
        }
        paint.setColor(Color.BLACK);
        paint.setTypeface(centerTextTypeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 4f);
        canvas.drawText(centerText.toString(), cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
