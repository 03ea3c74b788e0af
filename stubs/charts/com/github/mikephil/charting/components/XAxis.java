// Stand-in for MPAndroidChart's XAxis (the library is not served from Maven Central).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    protected float mLabelRotationAngle;

    public void setLabelRotationAngle(float angle) { mLabelRotationAngle = angle; }
}
