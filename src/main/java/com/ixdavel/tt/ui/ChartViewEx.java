/*
 * Hosts a second ChartView inside a dialog, with autoscroll, interval, chart-type and
 * price-autoscale buttons, and keeps the kernel's main chartView in step. The constructor records
 * the main chart's symbol and interval, builds the local chart, and attaches button handlers that
 * act only while the kernel is connected. It also registers itself as the chart's change listener
 * so the price-autoscale highlight follows state changes. Callers feed incoming data through
 * onReceiveData. saveStates persists the local chart and then either reloads the main chart or
 * copies the bar style to it.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixdavel.tt.IChangedState;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class ChartViewEx implements IChangedState {
	
	protected TTMain kernel;
	protected ChartView chartView;
	/**
	 * Symbol and interval of the main chart when this object was built; saveStates compares them
	 * to decide whether the main chart must reload.
	 */
	public int chart_currency;
	public int chart_interval;
	protected AlertDialog alertDialog;
	protected Button intervalButton;
	protected Button typeButton; 
	protected Button autoscrollButton;
	protected Button autopriceButton;
	
    public ChartViewEx(TTMain kernel, Dialog parentId) {

    	chartView = null;
    	this.kernel = kernel;
    	chart_currency = this.kernel.chartView.getCurrency();
    	chart_interval = this.kernel.chartView.getInterval();

        RelativeLayout frame = (RelativeLayout)parentId.findViewById(R.id.chart_frame);
        // Without a chart_frame, chartView stays null and the constructor returns before any
        // button is wired; every later method checks for null, so the object then does nothing.
        if (frame != null)
        	chartView = new ChartView(this.kernel, frame);
        if (chartView == null)
        	return;

        autoscrollButton = (Button)parentId.findViewById(R.id.autoscrollButton);
        intervalButton = (Button)parentId.findViewById(R.id.intervalButton);
        typeButton = (Button)parentId.findViewById(R.id.typeButton); 
        autopriceButton = (Button)parentId.findViewById(R.id.autopriceButton);

        autoscrollButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Button clicks are ignored while the kernel is disconnected.
				if (kernel.isConnected()) {
					chartView.setAutoscroll(!chartView.isAutoscrollOn());
					updateAutoscrollButton();
				}
			}
		});
		
		intervalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kernel.isConnected()) {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(kernel);
					CharSequence[] items = {
						kernel.loadString(R.string.IDS_CHART_INTERVAL_M1),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_M5),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_M15),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_M30),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_H1),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_H4),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_D1),
						kernel.loadString(R.string.IDS_CHART_INTERVAL_W1),
					};
					builder.setTitle(kernel.loadString(R.string.IDS_CHART_INTERVALS));
					// Maps the interval in minutes to a list position; for example, 240 gives
					// position 5 (H4). Any other value leaves -1, so no item is checked.
					int checkedItem = -1;
					switch(chartView.getInterval()) {
					case 1:
						checkedItem = 0;
						break;
					case 5:
						checkedItem = 1;
						break;
					case 15:
						checkedItem = 2;
						break;
					case 30:
						checkedItem = 3;
						break;
					case 60:
						checkedItem = 4;
						break;
					case 240:
						checkedItem = 5;
						break;
					case 1440:
						checkedItem = 6;
						break;
					case 10080:
						checkedItem = 7;
						break;
					}
					builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	// The picker closes before the interval changes; positions map back to
					    	// minutes, with 6 giving 60*24 = 1440 and 7 giving 60*24*7 = 10080.
					    	dialog.dismiss();
					        switch(item) {
					        case 0:
					        	chartView.setInterval(1);
					        	break;
					        case 1:
					        	chartView.setInterval(5);
					        	break;
					        case 2:
					        	chartView.setInterval(15);
					        	break;
					        case 3:
					        	chartView.setInterval(30);
					        	break;
					        case 4:
					        	chartView.setInterval(60);
					        	break;
					        case 5:
					        	chartView.setInterval(240);
					        	break;
					        case 6:
					        	chartView.setInterval(60*24);
					        	break;
					        case 7:
					        	chartView.setInterval(60*24*7);
					        	break;
					        }
					    }
					});
					alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});
		
		typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kernel.isConnected()) {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(kernel);
					CharSequence[] items = {
						kernel.loadString(R.string.IDS_CHART_TYPE_BARS),
						kernel.loadString(R.string.IDS_CHART_TYPE_CANDLES),
						kernel.loadString(R.string.IDS_CHART_TYPE_LINES),
					};
					builder.setTitle(kernel.loadString(R.string.IDS_CHART_TYPES));
					// Checks the entry for the current view style, or none (-1) when no style test
					// is true.
					builder.setSingleChoiceItems(items,
					        chartView.isBarsView() ? 0 :
						        chartView.isCandlesView() ? 1 : 
						        	chartView.isLinesView() ? 2 : -1,
					        new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	dialog.dismiss();
					        switch(item) {
					        case 0:
					        	chartView.setBarsView();
					        	break;
					        case 1:
					        	chartView.setCandlesView();
					        	break;
					        case 2:
					        	chartView.setLinesView();
					        	break;
					        }
					    }
					});
					alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});

		autopriceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (kernel.isConnected()) {
					chartView.setPriceAutoscale(!chartView.isPriceAutoscaleOn());
					updateAutopriceButton();
				}
			}
		});
        
        // The context menu is registered on the chart view through the hosting dialog.
        parentId.registerForContextMenu(chartView);
        chartView.setChangedStateListener(this);
        
        updateAutoscrollButton();
        updateAutopriceButton();
    }
	
	public void setCurrency(int symbol_id) {
		if (chartView == null)
			return;
		// The chart is only told to change when the symbol actually differs.
		if (chartView.getCurrency() != symbol_id)
			chartView.setCurrency(symbol_id);
	}	
	
	public void setCurrencyDirectly(int symbol_id) {
		if (chartView == null)
			return;
		// Switching symbols resets scrolling to the latest market data and turns price autoscale
		// back on.
		chartView.setAutoscroll(true);
		chartView.scrollToMarket();
		chartView.setPriceAutoscale(true);
		// The main chart's setCurrency result picks the path: true puts this chart into its
		// loading state, false switches it directly.
		if (kernel.chartView.setCurrency(symbol_id))
			chartView.setLoading(true);
		else
			chartView.setCurrencyDirectly(symbol_id);
		updateAutopriceButton();
		updateAutoscrollButton();
	};

	@Override
	public void onChangedState() {
		if (chartView == null)
			return;
		// Only the price-autoscale highlight is refreshed here; the autoscroll highlight is
		// refreshed by its own click handler and by setCurrencyDirectly.
		updateAutopriceButton();
	}
	
	public void updateAutoscrollButton() {
		if (chartView == null)
			return;
		// An active mode gets the yellow_button background; an inactive one has its background
		// cleared.
		if (chartView.isAutoscrollOn())
			autoscrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.yellow_button));
		else 
			autoscrollButton.setBackgroundDrawable(null);
	}
	
	public void updateAutopriceButton() {
		if (chartView == null)
			return;
		if (chartView.isPriceAutoscaleOn())
			autopriceButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.yellow_button));
		else 
			autopriceButton.setBackgroundDrawable(null);
	}
	
	public void saveStates() {
		if (chartView == null)
			return;
		chartView.saveStates();
		
		// For example, if this object was built with interval 60 and the main chart now uses 240,
		// the main chart reloads its states; otherwise only the bar style (0 bars, 1 candles, 2
		// lines) is copied to it.
		if (chart_currency != kernel.chartView.getCurrency() ||
			chart_interval != kernel.chartView.getInterval()) {
			kernel.chartView.reloadStates();
		} else {
			switch(chartView.getBarView()) {
			case 0:	kernel.chartView.setBarsView();
				break;
			case 1:	kernel.chartView.setCandlesView();
				break;
			case 2:	kernel.chartView.setLinesView();
				break;
			}
		}
	}

	public void onReceiveData(Common.ClOperType assistCode, int errorCode, long timestamp, long total, String params, String params2)  {
		if (chartView == null)
			return;
		// Operation codes not listed below are ignored.
		switch(assistCode) {
		case eAuthorized:
	    	chartView.onReceiveData(assistCode, errorCode, timestamp, total, params, params2);
			break;
		case eGraphHistory:
			// There is no break here, so after the title is set the code falls through to the
			// shared forwarding call.
			chartView.setChartFrameTitle();
		case eQuote:
		case eBar:
		case eGraphHistoryInit:
		case eDeleteOrder:
		case eSetOrder:
		case eChangeOrder:
		case eChangeTSOrder:
		case eOpenPositions:
		case eDeletePosition:
        	chartView.onReceiveData(assistCode, errorCode, timestamp, total, params, params2);
		}
    }
}
