/*
 * Vertical side of a chart frame: maps values to pixel y and back, and formats value labels.
 */
package com.ixdavel.tt;

import android.graphics.Rect;

public interface IYProvider
{
  Rect getRect();
  int getY(float value);
  float getValue(int y);
  int getRatePrecision();
  String toLabel(double value);
  String toLabel(float value);
  void setCaption(String caption);
  int getColor(int index);
}
