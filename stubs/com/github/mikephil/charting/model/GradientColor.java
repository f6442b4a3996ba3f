// Stand-in for MPAndroidChart's GradientColor (served only from JitPack, which this build cannot reach). A bar's start and end colour.
package com.github.mikephil.charting.model;

public class GradientColor {
    private final int startColor;
    private final int endColor;

    public GradientColor(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
