// Stand-in for MPAndroidChart's BarData (the library is not served from Maven Central).
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... dataSets) { super(dataSets); }
}
