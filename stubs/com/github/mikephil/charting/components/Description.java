// Stand-in for MPAndroidChart's Description (served only from JitPack, which this build cannot reach). The chart's description label, which can be switched off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
