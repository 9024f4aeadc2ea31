/*
 * Produces a difference series: the fast moving average of the neighbour chart minus the slow one,
 * both with the same offset, MA type and calculation type. Its valid range is the overlap of the
 * two averages' ranges, and any bar where either average is empty yields the empty-value marker.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class MACDMainStream extends IChart
{
 MovingAverage ma1;
 MovingAverage ma2;

 public MACDMainStream(IChart neighbour_chart)
  {
   super(null);
   ma1 = new MovingAverage(neighbour_chart, null, null);
   ma2 = new MovingAverage(neighbour_chart, null, null);

   setPeriodQuick(12);
   setPeriodSlow(26);
   setOffset(0);
   setMAType(1);
   setCalcType(0);
  }

 
 @Override
 public float getValue(int     index)
  {
   float x = ma1.getValue(index);
   float y = ma2.getValue(index);
   
   // empty value marker
   if (Common.Is_NL(x) || Common.Is_NL(y)) return Common._TRATE_NULL_;
   
   // E.g. fast 1.2050 and slow 1.2010 give 0.0040; a positive value means the fast average is
   // above the slow one.
   return x - y; 
  } 

 @Override
 public int getOffset()
  {
   return ma1.getOffset();
  }
 
 @Override
 public boolean moveChart(int PriceType, int last_bar_num)
  {
   boolean  
   res1 = ma1.moveChart(PriceType, last_bar_num),
   res2 = ma2.moveChart(PriceType, last_bar_num);

   // The range is the intersection of both averages, e.g. 5..100 and 20..100 give 20..100, so
   // every index inside has both values.
   firstIndex = Math.max( ma1.getFirstIndex(), ma2.getFirstIndex() );
   lastIndex  = Math.min( ma1.getLastIndex(),  ma2.getLastIndex()  );

   return res1 || res2;
  }

 @Override
 public boolean addBar()
  {
   boolean  res1 = ma1.addBar(),  res2 = ma2.addBar();
   firstIndex = Math.max( ma1.getFirstIndex(), ma2.getFirstIndex() );
   lastIndex  = Math.min( ma1.getLastIndex(),  ma2.getLastIndex()  );
   return res1 || res2;
  };
  
 @Override
 public boolean onQuote()
  {
   // Unlike the other update paths, firstIndex and lastIndex are not recomputed here.
   boolean res1 = ma1.onQuote();
   boolean res2 = ma2.onQuote();
   
   return res1 || res2;
  };

 @Override 
 public boolean         reset  ()  
  {  ma1.reset(); ma2.reset();
     firstIndex = Math.max( ma1.getFirstIndex(), ma2.getFirstIndex() );
     lastIndex  = Math.min( ma1.getLastIndex(),  ma2.getLastIndex()  );
     return true;
  }
  
 public int    getPeriodQuick()      {  return ma1.getPeriod();   }
 public int    getPeriodSlow ()      {  return ma2.getPeriod();   }
 /**
  * Type, calculation type, colour, style and width are all read from ma1; the setters keep type
  * and calculation type equal on both averages.
  */
 public int    getMAType     ()      {  return ma1.getMAType();   }
 public int    getCalcType   ()      {  return ma1.getCalcType(); }
 public int    getColor      ()      {  return ma1.getColor();    }
 public int    getStyle      ()      {  return ma1.getStyle();    }
 public int    getWidth      ()      {  return ma1.getWidth();    }
                                
 public void   setPeriodQuick(int i) {  ma1.setPeriod(i);         }
 public void   setPeriodSlow ( int i) {  ma2.setPeriod(i);         }

 public void   setOffset     (int n) 
  {   
   // Both averages get the same offset so their difference compares aligned bars.
   ma1.setOffset(n);  
   ma2.setOffset(n);   
  }
  
 public void   setMAType     (int i) 
  {  
   ma1.setMAType(i); 
   ma2.setMAType(i); 
  }
   
 public void   setCalcType  (int i) 
  { 
   ma1.setCalcType(i); 
   ma2.setCalcType(i); 
  }

 /**
  * Appearance is stored on ma1 only; ma2's colour, style and width are never set here.
  */
 public void   setColor(int i) {   ma1.setColor(i);    } 
 public void   setStyle(int i) {   ma1.setStyle(i);    }                                
 public void   setWidth(int i) {   ma1.setWidth(i);    }
  
}
