// Stand-in for MPAndroidChart's IDataSet (the library is not served from Maven Central).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IDataSet<T extends Entry> {
    String getLabel();
    int getEntryCount();
    T getEntryForIndex(int index);
    void setValueTextSize(float size);
    void setValueTextColor(int color);
    void setValueFormatter(ValueFormatter formatter);
}
