package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

// Begin of class IchimokuSSAStream
public class IchimokuSSAStream extends IChart
{	// Begin of class IchimokuSSAStream
	
	/**
	 * This stream has no chart of its own; its values come only from ts and ks.
	 */
	IchimokuBaseStream ks, ts;
	int offset;
	
	public
	IchimokuSSAStream(
		IchimokuBaseStream pTS,
		IchimokuBaseStream pKS
	)
	{	// Begin of method IchimokuSSAStream
		
		super(null, null, null);
		
		ts = pTS;
		ks = pKS;
		
		setOffset(0);
		
	} // End of method IchimokuSSAStream
	
	public
	float calculateUnit(int pIndex)
	{	// Begin of method calculateUnit
		
		float result;
		float fTS, fKS;
		int iFirstIndex, iLastIndex, iIndex;
		
		// A value exists only where both ts and ks have one, that is, in the overlap of their
		// ranges.
		iFirstIndex = Math.max(ks.getFirstIndex(), ts.getFirstIndex());
		iLastIndex = Math.min(ks.getLastIndex(), ts.getLastIndex());
		
		iIndex = pIndex + getOffset();
		
		if(iIndex < iFirstIndex
		|| iIndex > iLastIndex)
		{	// Begin of pIndex is invalid
			return Common._TRATE_NULL_;
		} // End of pIndex is invalid
		
		fTS = ts.getValue(iIndex);
		fKS = ks.getValue(iIndex);
		
		if(Common.Is_NL(fTS)
		|| Common.Is_NL(fKS))
		{	// Begin of fTS or fKS is not valid
			return Common._TRATE_NULL_;
		} // End of fTS or fKS is not valid
		
		// This is the midpoint of ts and ks at pIndex + offset.
		result = (fTS + fKS) / 2.0f;
		
		return result;
		
	} // End of method calculateUnit
	
	public
	boolean moveChart(
		int pFirstIndex,
		int pLastIndex)
	{	// Begin of method moveChart
		
		int i;
		
		int iFirstIndex, iLastIndex;
		
		iFirstIndex = firstIndex;
		iLastIndex = lastIndex;
		
		// The window is the ts and ks overlap shifted back by offset and clipped to the request.
		// Example: overlap 0..126, offset 26 and request 0..100 give 0..100.
		firstIndex = Math.max(ks.getFirstIndex(), ts.getFirstIndex());
		lastIndex = Math.min(ks.getLastIndex(), ts.getLastIndex());
		
		firstIndex = Math.max(pFirstIndex, firstIndex - getOffset());
		lastIndex = Math.min(pLastIndex, lastIndex - getOffset());
		
		// An unchanged window keeps the cached values and returns false.
		if(iFirstIndex == firstIndex
		&& iLastIndex == lastIndex)
		{	// Begin of no changes
			return false;
		} // End of no changes
		
		values.clear();
		
		for(i = firstIndex; i <= lastIndex; ++i)
			values.add(Float.valueOf(calculateUnit(i)));
		
		return true;
		
	} // End of method moveChart
	
	public
	boolean addBar()
	{	// Begin of method addBar
		
		boolean result;
		int iFirstIndex, iLastIndex;
		
		iFirstIndex = Math.max(ks.getFirstIndex(), ts.getFirstIndex());
		iLastIndex = Math.min(ks.getLastIndex(), ts.getLastIndex());
		
		result = false;
		// A new bar enters at element 0. It is computed only when the window already reaches the
		// start of the computable range; otherwise the window just slides.
		if(firstIndex >= iFirstIndex - getOffset())
		{	// Begin of new calculation
			values.insertElementAt(calculateUnit(firstIndex), 0);
			++lastIndex;
			result = true;
		} 	// End of new calculation
		else
		{	// Begin of index change
			++firstIndex;
			++lastIndex;
		}	// End of index change
		
		// The tail is trimmed once lastIndex passes the overlap end shifted back by offset.
		if(lastIndex > iLastIndex - getOffset())
		{	// Begin of values is full
			deleteLastBar();
			--lastIndex;
			result = true;
		} // End of values is full
		
		return result;
		
	} // End of method addBar
	
	public
	boolean onQuote()
	{	// Begin of method onQuote
		
		// An empty cache has nothing to update.
		if(values.size() == 0)
			return false;
		
		int iFirstIndex;
		
		iFirstIndex = Math.max(ks.getFirstIndex(), ts.getFirstIndex());
		// Only element 0 is recomputed, and only when the window starts exactly at the computable
		// start.
		if(firstIndex == iFirstIndex - getOffset())
		{	// Begin of new calculation required
			values.setElementAt(calculateUnit(firstIndex), 0);
			return true;
		} // End of new calculation required
		
		return false;
		
	} // End of method onQuote
	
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
	
} // End of class IchimokuSSAStream
