// Stand-in for MPAndroidChart's ValueFormatter (served only from JitPack, which this build cannot reach). Turns an axis value into its label; the app overrides getFormattedValue.
package com.github.mikephil.charting.formatter;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
