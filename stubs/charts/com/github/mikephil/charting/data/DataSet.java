// Stand-in for MPAndroidChart's DataSet (the library is not served from Maven Central; its BaseDataSet folded in): setters store.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds entries, label and styling for one series. Colours start empty and setValueTextSize keeps
 * the size unconverted, where MPAndroidChart starts with one default colour and converts the size
 * from dp to pixels.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected float mValueTextSize;
    protected int mValueTextColor;
    protected ValueFormatter mValueFormatter;

    public DataSet(List<T> values, String label) { mValues = values; mLabel = label; }
    public String getLabel() { return mLabel; }
    public int getEntryCount() { return mValues.size(); }
    public T getEntryForIndex(int index) { return mValues.get(index); }
    public List<Integer> getColors() { return mColors; }
    public void setColors(List<Integer> colors) { mColors = colors; }
    public void setColor(int color) { mColors = new ArrayList<>(); mColors.add(color); }
    public void setValueTextSize(float size) { mValueTextSize = size; }
    public void setValueTextColor(int color) { mValueTextColor = color; }
    public ValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }
}
