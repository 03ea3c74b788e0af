// Stand-in for MPAndroidChart's BarChart (the library is not served from Maven Central): holds its axes, nothing is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    protected XAxis mXAxis = new XAxis();
    protected YAxis mAxisLeft = new YAxis();

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
}
