// Stand-in for MPAndroidChart's BarData (served only from JitPack, which this build cannot reach). The chart's data sets, bar width and value drawing switches.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private float yMax;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public BarDataSet getDataSetByLabel(String label, boolean ignoreCase) {
        for (BarDataSet set : dataSets) {
            if (ignoreCase ? set.getLabel().equalsIgnoreCase(label) : set.getLabel().equals(label)) return set;
        }
        return null;
    }

    /** Recomputes the highest stack after the values changed. */
    public void notifyDataChanged() {
        yMax = 0f;
        for (BarDataSet set : dataSets) for (BarEntry e : set.getValues()) yMax = Math.max(yMax, e.getY());
    }

    public float getYMax() {
        return yMax;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
