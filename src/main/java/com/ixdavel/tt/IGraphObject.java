/*
 * Shared state and helpers for chart drawing objects anchored by up to four time/value points.
 * Each point's time is mapped to a bar index through the x provider's getIndexSmart; a result of
 * 65535 clears valid, which draw and drawLevel then return, and resetPointIndexes, addBar and
 * loadStates recompute every index. Settings and points persist to SharedPreferences under fixed
 * keys, with the level map flattened to a "key:value;..." string. Pixel hit tests compare the
 * distance to a segment or to an ellipse outline against the provider's getSenseSize. The editing
 * hooks such as setPoint, move and hitTest are empty here and return false or an empty name.
 */
package com.ixdavel.tt;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({"UnusedDeclaration"})
public class IGraphObject
{
  // Type codes stored in type and persisted under the "type" key; loadStates skips its anchor time
  // check only for eHorizontalLevel.
  public static final int eTrendline = 0;
  public static final int eHorizontalLevel = 1;
  public static final int eChannel = 2;
  public static final int eFibonacciExt = 3;
  public static final int eFibonacci = 4;
  public static final int eVerticalLevel = 5;
  public static final int eRectangle = 6;
  public static final int eTriangle = 7;
  public static final int eEllipse = 8;
  public static final int eCrosshair = 9;
  public static final int eMeasurer = 10;

