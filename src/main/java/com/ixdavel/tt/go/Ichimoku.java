package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

// Begin of class Ichimoku
public class Ichimoku extends IChart
{	// Begin of class Ichimoku
	
	/**
	 * The five component streams. ssa reads ts and ks directly, so those two must be moved and
	 * updated before ssa, or ssa works from stale ranges.
	 */
	IchimokuBaseStream ts, ks, ssb;
	IchimokuSSAStream ssa;
	IchimokuCSStream cs;
	
	int colorLineTS, styleLineTS, widthLineTS;
	int colorLineKS, styleLineKS, widthLineKS;
	int colorLineCS, styleLineCS, widthLineCS;
	int colorHatchUK, styleHatchUK, widthHatchUK;
	int colorHatchDK, styleHatchDK, widthHatchDK;
	
	boolean selected;
	
	public Ichimoku(IChart pIChart, IXProvider pXProvider, IYProvider pYProvider)
	{	// Begin of method Ichimoku
		
		super(pIChart, pXProvider, pYProvider);
		
		// This value is also written to preferences by saveStates alongside the settings.
		chart_type = 11;
		
		ts = new IchimokuBaseStream(pIChart);
		ks = new IchimokuBaseStream(pIChart);
		// ssa is given the same ts and ks instances, so period changes made on them are seen by
		// ssa.
		ssa = new IchimokuSSAStream(ts, ks);
		ssb = new IchimokuBaseStream(pIChart);
		cs = new IchimokuCSStream(pIChart);
		
		selected = false;
		
		// Streams start with period 3, so each of these calls differs and triggers a reset.
		// setPeriodKS(26) also sets the ssa, ssb and cs offsets.
		setPeriodTS(9);
		setPeriodKS(26);
		setPeriodSSB(52);
		
		setStyleLineTS(0);
		setWidthLineTS(1);
		
		setStyleLineKS(0);
		setWidthLineKS(1);
		
		setStyleLineCS(0);
		setWidthLineCS(1);
		
		setStyleHatchUK(1);
		setWidthHatchUK(1);
		
		setStyleHatchDK(1);
		setWidthHatchDK(1);
		
		// Colors are set last; loadStates may overwrite them afterwards.
		resetColors();
		
	} // End of method Ichimoku
	
	public
	void loadStates(SharedPreferences sp)
	{	// Begin of method loadStates
		
		// Each key falls back to the current value, so a missing key keeps the constructor
		// default. Period setters reset the streams only when the stored period differs.
		setPeriodTS(sp.getInt("periodTS", getPeriodTS()));
		setPeriodKS(sp.getInt("periodKS", getPeriodKS()));
		setPeriodSSB(sp.getInt("periodSSB", getPeriodSSB()));
		
		setColorLineTS(sp.getInt("colorLineTS", getColorLineTS()));
		setStyleLineTS(sp.getInt("styleLineTS", getStyleLineTS()));
		setWidthLineTS(sp.getInt("widthLineTS", getWidthLineTS()));
		
		setColorLineKS(sp.getInt("colorLineKS", getColorLineKS()));
		setStyleLineKS(sp.getInt("styleLineKS", getStyleLineKS()));
		setWidthLineKS(sp.getInt("widthLineKS", getWidthLineKS()));
		
		setColorLineCS(sp.getInt("colorLineCS", getColorLineCS()));
		setStyleLineCS(sp.getInt("styleLineCS", getStyleLineCS()));
		setWidthLineCS(sp.getInt("widthLineCS", getWidthLineCS()));
		
		setColorHatchUK(sp.getInt("colorHatchUK", getColorHatchUK()));
		setStyleHatchUK(sp.getInt("styleHatchUK", getStyleHatchUK()));
		setWidthHatchUK(sp.getInt("widthHatchUK", getWidthHatchUK()));
		
		setColorHatchDK(sp.getInt("colorHatchDK", getColorHatchDK()));
		setStyleHatchDK(sp.getInt("styleHatchDK", getStyleHatchDK()));
		setWidthHatchDK(sp.getInt("widthHatchDK", getWidthHatchDK()));
		
	} // End of method loadStates
	
