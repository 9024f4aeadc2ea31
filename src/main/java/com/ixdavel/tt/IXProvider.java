/*
 * Horizontal side of a chart: converts between pixel x, bar index and CTTime, holds per-type
 * drawing settings (style, width, color, levels) and display metrics, and manages draw frames.
 * IGraphObject uses getIndexSmart to anchor points, getSenseSize as hit tolerance and getDP for
 * line weight.
 */
package com.ixdavel.tt;

import android.graphics.Rect;

import com.ixdavel.tt.trans.CTTime;

public interface IXProvider
{
  Rect getRect();
  float getDP(float source);
  IChart getBarChart();
  int getIndex(int x);
  int getX(int bar_index);
  int getProximalX(int bar_index);
  int getRealX(int bar_index);
  int getIndex(CTTime tm);
  /**
   * IGraphObject treats a return of 65535 as an anchor that cannot be placed and marks itself
   * invalid.
   */
  int getIndexSmart(CTTime tm);
  CTTime getTime(int bar_index);
  int getX(CTTime tm);
  boolean getShowValues(int index);
  void setShowValues(int index, boolean value);
  boolean isShowGrid();
  int getBarSpace();
  int getChartMode();
  void setChartMode(int newMode);
  int getNiceIndex();
  int getFirstVisibleIndex();
  int getLastVisibleIndex();
  int getBarView();
  String getLevels(int index);
  void setLevels(int index, String levels);
  int getStyle(int type);
  void setStyle(int type, int style);
  int getWidth(int type);
  void setWidth(int type, int width);
  int getColor(int type);
  void setColor(int type, int color);
  int getDefaultColor(int type);
  int getBarWidth();
  int getTimeStep();
  int getSenseSize();
  int getPeriodBorder();
  int getCrossWidth();
  int getPeriodHeight();
  int getValuesWidth();
  int getTimesHeight();
  float getQuote();
  int getPriceScale();
  int getMarkerSize();
  boolean addDrawFrame(IYProvider newFrame);
  boolean deleteDrawFrame(IYProvider frame);
  boolean isShowPositions();
  boolean isShowOrders();
  int getCurrency();
  void redraw(boolean containsSeries);
  void changedAutoScale();
}
