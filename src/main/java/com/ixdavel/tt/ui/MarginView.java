/*
 * Shows account margin figures (balance, profit, equity, margin and related values) as a list of
 * name/value rows, one ListItem per figure. loadStates fills the adapter with the eight item
 * types, and the adapter's getView builds a two-TextView row for each item and stores those views
 * on the item. update() can then rewrite a row's texts in place without rebuilding the list.
 * onReceiveData reacts to connection and trading events: quote, deal, balance and margin changes
 * only set the changed flag, which the next onTimer turns into a buildList, while position events
 * rebuild at once. Disconnects empty the stored margin data, so every row shows zeros.
 */
package com.ixdavel.tt.ui;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class MarginView
{
	public View getMainView()
	{
		return listView;
	}
	public void cancelContextMenu()
	{
	}
	public void resetSettings()
	{
	}

	TTMain kernel;
	ListView listView;
	ArrayAdapter<ListItem> listAdapter;
	/**
	 * Dirty flag set by frequent events and cleared by buildList, so those events are batched into
	 * one refresh per onTimer.
	 */
	boolean changed;

	/**
	 * Row type ids; the order of the adds in loadStates sets the order of the rows on screen.
	 */
	private static final int MA_BAL = 0;
	private static final int MA_PRO = 1;
	private static final int MA_EQU = 2;
	private static final int MA_MAR = 3;
	private static final int MA_FMA = 4;
	private static final int MA_MAL = 5;
	private static final int MA_POS = 6;
	private static final int MA_LEV = 7;

	public void openContextMenu()
	{
		kernel.openContextMenu(listView);
	}

	public MarginView(TTMain TT)
	{
		kernel = TT;

		// The list must already exist in the kernel's current layout when this object is
		// constructed.
		listView = (ListView)kernel.findViewById(R.id.margin_list); 

		// Resource id 0 is passed because getView builds every row itself instead of inflating a
		// layout.
		listAdapter = new ArrayAdapter<ListItem>(listView.getContext(), 0) {
			        
			@Override
			public View getView(int position, View view, ViewGroup parent) {
			    
				ListItem item = getItem(position);
				        
				LinearLayout layout = new LinearLayout(parent.getContext());
		
				// New views are created on every call and convertView is ignored, so the item
				// always holds the views of the row built for it most recently.
				item.nameView = new TextView(kernel);
				item.nameView.setSingleLine(true);
				item.nameView.setId(R.id.text1);
				item.nameView.setText(item.toString());
				// The name and value views both have weight 1, so they split the row width
				// equally.
				item.nameView.setLayoutParams(new LinearLayout.LayoutParams(
						 LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
				item.valueView = new TextView(kernel);
				item.valueView.setSingleLine(true);
				item.valueView.setGravity(Gravity.RIGHT | Gravity.END);
				item.valueView.setId(R.id.text2);
				item.valueView.setText(item.toValue());
						
				item.valueView.setLayoutParams(new LinearLayout.LayoutParams(
			          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

				layout.addView(item.nameView);
				layout.addView(item.valueView);
								
				item.nameView=(TextView)layout.findViewById(R.id.text1);
				item.valueView=(TextView)layout.findViewById(R.id.text2);
				
				item.update();
				return layout;
			}
		};
		listView.setAdapter(listAdapter);

		changed = false;
		kernel.registerForContextMenu(getMainView());

		loadStates();
		buildList();
	}

	public void onCreateContextMenu(IconContextMenu menu, View view)
	{
		// No menu is shown while disconnected, and items are added only for the list itself.
		if (!kernel.isConnected())
			return;
		else if (view == listView)
		{
			// invoked from the cells
			Resources resources = kernel.getResources();

			// Deal and order entries appear only when storage holds at least one currency; the
			// account entry is always added.
			if (kernel.storage.getCurrencyCount() > 0)
			{
				menu.addItem(resources, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
				menu.addItem(resources, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
			}
			menu.addItem(resources, R.string.IDS_ACCOUNT_PROPERTY, -1, 15);
		}
	}

	public void onTimer()
	{
		// The timer does nothing unless an event has set changed since the last rebuild.
		if (!changed)
			return;

		buildList();
	}

	public void loadStates()
	{
		// Clearing first keeps repeated calls, such as after a login change, from duplicating
		// rows.
		listAdapter.clear();
		listAdapter.add(new ListItem(kernel, MA_BAL));
		listAdapter.add(new ListItem(kernel, MA_PRO));
		listAdapter.add(new ListItem(kernel, MA_EQU));
		listAdapter.add(new ListItem(kernel, MA_MAR));
		listAdapter.add(new ListItem(kernel, MA_FMA));

		listAdapter.add(new ListItem(kernel, MA_MAL));
		listAdapter.add(new ListItem(kernel, MA_POS));
		listAdapter.add(new ListItem(kernel, MA_LEV));
	}

	public void saveStates()
	{
		if (!kernel.login_changed)
			return;
	}

	public void buildList()
	{
		// Rewrites the existing row views through each item rather than notifying the adapter.
		for (int i = 0; i < listAdapter.getCount(); i++)
			listAdapter.getItem(i).update();
		changed = false;
	}

	public void onReceiveData(Common.ClOperType type, int error)
	{
		switch (type)
		{
		// Rows are recreated only when the login changed; the values are refreshed in both cases.
		case eAuthorized:
			if (kernel.login_changed)
				loadStates();
			buildList();
			break;
		case eDisconnected:
			// Emptying the stored margin data and updating the rows leaves zeros on screen,
			// because toValue takes its disconnected branch once the kernel is no longer
			// connected.
			changed = false;
			kernel.storage.margin.empty();
			for (int i = 0; i < listAdapter.getCount(); i++)
				listAdapter.getItem(i).update();
			break;
		case eTotalDisconnected:
			changed = false;
			kernel.storage.margin.empty();
			for (int i = 0; i < listAdapter.getCount(); i++)
				listAdapter.getItem(i).update();
			// Only the total disconnect also calls saveStates.
			saveStates();
			break;
		case eQuote:
			changed = true;
			break;
		case eMakeDeal:
		case eChangeBalance:
		case eChangeMarginData:
			changed = true;
			break;
		// Position events refresh immediately instead of waiting for the timer.
		case eOpenPositions:
		case eSumOpenPositions:
			buildList();
			break;
		default:
			break;
		}
	}

	public class ListItem
	{
		private int type;  //!< one of MA_XXX values

		private TTMain kernel;
		private TextView nameView;
		private TextView valueView;

		public  ListItem(TTMain k, int item_type)
		{
			kernel = k; 
			type = item_type;
		}

		@Override
		public String toString()
		{
			// An unknown type gives an empty name.
			switch (type)
			{
			case MA_BAL:
				return (kernel.getString(R.string.IDS_MA_BAL));
			case MA_PRO:
				return (kernel.getString(R.string.IDS_MA_PRO));
			case MA_EQU:
				return (kernel.getString(R.string.IDS_MA_EQU));
			case MA_MAR:
				return (kernel.getString(R.string.IDS_MA_MAR));
			case MA_FMA:
				return (kernel.getString(R.string.IDS_MA_FMA));
			case MA_MAL:
				return (kernel.getString(R.string.IDS_MA_MAL));
			case MA_POS:
				return (kernel.getString(R.string.IDS_MA_POS));
			case MA_LEV:
				return (kernel.getString(R.string.IDS_MA_LEV));
			default:
				return ("");
			}
		}

		private String toValue()
		{			
			// While connected, values come from the stored margin data. Otherwise the same formats
			// are filled with zeros, so the disconnected and connected rows look alike.
			if (kernel.isConnected())
			{
				switch (type)
				{
				case MA_BAL:
					return Common.toStringEx(kernel.storage.margin.balance);
				case MA_PRO:
					return Common.toStringEx(kernel.storage.margin.profitLoss);
				case MA_EQU:
					return Common.toStringEx(kernel.storage.margin.equity);
				case MA_MAR:
					return (Common.toStringEx(kernel.storage.margin.neededMargin));
				case MA_FMA:
					return (Common.toStringEx(kernel.storage.margin.freeMargin));
				case MA_MAL:
					// The margin level gets a " %" suffix, and the leverage is shown as "1 : "
					// followed by the stored leverage.
					return (Common.toStringEx(Common.toString(kernel.storage.margin.marginLevel) + " %"));
				case MA_POS:
					return Common.toStringEx(kernel.storage.margin.maxAvailablePosition);
				case MA_LEV:
					return (Common.toStringEx("1 : " + Common.toString(kernel.storage.margin.leverage)));
				default:
					return ("");
				}
			}			
			else
			{
				switch (type)
				{
				case MA_BAL:
					return Common.toStringEx(0.0);
				case MA_PRO:
					return Common.toStringEx(0.0);
				case MA_EQU:
					return Common.toStringEx(0.0);
				case MA_MAR:
					return (Common.toStringEx(0.0));
				case MA_FMA:
					return (Common.toStringEx(0.0));
				case MA_MAL:
					return (Common.toStringEx(Common.toString(0.0) + " %"));
				case MA_POS:
					return Common.toStringEx(0.0);
				case MA_LEV:
					return (Common.toStringEx("1 : " + Common.toString(0)));
				default:
					return ("");
				}
			}			
		}

		public void update()
		{
			// The views are null until getView has built this item's row, as happens when
			// buildList runs right after loadStates in the constructor.
			if (nameView != null)
				nameView.setText(toString());
			
			if (valueView != null)
				valueView.setText(toValue());
		}

	}
	
}