	public
	void saveStates(SharedPreferences sp)
	{	// Begin of method saveStates
		
		// With no preferences, nothing is written.
		if(sp == null)
			return;
		
		SharedPreferences.Editor spe = sp.edit();
		
		// chart_type is stored here but loadStates does not read it back.
		spe.putInt("chart_type", chart_type);
		spe.putInt("periodTS", getPeriodTS());
		spe.putInt("periodKS", getPeriodKS());
		spe.putInt("periodSSB", getPeriodSSB());
		
		spe.putInt("colorLineTS", getColorLineTS());
		spe.putInt("styleLineTS", getStyleLineTS());
		spe.putInt("widthLineTS", getWidthLineTS());
		
		spe.putInt("colorLineKS", getColorLineKS());
		spe.putInt("styleLineKS", getStyleLineKS());
		spe.putInt("widthLineKS", getWidthLineKS());
		
		spe.putInt("colorLineCS", getColorLineCS());
		spe.putInt("styleLineCS", getStyleLineCS());
		spe.putInt("widthLineCS", getWidthLineCS());
		
		spe.putInt("colorHatchUK", getColorHatchUK());
		spe.putInt("styleHatchUK", getStyleHatchUK());
		spe.putInt("widthHatchUK", getWidthHatchUK());
		
		spe.putInt("colorHatchDK", getColorHatchDK());
		spe.putInt("styleHatchDK", getStyleHatchDK());
		spe.putInt("widthHatchDK", getWidthHatchDK());
		
		// commit writes synchronously, and its success result is ignored.
		spe.commit();
		
	} // End of method saveStates
	
	public
	String getChartName()
	{	// Begin of method getChartName
		
		return String.format(Common.locale,
			kernel.loadString(R.string.IDS_ICHIMOKU_FORMAT),
			Common.toString(getPeriodTS()),
			Common.toString(getPeriodKS()),
			Common.toString(getPeriodSSB())
		);
		
	} // End of method getChartName
	
	public
	float getValue(int pIndex)
	{	// Begin of method getValue
		
		// The ts line serves as this chart's single value.
		return getTSValue(pIndex);
		
	} // End of method getValue
	
	public
	float getTSValue(int pIndex)
	{	// Begin of method getTSValue
		
		return ts.getValue(pIndex);
		
	} // End of method getTSValue
	
	public
	float getKSValue(int pIndex)
	{	// Begin of method getKSValue
		
		return ks.getValue(pIndex);
		
	} // End of method getKSValue
	
	public
	float getSSAValue(int pIndex)
	{	// Begin of method getSSAValue
		
		return ssa.getValue(pIndex);
		
	} // End of method getSSAValue
	
	public
	float getSSBValue(int pIndex)
	{	// Begin of method getSSBValue
		
		return ssb.getValue(pIndex);
		
	} // End of method getSSBValue
	
	public
	float getCSValue(int pIndex)
	{	// Begin of method getCSValue
		
		return cs.getValue(pIndex);
		
	} // End of method getCSValue
	
	public
	boolean moveChart(
		int pFirstIndex,
		int pLastIndex)
	{	// Begin of method moveChart
		
		boolean result;
		
		// ts and ks are moved before ssa because ssa bounds its window by their ranges. ts, ks and
		// ssa run periodKS past pLastIndex because ssa reads ts and ks at pIndex + periodKS. For
		// example, periodKS 26 and pLastIndex 100 need ts and ks up to 126.
		result = ts.moveChart(pFirstIndex, pLastIndex + getPeriodKS());
		// The call comes before "|| result" so every stream is always moved. Swapping the operands
		// would skip the rest once result is true.
		result = ks.moveChart(pFirstIndex, pLastIndex + getPeriodKS()) || result;
		result = ssa.moveChart(pFirstIndex, pLastIndex + getPeriodKS()) || result;
		result = ssb.moveChart(pFirstIndex, pLastIndex) || result;
		result = cs.moveChart(pFirstIndex, pLastIndex) || result;
		
		return result;
		
	} // End of method moveChart
	
	public
	boolean addBar()
	{	// Begin of method addBar
		
		boolean result;
		
		// Every stream receives the bar, ts and ks before ssa. The operand order keeps every call
		// from being short-circuited.
		result = ts.addBar();
		result = ks.addBar() || result;
		result = ssa.addBar() || result;
		result = ssb.addBar() || result;
		result = cs.addBar() || result;
		
		return result;
		
	} // End of method addBar
	
	public
	boolean onQuote()
	{	// Begin of method onQuote
		
		boolean result;
		
		// Same order and operand placement as addBar, so ssa sees updated ts and ks.
		result = ts.onQuote();
		result = ks.onQuote() || result;
		result = ssa.onQuote() || result;
		result = ssb.onQuote() || result;
		result = cs.onQuote() || result;
		
		return result;
		
	} // End of method onQuote
	
