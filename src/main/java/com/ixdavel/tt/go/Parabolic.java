/*
 * Computes a parabolic stop-and-reverse series from the parent chart's high, low and close values
 * and draws it as short flat marks per bar. moveChart seeds the series with calculateFirstUnit at
 * the highest index it needs. It then walks to lower indices with calculateUnit, where each step
 * uses the value just computed and the bars at index+1 and index+2, and inserts each result at the
 * front of values. Both methods read and update ac, ep, raise, lastMin and lastMax, so they run in
 * that order over consecutive indices.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;
import android.graphics.Rect;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Parabolic extends IChart
{
	/**
	 * Acceleration factor: it starts at acbeg, grows by acstep on each new extreme and returns to
	 * acbeg on a reversal.
	 */
	double ac;

	/**
	 * Extreme point the series moves toward: the highest high while rising, the lowest low while
	 * falling.
	 */
	float ep;
	/**
	 * Lowest low and highest high of the current swing; a reversal returns the value from one of
	 * these.
	 */
	float lastMin;
	float lastMax;

	/**
	 * True while the series trails below prices using lows, false while it trails above using
	 * highs.
	 */
	boolean raise;

	boolean selected;

	float acbeg;
	float acmax;
	float acstep;

	int color;

	public Parabolic(IChart _chart, IXProvider _xProvider, IYProvider _yProvider)
	{
		super( _chart, _xProvider, _yProvider );
		chart_type = 9;

		// The fields start at zero, so each setter sees a change and stores its default.
		setAcbeg( 0.02f );
		setAcmax( 0.2f );
		setAcstep( 0.02f );

		selected = false;

		resetColors();
	}

	public void loadStates(SharedPreferences preference) 
	{
		// Missing keys fall back to the current settings.
		setColor(preference.getInt("color", getColor()));
		setAcbeg(preference.getFloat("acbeg", getAcbeg()));
		setAcmax(preference.getFloat("acmax", getAcmax()));
		setAcstep(preference.getFloat("acstep", getAcstep()));
	}

	public void saveStates(SharedPreferences preference) 
	{
		if( preference == null )
			return;

		SharedPreferences.Editor edit = preference.edit();
		edit.putInt("chart_type",chart_type);

		edit.putInt("color",getColor());

		edit.putFloat("acbeg" , getAcbeg());
		edit.putFloat("acmax" , getAcmax());
		edit.putFloat("acstep" , getAcstep());

		// commit writes synchronously, and its result is ignored.
		edit.commit();
	}

	public String getChartName()
	{
		return String.format( Common.locale, kernel.loadString(R.string.IDS_PARABOLIC_FORMAT) , Common.toString( getAcbeg() , 2) , Common.toString( getAcmax() , 2) , Common.toString( getAcstep() , 2) );
	}

	public void resetColors()
	{
		setColor( getDefaultColor( 41 ) );
	}

	public float getBarValue( int barIndex, int value_kind )
	{
		// Without a parent chart every bar value reads as 0.
		if( chart == null )
			return 0.0f;

		return chart.getValue( barIndex , value_kind );
	}

	// value kinds: 0 - close, 1 - high, 2 - low
	public float calculateFirstUnit( int barIndex )
	{
		// Direction comes from comparing close+low+high sums: if bar i sums 30 and bar i+1 sums
		// 28, raise is set, ep becomes bar i's high and bar i+1's low is returned.
		float prevMin, prevMax, prevPrice;
		float curMin, curMax, curPrice;

		prevMin = getBarValue( barIndex, 2 );
		curMin = getBarValue( barIndex + 1, 2 );

		prevMax = getBarValue( barIndex, 1 );
		curMax = getBarValue( barIndex + 1, 1 );

		if( (prevPrice =getBarValue( barIndex, 0 )) + prevMin + prevMax >=
			(curPrice = getBarValue( barIndex + 1,  0 )) + curMin + curMax )
			raise = true;
		else
			raise = false;

		ac = acbeg;

		lastMax = prevMax;
		lastMin = prevMin;

		if( raise ) {
			ep = prevMax;
			return curMin;
		}
		else {
			ep = prevMin;
			return curMax;
		}
	}

	public float calculateUnit( float prev_value , int barIndex )
	{
		float retPar;
		if( chart == null )
			return Common._TRATE_NULL_;

		// Index+2 is read below, so only indices up to two short of the last index are computed;
		// any other index gives the null marker.
		if( !( barIndex >= 0 && barIndex <= chart.getLastIndex() - 2) )
			return Common._TRATE_NULL_;

		float curMin, curMax;
		float nextMin, nextMax;
		float next2Min, next2Max;

		curMin = getBarValue(  barIndex, 2 );
		curMax = getBarValue(  barIndex, 1 );

		nextMin = getBarValue( barIndex + 1, 2 );
		nextMax = getBarValue( barIndex + 1, 1 );

		next2Min = getBarValue( barIndex + 2, 2 );
		next2Max = getBarValue( barIndex + 2, 1 );

		// A low crossing the previous value flips a rising series at once: it resets ac, returns
		// the swing's high and starts a new swing at this low.
		if( raise && curMin < prev_value ) {
			raise = false;
			ac = acbeg;
			retPar = lastMax;
			lastMin = ep = curMin;

		}
		else if( !raise && curMax > prev_value ) {
			raise = true;
			ac = acbeg;
			retPar = lastMin;
			lastMax = ep = curMax;
		} else {
			// Normal step: with prev 100, ep 110 and ac 0.02 the result is 100.2.
			retPar = prev_value + (float)(ac * (ep - prev_value));

			if( raise) {
				// ac grows only on a new high beyond ep. A step that would pass acmax is skipped,
				// so ac stays unchanged rather than being clamped.
				if(ep < curMax)
					ac = ac + acstep <= acmax ? ac + acstep : ac;

				// A rising value may not exceed the lows of the bars at index+1 and index+2.
				if(retPar > nextMin)
					retPar = nextMin;

				if(retPar > next2Min)
					retPar = next2Min;

				// Still crossing this bar's low after clamping also counts as a reversal.
				if( retPar > curMin ) {
					raise = false;
					ac = acbeg;
					retPar = lastMax;
					lastMin = ep = curMin;
				} else if(ep < curMax) {
					ep = curMax;
					lastMax = curMax;
				}
			} else {
				// Mirrors the rising branch for a falling series, with highs and lows swapped.
				if(ep > curMin)
					ac = ac + acstep <= acmax ? ac + acstep : ac;

				if(retPar < nextMax)
					retPar = nextMax;

				if(retPar < next2Max)
					retPar = next2Max;

				if(retPar < curMax) {
					raise = true;
					ac = acbeg;
					retPar = lastMin;
					lastMax = ep = curMax;
				} else if(ep > curMin) {
					ep = curMin;
					lastMin = curMin;
				}
			}
		}

		return retPar;
	}

	public boolean moveChart(int first_index, int last_index)
	{
		// Always resets first, then covers first_index up to 50 bars past last_index, capped by
		// the two-bar look-ahead; returns false for an empty range.
		reset();

		int barCount = 50;

		first_index = Math.max( first_index , 0 );
		last_index = Math.min( last_index + barCount , chart.getLastIndex() - 2);

		if( last_index - first_index < 0 )
			return false;

		if( values.size()==0 ) {
			float value = calculateFirstUnit( last_index );
			values.add( value );
			firstIndex = lastIndex = last_index;
		}

		// A request past the computed end drops the series and restarts from the new end, because
		// values are only built toward lower indices.
		if( last_index>lastIndex )
		{
			values.clear();

			// First calculate default unit
			firstIndex = last_index;
			lastIndex = last_index;

			int    barIndex = last_index;
			float value = calculateFirstUnit( barIndex );
			values.add( value );
		}

		float last_value = values.get( 0 );
		// Each step depends on the previous value and the shared fields, so the walk goes down one
		// index at a time and prepends.
		for( int i = firstIndex - 1; i >= first_index; --i)
		{
			last_value = calculateUnit( last_value, i );

			values.insertElementAt( last_value, 0 );
		}

		firstIndex = Math.min( firstIndex, first_index );
		lastIndex = Math.max( lastIndex, last_index );

		return true;
	}

	public boolean addBar()
	{
		// Returns false while firstIndex is negative; otherwise it recomputes over the same range.
		if( firstIndex < 0 )
			return false;

		int first_index = firstIndex;
		int last_index = lastIndex;

		reset();
		moveChart( first_index, last_index );

		return true;
	}


	public boolean onQuote()
	{
		// Needs at least two values; only the lowest-index value is recomputed, from the one after
		// it, using the shared fields as the last calculation left them.
		if( values.size() <= 1 )
			return false;

		if( firstIndex < 0 )
			return false;

		float value;

		value = calculateUnit( values.get( 1 ), firstIndex ); // Second value 
		values.setElementAt( value, 0 );

		return true;
	}

	public boolean draw( Painter pr, int left_index, int right_index )
	{
		if (!super.draw(pr, left_index, right_index))
			return false;

		float value;
		int xpos, bar_width;
		int ypos;

		// Each mark is about a bar wide and three pixels tall: a bar width of 9 gives half 4, so
		// the box runs from x-4 to x+5 and from y-1 to y+2.
		bar_width = xProvider.getBarWidth() / 2;

		for( int barIndex = left_index; barIndex <= right_index; barIndex++)
		{
			value = getValue(barIndex);

			if( value != Common._TRATE_NULL_ ) {
				ypos = yProvider.getY(value);
				xpos = xProvider.getX(barIndex);

				pr.drawSquare(new Rect( xpos - bar_width, ypos - 1, xpos + bar_width + 1, ypos + 2), getColor() );
			}
		}
		return true;
	}

	//	Accessors
	//
	public float getAcbeg() {
		return acbeg;
	}

	public float getAcmax() {
		return acmax;
	}

	public float getAcstep() {
		return acstep;
	}

	public int getColor()
	{
		return color;
	}

	//	Mutators
	//
	public void setAcbeg(float _acbeg) 
	{
		// Equal values return early, so reset() runs only on a real change.
		if( acbeg == _acbeg )
			return;

		acbeg = _acbeg;
		reset();
	}

	public void setAcmax(float _acmax) 
	{
		if( acmax == _acmax )
			return;

		acmax = _acmax;
		reset();
	}

	public void setAcstep(float _acstep) 
	{
		if( acstep == _acstep )
			return;

		acstep = _acstep;
		reset();
	}

	public void setColor(int _color)
	{
		color = _color;
	}
}
