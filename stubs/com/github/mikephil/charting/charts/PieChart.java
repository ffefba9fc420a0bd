// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting), not served in that version: a
// pie chart view that draws one slice per entry, sized by its value, in the set's colours, with
// a hole in the middle and each slice's label and value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private boolean usePercentValues;
    private String description = "";
    /** In percent of the pie's radius. */
    private float holeRadius = 50f, transparentCircleRadius = 55f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are then written as their share of the sum, in percent. */
    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    /** Drawn at the next invalidate(). */
    public void setData(PieData data) {
        this.data = data;
    }

    /** Written in the bottom right corner. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** A half-see-through ring around the hole. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.GRAY);
        if (description != null && !description.isEmpty()) {
            canvas.drawText(description, getWidth() - 4 * density, getHeight() - 4 * density, paint);
        }
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float sum = 0;
        for (Entry entry : entries) {
            sum += entry.getVal();
        }
        if (sum <= 0) {
            return;
        }
        boolean outside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE
                || set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float textSize = data.getValueTextSize() * density;
        paint.setTextSize(textSize);
        List<String> labels = data.getLabels();
        float radius = Math.min(cx, cy) * 0.95f;
        if (outside) {
            // a smaller pie leaves room for the widest text beside it and two lines above and below
            float widest = 0;
            for (int i = 0; i < entries.size(); i++) {
                float value = entries.get(i).getVal();
                widest = Math.max(widest, paint.measureText(label(labels, entries.get(i))));
                widest = Math.max(widest, paint.measureText(data.format(usePercentValues ? value / sum * 100f : value)));
            }
            float margin = 4 * density;
            radius = Math.min(cx - widest - margin, cy - 2.5f * textSize - margin) / 1.1f;
        }
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        int[] colors = set.getColors();
        float start = -90f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getVal() / sum * 360f;
            paint.setColor(colors[i % colors.length]);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
        paint.setColor(0x64FFFFFF);
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);

        paint.setColor(data.getValueTextColor());
        start = -90f;
        for (int i = 0; i < entries.size(); i++) {
            float value = entries.get(i).getVal();
            float sweep = value / sum * 360f;
            double middle = Math.toRadians(start + sweep / 2);
            start += sweep;
            String label = label(labels, entries.get(i));
            String text = data.format(usePercentValues ? value / sum * 100f : value);
            if (set.getXValuePosition() == set.getYValuePosition()) {
                drawText(canvas, label, middle, set.getXValuePosition(), radius, -textSize * 0.6f);
                drawText(canvas, text, middle, set.getYValuePosition(), radius, textSize * 0.6f);
            } else {
                drawText(canvas, label, middle, set.getXValuePosition(), radius, 0);
                drawText(canvas, text, middle, set.getYValuePosition(), radius, 0);
            }
        }
    }

    /** The label at the entry's x index, "" when there is none. */
    private static String label(List<String> labels, Entry entry) {
        return entry.getXIndex() < labels.size() ? labels.get(entry.getXIndex()) : "";
    }

    /** Writes text at the slice's middle angle, inside the ring or just outside the pie. */
    private void drawText(Canvas canvas, String text, double angle, PieDataSet.ValuePosition position,
                          float radius, float dy) {
        boolean outside = position == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        float distance = outside ? radius * 1.1f : radius * (1 + holeRadius / 100f) / 2;
        float x = getWidth() / 2f + (float) Math.cos(angle) * distance;
        float y = getHeight() / 2f + (float) Math.sin(angle) * distance;
        if (outside) {
            paint.setTextAlign(Math.cos(angle) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }
        canvas.drawText(text, x, y + dy + paint.getTextSize() / 3, paint);
    }
}
