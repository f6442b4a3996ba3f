// Stand-in for MPAndroidChart's YAxis (served only from JitPack, which this build cannot reach). A vertical axis; data sets name the one they are drawn against.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT
    }
}