  public static double dist(double x1, double y1, double x2, double y2)
  {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx*dx + dy*dy);
  }

  public static double pow2(int n)
  {
    return n*n;
  }

  // Distance from point (px,py) in the first quadrant to the ellipse with semi-axes rx, ry
  public static double distancePointEllipseSpecial(float rx, float ry, float px, float py)
  {
    // Needs rx >= ry and px, py >= 0, which isNearToEllipse arranges by folding the point with
    // Math.abs and swapping axes.
    float distance;
    if(py > 0) {
      if(px > 0) { // bisection for the root k of the distance equation
        float rx2 = rx*rx;
        float ry2 = ry*ry;
        float m = rx*px;
        float n = ry*py;
        // The root is bracketed: at kmin r1 equals 1, so r0^2 + r1^2 >= 1, and at kmax, with rx >=
        // ry, the sum is at most (m^2 + n^2)/(m^2 + n^2) = 1.
        float kmin = -ry2 + n;
        float kmax = -ry2 + (float)Math.sqrt(m*m + n*n);
        float k = kmin;
        for(int nIter = 0; nIter < 2048; nIter++) {
          k = (kmin + kmax)/2;
          // Stops once the float midpoint can no longer move away from an endpoint; 2048 is only
          // an upper bound on the steps.
          if(k == kmin||k == kmax) {
            break;
          }
          float r0 = m/(k + rx2);
          float r1 = n/(k + ry2);
          double f = r0*r0 + r1*r1 - 1.0f;
          if(f > 0) {
            kmin = k;
          }
          else
          if(f < 0) {
            kmax = k; // f decreases if k increases
          }
          else
            break;
        }
        // The root k gives the nearest ellipse point (rx2*px/(rx2+k), ry2*py/(ry2+k)); dx and dy
        // are its offsets from the query point.
        float dx = rx2 * px/(rx2 + k) - px;
        float dy = ry2 * py/(k + ry2) - py;
        distance = (float)Math.sqrt(dx*dx + dy*dy);
      }
      else {
        // On the y axis the nearest point is the vertex (0, ry); e.g. ry=3, py=5 gives 2.
        distance = Math.abs(py - ry);
      }
    }
    else {
      // On the x axis the nearest point lies off the axis only when rx*px < rx^2 - ry^2; e.g.
      // rx=5, ry=3, px=2: D=16, xd=0.625, y≈2.342, dx=1.125, distance=sqrt(6.75)≈2.598.
      float D = rx*rx - ry*ry;
      float numer = rx*px;
      if(numer < D) {
        float xd = numer/D;
        double xd2 = xd*xd;
        float y = ry*(float)Math.sqrt(Math.abs(1.0 - xd2));
        float dx = rx*xd - px;
        distance = (float)Math.sqrt(dx*dx + y*y);
      }
      else {
        // Otherwise the vertex (rx, 0) is the nearest point.
        distance = Math.abs(px - rx);
      }
    }
    return distance;
  }

  // Editing state: eComplete after loadStates or setCompleted; the other states are queried
  // through isPreMove, isMove and isMovePoint.
  public enum TObjState
  {
    eComplete,
    ePreMove,
    eMove,
    eMovePoint1,
    eMovePoint2,
    eMovePoint3,
    eMovePoint4,
    eMovePoint5,
    eMovePoint6
  }

  // Time/value anchor; as a non-static inner class it is created through an IGraphObject instance.
  public class SPoint
  {
    public CTTime tm;
    public float value;

    public SPoint()
    {
      // A default point gets time -1 and a value marked by Common.Set_NL; isEmpty checks both
      // fields with Common.Is_NL.
      tm = new CTTime(-1);
      value = Common.Set_NL(value);
    }

    public SPoint(CTTime v1, float v2)
    {
      tm = new CTTime(v1);
      value = v2;
    }

    public boolean isEmpty()
    {
      return Common.Is_NL(tm) || Common.Is_NL(value);
    }

    public void set(SPoint pt)
    {
      // Copies the raw time into this point's own CTTime rather than taking pt's object, so later
      // changes to pt do not move this point.
      tm.put(pt.tm.get());
      value = pt.value;
    }

    public boolean isEqual(SPoint pt)
    {
      // Exact comparison of raw time and float value, with no tolerance.
      return tm.get() == pt.tm.get() && value == pt.value;
    }
  }

  protected IXProvider xProvider;
  protected IYProvider yProvider;
  protected TTMain kernel;

  public int type;
  public int color;
  public int text_color;
  public int width;
  public int style;
  boolean endless;
  public boolean show_value;
  public boolean modified;
  public boolean selected;

  protected float lineWeight;
  protected TObjState state;
  protected Point last_point;
  protected Point[] int_points;
  // Bar indexes parallel to points, kept in step by setPointValue, resetPointIndexes and
  // loadStates.
  protected int[] bar_index;
  // Level map saved as text by composeLevels and read back by parseLevels; TreeMap keeps the keys
  // ascending.
  public TreeMap<Float, Integer> levels;
  public SPoint[] points;

  // False when any anchor's time lookup returned 65535; draw and drawLevel return it.
  boolean valid;

  public IGraphObject(TTMain _kernel, IXProvider _xProvider, IYProvider _yProvider)
  {
    kernel = _kernel;
    xProvider = _xProvider;
    yProvider = _yProvider;
    bar_index = new int[4];
    modified = false;
    type = eTrendline;
    state = TObjState.eComplete;
    selected = false;
    show_value = false;
    valid = true;
    color = 0;
    style = 0;
    width = 1;
    endless = false;
    points = new SPoint[4];
    points[0] = new SPoint();
    points[1] = new SPoint();
    points[2] = new SPoint();
    points[3] = new SPoint();
    levels = new TreeMap<>();
    // Line weight of 1.3 dp converted by the x provider.
    lineWeight = xProvider.getDP(1.3f);
  }

  public String getName(){return "";}
  public boolean setPoint(Point pt){return false;}
  public void resize(Point pt){}
  public void move(Point pt){}
  public boolean hitTest(Point pt){return false;}
  public void next(){}
  public void applyChanges(){}

  public boolean draw(Painter renderer){
    renderer.setBlurMode();
    return valid;
  }

  public boolean drawLevel(Painter renderer){
    return valid;
  }

  public boolean isPreMove(){
    return (state == TObjState.ePreMove);
  }

  public boolean isMove(){
    return (state == TObjState.eMove);
  }

  public boolean isMovePoint(){
    switch(state){
      case eMovePoint1:
      case eMovePoint2:
      case eMovePoint3:
      case eMovePoint4:
      case eMovePoint5:
      case eMovePoint6:
        return true;
      default:
        return false;
    }
  }

  public boolean is_crosshair()
  {
    return type == eCrosshair || type == eMeasurer;
  }

  public boolean setPointValue(int number, SPoint value)
  {
    // number must be 0..3 because points and bar_index hold four entries; an identical point
    // returns false and leaves modified and the index untouched.
    if(points[number].isEqual(value)) return false;
    points[number].set(value);
    modified = true;
    bar_index[number] = xProvider.getIndexSmart(value.tm);
    // Only ever clears valid; resetPointIndexes or loadStates set it back to true.
    if(bar_index[number] == 65535) valid = false;
    return modified;
  }

  public boolean setPointValue(int number, float value)
  {
    // The value alone does not affect the bar index, so no index is recomputed.
    if(points[number].value == value) return false;
    points[number].value = value;
    modified = true;
    return true;
  }

  public boolean setPointValue(int number, CTTime value)
  {
    if(points[number].tm.get() == value.get()) return false;
    points[number].tm.put(value.get());
    modified = true;
    bar_index[number] = xProvider.getIndexSmart(value);
    if(bar_index[number] == 65535) valid = false;
    return modified;
  }

  public void resetPointIndexes()
  {
    // Starts valid and recomputes each non-empty point; empty points keep their old bar_index.
    valid = true;
    if(!points[0].isEmpty()){
      bar_index[0] = xProvider.getIndexSmart(points[0].tm);
      if(bar_index[0] == 65535) valid = false;
    }
    if(!points[1].isEmpty()){
      bar_index[1] = xProvider.getIndexSmart(points[1].tm);
      if(bar_index[1] == 65535) valid = false;
    }
    if(!points[2].isEmpty()){
      bar_index[2] = xProvider.getIndexSmart(points[2].tm);
      if(bar_index[2] == 65535) valid = false;
    }
    if(!points[3].isEmpty()){
      bar_index[3] = xProvider.getIndexSmart(points[3].tm);
      if(bar_index[3] == 65535) valid = false;
    }
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean v)
  {
    selected = v;
    // Notifies the kernel on every call, even when v equals the current selection.
    kernel.gobjectSelectChanged();
  }

  public void setEndless(boolean v)
  {
    endless = v;
  }

  public void setEndless()
  {
    setEndless(true);
  }

  public boolean isEndless()
  {
    return endless;
  }

  public boolean isValid()
  {
    return valid;
  }

  public void setCompleted()
  {
    state = TObjState.eComplete;
  }

  public boolean isCompleted()
  {
    return state == TObjState.eComplete;
  }

  public boolean isTarget(Point pt)
  {
    return false;
  }

  public void addBar()
  {
    // Recomputes every anchor index and the valid flag.
    resetPointIndexes();
  }

  public boolean loadStates(SharedPreferences pref, CTTime last_tm)
  {
    // With no preferences the current fields stay, but indexes are still recomputed and the object
    // is marked complete.
    if(pref != null){
      // selected is written by saveStates but never read back, so loaded objects always start
      // unselected.
      selected = false;
      type = pref.getInt("type", type);
      points[0].tm.put(pref.getInt("point0tm", points[0].tm.get()));
      points[1].tm.put(pref.getInt("point1tm", points[1].tm.get()));
      points[2].tm.put(pref.getInt("point2tm", points[2].tm.get()));
      points[3].tm.put(pref.getInt("point3tm", points[3].tm.get()));
      points[0].value = pref.getFloat("point0v", points[0].value);
      points[1].value = pref.getFloat("point1v", points[1].value);
      points[2].value = pref.getFloat("point2v", points[2].value);
      points[3].value = pref.getFloat("point3v", points[3].value);
      if(type != eHorizontalLevel){
        // Rejects objects anchored before last_tm, except horizontal levels; returning here leaves
        // type and points already overwritten while colors, style, levels, indexes and state keep
        // their old values.
        if(!points[0].isEmpty() && points[0].tm.isLess(last_tm)) return false;
        if(!points[1].isEmpty() && points[1].tm.isLess(last_tm)) return false;
        if(!points[2].isEmpty() && points[2].tm.isLess(last_tm)) return false;
        if(!points[3].isEmpty() && points[3].tm.isLess(last_tm)) return false;
      }
      color = pref.getInt("color", color);
      text_color = pref.getInt("text_color", text_color);
      style = pref.getInt("style", style);
      width = pref.getInt("width", width);
      endless = pref.getBoolean("endless", endless);
      show_value = pref.getBoolean("show_value", show_value);
      String srcLevels = pref.getString("levels", "");
      parseLevels(srcLevels);
    }
    valid = true;
    if(!points[0].isEmpty()){
      bar_index[0] = xProvider.getIndexSmart(points[0].tm);
      if(bar_index[0] == 65535) valid = false;
    }
    if(!points[1].isEmpty()){
      bar_index[1] = xProvider.getIndexSmart(points[1].tm);
      if(bar_index[1] == 65535) valid = false;
    }
    if(!points[2].isEmpty()){
      bar_index[2] = xProvider.getIndexSmart(points[2].tm);
      if(bar_index[2] == 65535) valid = false;
    }
    if(!points[3].isEmpty()){
      bar_index[3] = xProvider.getIndexSmart(points[3].tm);
      if(bar_index[3] == 65535) valid = false;
    }
    state = TObjState.eComplete;
    return true;
  }

  public void saveStates(SharedPreferences pref)
  {
    if(pref == null) return;
    // Keys match those read in loadStates; commit writes synchronously and its result is ignored.
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt("type", type);
    editor.putInt("color", color);
    editor.putInt("text_color", text_color);
    editor.putInt("style", style);
    editor.putInt("width", width);
    editor.putBoolean("endless", endless);
    editor.putBoolean("selected",  selected);
    editor.putBoolean("show_value",  show_value);
    editor.putInt("point0tm", points[0].tm.get());
    editor.putFloat("point0v", points[0].value);
    editor.putInt("point1tm", points[1].tm.get());
    editor.putFloat("point1v", points[1].value);
    editor.putInt("point2tm", points[2].tm.get());
    editor.putFloat("point2v", points[2].value);
    editor.putInt("point3tm", points[3].tm.get());
    editor.putFloat("point3v", points[3].value);
    editor.putString("levels", composeLevels());
    editor.commit();
  }

  public void resetColors()
  {
  }

  public void parseLevels(String src)
  {
    levels.clear();
    // Splits "key:value" pairs on ';', e.g. "1.5:3;2:7" puts two entries converted by
    // Common.toFloat and Common.toInt. Pieces without ':', such as an empty source, are skipped,
    // and a repeated key keeps its last value.
    String[] lstLevels = src.split("\\;");
    for(String level : lstLevels){
      String[] parts = level.split("\\:");
      if(parts.length > 1){
        float key = Common.toFloat(parts[0]);
        int value = Common.toInt(parts[1]);
        levels.put(key, value);
      }
    }
  }

  public String composeLevels()
  {
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<Float, Integer> entry : levels.entrySet())
    {
      if(sb.length() != 0){
        sb.append(";");
      }
      // Entries come out in ascending key order joined by ';', each key passed through
      // Common.toString with 3; Locale.ENGLISH keeps the %d digits ASCII so parseLevels can read
      // the string back.
      sb.append(String.format(Locale.ENGLISH, "%s:%d", Common.toString(entry.getKey(), 3), entry.getValue()));
    }
    return sb.toString();
  }

  public boolean isNearToSegment(Point pt1, Point pt2, Point pt)
  {
    // Coincident endpoints reduce the test to the distance from a single point.
    if(pt1.equals(pt2)){
      return dist(pt1.x, pt1.y, pt.x, pt.y) <= xProvider.getSenseSize();
    }

    double a, b, c;
    double x1, x2, y1, y2, x0, y0;
    x1 = pt1.x;
    x2 = pt2.x;
    y1 = pt1.y;
    y2 = pt2.y;
    x0 = pt.x;
    y0 = pt.y;

    double a1 = dist(x0, y0, x1, y1);
    double a2 = dist(x0, y0, x2, y2);
    double a3 = dist(x1, y1, x2, y2);
    // Comparing a1 with sqrt(a2^2 + a3^2) is a right-angle test: if the angle at pt2 (at pt1 on
    // the next line) is 90 degrees or more, the perpendicular foot falls outside the segment and
    // the point is rejected, even when it lies close to that endpoint.
    if (a1 >= dist(a2, a3, 0, 0)) return false;
    if (a2 >= dist(a1, a3, 0, 0)) return false;
    // Line through pt1 and pt2 as a*x + b*y + c = 0; e.g. pt1=(0,0), pt2=(10,0), pt=(5,3) gives
    // a=0, b=-10, c=0, ab=10 and distance 3.
    a = y2 - y1;
    b = x1 - x2;
    c = -x1*(y2 - y1) + y1*(x2 - x1);
    double ab = dist(a, b, 0, 0);
    if(c > 0){
      a = -a;
      b = -b;
      c = -c;
    }
    double distance = Math.abs((a*x0 + b*y0 + c)/ab);
    return distance <= xProvider.getSenseSize();
  }

  public boolean isNearToEllipse(Point pt1, Point pt2, Point pt)
  {
    double distance;
    // pt1 is the centre and pt2 the semi-axes; offsets are folded into the first quadrant with
    // Math.abs, and when pt2.y is larger the axes and offsets are swapped together.
    if(pt2.x >= pt2.y){
      distance = distancePointEllipseSpecial(Math.abs(pt2.x), Math.abs(pt2.y), Math.abs(pt1.x - pt.x), Math.abs(pt1.y - pt.y));
    }
    else{
      distance = distancePointEllipseSpecial(Math.abs(pt2.y), Math.abs(pt2.x), Math.abs(pt1.y - pt.y), Math.abs(pt1.x - pt.x));
    }
    return Math.abs(distance) <= xProvider.getSenseSize();
  }
}
