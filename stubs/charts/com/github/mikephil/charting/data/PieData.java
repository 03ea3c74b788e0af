// Stand-in for MPAndroidChart's PieData (the library is not served from Maven Central): one data set; a highlight's x is the slice index.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) { super(dataSet); }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        return mDataSets.get(0).getEntryForIndex((int) highlight.getX());
    }
}
