/*
 * Drawing frame for the main price chart that adds horizontal level lines for active orders, open
 * positions and the current quote, each with its price labelled in the value column on the right.
 * drawLevel does the shared line and label work and returns the screen y. drawLevels uses that y
 * to place order or position text just above the line. onQuote keeps the last quote so it can
 * report a change while the quote line is, or just was, inside the frame.
 */
package com.ixdavel.tt.go;

import android.graphics.Rect;

import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class ChartFrame extends DrawFrame {
	public BarChart chart = null;
	/**
	 * Latest and previous quote, both starting as the null marker; onQuote checks where each lies
	 * on screen.
	 */
	double newPrice;
	double prevPrice;
	float lineWidth;
	public ChartFrame(TTMain _kernel, IXProvider xProvider) {
		super(_kernel, xProvider);
		loadStates(null, "");
		prevPrice = Common.Set_NL(prevPrice);
		newPrice = Common.Set_NL(newPrice);
		isChartFrame = true;
		// Level line thickness in pixels, equal to 1.75 dp.
		lineWidth = xProvider.getDP(1.75f);
	}

	/**
	 * Picks a label format from type and subtype. Type 8 with subtype 1 uses the activation
	 * format. Type 2 with subtype 2, and type 16, use the position format with stop loss or take
	 * profit. Any other case uses the common format with buy or sell and stop or limit.
	 */
	protected String getOrderLevelText(Storage.TOrder order) {
	    int type = order.Type;
	    String idOrder = Common.toString(order.IdOrder);
	    String stopString = kernel.loadString(R.string.IDS_STOP);
	    String limitString = kernel.loadString(R.string.IDS_LIMIT);
	    String stopLossString = kernel.loadString(R.string.IDS_STOP_LOSS);
	    String takeProfitString = kernel.loadString(R.string.IDS_TAKE_PROFIT);
		String buyString = kernel.loadString(R.string.IDS_BUY_VERB);
		String sellString = kernel.loadString(R.string.IDS_SELL_VERB);
	    String text = "";
	    switch(type) {
	    case 8:
	        if(order.SubType == 1)
	            text = String.format(Common.locale, kernel.loadString(R.string.IDS_ACTIVATION_ORDER_CHART_FORMAT), idOrder);
	        else
	            text = String.format(Common.locale, kernel.loadString(R.string.IDS_COMMON_ORDER_CHART_FORMAT), idOrder,
	                (order.Buy ? buyString : sellString), (order.Stop ? stopString : limitString));			        	
	        break;
	    default:
	        text = String.format(Common.locale, kernel.loadString(R.string.IDS_COMMON_ORDER_CHART_FORMAT), idOrder,
	            (order.Buy ? buyString : sellString), (order.Stop ? stopString : limitString));
	        break;
	    case 2:
	        if(order.SubType == 2)
	            text = String.format(Common.locale, kernel.loadString(R.string.IDS_POSITION_ORDER_CHART_FORMAT), idOrder, (order.Stop ? stopLossString : takeProfitString));
	        else
	            text = String.format(Common.locale, kernel.loadString(R.string.IDS_COMMON_ORDER_CHART_FORMAT), idOrder,
	                (order.Buy ? buyString : sellString), (order.Stop ? stopString : limitString));
	        break;
	    case 16:
	        text = String.format(Common.locale, kernel.loadString(R.string.IDS_POSITION_ORDER_CHART_FORMAT), idOrder, (order.Stop ? stopLossString : takeProfitString));
	        break;
	    }
	    return text;
	}

	protected String getPositionLevelText(Storage.TPosition position) {
	    // A positive vol1 reads as buy; zero or negative reads as sell.
	    String text = String.format(Common.locale, "ID %1$s %2$s", Common.toString(position.idDeal), (position.vol1 > 0 ? kernel.loadString(R.string.IDS_BUY_VERB) : kernel.loadString(R.string.IDS_SELL_VERB)));
	    return text;
	}
	protected int drawLevel(Painter painter, float levelRate, int textColor, int lineColor, int lineStyle) {
		// Returns -1 without drawing when the rate is missing or its y falls within 5 pixels of
		// the top or bottom edge or beyond it.
		if(Common.Is_NL(levelRate))
	        return -1;
	    int sy = getY(levelRate);
	    if(sy < rect.top + 5 || sy > rect.bottom - 5)
	        return -1;	
	    int kx = (int)xProvider.getDP(5.25f);
	    // The line runs past the right edge into the value column, where the price label box sits,
	    // clamped to the frame's height.
	    painter.drawLine(rect.left, sy, rect.right + kx + 3, sy, lineColor, lineWidth, lineStyle);
	    Rect r = new Rect(rect.right + kx + 3, Math.max(rect.top + 1, sy - xProvider.getTimesHeight()/2), rect.right + kx + 3 + xProvider.getValuesWidth() - 3, Math.min(rect.bottom - 1, sy + xProvider.getTimesHeight()/2));
	    // A filled box is drawn only when line and text colors differ; with equal colors the text
	    // would not show on it.
	    if(lineColor != textColor)
	        painter.drawSquare(r, lineColor);
	    r.bottom--;
	    painter.drawText(kernel.toString(levelRate, xProvider.getCurrency()), r, 36, textColor);
	    return sy;
	}
	@Override
	public void drawLevels(Painter painter) {
	    Rect r;
		if(xProvider.isShowOrders())
	    {
			for(Storage.TOrder order : kernel.storage.orders.values())
				if(order.IdCurrency == xProvider.getCurrency() && order.Active && !Common.Is_NL(order.PriceABS))
	            {
	                int color = xProvider.getColor(order.Buy ? 14 : 15);
	                int lv = drawLevel(painter, order.PriceABS, color, color, 1);
	                if(lv >= 0)
	                {
	                    String text = getOrderLevelText(order);
	                    // Label box 100 pixels wide and one text height tall, ending at the line
	                    // so the text sits just above it.
	                    r = new Rect(rect.left + 8, Math.max(rect.top + 1, lv - xProvider.getTimesHeight()), rect.left + 108, Math.min(rect.bottom - 1, lv));
	                    painter.drawText(text, r, 40, color);
	                }
	            }
	    }
	    
		if(xProvider.isShowPositions())
        { 	
        	Storage.TCurrency cur = kernel.storage.getCurrency(xProvider.getCurrency());
            if(cur.valid())
            {
            	// Iterates under the positions map's lock, so other code that locks the same map
            	// cannot change it during the loop.
            	synchronized(cur.positions) {
            		for(Storage.TPosition pos : cur.positions.values())
	                {
	                	int color = xProvider.getColor(pos.vol1 > 0 ? 16 : 17);
	                    int lv = drawLevel(painter, pos.openRate, color, color, 0);
	                    if(lv >= 0)
	                    {
	                        String text = getPositionLevelText(pos);
	                        r = new Rect(rect.left + 8, Math.max(rect.top + 1, lv - xProvider.getTimesHeight()), rect.left + 108, Math.min(rect.bottom - 1, lv));
	                        painter.drawText(text, r, 40, color);
	                    }
	                }
            	}
            }
        }
		
	    super.drawLevels(painter);
	    //Draw price level
		drawLevel(painter, xProvider.getQuote(), xProvider.getColor(13), xProvider.getColor(12), 0);
	}
	@Override
	public boolean onQuote() {
		boolean res = super.onQuote();
		newPrice = xProvider.getQuote();
		int y = getY(newPrice);
		// True if the new quote's y is strictly inside the frame, or else if the previous quote's
		// y was, so a quote line that has just left the frame still counts as a change.
		if(y > rect.top && y < rect.bottom)
			res = true;
		else {
			if(!Common.Is_NL(prevPrice)) {
				y = getY(prevPrice);
				if(y > rect.top && y < rect.bottom)
					res = true;
			}
		}
		// Updated on every call, including when neither price is visible.
		prevPrice = newPrice;
		return res;
	}
	@Override
	public boolean isDrawLimitLines() {
		return false;
	}
	public void setBarChart(BarChart chart) {
		// Calling it again adds the chart to chart_list once more, while this.chart keeps only the
		// latest.
		chart_list.add(chart);
		this.chart = chart;
	}
	@Override
	public int getColor(int col) {
		// Slots 0 and 2 to 5 come from the x provider, with slot 0 mapped to its color 8; any
		// other slot reads this frame's colors array.
		switch(col) {
			case 0:
				return	xProvider.getColor(8);
			case 2:
				return	xProvider.getColor(2);
			case 3:
				return	xProvider.getColor(3);
			case 4:
				return	xProvider.getColor(4);
			case 5:
				return	xProvider.getColor(5);
		}
		return colors[col];
	}
}