	public
	float getMaxValue(
		int pFirstIndex,
		int pLastIndex)
	{	// Begin of method getMaxValue
		
		float result;
		float fTempValue;
		int i;
		boolean first;
		
		// Streams are moved to the requested range first so the values read below exist.
		moveChart(pFirstIndex, pLastIndex);
		
		// This starting value is returned unchanged when no line in the range has a value passing
		// Is_NL. Otherwise the first flag keeps it out of every comparison.
		result = Common._TRATE_NULL_;
		first = true;
		
		// All five lines count, including ssa and ssb shifted forward and cs shifted back, so the
		// range covers everything draw paints.
		for(i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			fTempValue = getTSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue > result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getKSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue > result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getSSAValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue > result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getSSBValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue > result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getCSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue > result)
					result = fTempValue;
			} // End of fTempValue is valid
			
		} // End of for loop i
		
		return result;
		
	} // End of method getMaxValue
	
	public
	float getMinValue(
		int pFirstIndex,
		int pLastIndex)
	{	// Begin of method getMinValue
		
		float result;
		float fTempValue;
		int i;
		boolean first;
		
		// Same setup as getMaxValue: move first, and return the starting value only when nothing
		// in the range is valid.
		moveChart(pFirstIndex, pLastIndex);
		
		result = Common._TRATE_NULL_;
		first = true;
		
		for(i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			fTempValue = getTSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue < result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getKSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue < result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getSSAValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue < result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getSSBValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue < result)
					result = fTempValue;
			} // End of fTempValue is valid
			
			fTempValue = getCSValue(i);
			if(!Common.Is_NL(fTempValue))
			{	// Begin of fTempValue is valid
				if(first == true)
				{	// Begin of result is not initialized
					first = false;
					result = fTempValue;
				} // End of result is not initialized
				else if(fTempValue < result)
					result = fTempValue;
			} // End of fTempValue is valid
			
		} // End of for loop i
		
		return result;
		
	} // End of method getMinValue
	
	public
	boolean draw(
		Painter pPainter,
		int pFirstIndex,
		int pLastIndex)
	{	// Begin of method draw
		
		int i, j;
		float fUnitValue;
		
		// Nothing is drawn when the base class declines.
		if(super.draw(pPainter, pFirstIndex, pLastIndex) == false)
			return false;
		
		// pt_list is reused for every line and needs room for pLastIndex - pFirstIndex + 1 points.
		// j counts only bars that pass Is_NL, so the polyline joins across skipped bars rather
		// than breaking.
		for(j = 0, i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			if(Common.Is_NL(fUnitValue = getTSValue(i)))
				continue;
			
			pt_list[j].x = xProvider.getX(i);
			pt_list[j].y = yProvider.getY(fUnitValue);
			++j;
			
		} // End of for loop i
		pPainter.drawPolyLine(
			pt_list, j,
			getColorLineTS(), lineWeight * getWidthLineTS(),
			getStyleLineTS());
		
		for(j = 0, i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			if(Common.Is_NL(fUnitValue = getKSValue(i)))
				continue;
			
			pt_list[j].x = xProvider.getX(i);
			pt_list[j].y = yProvider.getY(fUnitValue);
			++j;
			
		} // End of for loop i
		pPainter.drawPolyLine(
			pt_list, j,
			getColorLineKS(), lineWeight * getWidthLineKS(),
			getStyleLineKS());
		
		for(j = 0, i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			if(Common.Is_NL(fUnitValue = getCSValue(i)))
				continue;
			
			pt_list[j].x = xProvider.getX(i);
			pt_list[j].y = yProvider.getY(fUnitValue);
			++j;
			
		} // End of for loop i
		pPainter.drawPolyLine(
			pt_list, j,
			getColorLineCS(), lineWeight * getWidthLineCS(),
			getStyleLineCS());
		
		for(j = 0, i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			if(Common.Is_NL(fUnitValue = getSSAValue(i)))
				continue;
			
			pt_list[j].x = xProvider.getX(i);
			pt_list[j].y = yProvider.getY(fUnitValue);
			++j;
			
		} // End of for loop i
		// The ssa and ssb edges use the hatch colors and widths but a fixed style 0. styleHatchUK
		// and styleHatchDK apply only to the vertical hatch below.
		pPainter.drawPolyLine(
			pt_list, j,
			getColorHatchUK(), lineWeight * getWidthHatchUK(),
			0);
		
		for(j = 0, i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			if(Common.Is_NL(fUnitValue = getSSBValue(i)))
				continue;
			
			pt_list[j].x = xProvider.getX(i);
			pt_list[j].y = yProvider.getY(fUnitValue);
			++j;
			
		} // End of for loop i
		pPainter.drawPolyLine(
			pt_list, j,
			getColorHatchDK(), lineWeight * getWidthHatchDK(),
			0);
		
		// The hatch draws one vertical segment per bar between ssa and ssb, after all lines. It
		// needs both values on that bar.
		for(i = pFirstIndex; i <= pLastIndex; ++i)
		{	// Begin of for loop i
			
			float fValUK = getSSAValue(i);
			float fValDK = getSSBValue(i);
			
			if(Common.Is_NL(fValUK)
			|| Common.Is_NL(fValDK))
			{	// Begin of fValue is not valid
				continue;
			} // End of fValue is not valid
			
			int iYUK, iYDK, iX;
			iYUK = yProvider.getY(fValUK);
			iYDK = yProvider.getY(fValDK);
			iX = xProvider.getX(i);
			// Equal values fall to the DK branch.
			if(fValUK > fValDK)
			{	// Begin of Up
				pPainter.drawLine(
					iX, iYUK, iX, iYDK,
					getColorHatchUK(), lineWeight * getWidthHatchUK(),
					getStyleHatchUK());
			} // End of Up
			else
			{	// Begin of Down
				pPainter.drawLine(
					iX, iYUK, iX, iYDK,
					getColorHatchDK(), lineWeight * getWidthHatchDK(),
					getStyleHatchDK());
			} // End of Down
			
		} // End of for loop i
		
		return true;
		
	} // End of method draw
	
	public
	void resetColors()
	{	// Begin of method resetColors
		
		// This overwrites any colors loaded earlier.
		setColorLineTS(getDefaultColor(41));
		setColorLineKS(getDefaultColor(42));
		setColorLineCS(getDefaultColor(40));
		setColorHatchUK(getDefaultColor(47));
		setColorHatchDK(getDefaultColor(48));
		
	} // End of method resetColors
	
	public
	boolean reset()
	{	// Begin of method reset
		
		// Every stream is reset, even those whose own setting did not change, because ssa depends
		// on ts and ks and the offsets follow periodKS.
		ts.reset();
		ks.reset();
		ssa.reset();
		ssb.reset();
		cs.reset();
		
		return true;
		
	} // End of method reset
	
	// Properties
	
		public
		int getOffset()
		{	// Begin of method getOffset
			// The chart as a whole is not shifted; per-line shifts live in the stream offsets.
			return 0;
		} // End of method getOffset
		
		public
		int getPeriodTS()
		{	// Begin of method getPeriodTS
			return ts.getPeriod();
		} // End of method getPeriodTS
		
		public
		int getPeriodKS()
		{	// Begin of method getPeriodKS
			return ks.getPeriod();
		} // End of method getPeriodKS
		
		public
		int getPeriodSSB()
		{	// Begin of method getPeriodSSB
			return ssb.getPeriod();
		} // End of method getPeriodSSB
		
		public
		int getColorLineTS()
		{	// Begin of method getColorLineTS
			return colorLineTS;
		} // End of method getColorLineTS
		
		public
		int getStyleLineTS()
		{	// Begin of method getStyleLineTS
			return styleLineTS;
		} // End of method getStyleLineTS
		
		public
		int getWidthLineTS()
		{	// Begin of method getWidthLineTS
			return widthLineTS;
		} // End of method getWidthLineTS
		
		public
		int getColorLineKS()
		{	// Begin of method getColorLineKS
			return colorLineKS;
		} // End of method getColorLineKS
		
		public
		int getStyleLineKS()
		{	// Begin of method getStyleLineKS
			return styleLineKS;
		} // End of method getStyleLineKS
		
		public
		int getWidthLineKS()
		{	// Begin of method getWidthLineKS
			return widthLineKS;
		} // End of method getWidthLineKS
		
		public
		int getColorLineCS()
		{	// Begin of method getColorLineCS
			return colorLineCS;
		} // End of method getColorLineCS
		
		public
		int getStyleLineCS()
		{	// Begin of method getStyleLineCS
			return styleLineCS;
		} // End of method getStyleLineCS
		
		public
		int getWidthLineCS()
		{	// Begin of method getWidthLineCS
			return widthLineCS;
		} // End of method getWidthLineCS
		
		public
		int getColorHatchUK()
		{	// Begin of method getColorHatchUK
			return colorHatchUK;
		} // End of method getColorHatchUK
		
		public
		int getStyleHatchUK()
		{	// Begin of method getStyleHatchUK
			return styleHatchUK;
		} // End of method getStyleHatchUK
		
		public
		int getWidthHatchUK()
		{	// Begin of method getWidthHatchUK
			return widthHatchUK;
		} // End of method getWidthHatchUK
		
		public
		int getColorHatchDK()
		{	// Begin of method getColorHatchDK
			return colorHatchDK;
		} // End of method getColorHatchDK
		
		public
		int getStyleHatchDK()
		{	// Begin of method getStyleHatchDK
			return styleHatchDK;
		} // End of method getStyleHatchDK
		
		public
		int getWidthHatchDK()
		{	// Begin of method getWidthHatchDK
			return widthHatchDK;
		} // End of method getWidthHatchDK
		
		public
		void setPeriodTS(int pPeriod)
		{	// Begin of method setPeriodTS
			// An unchanged period returns early to avoid a full reset.
			if(ts.getPeriod() == pPeriod)
				return;
			ts.setPeriod(pPeriod);
			reset();
		} // End of method setPeriodTS
		
		public
		void setPeriodKS(int pPeriod)
		{	// Begin of method setPeriodKS
			if(ks.getPeriod() == pPeriod)
				return;
			ks.setPeriod(pPeriod);
			// ssa and ssb shift forward and cs shifts back by the same periodKS. For example, 26
			// gives offsets +26, +26 and -26. These offsets follow periodKS only through this
			// setter.
			ssa.setOffset(+pPeriod);
			ssb.setOffset(+pPeriod);
			cs.setOffset(-pPeriod);
			reset();
		} // End of method setPeriodKS
		
		public
		void setPeriodSSB(int pPeriod)
		{	// Begin of method setPeriodSSB
			if(ssb.getPeriod() == pPeriod)
				return;
			ssb.setPeriod(pPeriod);
			reset();
		} // End of method setPeriodSSB
		
		public
		void setColorLineTS(int pColor)
		{	// Begin of method setColorLineTS
			colorLineTS = pColor;
		} // End of method setColorLineTS
		
		public
		void setStyleLineTS(int pStyle)
		{	// Begin of method setStyleLineTS
			styleLineTS = pStyle;
		} // End of method setStyleLineTS
		
		public
		void setWidthLineTS(int pWidth)
		{	// Begin of method setWidthLineTS
			widthLineTS = pWidth;
		} // End of method setWidthLineTS
		
		public
		void setColorLineKS(int pColor)
		{	// Begin of method setColorLineKS
			colorLineKS = pColor;
		} // End of method setColorLineKS
		
		public
		void setStyleLineKS(int pStyle)
		{	// Begin of method setStyleLineKS
			styleLineKS = pStyle;
		} // End of method setStyleLineKS
		
		public
		void setWidthLineKS(int pWidth)
		{	// Begin of method setWidthLineKS
			widthLineKS = pWidth;
		} // End of method setWidthLineKS
		
		public
		void setColorLineCS(int pColor)
		{	// Begin of method setColorLineCS
			colorLineCS = pColor;
		} // End of method setColorLineCS
		
		public
		void setStyleLineCS(int pStyle)
		{	// Begin of method setStyleLineCS
			styleLineCS = pStyle;
		} // End of method setStyleLineCS
		
		public
		void setWidthLineCS(int pWidth)
		{	// Begin of method setWidthLineCS
			widthLineCS = pWidth;
		} // End of method setWidthLineCS
		
		public
		void setColorHatchUK(int pColor)
		{	// Begin of method setColorHatchUK
			colorHatchUK = pColor;
		} // End of method setColorHatchUK
		
		public
		void setStyleHatchUK(int pStyle)
		{	// Begin of method setStyleHatchUK
			styleHatchUK = pStyle;
		} // End of method setStyleHatchUK
		
		public
		void setWidthHatchUK(int pWidth)
		{	// Begin of method setWidthHatchUK
			widthHatchUK = pWidth;
		} // End of method setWidthHatchUK
		
		public
		void setColorHatchDK(int pColor)
		{	// Begin of method setColorHatchDK
			colorHatchDK = pColor;
		} // End of method setColorHatchDK
		
		public
		void setStyleHatchDK(int pStyle)
		{	// Begin of method setStyleHatchDK
			styleHatchDK = pStyle;
		} // End of method setStyleHatchDK
		
		public
		void setWidthHatchDK(int pWidth)
		{	// Begin of method setWidthHatchDK
			widthHatchDK = pWidth;
		} // End of method setWidthHatchDK
		
	// Properties
	
} // End of class Ichimoku
