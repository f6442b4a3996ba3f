// Stand-in for MPAndroidChart's ViewPortHandler (served only from JitPack, which this build cannot reach). Keeps the chart's zoom limits.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float scale) {
        maxScaleX = scale < 1f ? 1f : scale;
    }

    public void setMaximumScaleY(float scale) {
        maxScaleY = scale < 1f ? 1f : scale;
    }
}
