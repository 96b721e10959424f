// Stand-in for MPAndroidChart's AxisBase (the library is not served here): the axis type that a
// value formatter is handed.
package com.github.mikephil.charting.components

abstract class AxisBase
