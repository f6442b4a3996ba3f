// Stand-in for MPAndroidChart's BarChart (served only from JitPack, which this build cannot reach):
// a plain chart view that holds its data, axes and settings and draws its bars (stacked parts in
// the data set's colours) against the left axis' range, with the x axis' labels below. No zooming
// or touch handling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.List;

/**
 * A View that draws stacked bars, left-axis grid lines and x labels; unlike the library it has no
 * touch, zoom or highlighting and never draws the legend, description, right axis or value labels.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] offsets = new float[4];
    private BarData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.BLACK;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean highlightFullBar;

    public BarChart(Context context) {
        this(context, null, 0);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * Stored only; onDraw reads neither this flag nor those of the next four setters, whereas the
     * library acts on them.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBar = enabled;
    }

    /** Extra space around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsets[0] = left;
        offsets[1] = top;
        offsets[2] = right;
        offsets[3] = bottom;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Takes in changed data: the axes follow its range and the view is redrawn. */
    public void notifyDataSetChanged() {
        if (data != null) {
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getValues()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                }
            }
            // The x range gets a fixed 0.5 either side and the left axis starts at 0 unless a
            // minimum was set, so stack parts below 0 are not drawn.
            if (minX <= maxX) xAxis.calculate(minX - 0.5f, maxX + 0.5f);
            axisLeft.calculate(0f, data.getYMax());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        if (data == null || data.getYMax() <= 0f && data.getDataSets().isEmpty()) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(12f * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float labelHeight = xAxis.isEnabled() ? xAxis.getTextSize() * dp * 1.5f : 0f;
        float left = offsets[0] * dp;
        float top = offsets[1] * dp;
        float right = getWidth() - offsets[2] * dp;
        float bottom = getHeight() - offsets[3] * dp - labelHeight;
        float xMin = xAxis.getAxisMinimum();
        float xSpan = xAxis.getAxisMaximum() - xMin;
        float yMin = axisLeft.getAxisMinimum();
        float ySpan = axisLeft.getAxisMaximum() - yMin;
        if (right <= left || bottom <= top || xSpan <= 0f || ySpan <= 0f) return;
        float perX = (right - left) / xSpan;
        float perY = (bottom - top) / ySpan;
        // Lines step by granularity from the axis minimum and labelCount is never read, unlike the
        // library, which places lines at its computed label positions.
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            paint.setColor(axisLeft.getGridColor());
            float step = axisLeft.getGranularity() > 0f ? axisLeft.getGranularity() : ySpan;
            for (float y = yMin; y <= yMin + ySpan; y += step) canvas.drawLine(left, bottom - (y - yMin) * perY, right, bottom - (y - yMin) * perY, paint);
        }
        for (BarDataSet set : data.getDataSets()) {
            List<Integer> colors = set.getColors();
            for (BarEntry e : set.getValues()) {
                float x = left + (e.getX() - xMin) * perX;
                float half = data.getBarWidth() * perX / 2f;
                float base = 0f;
                float[] parts = e.getYVals();
                for (int i = 0; i < parts.length; i++) {
                    paint.setColor(colors.get(i % colors.size()));
                    float from = Math.max(base, yMin);
                    float to = Math.min(base + parts[i], yMin + ySpan);
                    if (to > from) canvas.drawRect(x - half, bottom - (to - yMin) * perY, x + half, bottom - (from - yMin) * perY, paint);
                    base += parts[i];
                }
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * dp);
            paint.setTypeface(xAxis.getTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
            for (float v = (float) Math.ceil(xMin); v <= xMin + xSpan; v += step) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(v), left + (v - xMin) * perX, bottom + labelHeight * 0.8f, paint);
            }
        }
    }
}
