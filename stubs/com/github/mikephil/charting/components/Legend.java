// Stand-in for MPAndroidChart's Legend (served only from JitPack, which this build cannot reach). The chart's legend, which can be switched off.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
