// Stand-in for MPAndroidChart's Description (the library is not served from Maven Central): setters store.
package com.github.mikephil.charting.components;

public class Description {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
}
