// Stand-in for MPAndroidChart's AxisBase (the library is not served from Maven Central): setters store.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Setters only store. setGranularity leaves granularity disabled and an unset formatter reads
 * null, where MPAndroidChart enables granularity when it is set and supplies a default formatter.
 */
public abstract class AxisBase {
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled, mDrawGridLines = true, mDrawLabels = true;
    protected ValueFormatter mAxisValueFormatter;

    public void setGranularity(float granularity) { mGranularity = granularity; }
    public void setGranularityEnabled(boolean enabled) { mGranularityEnabled = enabled; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public ValueFormatter getValueFormatter() { return mAxisValueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { mAxisValueFormatter = formatter; }
}
