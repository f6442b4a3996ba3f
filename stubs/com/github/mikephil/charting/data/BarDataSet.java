// Stand-in for MPAndroidChart's BarDataSet (served only from JitPack, which this build cannot reach). A labelled list of bars with the colours of their stack parts.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.model.GradientColor;
import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of bars and their part colours; gradient colours, stack labels, the icon switch
 * and the axis dependency are only stored and never used in drawing.
 */
public class BarDataSet {
    private final String label;
    private List<BarEntry> values;
    private final List<Integer> colors = new ArrayList<>();
    private List<GradientColor> gradientColors = new ArrayList<>();
    private String[] stackLabels = new String[0];
    private boolean drawIcons = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values == null ? new ArrayList<>() : values;
        this.label = label;
        colors.add(0xFF8CEAFF);
    }

    public String getLabel() {
        return label;
    }

    public List<BarEntry> getValues() {
        return values;
    }

    public void setValues(List<BarEntry> values) {
        this.values = values == null ? new ArrayList<>() : values;
    }

    public void setDrawIcons(boolean draw) {
        drawIcons = draw;
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int c : colors) this.colors.add(c);
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setGradientColors(List<GradientColor> colors) {
        gradientColors = colors;
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }
}
