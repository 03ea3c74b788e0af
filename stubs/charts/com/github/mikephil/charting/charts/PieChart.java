// Stand-in for MPAndroidChart's PieChart (the library is not served from Maven Central): setters store, nothing is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    protected boolean mDrawCenterText = true, mDrawEntryLabels = true;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setDrawCenterText(boolean enabled) { mDrawCenterText = enabled; }
    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }
}
