/*
 * Computes a money flow index on a fixed 0..100 scale. Two MFIDiffStream instances give the raw
 * upward and downward flow per bar, each is smoothed by its own MovingAverage of type 2 over the
 * same period, and the ratio of the two averages is turned into the index. Updates run from the
 * raw streams to the averages, and the line is drawn as a single polyline. The offset is fixed at
 * 0 and the line's colour, style and width are kept in this class's own fields.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class MFI extends IChart
{
 MovingAverage ma_mf_up;
 MovingAverage ma_mf_dn;

 MFIDiffStream mf_up;
 MFIDiffStream mf_dn;
 
 boolean       selected;
 int           color;
 int           style;
 int           width;
  
 public MFI(IChart neighbour_chart, IXProvider xProvider, IYProvider yProvider)
  {
   super(neighbour_chart, xProvider, yProvider);
   
   // Type code written under "chart_type" by saveStates.
   chart_type = 24;
   
   mf_up     = new MFIDiffStream(neighbour_chart, true ); 
   mf_dn     = new MFIDiffStream(neighbour_chart, false);

   // Each average reads its raw flow stream as input, so the flow streams must be updated before
   // the averages.
   ma_mf_up  = new MovingAverage (mf_up, this.xProvider, this.yProvider);
   ma_mf_dn  = new MovingAverage (mf_dn, this.xProvider, this.yProvider);
   
   setPeriod(14);
   // The average type is set directly rather than through a setter, so it is neither saved nor
   // loaded.
   ma_mf_up.setMAType(2);
   ma_mf_dn.setMAType(2);
   
   selected = false;
   resetColors();
   setStyle(0);
   setWidth(1);
   
  }
  
 @Override
 public  void   loadStates  (SharedPreferences settings)
  {
   setPeriod(settings.getInt ("period", getPeriod()));
   // setOffset ignores its argument, so the stored offset has no effect and getOffset keeps
   // returning 0.
   setOffset(settings.getInt ("offset", getOffset()));
   
   setColor (settings.getInt ("color",  getColor()));
   setStyle (settings.getInt ("style",  getStyle()));
   setWidth (settings.getInt ("width",  getWidth()));   
  }
 
 @Override
 public  void   saveStates  (SharedPreferences settings)
  {
   if (settings == null) return;
  
   SharedPreferences.Editor editor = settings.edit();

   editor.putInt("chart_type", chart_type);
   editor.putInt("period",     getPeriod());
   editor.putInt("offset",     getOffset()); 

   editor.putInt("color",      getColor());
   editor.putInt("style",      getStyle());
   editor.putInt("width",      getWidth());
   
   editor.commit();
  }                                           

  
 @Override
 public  int    getRatePrecision ()  { return kernel.getChartDecDigCount();                                        }
 
 @Override
 public  String getChartName     ()  { return String.format(Common.locale, kernel.loadString(R.string.IDS_MFI_FORMAT), 
                                                 Common.toString(getPeriod()));                                     }
 
 @Override
 public float getValue(int  index) { return calculateUnit(index); }

 @Override  
 public float calculateUnit(int index)
  {
   // empty value marker
   if (chart == null) return Common._TRATE_NULL_;
  
   // The valid range is taken from the upward average only; both averages share a period, so their
   // ranges are expected to match.
   if (index < ma_mf_up.getFirstIndex() || index > ma_mf_up.getLastIndex() ) return Common._TRATE_NULL_;

             
   float avg_mf_up = ma_mf_up.getValue(index);
   float avg_mf_dn = ma_mf_dn.getValue(index);

   // An empty average counts as 0, not as an empty point, so such bars stay on the drawn line.
   if (Common.Is_NL(avg_mf_up) || Common.Is_NL(avg_mf_dn)) return 0;

   // E.g. up 30 and down 10 give 100 - 100/(1+3) = 75. Only downward flow gives 0, only upward
   // flow gives 100, and when neither is positive the value is 50.
   if      (avg_mf_up > 0 && avg_mf_dn > 0 ) return 100 - (100 / (1 + avg_mf_up/avg_mf_dn));
   else if (avg_mf_up > 0 && avg_mf_dn == 0) return 100;
   else if (avg_mf_up == 0&& avg_mf_dn > 0 ) return 0;
   else return 50;
  }
  
                                                    
 @Override
 public float  getMaxValue(int  first, int last)
  {
   moveChart(first, last);
   // The scale is fixed at 0..100 whatever the data.
   return 100;
  } 
  
 @Override
 public float  getMinValue(int  first, int last)
  {
   moveChart(first, last);
   return 0;
  } 
  
    
 @Override
 public int    getPeriod()
  {
   return ma_mf_up.getPeriod();
  }
  
 @Override
 public int getOffset()
  {
   return 0;
  }
 
 public void setOffset(int n)
  {
   return;
  }
 
 @Override
 public boolean moveChart(int PriceType, int last_bar_num)
  {
   boolean  
   res1 = mf_up   .moveChart(PriceType, last_bar_num+getPeriod()),
   res2 = mf_dn   .moveChart(PriceType, last_bar_num+getPeriod()),
   res3 = ma_mf_up.moveChart(PriceType, last_bar_num),
   res4 = ma_mf_dn.moveChart(PriceType, last_bar_num);

   return res1 || res2 || res3 || res4;
  }

 @Override
 public boolean addBar()
  {
   // Raw flows advance before their averages, matching the order in moveChart.
   boolean  
   res1 = mf_up   .addBar(),
   res2 = mf_dn   .addBar(),
   res3 = ma_mf_up.addBar(),
   res4 = ma_mf_dn.addBar();

   return res1 || res2 || res3 || res4;
  }
  
 @Override
 public boolean onQuote()
  {
   boolean  
   res1 = mf_up   .onQuote(),
   res2 = mf_dn   .onQuote(),
   res3 = ma_mf_up.onQuote (),
   res4 = ma_mf_dn.onQuote ();
 
   return res1 || res2 || res3 || res4;
  }
  
 @Override
 public boolean  isHasWindow  ()
  {
   return true;
  }
  
 @Override
 public boolean  draw(Painter painter, int first_index, int last_index)
  {
   if (! super.draw(painter, first_index, last_index)) return false;
  
   float line_width = lineWeight * width; 
   
   int j = 0;
   // Empty values are skipped and the remaining points are packed into pt_list, so gaps are
   // bridged by the polyline.
   for (int i = first_index; i <= last_index; i++)
    {
     float value = getValue(i);  if (Common.Is_NL(value)) continue;
     pt_list[j].x = xProvider.getX(i);
     pt_list[j].y = yProvider.getY(value);
     j++;
    }
   
   painter.drawPolyLine(pt_list, j, color, line_width, style);
      
   return true;
  }
  
 @Override 
 public void  resetColors()
  {
   setColor(getDefaultColor(45));
  }
 
   
 @Override 
 public boolean         reset  ()  
  {  mf_up.reset(); mf_dn.reset(); 
     ma_mf_up.reset(); ma_mf_dn.reset(); 

     return true;
  }
  
 public int    getColor        ()   {  return color;   }
 public int    getStyle        ()   {  return style;   }
 public int    getWidth        ()   {  return width;   }
 
 /**
  * Both averages always share one period; getPeriod reads it back from the upward one.
  */
 public void   setPeriod    (int period) { ma_mf_up.setPeriod(period); ma_mf_dn.setPeriod(period); }
 public void   setColor     (int clr)    { color = clr;                                            }
 public void   setStyle     (int style)  { this.style = style;                                     }
 public void   setWidth     (int width)  { this.width = width;                                     }

}
