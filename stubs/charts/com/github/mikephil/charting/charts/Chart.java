// Stand-in for MPAndroidChart's Chart (the library is not served from Maven Central): holds its data, components and
// selection listener, draws nothing; highlightValue(h, true) plays a tap on a value to the listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Stores and hands back what it is given and draws nothing. animateY returns at once with nothing
 * animated or redrawn, and the extra offsets are kept as given, where MPAndroidChart animates over
 * the given milliseconds and converts the offsets from dp to pixels.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected Legend mLegend = new Legend();
    protected OnChartValueSelectedListener mSelectionListener;
    protected float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }
    public T getData() { return mData; }
    public void setData(T data) { mData = data; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
    public void setExtraLeftOffset(float offset) { mExtraLeftOffset = offset; }
    public void setExtraTopOffset(float offset) { mExtraTopOffset = offset; }
    public void setExtraRightOffset(float offset) { mExtraRightOffset = offset; }
    public void setExtraBottomOffset(float offset) { mExtraBottomOffset = offset; }

    public void animateY(int durationMillis) {}

    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        if (callListener && mSelectionListener != null) {
            if (e == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, high);
        }
    }
}
