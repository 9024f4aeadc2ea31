/*
 * Shows one list row per subscribed currency with its position summary, and keeps that list in
 * step with Storage. onReceiveData receives each data event and adds, refreshes or removes rows.
 * Quote ticks are only collected in `changes`, and onTimer later draws them onto the rows on
 * screen. Row click and long click set selectedItem, which onCreateContextMenu reads to choose
 * between item commands and list commands. cancelContextMenu, getCurrID, buildList and the
 * unsubscribe and disconnect events reset it. Order comes from EmpComparator, the filter from
 * inFilter and can_empty, and can_empty is saved in the login preferences.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

public class SumPosView {
	/**
	 * Zero-based sort columns, matched against Math.abs(sortIndex) - 1 in EmpComparator.
	 */
	public static final int curSortIndex = 0;
	public static final int plbSortIndex = 1;

	ListView listView;
	ArrayAdapter<LVItem> adapter;
	TextView titleView;
	/**
	 * Ids of currencies whose quotes changed since the last onTimer call, held as a set so that
	 * repeated ticks for one id are stored once.
	 */
	TreeSet<Integer> changes;
	EmpComparator comparator;
	/**
	 * When true, subscribed currencies without an open volume (vol1Total in the NL state) are
	 * listed as well.
	 */
	boolean can_empty;
	TTMain kernel;

	/**
	 * Currency id of the row the context menu acts on, or the NL state, which onCreateContextMenu
	 * treats as no row.
	 */
	int selectedItem;

	public View getMainView() {
		return listView;
	}

	public void openContextMenu() {
		kernel.openContextMenu(listView);
	}

	/**
	 * Stores the id before opening the menu, because onCreateContextMenu builds its items from
	 * selectedItem.
	 */
	public void openItemMenu(int id) {
		selectedItem = id;
		kernel.openContextMenu(listView);
	}

	public SumPosView(TTMain kernel) {
		this.kernel = kernel;
		listView = (ListView)kernel.findViewById(R.id.sumpos_list);
		titleView = (TextView)kernel.findViewById(R.id.sumpos_title);
		changes = new TreeSet<Integer>();
		comparator = new EmpComparator();
		selectedItem = Common.Set_NL(selectedItem);
		can_empty = true;
		
		adapter = new ArrayAdapter<LVItem>(listView.getContext(), 0) {
			@Override
			public View getView (int position, View convertView,
					ViewGroup parent){
				LVItem item = getItem(position);
				// A recycled row view skips inflation, but updateDirectly still rebinds it to this
				// item.
				if (convertView == null)
					convertView = item.init(parent);
				item.updateDirectly(convertView);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				selectedItem = adapter.getItem(position).getId();
				openItemMenu(selectedItem);
		    }
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Returns false so the long click is not consumed and the registered context menu
				// can still open.
				selectedItem = adapter.getItem(position).getId();
				return false;
		    }
		});
		kernel.registerForContextMenu(getMainView());
		loadStates();
	}

	public void onCreateContextMenu(IconContextMenu menu, View v) {

		if (!kernel.isConnected()) {
			return;
		}
		if (v != listView) {
			return;
		}
		Resources r = kernel.getResources();
		// A row is selected, so item commands are offered.
		if (!Common.Is_NL(selectedItem)) {
			menu.addItem(r, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
			menu.addItem(
					r, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
			
			menu.addItem(r, R.string.IDS_CHART, R.drawable.icon_26_m, 37);

			// With no position on the selected currency, close-all is offered only if some other
			// currency has positions. Otherwise both close-this-currency and close-all are added.
			if(kernel.storage.getCurrency(selectedItem).positions.isEmpty()) {
				boolean empty = true;
				for(Storage.TCurrency tc : kernel.storage.currencies.values()) {
					if(!tc.positions.isEmpty()) {
						empty = false;
						break;
					}
				}
				if(!empty) {
					menu.addSeparator();
					menu.addItem(r, R.string.IDS_CLOSE_ALLPOSITIONS, R.drawable.icon_329_m, 52);
				}
			} else {
				menu.addSeparator();
				menu.addItem(r, String.format(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CUR), kernel.storage.getCurrencyName(selectedItem)), R.drawable.icon_330_m, 53);
				menu.addItem(r, R.string.IDS_CLOSE_ALLPOSITIONS, R.drawable.icon_329_m, 52);
			}
			
			
			menu.addSeparator();
			menu.addItem(r, String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT), kernel.storage.getCurrencyName(selectedItem)), R.drawable.icon_328_m, 49);
		} else {
			// No row is selected, so list-level commands are offered.
			if(kernel.storage.getCurrencyCount() > 0) {
				//only make deal if some currency registered
				menu.addItem(r, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
				menu.addItem(r, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
				boolean empty = true;
				for(Storage.TCurrency tc : kernel.storage.currencies.values()) {
					if(!tc.positions.isEmpty()) {
						empty = false;
						break;
					}
				}
				if(!empty) {
					menu.addSeparator();
					menu.addItem(r, R.string.IDS_CLOSE_ALLPOSITIONS, R.drawable.icon_329_m, 52);
				}
				menu.addSeparator();			
			}

			// The checkbox icon shows the opened-only state, which is the inverse of can_empty.
			menu.addItem(r, kernel.loadString(R.string.IDS_OPENED_ONLY), can_empty?android.R.drawable.checkbox_off_background:android.R.drawable.checkbox_on_background, 39);
			menu.addItem(r, R.string.IDS_SORT, R.drawable.icon_306_m, 38);
		}
	}

	public void cancelContextMenu() {
		// Clears the selection so that the next menu falls back to list-level commands.
		selectedItem = Common.Set_NL(selectedItem);
	}
	
	public void showSortMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
		final CharSequence[] items = {kernel.loadString(R.string.IDS_CURRENCY), kernel.loadString(R.string.IDS_PLB)};

		builder.setTitle(R.string.IDS_SORT);
		// sortIndex is 1-based and signed, so the checked entry is its absolute value minus one.
		builder.setSingleChoiceItems(items, Math.abs(comparator.sortIndex) - 1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// Choosing the current column again flips the direction; another column starts
				// ascending. For example, sortIndex 2 with choice 1 becomes -2, and with choice 0
				// it becomes 1.
				if(item == Math.abs(comparator.sortIndex) - 1)
					comparator.setSortIndex(-comparator.sortIndex);
				else
					comparator.setSortIndex(item + 1);
				buildList();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void switchOpenedOnly() {
		can_empty = !can_empty;
		buildList();
	}

	/**
	 * Redraws only rows that are on screen, using their offset from the first visible position.
	 * Off-screen changes are dropped when the set is cleared, and getView redraws those rows when
	 * they scroll into view.
	 */
	public void onTimer() {
		if (changes.isEmpty()
			) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			LVItem item = adapter.getItem(i);
			if (changes.contains(item.getId())) {
				int index = i - listView.getFirstVisiblePosition();
				if (index < 0 || index >= listView.getChildCount()) {
					continue;
				}
				item.updateDirectly(listView.getChildAt(index));
			}
		}
		changes.clear();
	}

	public void loadStates() {
		SharedPreferences sp = kernel.getLoginPreferences();
		if(sp!=null){
			can_empty = sp.getBoolean("sumpos_can_empty", can_empty);
		}
	}

	public void saveStates() {
		// Saving is skipped while kernel.login_changed is set; eAuthorized reloads from the
		// preferences in that state.
		if(kernel.login_changed){
			return;
		}

		SharedPreferences sp = kernel.getLoginPreferences();
		if(sp!=null)
		{
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("sumpos_can_empty", can_empty);
			editor.commit();
		}
	}
	
	/**
	 * Only resets the fields; the list keeps its current order and contents until buildList runs.
	 */
	public void resetSettings(){
		comparator.sortIndex = 1;
		can_empty = true;
	}

	public int getSelectedItem(){
		return selectedItem;
	}

	/**
	 * Reads and clears the selection in one call, so a second call returns the NL state.
	 */
	public int getCurrID(){
		int id = selectedItem;
		selectedItem = Common.Set_NL(selectedItem);
		return id;
	}

	/**
	 * An out-of-range row gives 0, the same value the event handlers treat as no id.
	 */
	public int getItemID(int row) {
		if(row<0 || row>=adapter.getCount()){
			return 0;
		}
		return (adapter.getItem(row).getId());
	}

	/**
	 * Unsubscribed currencies are never listed. Subscribed ones are listed if vol1Total is set, or
	 * otherwise only when can_empty is true.
	 */
	public boolean inFilter(Storage.TCurrency c){
		if(c.isSubscribed() == false) { return false; }
		return !Common.Is_NL(c.vol1Total) || can_empty;
	}

	/**
	 * Rebuilds from scratch. It drops the selection and pending quote changes, because the row
	 * order and set may change.
	 */
	void buildList() {
		selectedItem = Common.Set_NL(selectedItem);
		changes.clear();
		adapter.clear();

		// Holds the currencies map's lock while reading it, so that code synchronizing on the same
		// map cannot change it during the loop.
		synchronized (kernel.storage.currencies) {
			for (Storage.TCurrency c : kernel.storage.currencies.values()) {
				if (inFilter(c)) {
					adapter.add(new LVItem(kernel, c));
				}
			}
		}
		adapter.sort(comparator);
		// Setting the adapter again makes the ListView redraw from the rebuilt contents.
		listView.setAdapter(adapter);
	}

	public void onReceiveData(Common.ClOperType type) {
		onReceiveData(type, 0, 0, 0);
	}

	public void onReceiveData(Common.ClOperType type, int id) {
		onReceiveData(type, id, 0, 0);
	}

	public void onReceiveData(Common.ClOperType type, int id, long lPositionID, long lDealID) {
		onReceiveData(type, id, lPositionID, lDealID, "", "");
	}

	public void onReceiveData(Common.ClOperType type, int id, long lPositionID, long lDealID, String param3, String param4){
		boolean received = false;
		switch (type){
		case eQuote:
			// Only records the id; onTimer draws it later.
			changes.add(id);
			break;

		case eQuoteSubscribe:
			// A nonzero id refreshes the matching row, or adds one if it is missing and passes the
			// filter. With id 0, a nonzero lDealID rebuilds the whole list.
			if (id != 0) {
				received = false;
				for (int i = 0; i < adapter.getCount(); i++) {
					LVItem item = adapter.getItem(i);
					if (item.getId() == id) {
						item.update();
						received = true;
						break;
					}
				}
				if(!received && inFilter(kernel.storage.getCurrency(id))){
					adapter.add(new LVItem(kernel, id));
					listView.setAdapter(adapter);
				}
			} else if (lDealID != 0) {
				buildList();
			}

			break;

		case eQuoteUnSubscribe:
			// Any selection is dropped, since the selected row may be the one being removed.
			selectedItem = Common.Set_NL(selectedItem);

			if (id != 0)
				for (int i = 0; i < adapter.getCount(); i++) {
					LVItem item = adapter.getItem(i);
					if (item.getId() == id) {
						adapter.remove(item);
						break;
					}
				}
			break;

		case eOpenPositions:
			// An id of 0 means all positions may have changed, so the list is rebuilt.
			if (id == 0) {
				buildList();
				break;
			}
            // For one currency, rows change only when lDealID is set: the row is refreshed or, if
            // missing and in the filter, added.
            if (!Common.Is_NL(lDealID)) {
                received = false;
                for (int i = 0; i < adapter.getCount(); i++) {
                    LVItem item = adapter.getItem(i);
                    if (item.getId() == id) {
                        item.update();
                        received = true;
                        break;
                    }
                }
                if (!received && inFilter(kernel.storage.getCurrency(id))) {
                    adapter.add(new LVItem(kernel, id));
                    listView.setAdapter(adapter);
                }
            }

			break;

		case eDeletePosition:
            // A deleted position may leave the currency outside the filter, in which case its row
            // is removed instead of refreshed. A missing row is never added here.
            if (id != 0 && !Common.Is_NL(lPositionID)) {
                received = false;
                for (int i = 0; i < adapter.getCount(); i++) {
                    LVItem item = adapter.getItem(i);
                    if (item.getId() == id) {
                        if (inFilter(kernel.storage.getCurrency(id))) {
                            item.update();
                        } else {
                            adapter.remove(item);
                        }
                        received = true;
                        break;
                    }
                }
            }
			break;

		case eQuoteVal1:
			// Events for invalid currencies are ignored. Otherwise the row is refreshed, removed
			// when it leaves the filter, or added when it newly enters it.
			if(kernel.storage.getCurrency(id).valid() == false) { break; }
			received = false;
			for(int i=0; i<adapter.getCount(); i++){
				LVItem item = adapter.getItem(i);
				if(item.getId() == id){
					if(inFilter(kernel.storage.getCurrency(id))){
						item.update();
					}else{
						adapter.remove(item);
					}
					received = true;
					break;
				}
			}
			if(!received && inFilter(kernel.storage.getCurrency(id))){
				adapter.add(new LVItem(kernel, id));
				listView.setAdapter(adapter);
			}
			break;
			
		case eDisconnected:
			selectedItem = Common.Set_NL(selectedItem);
			changes.clear();
			adapter.clear();
			listView.setAdapter(adapter);
			break;
		// Like eDisconnected, but the settings are also saved.
		case eTotalDisconnected:
			selectedItem = Common.Set_NL(selectedItem);
			changes.clear();
			adapter.clear();
			listView.setAdapter(adapter);
			saveStates();
			break;
			
		case eAuthorized:
			// After a login change, the new login's settings are read before the list is rebuilt.
			if(kernel.login_changed){
				loadStates();
			}
			buildList();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Holds the bound row views and the currency that a row shows. update draws only after init or
	 * updateDirectly has set inited.
	 */
	public class LVItem {
		public TTMain kernel;
		int curId;
		Storage.TCurrency currency;
		public TextView curView; // 1-1
		public TextView balView; // 1-2
		public TextView priceView; // 2-2
		public TextView volView; // 3-1
        boolean inited;
		String zeroText;

        public LVItem(){};

       /**
        * Looks the currency up in storage by id; the other constructor takes the record directly.
        */
       public LVItem(TTMain kernel, int id) {
           this.kernel = kernel;
           this.curId = id;
           this.currency = kernel.storage.getCurrency(this.curId);
           // Formatted zero, reused in the volume text when no volume is known.
           this.zeroText = Common.toString(0.0);
           this.inited = false;
       }
		
		public LVItem(TTMain kernel, Storage.TCurrency c) {
			this.kernel = kernel;
			this.curId = c.id;
			this.currency = c;
			this.zeroText = Common.toString(0.0);
			this.inited = false;
		}

		@Override
		public String toString() {
			return currency.name;
		}

		public double toProfitLossBalTotal(){
			return currency.profitLossBalTotal;
		}

		public int getId() {
			return curId;
		}

        public View init(ViewGroup parent) {
            LayoutInflater inf = kernel.getLayoutInflater();
            View row = inf.inflate(R.layout.sumpos_row, parent, false);
            inited = true;
            return row;
        }

        protected void update() {
            // Without bound views there is nothing to draw into.
            if (!inited) return;

            double profit = 0D;
            String vol = ""; // volTotal text

            if (!Common.Is_NL(currency.vol1Total)) {
                // A profit in the NL state leaves profit at 0 and keeps the balance view's
                // previous color. Zero uses the theme's text color, a positive value COLOR_BUY and
                // a negative value COLOR_SELL.
                if (Common.Is_NL(currency.profitLossBalTotal)) {
                } else if(currency.profitLossBalTotal == 0D) {
                    profit = currency.profitLossBalTotal;
                    balView.setTextColor(kernel.getResources().getColor(kernel.themeIsLight?android.R.color.black:android.R.color.white));
                } else if(currency.profitLossBalTotal > 0D) {
                    profit = currency.profitLossBalTotal;
                    balView.setTextColor(kernel.getResources().getColor(R.color.COLOR_BUY));
                } else {
                    profit = currency.profitLossBalTotal;
                    balView.setTextColor(kernel.getResources().getColor(R.color.COLOR_SELL));
                }

                // Shows the average rate, or 0 if it is unset, followed by an arrow and the
                // current bid. The U+202A and U+202C marks keep the text left-to-right in
                // right-to-left layouts.
                priceView.setText(TextUtils.concat( "\u202a"
                        , Common.toPrice(Common.Is_NL(currency.averageTotalPositionRate) ? 0.0F
                        : currency.averageTotalPositionRate, currency.decDigCount, currency.smallDigCount, 0)
                        , " -> "
                        , Common.toPrice(currency.bid, currency.decDigCount, currency.smallDigCount, 0)
                        , "\u202c"));

                vol = kernel.loadString(R.string.IDS_VOL1);

                // When vol2Total is in the NL state, both volume parts show zero. Otherwise buys
                // are shown, then the absolute value of sells.
                if (Common.Is_NL(currency.vol2Total)) {
                    vol += " \u202a+" + zeroText + " / -" + zeroText + "\u202c";
                } else {
                    vol += " \u202a+" + Common.toString(currency.vol1TotalBuy)
                            + " / -" + Common.toString(Math.abs(currency.vol1TotalSell)) + "\u202c";
                }
            } else {
                priceView.setText(TextUtils.concat( "\u202a"
                        , Common.toPrice(0.0F, currency.decDigCount, currency.smallDigCount, 0)
                        , " -> "
                        , Common.toPrice(0.0F, currency.decDigCount, currency.smallDigCount, 0)
                        , "\u202c"));

                vol = kernel.loadString(R.string.IDS_VOL1);
                vol += " \u202a+" + zeroText + " / -" + zeroText + "\u202c";

                profit = 0D;
                balView.setTextColor(kernel.getResources().getColor(kernel.themeIsLight?android.R.color.black:android.R.color.white));
            }

            curView.setText(currency.name);

            // The sign is added by hand to the absolute value. For example, -12.5 shows as "-"
            // plus the text for 12.5, and 0 shows without a sign.
            if(profit > 0D) {
                balView.setText("\u202a+" + Common.toString(Math.abs(profit)) + "\u202c");
            }else if(profit < 0D) {
                balView.setText("\u202a-" + Common.toString(Math.abs(profit)) + "\u202c");
            }else {
                balView.setText("\u202a" + Common.toString(Math.abs(profit)) + "\u202c");
            }
            volView.setText(vol);



        }

        /**
         * Looks up the row's four TextViews and then draws. Each call rebinds this item to the
         * given view.
         */
        public void updateDirectly(View view) {
            curView = (TextView)view.findViewById(R.id.text1_1);
            balView = (TextView)view.findViewById(R.id.text1_2);
            priceView = (TextView)view.findViewById(R.id.text2_2);
            volView = (TextView)view.findViewById(R.id.text3_1);
            inited = true;
            update();
        }

	}

	public class EmpComparator implements Comparator<LVItem> {
		/**
		 * The absolute value chooses the column (1 for name, 2 for profit/loss balance), and the
		 * sign chooses the direction.
		 */
		int sortIndex = 1; // currency by name

		public void setSortIndex(int v){
			sortIndex = v;
		}

		public int compare(LVItem l, LVItem r) {
			int index = 0;

			// Any other sortIndex, such as 0, leaves index 0, so all items compare as equal.
			switch(Math.abs(sortIndex)-1){
				case curSortIndex:
					// Both names are upper-cased in the default locale, so case does not affect
					// the order.
					index = l.toString().toUpperCase(Locale.getDefault()).compareTo(r.toString().toUpperCase(Locale.getDefault()));
					break;
				case plbSortIndex:
					index =  Common.valcmp(l.toProfitLossBalTotal(), r.toProfitLossBalTotal());
					break;
				default:
					break;
			}

			// A negative sortIndex reverses the result to give descending order.
			if(sortIndex > 0){
				return index;
			} else {
				return -index;
			}
		}
	}
}
