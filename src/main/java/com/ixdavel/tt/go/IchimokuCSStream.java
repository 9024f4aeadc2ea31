package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

// Begin of class IchimokuCSStream
public class IchimokuCSStream extends IChart
{	// Begin of class IchimokuCSStream
	
	/**
	 * The value at pIndex is the close of bar pIndex + offset.
	 */
	int offset;
	
	public
	IchimokuCSStream(IChart pIChart)
	{	// Begin of method IchimokuCSStream
		
		super(pIChart, null, null);
		
		// This matches the periodKS default; Ichimoku overrides it through setPeriodKS.
		setOffset(-26);
		
	} // End of method IchimokuCSStream
	
	public
	float calculateUnit(int pIndex)
	{	// Begin of method calculateUnit
		
		if(chart == null)
			return Common._TRATE_NULL_;
		
		int iIndex;
		float result;
		
		iIndex = pIndex + offset;
		
		// getPeriod is 0, so iIndex only has to lie within the chart bounds. Out of range gives
		// the empty marker.
		if(iIndex < chart.getFirstIndex()
		|| iIndex > chart.getLastIndex() - getPeriod())
		{	// Begin of pIndex is invalid
			return Common._TRATE_NULL_;
		} // End of pIndex is invalid
		
		// price field 0: close
		result = chart.getValue(iIndex, 0);
		
		return result;
		
	} // End of method calculateUnit
	
	// Properties
	
		public
		int getPeriod()
		{	// Begin of method getPeriod
			return 0;
		} // End of method getPeriod
		
		public
		int getOffset()
		{	// Begin of method getOffset
			return offset;
		} // End of method getOffset
		
		public
		void setOffset(int pOffset)
		{	// Begin of method setOffset
			if(offset == pOffset)
				return;
			offset = pOffset;
			reset();
		} // End of method setOffset
		
	// Properties
	
} // End of class IchimokuCSStream
