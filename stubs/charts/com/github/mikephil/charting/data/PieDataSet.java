// Stand-in for MPAndroidChart's PieDataSet (the library is not served from Maven Central): the layout setters only store.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Holds pie entries plus layout values that only get stored. setSliceSpace keeps the value as
 * given, where MPAndroidChart clamps it to 0–20 dp and converts it to pixels.
 */
public class PieDataSet extends DataSet<PieEntry> {
    protected float mSliceSpace, mValueLinePart1OffsetPercentage, mValueLinePart1Length, mValueLinePart2Length;
    protected ValuePosition mXValuePosition, mYValuePosition;

    public PieDataSet(List<PieEntry> yVals, String label) { super(yVals, label); }
    public void setSliceSpace(float spaceDp) { mSliceSpace = spaceDp; }
    public void setXValuePosition(ValuePosition position) { mXValuePosition = position; }
    public void setYValuePosition(ValuePosition position) { mYValuePosition = position; }
    public void setValueLinePart1OffsetPercentage(float percentage) { mValueLinePart1OffsetPercentage = percentage; }
    public void setValueLinePart1Length(float length) { mValueLinePart1Length = length; }
    public void setValueLinePart2Length(float length) { mValueLinePart2Length = length; }

    public enum ValuePosition {
        INSIDE_SLICE,
        OUTSIDE_SLICE
    }
}
