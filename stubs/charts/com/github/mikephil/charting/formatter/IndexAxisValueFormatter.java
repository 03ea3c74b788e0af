// Stand-in for MPAndroidChart's IndexAxisValueFormatter (the library is not served from Maven Central): the label at the value's index.
package com.github.mikephil.charting.formatter;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) { mValues = values; }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index < 0 || index >= mValues.length || index != (int) value ? "" : mValues[index];
    }
}
