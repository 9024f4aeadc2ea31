/*
 * Builds a MACD-style indicator from two streams: main, the difference of two moving averages of
 * the neighbour chart, and signal, a moving average taken over main. Every movement, new bar or
 * quote is passed to main before signal, because signal reads main's values, and this chart then
 * copies its visible index range from signal. The drawing pass paints main as a histogram or a
 * polyline and signal as a polyline on top. Parameters live in the two streams and are only
 * forwarded here; changing any calculation parameter resets both streams, while colour, style and
 * width do not.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class MACD extends IChart
{
 /**
  * Fast-minus-slow difference stream; it is also the input series that signal averages.
  */
 MACDMainStream main;
 
 MovingAverage  signal;
 
 boolean        selected;
 
 public static final int eLinear     = 0;
 public static final int eHistogram  = 1;
 
 int  draw_type; // draw type of the main line
 
 public MACD(IChart neighbour_chart, IXProvider xProvider, IYProvider yProvider)
  {
   super(neighbour_chart, xProvider, yProvider);
   
   // Type code written under "chart_type" by saveStates; loadStates does not read it back.
   chart_type = 2;
   
   main   = new MACDMainStream(neighbour_chart);
   signal = new MovingAverage (main, xProvider, yProvider);

   // Every calculation setter ends in reset(), so the streams are cleared after each of these
   // calls; the appearance setters further down do not reset.
   setPeriodQuick(12);
   setPeriodSlow(26);
   setPeriodSignal(9);
   setOffset(0);
   setMATypeMain(1);
   setMATypeSignal(0);
   setCalcType(0);
   
   selected = false;
   resetColors();
   setStyleMain(0);
   setStyleSignal(0);
   setWidthMain(1);
   setWidthSignal(1);

   draw_type = eHistogram;
  }
  
 @Override
 public  int    getRatePrecision ()  { return kernel.getChartDecDigCount()+1;                                                    }
 @Override
 public  String getChartName     ()  { return String.format(Common.locale, kernel.loadString(R.string.IDS_MACD_FORMAT), 
                                       Common.toString(getPeriodQuick()),
                                       Common.toString(getPeriodSlow()),
                                       Common.toString(getPeriodSignal()));                                                         }
 
 @Override
 public  void   loadStates  (SharedPreferences settings)
  {
   setPeriodQuick  (settings.getInt("periodQuick",  getPeriodQuick()));
   setPeriodSlow   (settings.getInt("periodSlow",   getPeriodSlow()));
   setPeriodSignal (settings.getInt("periodSignal", getPeriodSignal()));
   setOffset       (settings.getInt("offset",       getOffset()));
   setMATypeMain   (settings.getInt("maTypeMain",   getMATypeMain()));
   setMATypeSignal (settings.getInt("maTypeSignal", getMATypeSignal()));
   setCalcType     (settings.getInt("calcType",     getCalcType()));
   
   setColorMain    (settings.getInt("colorMain",    getColorMain()));
   setStyleMain    (settings.getInt("styleMain",    getStyleMain()));
   setWidthMain    (settings.getInt("widthMain",    getWidthMain()));         

   setColorSignal  (settings.getInt("colorSignal",  getColorSignal()));
   setStyleSignal  (settings.getInt("styleSignal",  getStyleSignal()));
   setWidthSignal  (settings.getInt("widthSignal",  getWidthSignal()));
   
   setDrawType     (settings.getInt("drawType",     getDrawType()));
  }
  
 @Override
 public  void   saveStates  (SharedPreferences settings)
  {
   // With no preferences object nothing is written.
   if (settings == null) return;
  
   SharedPreferences.Editor editor = settings.edit();

   // Keys here must match those read in loadStates; "chart_type" is the only key stored but not
   // restored.
   editor.putInt("chart_type",        chart_type);
   editor.putInt("periodQuick",       getPeriodQuick());
   editor.putInt("periodSlow",        getPeriodSlow());
   editor.putInt("periodSignal",      getPeriodSignal());
   editor.putInt("offset",            getOffset());
   editor.putInt("maTypeMain",        getMATypeMain());
   editor.putInt("maTypeSignal",      getMATypeSignal());
   editor.putInt("calcType",          getCalcType());
   editor.putInt("colorMain",         getColorMain());
   editor.putInt("styleMain",         getStyleMain());
   editor.putInt("widthMain",         getWidthMain());
   editor.putInt("colorSignal",       getColorSignal());
   editor.putInt("styleSignal",       getStyleSignal());
   editor.putInt("widthSignal",       getWidthSignal());
   editor.putInt("drawType",          getDrawType());
   
   // commit() writes synchronously and its success result is ignored.
   editor.commit();
  }

 @Override
 public float   getValue         (int     index)
  {
   return signal.getValue(index);
  } 

 @Override 
 public float  getMaxValue  (int    first, int last)
  {
   // Zero is always kept inside the range so the histogram baseline is visible, e.g. main max -0.3
   // and signal max -0.1 still give 0.
   return  Math.max(0, Math.max( main.getMaxValue(first, last),
                               signal.getMaxValue(first, last) ) ); 
  } 
  
 @Override
 public float  getMinValue  (int    first, int last)
  {
   // Mirror of getMaxValue: a range lying wholly above zero is stretched down to 0.
   return  Math.min(0, Math.min( main.getMinValue(first, last),
                               signal.getMinValue(first, last) ) );
  } 
   
 @Override
 public int    getPeriod    ()
  {
   // Reports the signal period, which moveChart also uses to widen main's range.
   return signal.getPeriod();
  }
  
 @Override
 public int    getOffset    ()
  {
   return main.getOffset();  
  }
  
 @Override
 public boolean moveChart      (int PriceType, int last_bar_num)
  {
   boolean 
   res1 = main.moveChart  (PriceType, last_bar_num+getPeriod()+Math.max(0, getOffset())); if (res1) signal.reset();
   boolean
   res2 = signal.moveChart(PriceType, last_bar_num);
   firstIndex = signal .getFirstIndex();
   lastIndex  = signal .getLastIndex();
   // Both calls run before the OR is taken, so neither stream is skipped; the result is true if
   // either stream changed.
   return res1 || res2;
  }

 @Override
 public boolean addBar()
  {
   // Main must advance before signal because signal averages main's values; the visible range is
   // then taken from signal alone.
   boolean res1 = main.addBar  ();
   boolean res2 = signal.addBar();
   firstIndex = signal .getFirstIndex();
   lastIndex  = signal .getLastIndex();
   return res1 || res2;
  };
  
 @Override
 public boolean onQuote()
  {
   // Same order as addBar: main first, then signal, then the index range.
   boolean res1 = main.onQuote();
   boolean res2 = signal.onQuote();
   firstIndex = signal .getFirstIndex();
   lastIndex  = signal .getLastIndex();
   return res1 || res2;
  };

 @Override
 public boolean  draw(Painter painter, int first_index, int last_index)
  {
   // When the base class declines to draw, nothing is painted and false is returned.
   if (! super.draw(painter, first_index, last_index)) return false;
   float line_width;
   
   if (draw_type == eHistogram)
    {
     line_width = getWidthMain() * lineWeight;

     // The zero line's pixel is computed once; each bar becomes a vertical segment from its value
     // to that baseline.
     int zero_pt = yProvider.getY(0);
     for (int i = first_index; i <= last_index; i++)
      {
       // Bars holding the empty-value marker are skipped, leaving a gap in the histogram.
       float value = getMainValue(i); if (Common.Is_NL(value)) continue;
       float x = xProvider.getX(i);
       int   y = yProvider.getY(value);
       
       painter.drawLine(x, y, x, zero_pt, getColorMain(), line_width, getStyleMain());
      }
    }
   else
    {
     line_width = getWidthMain() * lineWeight;
     // Only non-empty values are packed into pt_list, so j is the point count and gaps are bridged
     // by the polyline rather than broken.
     int j = 0; 
     for (int i = first_index; i <= last_index; i++)
      {
       float value = getMainValue(i); if (Common.Is_NL(value)) continue;
       pt_list[j].x = xProvider.getX(i);
       pt_list[j].y = yProvider.getY(value);
       j++;
      }
     painter.drawPolyLine(pt_list, j, getColorMain(), line_width, getStyleMain());
    }    
  
   //draw the signal line as line
   line_width = getWidthSignal() * lineWeight;
   // pt_list is reused for the signal line; the main polyline has already been drawn, so
   // overwriting the buffer here is harmless.
   int j = 0;
   for (int i = first_index; i <= last_index; i++)
    {
     float value = getSignalValue(i); if (Common.Is_NL(value)) continue;
     pt_list[j].x = xProvider.getX(i);
     pt_list[j].y = yProvider.getY(value);
     j++;
    }
   
   painter.drawPolyLine(pt_list, j, getColorSignal(), line_width, getStyleSignal());
    
   return true;
  }
  
 @Override 
 public void  resetColors()
  {
   setColorMain  (getDefaultColor(51));
   setColorSignal(getDefaultColor(41));
  }
 
 @Override 
 public boolean         reset  ()  
  { 
   // Main is reset before signal, and the visible range is refreshed from signal as in the other
   // update paths.
   main.reset(); signal.reset();
   firstIndex = signal .getFirstIndex();
   lastIndex  = signal .getLastIndex();
   return true;
  }
 
 public int    getPeriodQuick ()   {  return  main.getPeriodQuick();  }
 public int    getPeriodSlow  ()   {  return  main.getPeriodSlow();   }
 public int    getPeriodSignal()   {  return  signal.getPeriod();     } 
 public int    getMATypeMain  ()   {  return  main.getMAType();       }
 public int    getMATypeSignal()   {  return  signal.getMAType();     }
 /**
  * Read from main only; setCalcType keeps main and signal equal, so either would give the same
  * value.
  */
 public int    getCalcType     ()  {  return  main  .getCalcType();   }

 public int    getColorMain    ()  {  return  main  .getColor();      }
 public int    getColorSignal  ()  {  return  signal.getColor();      }
 
 public int    getStyleMain    ()  {  return  main  .getStyle();      }
 public int    getStyleSignal  ()  {  return  signal.getStyle();      }
 
 public int    getWidthMain    ()  {  return  main  .getWidth();      }
 public int    getWidthSignal  ()  {  return  signal.getWidth();      }

 public int    getDrawType     ()  {  return  draw_type;              }

                 
 public void    setPeriodQuick (int period)   {  main.setPeriodQuick(period); reset();                           }
 public void    setPeriodSlow  (int period)   {  main.setPeriodSlow(period);  reset();                           }
 public void    setPeriodSignal(int period)   {  signal.setPeriod(period);    reset();                           }
 public void    setOffset      (int offset)   {  main.setOffset(offset);      reset();                           }
 public void    setMATypeMain  (int type)     {  main.setMAType(type);        reset();                           }
 public void    setMATypeSignal(int type)     {  signal.setMAType(type);      reset();                           }
 /**
  * The calculation type is applied to signal as well as main, so both streams use the same type.
  */
 public void    setCalcType     (int type)    {  main.setCalcType(type);     signal.setCalcType(type);  reset(); }

 /**
  * Appearance setters change only how the lines are painted and leave the computed values alone,
  * so they do not reset.
  */
 public void    setColorMain    (int color)   {  main.setColor(color);                                           }
 public void    setColorSignal  (int color)   {  signal.setColor(color);                                         }
 
 public void    setStyleMain    (int style)   {  main.setStyle(style);                                           }
 public void    setStyleSignal  (int style)   {  signal.setStyle(style);                                         }
 
 public void    setWidthMain    (int width)   {  main.setWidth(width);                                           }
 public void    setWidthSignal  (int width)   {  signal.setWidth(width);                                         }


 /**
  * The value is not checked; anything other than eHistogram is drawn as a polyline by draw.
  */
 public void    setDrawType   (int type)  { draw_type = type; }          

 public float getSignalValue(int index)  { return signal.getValue(index); }

 public float getMainValue(int index)    { return  main.getValue(index);  }
 
 @Override
 public boolean  isHasWindow  ()           {  return true;                          }
  
}
