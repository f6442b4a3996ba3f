// Stand-in for MPAndroidChart's AxisBase (served only from JitPack, which this build cannot reach). An axis' range, label steps, lines and label formatter; an unset end follows the data.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis range whose unset ends follow calculate, with a step and formatter; the axis line switch
 * and label count are only stored, whereas the library draws that line and uses that count.
 */
public abstract class AxisBase extends ComponentBase {
    private Float minimum;
    private Float maximum;
    private float dataMin;
    private float dataMax = 1f;
    private float granularity = 1f;
    private int labelCount = 6;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int gridColor = 0xFFAAAAAA;
    private ValueFormatter valueFormatter;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    public void resetAxisMinimum() {
        minimum = null;
    }

    public void resetAxisMaximum() {
        maximum = null;
    }

    public float getAxisMinimum() {
        return minimum != null ? minimum : dataMin;
    }

    public float getAxisMaximum() {
        return maximum != null ? maximum : dataMax;
    }

    /** The data's own range, used for an end that was not set. */
    public void calculate(float dataMin, float dataMax) {
        this.dataMin = dataMin;
        this.dataMax = dataMax > dataMin ? dataMax : dataMin + 1f;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        if (valueFormatter == null) valueFormatter = new ValueFormatter();
        return valueFormatter;
    }
}
