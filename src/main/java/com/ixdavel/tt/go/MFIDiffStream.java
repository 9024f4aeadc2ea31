/*
 * Produces one side of the raw money flow per bar: typical price times volume when the price moved
 * in the chosen direction relative to the neighbouring bar, and 0 otherwise.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class MFIDiffStream extends IChart
{
 boolean is_up;
  
 public MFIDiffStream(IChart neighbour_chart, boolean is_up)
  {
   super(neighbour_chart, null, null);
   this.is_up = is_up;
  }
  
 @Override  
 public float calculateUnit(int index)
  {
   // empty value marker
   if (chart == null) return Common._TRATE_NULL_;
  
   // The last index is excluded because the calculation also reads index+1.
   if (index < 0 || index > chart.getLastIndex() - 1) return Common._TRATE_NULL_;

   // typical price of the bar and of the neighbouring one
   float  tp0     = chart.getValue (index,   5);
   float  tp1     = chart.getValue (index+1, 5);
   double volume  = chart.getVolume(index);

   if (Common.Is_NL(tp0) || Common.Is_NL(tp1) || Common.Is_NL(volume)) return 0;
          
   // Equal typical prices give 0 on both sides.
   if ( is_up && tp0 > tp1 || !is_up && tp0 < tp1 ) return (float) (tp0 * volume);
  
   return 0;
  }
    
}
