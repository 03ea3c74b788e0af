// Stand-in for MPAndroidChart's Highlight (the library is not served from Maven Central): the selected x, y and data set.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX, mY;
    private final int mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() { return mX; }
    public float getY() { return mY; }
    public int getDataSetIndex() { return mDataSetIndex; }
}
