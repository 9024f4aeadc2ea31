package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

// Begin of class IchimokuBaseStream
public class IchimokuBaseStream extends IChart
{	// Begin of class IchimokuBaseStream
	
	/**
	 * The value at pIndex is the midpoint of the lowest low and highest high over bars pIndex +
	 * offset through pIndex + offset + period.
	 */
	int period, offset;
	
	public
	IchimokuBaseStream(IChart pIChart)
	{	// Begin of method IchimokuBaseStream
		
		super(pIChart, null, null);
		
		setPeriod(3);
		setOffset(0);
		
	} // End of method IchimokuBaseStream
	
	public
	float calculateUnit(int pIndex)
	{	// Begin of method calculateUnit
		
		// Without a source chart, the out-of-range value is returned.
		if(chart == null)
			return Common._TRATE_NULL_;
		
		int i, iIndex;
		float fTempValue, fLowest, fHighest;
		
		iIndex = pIndex + offset;
		
		fLowest = fHighest = Common._TRATE_NULL_;
		
		// Example: with chart bars 0..100 and period 9, iIndex 0..91 passes and the loop reads up
		// to bar 100.
		if(iIndex < chart.getFirstIndex()
		|| iIndex > chart.getLastIndex() - getPeriod())
		{	// Begin of pIndex is invalid
			return fLowest;
		} // End of pIndex is invalid
		
		// Inclusive bounds cover period + 1 bars. Prices failing Is_NL are ignored.
		for(i = iIndex; i <= iIndex + period; ++i)
		{	// Begin of for loop i
			
			// price field 2: low
			fTempValue = chart.getValue(i, 2);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is defined
				if(Common.Is_NL(fLowest))
					fLowest = fTempValue;
				else
					fLowest = Math.min(fLowest, fTempValue);
			} // End of fTempValue is defined
			
			// price field 1: high
			fTempValue = chart.getValue(i, 1);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is defined
				if(Common.Is_NL(fHighest))
					fHighest = fTempValue;
				else
					fHighest = Math.max(fHighest, fTempValue);
			} // End of fTempValue is defined
			
		} // End of for loop i
		
		if(Common.Is_NL(fLowest) || Common.Is_NL(fHighest))
			return Common._TRATE_NULL_;
		
		return (fLowest + fHighest) / 2.0f;
		
	} // End of method calculateUnit
	
	// Properties
	
		public
		int getPeriod()
		{	// Begin of method getPeriod
			return period;
		} // End of method getPeriod
		
		public
		int getOffset()
		{	// Begin of method getOffset
			return offset;
		} // End of method getOffset
		
		public
		void setPeriod(int pPeriod)
		{	// Begin of method setPeriod
			// An unchanged value skips the reset; the same holds for setOffset.
			if(period == pPeriod)
				return;
			period = pPeriod;
			reset();
		} // End of method setPeriod
		
		public
		void setOffset(int pOffset)
		{	// Begin of method setOffset
			if(offset == pOffset)
				return;
			offset = pOffset;
			reset();
		} // End of method setOffset
		
	// Properties
	
} // End of class IchimokuBaseStream
