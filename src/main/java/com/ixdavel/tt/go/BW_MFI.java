/*
 * Computes a market facilitation style value for each bar, (high − low) × 10000 divided by an
 * 8-period moving average of volume, and draws it as a histogram from zero. The price range comes
 * from the source chart, and the volume comes from a VolumeStream that feeds the MovingAverage.
 * moveChart, reset and addBar advance both helpers before the base class. They then narrow
 * firstIndex and lastIndex to the range all three share. draw colours each column by comparing its
 * value and averaged volume with those of the bar to its right.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class BW_MFI extends IChart
{
	/**
	 * Per-bar volume of the source chart and the input that maVolume averages; kept in step with
	 * this chart by moveChart, reset and addBar.
	 */
	VolumeStream volume;
	MovingAverage maVolume;
	
	/**
	 * Colours for the four column classes chosen in draw: the first direction word refers to the
	 * value, the second to the averaged volume, each compared with the neighbouring bar.
	 */
	int colorUpVolUp;
	int colorDnVolDn;
	int colorUpVolDn;
	int colorDnVolUp;
	
	/**
	 * Multipliers of lineWeight in draw; they start at 1 and are not touched by resetColors.
	 */
	int widthUpVolUp;
	int widthDnVolDn;
	int widthUpVolDn;
	int widthDnVolUp;
	
	boolean selected;

	public BW_MFI(IChart ichart, IXProvider ixProvider, IYProvider iyProvider)
	{
		super(ichart, ixProvider, iyProvider);
		// Written under the "chart_type" key by saveStates.
		chart_type = 17;
		
		volume = new VolumeStream(ichart);
		// 8-period moving average of the volume stream
		maVolume = new MovingAverage(volume, xProvider, yProvider, 8, 0);
		
		widthUpVolUp = 1;
		widthDnVolDn = 1;
		widthUpVolDn = 1;
		widthDnVolUp = 1;
		
		resetColors();
	}

	public String getChartName() { return kernel.loadString(R.string.IDS_BW_MFI_FORMAT); }
	public boolean isHasWindow() { return true; }
	public int getPeriod() { return 1; }
	public int getRatePrecision() { return kernel.getChartDecDigCount(); }
	public void loadStates(SharedPreferences ini)
	{
		// Each key falls back to the current value, so a missing key keeps the constructor or
		// resetColors setting.
		setColorMfiUpVolUp(ini.getInt("colorMfiUpVolUp", this.getColorMfiUpVolUp()));
    	setColorMfiDnVolDn(ini.getInt("colorMfiDnVolDn", this.getColorMfiDnVolDn()));
    	setColorMfiUpVolDn(ini.getInt("colorMfiUpVolDn", this.getColorMfiUpVolDn()));
    	setColorMfiDnVolUp(ini.getInt("colorMfiDnVolUp", this.getColorMfiDnVolUp()));
    	
    	setWidthMfiUpVolUp(ini.getInt("widthMfiUpVolUp", this.getWidthMfiUpVolUp()));
    	setWidthMfiDnVolDn(ini.getInt("widthMfiDnVolDn", this.getWidthMfiDnVolDn()));
    	setWidthMfiUpVolDn(ini.getInt("widthMfiUpVolDn", this.getWidthMfiUpVolDn()));
    	setWidthMfiDnVolUp(ini.getInt("widthMfiDnVolUp", this.getWidthMfiDnVolUp()));
	}
	
	public void saveStates(SharedPreferences ini)
	{
		// A null ini writes nothing; otherwise the chart type is stored with the four colours and
		// four widths in one commit.
		SharedPreferences.Editor e = null;
		if (ini != null) e = ini.edit();
		if (e != null) 
		{
			e.putInt("chart_type", chart_type);
			e.putInt("colorMfiUpVolUp", this.getColorMfiUpVolUp());
	    	e.putInt("colorMfiDnVolDn", this.getColorMfiDnVolDn());
	    	e.putInt("colorMfiUpVolDn", this.getColorMfiUpVolDn());
	    	e.putInt("colorMfiDnVolUp", this.getColorMfiDnVolUp());
	    	
	    	e.putInt("widthMfiUpVolUp", this.getWidthMfiUpVolUp());
	    	e.putInt("widthMfiDnVolDn", this.getWidthMfiDnVolDn());
	    	e.putInt("widthMfiUpVolDn", this.getWidthMfiUpVolDn());
	    	e.putInt("widthMfiDnVolUp", this.getWidthMfiDnVolUp());
	    	
			e.commit();
		}
	}
	
	@Override
	public float getValue(int index, int priceType) 
	{
		return calculateUnit(index);
	}

	@Override
	public double getVolume(int index) 
	{
		// Returns the 8-bar average, not the raw bar volume; a null average becomes 0, which
		// calculateUnit and draw treat as no data.
		float value = maVolume.getValue(index);
		// Common._TRATE_NULL_ marks an empty value
		return (value != Common._TRATE_NULL_ ? value: 0);
	}

	@Override
	public float getMaxValue(int first, int last) 
	{
		return super.getMaxValue(first, last);
	}

	@Override
	public float getMinValue(int first, int last) 
	{
		// A minimum that is not the null marker is replaced by 0, so the scale always reaches the
		// zero line the columns are drawn from.
		float value = super.getMinValue(first, last);
		if (!Common.Is_NL(value)) value = 0;
		return value;
	}

	@Override
	public float calculateUnit(int index) 
	{
		// Valid only for index 0 through chart.getLastIndex() − 1, since getPeriod is 1; e.g. high
		// 1.2050, low 1.2000, average volume 250 gives 0.0050 × 10000 / 250 = 0.2.
		if(chart == null) 
			return Common._TRATE_NULL_;
		else
		if (index >= 0 && index <= chart.getLastIndex()-getPeriod()) 
		{
			final double arrVolume = getVolume(index);
			// A zero average yields 0 instead of dividing by zero.
			if(arrVolume == 0) return 0;
			return (float) ((getHigh(index) -getLow(index) )*10000.0/arrVolume);
		} 
		else
			return Common._TRATE_NULL_;
	}

	@Override
	public boolean moveChart(int dateFrom, int dateTo) 
	{
		// The requested end is widened by 9 bars for volume (maVolume period 8 plus 1) and by 1
		// bar for the average and the base chart; volume, the average's source, is moved first.
		boolean v = volume.moveChart(dateFrom, dateTo+maVolume.getPeriod()+getPeriod());
		boolean m = maVolume.moveChart(dateFrom, dateTo+getPeriod());
		boolean s = super.moveChart(dateFrom, dateTo+getPeriod());
		// Keeps only the indices where volume, its average and this chart all have data.
		firstIndex = Math.max(volume.getFirstIndex(), Math.max(maVolume.getFirstIndex(), getFirstIndex()));
		lastIndex  = Math.min(volume.getLastIndex() , Math.min(maVolume.getLastIndex() ,  getLastIndex()));
		return v || m || s;
	}
	
	@Override
	public void resetColors() 
	{
		// Palette slots 40, 41, 43 and 44 supply the defaults; widths are left as they are.
		colorUpVolUp = getDefaultColor(40);
		colorDnVolDn = getDefaultColor(41);
		colorUpVolDn = getDefaultColor(43);
		colorDnVolUp = getDefaultColor(44);
	}

	@Override
	public boolean reset() 
	{
		// Same order and index narrowing as moveChart, applied after each helper is cleared.
		volume.reset();
		maVolume.reset();
		super.reset();
		firstIndex = Math.max(volume.getFirstIndex(), Math.max(maVolume.getFirstIndex(), getFirstIndex()));
		lastIndex  = Math.min(volume.getLastIndex() , Math.min(maVolume.getLastIndex() ,  getLastIndex()));
		return true;
	}

	@Override
	public boolean addBar() 
	{
		boolean v = volume.addBar();
		boolean m = maVolume.addBar();
		boolean s = super.addBar();
		firstIndex = Math.max(volume.getFirstIndex(), Math.max(maVolume.getFirstIndex(), getFirstIndex()));
		lastIndex  = Math.min(volume.getLastIndex() , Math.min(maVolume.getLastIndex() ,  getLastIndex()));
		return v || m || s;
	}

	@Override
	public boolean onQuote() 
	{
		// Unlike addBar, the index range is not recomputed here.
		boolean v = volume.onQuote();
		boolean m = maVolume.onQuote();
		boolean s = super.onQuote();
		return v || m || s;
	}

	@Override
	public boolean draw(Painter painter, int xFrom, int xTo) 
	{
		if (!super.draw(painter, xFrom, xTo)) return false;
		
		// xTo is capped one below the last index so that xTo + 1 exists as the first right-hand
		// reference; the local volume hides the field of the same name.
		xTo = Math.min(xTo, getLastIndex()-1);
		float closePrice = getValue(xTo+1);
		
		double volume = getVolume(xTo+1);
	
	    // Column widths are capped at the bar pitch; e.g. lineWeight 2, width 3, bar 4 and space 1
	    // gives min(6, 5) = 5.
	    int xWidth = xProvider.getBarWidth() + xProvider.getBarSpace(); 
	    int yZero = yProvider.getY(0.0f);
	    
	    // Walks right to left, so closePrice and volume always hold the values of bar i + 1.
	    for (int i = xTo; i >= xFrom; i--) 
	    {
	      float cp = getValue(i);
	      double vol = getVolume(i);
	      // A column is skipped when its own value or averaged volume, or that of bar i + 1, is
	      // null or zero.
	      if (volume != 0 && !Common.Is_NL(closePrice)  && !Common.Is_NL(cp)   && vol!= 0) 
	      {
	        int x = xProvider.getX(i);
	        
	        int cy = yProvider.getY(cp);
	        // Magnitudes decide the class: value ≥ and volume ≥ the right neighbour, both lower,
	        // value ≥ with lower volume, otherwise lower value with higher volume.
	        if (Math.abs(cp) >= Math.abs(closePrice) && Math.abs(vol)>= Math.abs(volume))
	          { painter.drawLine(x, yZero, x, cy, colorUpVolUp, Math.min(lineWeight* widthUpVolUp, xWidth), 0);}
	        else 
	        if ((Math.abs(cp) < Math.abs(closePrice) && (Math.abs(vol) < Math.abs(volume))))
	          { painter.drawLine(x, yZero, x, cy, colorDnVolDn, Math.min(lineWeight* widthDnVolDn, xWidth), 0);}
	        else 
	        if ((Math.abs(cp) >= Math.abs(closePrice) && (Math.abs(vol) < Math.abs(volume))))
	          { painter.drawLine(x, yZero, x, cy, colorUpVolDn, Math.min(lineWeight* widthUpVolDn, xWidth), 0);}
	        else 
	          { painter.drawLine(x, yZero, x, cy, colorDnVolUp, Math.min(lineWeight* widthDnVolUp, xWidth), 0);}
	      }
	      // The reference moves to bar i even when its column was skipped.
	      closePrice = cp;
	      volume = vol;
	    }
	    return true;
	}

	public int getColorMfiUpVolUp() 
	{
		return colorUpVolUp;
	}

	public int getColorMfiDnVolDn() 
	{
		return colorDnVolDn;
	}

	public int getColorMfiUpVolDn() 
	{
		return colorUpVolDn;
	}

	public int getColorMfiDnVolUp() 
	{
		return colorDnVolUp;
	}

	public void setColorMfiUpVolUp(int color) 
	{
		colorUpVolUp = color;
	}

	public void setColorMfiDnVolDn(int color) 
	{
		colorDnVolDn = color;
	}

	public void setColorMfiUpVolDn(int color) 
	{
		colorUpVolDn = color;
	}

	public void setColorMfiDnVolUp(int color) 
	{
		colorDnVolUp = color;
	}
	
	public int getWidthMfiUpVolUp() 
	{
		return widthUpVolUp;
	}

	public int getWidthMfiDnVolDn() 
	{
		return widthDnVolDn;
	}

	public int getWidthMfiUpVolDn() 
	{
		return widthUpVolDn;
	}

	public int getWidthMfiDnVolUp() 
	{
		return widthDnVolUp;
	}

	public void setWidthMfiUpVolUp(int width) 
	{
		widthUpVolUp = width;
	}

	public void setWidthMfiDnVolDn(int width) 
	{
		widthDnVolDn = width;
	}

	public void setWidthMfiUpVolDn(int width) 
	{
		widthUpVolDn = width;
	}

	public void setWidthMfiDnVolUp(int width) 
	{
		widthDnVolUp = width;
	}
	
	/**
	 * Price types 1 and 2 of the source chart, which BarChart maps to high and low; 0 when there
	 * is no source chart.
	 */
	float getHigh(int index) 
	{
	    if (chart == null) return 0;
	    return chart.getValue(index, 1);
	}

	float getLow(int index) 
	{
	    if (chart == null) return 0;
	    return chart.getValue(index, 2);
	}

}
