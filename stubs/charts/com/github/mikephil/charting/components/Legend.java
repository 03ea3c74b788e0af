// Stand-in for MPAndroidChart's Legend (the library is not served from Maven Central): setters store.
package com.github.mikephil.charting.components;

/**
 * Setters only store. setTextSize keeps the size exactly as passed, where MPAndroidChart clamps it
 * to 6–24 and converts it from dp to pixels.
 */
public class Legend {
    protected boolean mEnabled = true, mDrawInside, mWordWrapEnabled;
    protected float mTextSize;
    protected LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    protected LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    protected LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public void setTextSize(float size) { mTextSize = size; }
    public void setOrientation(LegendOrientation orientation) { mOrientation = orientation; }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { mVerticalAlignment = alignment; }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { mHorizontalAlignment = alignment; }
    public void setDrawInside(boolean value) { mDrawInside = value; }
    public void setWordWrapEnabled(boolean enabled) { mWordWrapEnabled = enabled; }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
}
