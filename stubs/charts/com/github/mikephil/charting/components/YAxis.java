// Stand-in for MPAndroidChart's YAxis (the library is not served from Maven Central).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
