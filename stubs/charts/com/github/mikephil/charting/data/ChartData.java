// Stand-in for MPAndroidChart's ChartData (the library is not served from Maven Central).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the data sets in argument order. getEntryForHighlight matches on x alone and returns the
 * first hit, where MPAndroidChart also requires the entry's y to equal the highlight's y unless
 * that y is NaN.
 */
public class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;

    public ChartData(T... dataSets) { mDataSets = Arrays.asList(dataSets); }
    public List<T> getDataSets() { return mDataSets; }

    public Entry getEntryForHighlight(Highlight highlight) {
        if (highlight.getDataSetIndex() >= mDataSets.size()) return null;
        T set = mDataSets.get(highlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == highlight.getX()) return set.getEntryForIndex(i);
        }
        return null;
    }
}
