/*
 * Computes and draws a momentum line in its own window: each point is 100 times the ratio of a
 * bar's value, chosen by calcType from the parent chart, to the value period bars further along,
 * after shifting the index by offset. Settings are read from and written to SharedPreferences;
 * changing period, offset or calcType calls reset, while color, style and width only change how
 * draw strokes the line.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Momentum extends IChart
{
	/** Period to calculate MOM */
	int period;
	/** Value offset */
	int offset;
	/** Calculation type */
	int calcType;
	/** True if selected */
	boolean selected;
	/** Line weight (1,2..) */
	int width;
	/** Line pattern */
	int style;
	/** Line color */
	int color;
	/** Constructor */
	public Momentum(IChart parent, IXProvider xp, IYProvider yp)
	{
		super(parent, xp, yp);
		chart_type = 5;
		period = 14;
		offset = 0;
		calcType = 0;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	} // Momentum()
	/** Load settings */
	@Override public void loadStates(SharedPreferences ini)
	{
		// Current values serve as defaults, so a missing key keeps the setting, and setters skip
		// reset when the value is unchanged.
		setPeriod(ini.getInt("period", getPeriod()));
		setOffset(ini.getInt("offset", getOffset()));
		setCalcType(ini.getInt("calcType", getCalcType()));
		setColor(ini.getInt("color", getColor()));
		setStyle(ini.getInt("style", getStyle()));
		setWidth(ini.getInt("width", getWidth()));
	} // loadStates()
	/** Save settings */
	@Override public void saveStates(SharedPreferences ini)
	{
		if (ini != null)
		{
			SharedPreferences.Editor editor = ini.edit();
			// chart_type is stored with the parameters; commit writes synchronously.
			editor.putInt("chart_type", chart_type);
			editor.putInt("period", getPeriod());
			editor.putInt("offset", getOffset());
			editor.putInt("calcType", getCalcType());
			editor.putInt("color", getColor());
			editor.putInt("style", getStyle());
			editor.putInt("width", getWidth());
			editor.commit();
		}
	} // saveStates()
	/** ratePrecision */
	@Override public int getRatePrecision() { return kernel.getChartDecDigCount() + 1; }
	/** Getting label for the periods indicator */
	@Override public String getChartName()
	{
		return String.format(Common.locale, kernel.loadString(R.string.IDS_MOMENTUM_FORMAT), Common.toString(getPeriod()));
	}
	/** Getting bar value */
	public float getBarValue(int index)
	{
		if (chart == null)
			return 0.0f;
		// calcType selects which value of the bar the parent chart returns.
		return chart.getValue(index, calcType);
	} // getBarValue()
	/** Calculate one unit */
	@Override public float calculateUnit(final int index)
	{
		if (chart == null)
			return Common._TRATE_NULL_;
		// With period 14 and last index 99, shifted indexes 0 to 85 are valid; at 85, values 50
		// and 40 at indexes 85 and 99 give 125. Outside that range the null marker is returned,
		// which draw skips.
		int n_index = index + offset;
		if (n_index < 0 || n_index > (chart.getLastIndex() - getPeriod()))
			return Common._TRATE_NULL_;
		return 100.f * getBarValue(n_index) / getBarValue(n_index + period);
	} // calculateUnit()
	/** Sets default color */
	@Override public void resetColors()
	{
		color = getDefaultColor(41);
	}
	/** Drawing on canvas */
	@Override public boolean draw(final Painter g, int frame_from, int frame_to)
	{
		if (!super.draw(g, frame_from, frame_to))
			return false;
		int point_count = 0;
		float lw = width * lineWeight;
		// Null values are left out of pt_list, so the polyline joins the remaining points directly
		// across any gap.
		for (int i = frame_from; i <= frame_to; ++i)
		{
			float value = getValue(i);
			if (Common.Is_NL(value))
				continue;
			pt_list[point_count].x = xProvider.getX(i);
			pt_list[point_count].y = yProvider.getY(value);
			++point_count;
		}
		// Draw line
		g.drawPolyLine(pt_list, point_count, color, lw, style);
		return true;
	} // draw()
	/** Getter for the period */
	@Override public int getPeriod() { return period; }
	@Override public int getOffset()
	{
		return offset;
	} // getOffset()
	public int getColor() { return color; }
	public int getStyle() { return style; }
	public int getWidth() { return width; }
	public int getCalcType() { return calcType; }
	/** Setter for the calculation type */
	public void setCalcType(int value)
	{
		// Only an actual change calls reset; the same holds for period and offset below.
		if (calcType == value)
			return;
		calcType = value;
		reset();
	} // setCalcType()
	public void setPeriod(int value)
	{
		if (period == value)
			return;
		period = value;
		reset();
	} // setPeriod()
	public void setOffset(int value)
	{
		if (offset == value)
			return;
		offset = value;
		reset();
	} // setOffset()
	/**
	 * Drawing-only settings: no reset, since draw reads them directly.
	 */
	public void setColor(int value) { color = value; }
	public void setStyle(int value) { style = value; }
	public void setWidth(int value) { width = value; }
	@Override public boolean isHasWindow() { return true; }
} // class Momentum
