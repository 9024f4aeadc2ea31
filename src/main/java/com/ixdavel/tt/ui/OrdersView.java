/*
 * Shows the account's orders as a sortable Android list, grouping each main order with the orders
 * linked to it into one row, and handles the per-order context menu, sort dialog, edit and delete
 * actions. The kernel (TTMain) supplies views, strings, preferences and the storage holding
 * orders, positions and currencies. Network events arrive through onReceiveData, which rebuilds
 * the list with buildList. buildList wraps qualifying orders in LVItem rows, sorts them with
 * EmpComparator and reattaches the adapter, whose getView binds each row view and fills it through
 * LVItem.update. The selection is an order id kept in selectedItem; clicks set it,
 * onCreateContextMenu, editOrder, deleteOrder and getCurrID read it, and actions and disconnects
 * clear it.
 */
package com.ixdavel.tt.ui;

import static com.ixdavel.tt.trans.Common.Is_NL;
import static com.ixdavel.tt.trans.Common.Set_NL;
import static com.ixdavel.tt.trans.Common.toNumberEx;
import static com.ixdavel.tt.trans.Common.toPointsH;
import static com.ixdavel.tt.trans.Common.toPriceH;
import static com.ixdavel.tt.trans.Common.toStringEx;
import static com.ixdavel.tt.trans.Common.toStringShort;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.TreeMap;
import java.util.TreeSet;

public class OrdersView {
    TTMain kernel;
    
    ListView listView;
    TextView titleView;
    public View getMainView() { return listView; }

    TreeSet<Integer> changes;
    
    EmpComparator comparator;
    /**
     * Sorts rows by one key chosen through sortIndex. Its magnitude minus one picks the field: 0
     * buy flag, 1 duration, 2 currency name via toString, 3 lock flag, 4 stop flag, 5 absolute
     * volume 1. A sign of zero or below reverses the result. Example: sortIndex -6 compares
     * Vol1ABS and negates it, giving descending volume. A value of 0, or any magnitude above 6,
     * makes every pair compare equal.
     */
    public class EmpComparator implements Comparator<LVItem> {
		int sortIndex; 
		/**
		 * The default of 3 sorts ascending by currency name, since abs(3)-1 = 2.
		 */
		public EmpComparator() { super(); sortIndex = 3; }
		public void setSortIndex(int sortIndex) { this.sortIndex = sortIndex; }
        public int compare(LVItem object1, LVItem object2) {
        	int iResult;
        	switch(Math.abs(sortIndex) - 1) {
        	case 0:
        		iResult = Common.valcmp(object1.order.Buy, object2.order.Buy);
        		break;
        	case 1:
        		iResult = Common.valcmp(object1.order.Duration, object2.order.Duration);
        		break;
        	case 2:
        		iResult = object1.toString().compareTo(object2.toString());
        		break;
        	case 3:
        		iResult = Common.valcmp(object1.order.Lock, object2.order.Lock);
        		break;
        	case 4:
        		iResult = Common.valcmp(object1.order.Stop, object2.order.Stop);
        		break;
        	case 5:
        		iResult = Common.valcmp(object1.order.Vol1ABS, object2.order.Vol1ABS);
        		break;
        	default:
        		iResult = 0;
        		break;
        	}
        	if(sortIndex <= 0) iResult = -iResult;
        	return iResult;
        }
    }

	public static final int dirSortIndex = 0;   
	public static final int durSortIndex = 1;
	public static final int curSortIndex = 2;
	public static final int lokSortIndex = 3;
	public static final int stlSortIndex = 4;
	public static final int vl1SortIndex = 5;
	
	/**
	 * Holds the order id of the row the context menu acts on, or the Set_NL marker when no row is
	 * selected. onCreateContextMenu picks the single-order menu or the whole-list menu on this
	 * value.
	 */
	long selectedItem;

	/**
	 * Opens the list's context menu with whatever selection is current, so with no selection the
	 * list-wide menu appears.
	 */
	public void openContextMenu() {
		kernel.openContextMenu(listView);
	}

    public OrdersView(TTMain kernel) {
    	this.kernel = kernel;
    	
        // These views come from the activity layout, so the constructor can only find them once
        // the activity's content view holds the orders list.
        listView = (ListView)kernel.findViewById(R.id.orders_list);
        titleView = (TextView)kernel.findViewById(R.id.orders_title);
        
        changes = new TreeSet<Integer>();
        comparator = new EmpComparator();
        
        // Starts with no row selected.
        selectedItem = Set_NL(selectedItem);
        // The layout resource is 0 because getView is overridden and never uses it. Each call
        // either inflates a new ord_row through LVItem.init or reuses the recycled view, then
        // binds the item's fields to that view and fills it.
        adapter = new ArrayAdapter<LVItem>(listView.getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	LVItem item = getItem(position); 
            	
            	View retval = null;
            	if(convertView == null)
            		retval = item.init(parent);
            	else
            		retval = convertView;
            	
            	// Rebinding is needed on every call: a recycled view may have belonged to another
            	// item, and an LVItem only points at the last view it was bound to.
            	item.updateDirectly(retval);
            	
            	return retval;
            };
        };
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Stores the order id rather than the row position, so the selection survives
        		// re-sorting; openItemMenu then stores the same value again and opens the menu.
        		selectedItem = adapter.getItem(position).getId();
        		openItemMenu((int)selectedItem);
        	}
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		// Records the selection before the long press completes, so the context menu built
        		// afterwards sees the pressed order.
        		selectedItem = adapter.getItem(position).getId();
        		// =false means "click" event will be fired after longclick done
    			return false;
    		}
        });

        // Reads the saved sort key for the current login. Registering the list routes its context
        // menu to onCreateContextMenu.
        loadStates();
        kernel.registerForContextMenu(getMainView());
        loadStates();
    }
    
    /**
     * Stores the argument as the selection and opens the menu, so callers must pass an order id,
     * not a row index.
     */
    public void openItemMenu(int position)
    {
        selectedItem = position;
        kernel.openContextMenu(listView);
    }

	/**
	 * Adds nothing while disconnected or for any view other than the list. With a selected order
	 * it offers edit, delete, set order, deal, chart, close-all and an instrument-properties entry
	 * titled with that order's currency. Without one it offers deal and set order only when
	 * currencies are loaded, close-all only when orders exist, and sort always. The last argument
	 * of each addItem is the entry's menu id; set order uses 24 in the single-order menu and 44 in
	 * the list menu.
	 */
	public void onCreateContextMenu(IconContextMenu menu, View v) {
    	if(!kernel.isConnected()) return;
    	if(v != listView) return;

    	Resources res = this.kernel.getResources();
        
        if(!Is_NL(selectedItem)) // do for one item
        {
        	menu.addItem(res, R.string.IDS_EDIT, -1, 28);
        	menu.addItem(res, R.string.IDS_DELETE, -1, 29);
        	menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 24);
            menu.addSeparator();
        	menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
            menu.addItem(res, R.string.IDS_CHART, R.drawable.icon_26_m, 37);
            menu.addSeparator();
        	menu.addItem(res, R.string.IDS_CLOSE_ALLORDERS, R.drawable.icon_331_m, 51);
        	menu.addSeparator();
        	// Looks up the selected order again for its currency id, then that currency's name,
        	// and puts the name into the format string.
        	menu.addItem(res, String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT),
        			kernel.storage.getCurrencyName(kernel.storage.getOrder(selectedItem).IdCurrency)), R.drawable.icon_328_m, 49);
        }
        else // do for list of item 
        {
            if(kernel.storage.getCurrencyCount() > 0) {
            	menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
            	menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
            	menu.addSeparator();
        	}
            if(!kernel.storage.orders.isEmpty()) {
                menu.addItem(res, R.string.IDS_CLOSE_ALLORDERS, R.drawable.icon_331_m, 51);
            	menu.addSeparator();
        	}
        	menu.addItem(res, R.string.IDS_SORT, R.drawable.icon_306_m, 38);
        }
    }
    
    /**
     * Clears the selection so the next menu opens in its list-wide form.
     */
    public void cancelContextMenu() {
    	selectedItem = Set_NL(selectedItem);
    }

    /**
     * Shows a single-choice dialog of the six sort keys with the current key checked. Picking the
     * checked key flips the sign of sortIndex, which reverses the direction; picking another key
     * sets it ascending. Example: with sortIndex 3 (currency, checked as item 2), tapping item 2
     * gives -3 and tapping item 5 (volume) gives 6. The list is rebuilt at once, but the key is
     * stored only when saveStates runs.
     */
    public void showSortMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
        
        // The order of these labels must match the comparator's cases, because label i is stored
        // as sortIndex i+1.
        CharSequence[] items = {
            	kernel.loadString(R.string.IDS_DIRECTION),
            	kernel.loadString(R.string.IDS_DURATION),
            	kernel.loadString(R.string.IDS_CURRENCY),
            	kernel.loadString(R.string.IDS_LOCK),
            	kernel.loadString(R.string.IDS_STOP_LIMIT),
            	kernel.loadString(R.string.IDS_VOLUME1),
        };
        
        builder.setTitle(R.string.IDS_SORT);
        builder.setSingleChoiceItems(items, Math.abs(comparator.sortIndex) - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if(item == (Math.abs(comparator.sortIndex) - 1)) {
                	comparator.setSortIndex(-comparator.sortIndex);
                }
                else {
                	comparator.setSortIndex(item + 1);
                }
            	buildList();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Routes the selection to the matching edit dialog. Position-bound orders (type 16, or an
     * active type-2 secondary) open the position's orders dialog when the position exists, and
     * otherwise nothing happens. For other orders, a secondary (SubType 2) is replaced by its main
     * order; if the main order is gone, a placeholder main with id 0 that refers back to the
     * secondary is used instead. The dialog for type 2, 4 or 8 then receives the order and both of
     * its referenced orders. Any other type opens nothing.
     */
    public void editOrder() {
    	if (selectedItem < 0) return;
    	// Works on a new TOrder built from the stored one, so the field changes below are made on
    	// that object.
    	Storage.TOrder order = kernel.storage.new TOrder(kernel.storage.getOrder(selectedItem));
        if (!order.valid()) return;

    	if (order.Type == 16) {  // position
			Storage.TPosition position = kernel.storage.getPosition(order.BoundDealId);
			if (!Is_NL(position.idDeal)) {
				new PositionOrdersDlg(kernel).setPositionOrders(position);
				return;
			}
		} else if (order.Type == 2 && order.SubType == 2 && order.Active) {
			Storage.TPosition position = kernel.storage.getPosition(order.BoundDealId);
			if (!Is_NL(position.idDeal)) {
				new PositionOrdersDlg(kernel).setPositionOrders(position);
				return;
			}
		} else {
			if (order.SubType == 2) {
				Storage.TOrder order1 = kernel.storage.new TOrder(kernel.storage.getOrder(order.IdRefOrder1));
				if (order1.valid()) {
					order = order1;
				} else {
					// Builds the placeholder: the orphaned secondary becomes reference 1 of a main
					// with id 0 and SubType 1. Its price is the Set_NL marker for activation
					// orders (type 8) and 0 for the others.
					order.IdRefOrder1 = order.IdOrder;
					order.IdOrder = 0;
					order.SubType = 1;
					if (order.Type == 8)
						order.PriceABS = Set_NL(order.PriceABS);
					else
						order.PriceABS = 0;
				}
			}
			// Looks up the references after any replacement above, so for a secondary these are
			// the references of its main order or placeholder.
			Storage.TOrder order1 = kernel.storage.new TOrder(kernel.storage.getOrder(order.IdRefOrder1));
			Storage.TOrder order2 = kernel.storage.new TOrder(kernel.storage.getOrder(order.IdRefOrder2));
			switch (order.Type) {
			case 2:  // pending
				new PendingOrderDlg(kernel).editOrder(order, order1, order2);
				break;
			case 4:  // OCO
				new OcoOrderDlg(kernel).editOrder(order, order1, order2);
				break;
			case 8:  // activation
				new ActivationOrderDlg(kernel).editOrder(order, order1, order2);
				break;
			}
		}
    }

    /**
     * Builds a confirmation text listing the ids that will be deleted, then deletes on Yes. Type 2
     * and 8 main orders (SubType 1) list the order plus whichever references exist. Type-2
     * secondaries pair with reference 2 when that order still exists, and type-8 secondaries pair
     * with the first reference that is set. OCO orders list the order and reference 2. Position
     * orders list the order and, after '#', reference 1 or else reference 2. Secondaries and
     * position orders set isDouble, so Yes sends two separate delete requests when a partner id
     * was found.
     */
    public void deleteOrder() {
    	if (selectedItem < 0) return;
    	Storage.TOrder order = kernel.storage.getOrder(selectedItem);
        if (!order.valid()) return;
        
        boolean isDouble = false;
        String descr = "";
        long idRefOrder = -1;
        switch (order.Type) {
			case 2:  // pending
			case 8:  // activation
				if (order.SubType == 1) {
        			if (!Is_NL(order.IdRefOrder1) && !Is_NL(order.IdRefOrder2)) {
        				descr = toNumberEx(order.IdOrder) + ", " + toNumberEx(order.IdRefOrder1) + ", " + toNumberEx(order.IdRefOrder2); 
        			} else {
        				if (Is_NL(order.IdRefOrder1) && Is_NL(order.IdRefOrder2))
        					descr = "" + toNumberEx(order.IdOrder); 
        				else {
        					// With exactly one reference set, its id is read back from the stored
        					// order instead of being taken from the reference field.
        					idRefOrder = !Is_NL(order.IdRefOrder1) ? kernel.storage.getOrder(order.IdRefOrder1).IdOrder : kernel.storage.getOrder(order.IdRefOrder2).IdOrder;
        					descr = toNumberEx(order.IdOrder) + ", " + toNumberEx(idRefOrder);
        				}
        			}
				} else {
					isDouble = true;
    				if(order.Type == 2) {
    					if (!Is_NL(order.IdRefOrder2) && kernel.storage.getOrder(order.IdRefOrder2).valid()) {
    	    				idRefOrder = order.IdRefOrder2;
    	    				descr = toNumberEx(order.IdOrder) + ", " + toNumberEx(idRefOrder); 
    	    			}
    	    			else
    	    				descr = "" + toNumberEx(order.IdOrder);
    				}
    				else {
        				if (Is_NL(idRefOrder) && !Is_NL(order.IdRefOrder1))
        					idRefOrder = kernel.storage.getOrder(order.IdRefOrder1).IdOrder;
        				if (Is_NL(idRefOrder) && !Is_NL(order.IdRefOrder2))
        					idRefOrder = kernel.storage.getOrder(order.IdRefOrder2).IdOrder;
        				if (!Is_NL(idRefOrder))
        					descr = toNumberEx(order.IdOrder) + ", " + toNumberEx(idRefOrder);
        				else
        					descr = "" + toNumberEx(order.IdOrder);
    				}
				}
				break;
			case 4:  // OCO
				descr = toNumberEx(order.IdOrder) + ", " + toNumberEx(order.IdRefOrder2);
				break;
			case 16:  // position
				isDouble = true;
				descr = "" + toNumberEx(order.IdOrder);
				if(!Is_NL(order.IdRefOrder1) || !Is_NL(order.IdRefOrder2)) {
					if (!Is_NL(order.IdRefOrder1))
						idRefOrder = kernel.storage.getOrder(order.IdRefOrder1).IdOrder;
					else
						idRefOrder = kernel.storage.getOrder(order.IdRefOrder2).IdOrder;
					descr += ", #" + Common.toString(idRefOrder);
				}
				break;
		}
        // These values are copied into final locals so the anonymous button listener can capture
        // them.
        final int idCurrency = order.IdCurrency;
        final long idOrder = order.IdOrder;
        AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
        final boolean isDouble2 = isDouble;
        final long idRefOrder2 = idRefOrder;
        final String descr2 = descr;
        builder.setMessage(kernel.loadString(R.string.IDS_DELETE_ORDER_REQUEST_YESNO) + " " + descr)
               .setCancelable(true)
               .setPositiveButton(kernel.loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Sends two requests, each labelled with its own id, when the order has a
                        // partner; otherwise sends one request labelled with the full description.
                        // Either way the trace line shows the whole description.
                        if (isDouble2 && !Is_NL(idRefOrder2)) {
                        	kernel.deleteOrder(idCurrency, idOrder, toNumberEx(idOrder));
                        	kernel.deleteOrder(idCurrency, idRefOrder2, toNumberEx(idRefOrder2));
                        } else {
                        	kernel.deleteOrder(idCurrency, idOrder, descr2);
                        }	
                        kernel.trace(kernel.loadStringEx(R.string.IDS_DELETE_ORDER_REQUEST) + " " + descr2);
                   }
               })
               .setNegativeButton(kernel.loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Reads the sort key stored for the current login. The present value is kept when the key is
     * absent or there are no login preferences.
     */
    public void loadStates() {
    	SharedPreferences prefs = kernel.getLoginPreferences();
    	if(prefs != null) {
    		comparator.sortIndex = prefs.getInt("ord_sortIndex", comparator.sortIndex);
    	}
    }
    
    /**
     * Writes the sort key for the current login, and does nothing while login_changed is set.
     * commit writes the value before returning.
     */
    public void saveStates() {
    	if(kernel.login_changed) return;
    	SharedPreferences prefs = kernel.getLoginPreferences();
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("ord_sortIndex", comparator.sortIndex);
    		editor.commit();
    	}
    }
    
    /**
     * Restores the constructor default of 3 in memory only; it is persisted only when saveStates
     * runs.
     */
    public void resetSettings() {
    	comparator.sortIndex = lokSortIndex;
    }
    
    public long getSelectedItem() {
        return selectedItem;
    }
    
    /**
     * Works once per selection: returns the selected order's currency id and clears the selection.
     */
    public int getCurrID() {
    	Storage.TOrder order = kernel.storage.getOrder(selectedItem);
    	int retval = order.IdCurrency;
    	selectedItem = Set_NL(selectedItem);
    	return retval;
    }

    /**
     * One list row: a stored order plus the currency data needed to format it. The view fields
     * point at the row view last passed to updateDirectly and are replaced on each bind, so they
     * are valid only until the next getView for this item.
     */
    public class LVItem 
    {
        public TTMain kernel;
        
        public TextView curView; 
        public TextView typView;
        public TextView actView;
        
        public TextView txt2_1View;
        public TextView txt2_2View;

        public TextView txt3_1View;
        public TextView txt3_2View;

        public TextView txt4_1View;
        public TextView txt4_2View;

        public TextView txt5_1View;
        public TextView txt5_2View;
        
        public TextView txt6View;

        public LinearLayout layoutView;
        
        Storage.TOrder order;
        
        /**
         * Also serves as the comparator's currency key through toString.
         */
        String currencyName; // for operator toString()
        int decDigCount;
        /**
         * Digit counts handed to toPriceH and toPointsH when formatting prices and trailing
         * distances.
         */
        int smallDigCount;
        
        /**
         * Stops update from running before updateDirectly has bound the views.
         */
        boolean inited;
        
        /**
         * Builds a row from an order id. This form fixes smallDigCount at 4, while the TOrder form
         * below takes it from the currency; buildList uses only the TOrder form.
         */
        public LVItem(TTMain kernel, long orderID) {
            this.kernel = kernel;        	
            this.order = kernel.storage.getOrder(orderID);
            
            Storage.TCurrency currency = this.kernel.storage.getCurrency(this.order.IdCurrency);
            this.currencyName = currency.name;
            this.decDigCount = currency.decDigCount;
            this.smallDigCount = 4;
            
            this.inited = false;
        }
        
        public LVItem(TTMain kernel, Storage.TOrder order) {
        	this.kernel = kernel;        	
        	this.order = order;
            
            Storage.TCurrency currency = this.kernel.storage.getCurrency(this.order.IdCurrency);
            this.currencyName = currency.name;
            this.decDigCount = currency.decDigCount;
            this.smallDigCount = currency.smallDigCount;
            
            this.inited = false;
        }
        
        public String toString() {
        	return currencyName;
        }
        
        public long getId() {
        	return order.IdOrder;
        }
        
        public long getRefId1() {
        	return order.IdRefOrder1;
        }
        
        
        public long getRefId2() {
        	return order.IdRefOrder2;
        }
        
        /**
         * Fills rows 2 to 4 for a position. Row 2 gets the position number and absolute volume 1.
         * Row 3 gets the take-profit order id and price, but only when that order has a price. Row
         * 4 gets the stop-loss order id, with its price and trailing-stop distance when they are
         * set. Example: a stop-loss with both a price and a distance, in a left-to-right layout,
         * gives ", " + SL label + price + ", " + TSD label + active or inactive text.
         */
        private void positionFillMain(Storage.TPosition position) {
        	txt2_1View.setText(kernel.loadString(R.string.IDS_POS_NUMBER) + toNumberEx(order.BoundDealId) + ", " + 
        			kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(position.vol1))); txt2_1View.setVisibility(View.VISIBLE);
    		if(!Is_NL(position.idOrder_TakeProfit)) {
        		// This local order shadows the item's order field inside the block; the
        		// take-profit and stop-loss orders are looked up separately.
        		Storage.TOrder order = kernel.storage.getOrder(position.idOrder_TakeProfit);
        		if(!Is_NL(order.PriceABS)) {
        			SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
        			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            		txt3_1View.setText(ss); txt3_1View.setVisibility(View.VISIBLE);
                	txt3_2View.setText(Html.fromHtml((kernel.isRTL() ? "" : ", ") + kernel.loadString(R.string.IDS_TP) + 
            				toPriceH(order.PriceABS, decDigCount, smallDigCount))); txt3_2View.setVisibility(View.VISIBLE);
        		}
    		}
        	if(!Is_NL(position.idOrder_StopLoss)) {
        		Storage.TOrder order = kernel.storage.getOrder(position.idOrder_StopLoss);
        		String text = ""; 
    			SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
    			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        		// The leading separator is written only in left-to-right layouts; any later part
        		// is always joined with ", ".
        		if(!Is_NL(order.PriceABS)) text = (kernel.isRTL() ? "" : ", ") + kernel.loadString(R.string.IDS_SL) + 
        				toPriceH(order.PriceABS, decDigCount, smallDigCount);
        		if(!Is_NL(order.TSDistance)) {
        			if(text.length() == 0) text = text + (kernel.isRTL() ? "" : ", ");
        			else text = text + ", ";
                	text = text + kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale, kernel.loadString(order.TSActive ? R.string.IDS_TRAILING_STOP_ACTIVE : R.string.IDS_TRAILING_STOP_NOTACTIVE), toPointsH(order.TSDistance, smallDigCount));	
        		}
        		txt4_1View.setText(ss); txt4_1View.setVisibility(View.VISIBLE);
            	txt4_2View.setText(Html.fromHtml(text)); txt4_2View.setVisibility(View.VISIBLE);
        	}
        }

        /**
         * Fills row 2 with the underlined id and the buy/sell, stop/limit, lock and duration
         * words, and row 3 with price and absolute volume. Returns at once for id 0, which keeps
         * the placeholder main built in update off the screen.
         */
        private void pendingFillMain(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;
        	
            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String locknlok = kernel.loadString(order.Lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_); 
            String duration = "";
            
            // Duration 1 gives the daily word and 2 the GTC word; any other value leaves the text
            // after the last separator empty.
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt2_1View.setText(ss); txt2_1View.setVisibility(View.VISIBLE);
            txt2_2View.setText((kernel.isRTL() ? "" : ", " ) + buysell + " " + stoplim + ", " + locknlok + ", " + duration); txt2_2View.setVisibility(View.VISIBLE);
            
            txt3_1View.setText(Html.fromHtml(kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
            		", " + kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(order.Vol1ABS)))); txt3_1View.setVisibility(View.VISIBLE);
        }

        /**
         * Shows an order attached to the main one. A stop goes to row 5 with its price (when set)
         * and its trailing-stop distance; anything else goes to row 4 as a take-profit price.
         */
        private void pendingFillPosition(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;
        	
        	String text;
        	if(order.Stop) {
            	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
    			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

        		text = "";
        		if(!Is_NL(order.PriceABS)) text = (kernel.isRTL() ? "" : ", ") + kernel.loadString(R.string.IDS_SL) + 
        				toPriceH(order.PriceABS, decDigCount, smallDigCount);
        		if(!Is_NL(order.TSDistance)) {
        			if(text.length() == 0) text = text + (kernel.isRTL() ? "" : ", ");
        			else text = text + ", ";
                	text = text + kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale, kernel.loadString(order.TSActive ? R.string.IDS_TRAILING_STOP_ACTIVE : R.string.IDS_TRAILING_STOP_NOTACTIVE), toPointsH(order.TSDistance, smallDigCount));	
        		}
            	txt5_1View.setText(ss); txt5_1View.setVisibility(View.VISIBLE);
                txt5_2View.setText(Html.fromHtml(text)); txt5_2View.setVisibility(View.VISIBLE);
        	} else {
	        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
    			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            	txt4_1View.setText(ss); txt4_1View.setVisibility(View.VISIBLE);
        		text = (kernel.isRTL() ? "" : ", ") + kernel.loadString(R.string.IDS_TP) + toPriceH(order.PriceABS, decDigCount, smallDigCount);
                txt4_2View.setText(Html.fromHtml(text)); txt4_2View.setVisibility(View.VISIBLE);
        	}
        }
        
        /**
         * Puts the first order of an OCO pair on rows 2 and 3, in the same form as
         * pendingFillMain.
         */
        private void ocoFillOrder1(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;
        	
            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String locknlok = kernel.loadString(order.Lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_); 
            String duration = "";
            
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }        	
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt2_1View.setText(ss);	txt2_1View.setVisibility(View.VISIBLE);
            txt2_2View.setText((kernel.isRTL() ? "" : ", " ) + buysell + " " + stoplim + ", " + locknlok + ", " + duration);
            txt2_2View.setVisibility(View.VISIBLE);
            
            txt3_1View.setText(Html.fromHtml(kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
            		", " + kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(order.Vol1ABS))));
            txt3_1View.setVisibility(View.VISIBLE);
        }

        /**
         * Puts the second order of the OCO pair on rows 4 and 5.
         */
        private void ocoFillOrder2(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;

            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String locknlok = kernel.loadString(order.Lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_); 
            String duration = "";
            
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }        	
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt4_1View.setText(ss);	txt4_1View.setVisibility(View.VISIBLE);
            txt4_2View.setText((kernel.isRTL() ? "" : ", " ) + buysell + " " + stoplim + ", " + locknlok + ", " + duration);
            txt4_2View.setVisibility(View.VISIBLE);
            
            txt5_1View.setText(Html.fromHtml(kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
            		", " + kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(order.Vol1ABS))));
            txt5_1View.setVisibility(View.VISIBLE);
        }

        /**
         * Puts an activation order on row 2: price first, then buy/sell, stop/limit and duration,
         * with no lock word.
         */
        private void activationFillActivation(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;
        	        	
            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String duration = "";
            
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt2_1View.setText(ss);	txt2_1View.setVisibility(View.VISIBLE);
        	txt2_2View.setText(Html.fromHtml((kernel.isRTL() ? "" : ", " ) + kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
        			", " + buysell + " " + stoplim + ", " + duration)); 
        	txt2_2View.setVisibility(View.VISIBLE);
        }

        /**
         * Fills rows 3 and 4 for the first order triggered by an activation. ", " and the OCO
         * label are appended when that order has its own reference 2 set.
         */
        private void activationFillOrder1(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;
        	
            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String locknlok = kernel.loadString(order.Lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_); 
            String duration = "";
            String text = "";
            
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }
            if(!Is_NL(order.IdRefOrder2)) text += ", " + kernel.loadString(R.string.IDS_OCO);
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt3_1View.setText(ss);	txt3_1View.setVisibility(View.VISIBLE);
            txt3_2View.setText((kernel.isRTL() ? "" : ", " ) + buysell + " " + stoplim + ", " + locknlok + ", " + duration + text);
            txt3_2View.setVisibility(View.VISIBLE);
            
            txt4_1View.setText(Html.fromHtml(kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
            		", " + kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(order.Vol1ABS))));
            txt4_1View.setVisibility(View.VISIBLE);
        }

        /**
         * Fills rows 5 and 6 for the second triggered order, in the same layout.
         */
        private void activationFillOrder2(Storage.TOrder order) {
        	if(order.IdOrder == 0) return;

            String buysell = kernel.loadString(order.Buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            String stoplim = kernel.loadString(order.Stop ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            String locknlok = kernel.loadString(order.Lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_); 
            String duration = "";
            String text = "";
            
            switch(order.Duration) {
        		case 1: 
        			duration = kernel.loadString(R.string.IDS_DAILY_);
        			break;
        		case 2: 
        			duration = kernel.loadString(R.string.IDS_GTC);
        			break;
            }
            if(!Is_NL(order.IdRefOrder2)) text += ", " + kernel.loadString(R.string.IDS_OCO);
        	SpannableString ss = new SpannableString(toNumberEx(order.IdOrder));
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            txt5_1View.setText(ss);	txt5_1View.setVisibility(View.VISIBLE);
            txt5_2View.setText((kernel.isRTL() ? "" : ", " ) + buysell + " " + stoplim + ", " + locknlok + ", " + duration + text);
            txt5_2View.setVisibility(View.VISIBLE);
            
            txt6View.setText(Html.fromHtml(kernel.loadString(R.string.IDS_PRICE) + toPriceH(order.PriceABS, decDigCount, smallDigCount) +
            		", " + kernel.loadString(R.string.IDS_VOL) + toStringEx(Math.abs(order.Vol1ABS))));
            txt6View.setVisibility(View.VISIBLE);
        }
        
        /**
         * Only inflates the row; updateDirectly finds and fills the views later. Passing false
         * leaves attaching the row to the ListView.
         */
        public View init(ViewGroup parent) {
            LayoutInflater inflater = kernel.getLayoutInflater();
            View retval = inflater.inflate(R.layout.ord_row, parent, false);
            
            inited = true;
            return retval;
        }

        /**
         * Hides rows 2 to 6 first, because a recycled view may still show rows from another order;
         * the fill helpers then show only what this order needs. Row 1 always gets the currency, a
         * type label and the activation time.
         */
        protected void update() {
        	if(!inited) return;
        	
        	txt2_1View.setVisibility(View.GONE);
        	txt2_2View.setVisibility(View.GONE);
        	txt3_1View.setVisibility(View.GONE);
        	txt3_2View.setVisibility(View.GONE);
        	txt4_1View.setVisibility(View.GONE);
        	txt4_2View.setVisibility(View.GONE);
        	txt5_1View.setVisibility(View.GONE);
        	txt5_2View.setVisibility(View.GONE);
        	txt6View.setVisibility(View.GONE);
        	
        	// Position orders, and active type-2 secondaries, are shown as their position.
        	if(order.Type == 16) {
             	curView.setText(currencyName);
              	typView.setText(kernel.loadString(R.string.IDS_POSITION_L));
              	actView.setText(kernel.loadString(R.string.IDS_ACT) + toStringShort(order.tmAct, true, false));
              		
              	Storage.TPosition position = kernel.storage.getPosition(order.BoundDealId);
          		
          		positionFillMain(position);
          		
        	} else if (order.Type == 2 && order.SubType == 2 && order.Active) {
        		
        		curView.setText(currencyName);
              	typView.setText(kernel.loadString(R.string.IDS_POSITION_L));
              	actView.setText(kernel.loadString(R.string.IDS_ACT) + toStringShort(order.tmAct, true, false));
              		
              	Storage.TPosition position = kernel.storage.getPosition(order.BoundDealId);
          		
          		positionFillMain(position);
        	} else {
        		// Works on a new TOrder built from the stored order. A secondary whose main order
        		// exists is replaced by that main; an orphaned secondary gets a placeholder main
        		// with id 0, so only the secondary's own data is shown.
        		Storage.TOrder order2 = kernel.storage.new TOrder(order);
        		if (order2.SubType == 2) {
        			Storage.TOrder order3 = kernel.storage.getOrder(order2.IdRefOrder1);
        			if (order3.valid())
        				order2 = kernel.storage.new TOrder(order3);
        			else {
        				order2.IdRefOrder1 = order.IdOrder;
        				order2.IdOrder = 0;
        				order2.SubType = 1;
        				order2.PriceABS = 0;
        			}
        		}
        		// Swaps the references so that, when only one is set, it is always reference 1 and
        		// so lands in order3. Example: references (unset, 57) become (57, unset).
        		if (Is_NL(order2.IdRefOrder1) && !Is_NL(order2.IdRefOrder2)) {
    				long tmp = order2.IdRefOrder1;
    				order2.IdRefOrder1 = order2.IdRefOrder2;
    				order2.IdRefOrder2 = tmp;
    			}
        		Storage.TOrder order3 = kernel.storage.getOrder(order2.IdRefOrder1);
            	Storage.TOrder order4 = kernel.storage.getOrder(order2.IdRefOrder2);
            	curView.setText(currencyName);
            	typView.setText(kernel.toOrderType(order2.Type, order2.SubType, order2.Stop));
            	actView.setText(kernel.loadString(R.string.IDS_ACT) + toStringShort(order2.tmAct, true, false));
            	// Lays out by type: a pending main on rows 2-3 with its attachments on rows 4-5;
            	// an OCO pair on rows 2-3 and 4-5; an activation on row 2 with its triggered
            	// orders on rows 3-4 and 5-6.
            	switch (order2.Type)
            	{
            		case 2:  // pending
            			if(order2.SubType == 1) {
                    		pendingFillMain(order2);
                            if(!Is_NL(order2.IdRefOrder1)) pendingFillPosition(order3);
                            if(!Is_NL(order2.IdRefOrder2)) pendingFillPosition(order4);
            			}
                        else {
                    		pendingFillMain(order3);
                    		pendingFillPosition(order2);
                            if(!Is_NL(order2.IdRefOrder2)) pendingFillPosition(order4);
            			}
            			break;
            		case 4:  // OCO
            			ocoFillOrder1(order2);
                        ocoFillOrder2(order3);
            			break;
            		case 8:  // activation
            			if (order2.SubType == 1) {
                    		activationFillActivation(order2);
                            if(!Is_NL(order2.IdRefOrder1)) activationFillOrder1(order3);
                            if(!Is_NL(order2.IdRefOrder2)) 
                            	if(!Is_NL(order2.IdRefOrder2))
                            		activationFillOrder2(order4);
                            	else
                            		activationFillOrder1(order4);
            			} else {
            				activationFillOrder1(order2);
                            if(!Is_NL(order.IdRefOrder2)) activationFillOrder2(order4);
            			}
            			break;
            	}
        	}
        }

        /**
         * Binds the row view's text fields to this item, then fills them. getView calls this for
         * every row it returns, recycled views included.
         */
        public void updateDirectly(View retval) {
        	curView = (TextView)retval.findViewById(R.id.text1_1); 
        	typView = (TextView)retval.findViewById(R.id.text1_2); 
        	actView = (TextView)retval.findViewById(R.id.text1_3);
        	
        	txt2_1View = (TextView)retval.findViewById(R.id.text2_1);
        	txt2_2View = (TextView)retval.findViewById(R.id.text2_2);
        	
        	txt3_1View = (TextView)retval.findViewById(R.id.text3_1);
        	txt3_2View = (TextView)retval.findViewById(R.id.text3_2);
        	
        	txt4_1View = (TextView)retval.findViewById(R.id.text4_1);
        	txt4_2View = (TextView)retval.findViewById(R.id.text4_2);
        	
        	txt5_1View = (TextView)retval.findViewById(R.id.text5_1);
        	txt5_2View = (TextView)retval.findViewById(R.id.text5_2);
        	
        	txt6View = (TextView)retval.findViewById(R.id.text6);
        	
        	inited = true;
        	
        	update();
        }
    }
    
    ArrayAdapter<LVItem> adapter;

    /**
     * Short form for events that carry no ids or messages.
     */
    public void onReceiveData(Common.ClOperType clOperType, int dataPacketProgress) {
    	onReceiveData(clOperType, dataPacketProgress, 0L, 0L, "", "");
    }
    /**
     * Reacts to connection and order events. Authorisation and order changes rebuild the list.
     * Disconnects clear the selection and the rows, and a total disconnect also saves the sort
     * key. Calling setAdapter after clear makes the list redraw from the emptied adapter. Set,
     * change and delete events clear the selection before rebuilding; trailing-stop changes keep
     * it.
     */
    public void onReceiveData(Common.ClOperType clOperType, int dataPacketProgress, long id1, long id2, String err_msg, String postfix) {
        switch (clOperType)
        {
        case eAuthorized:
            // After a login switch, the new login's sort key is loaded before the rebuild.
            if(kernel.login_changed) loadStates();
            buildList();
            break;
        case eDisconnected:
        	selectedItem = Set_NL(selectedItem);
            changes.clear();
            adapter.clear();
            listView.setAdapter(adapter);
            break;
        case eTotalDisconnected:
        	selectedItem = Set_NL(selectedItem);
            changes.clear();
            adapter.clear();
            listView.setAdapter(adapter);
            saveStates();
            break;
        case eOrders:
            buildList();
            break;
        case eDeleteOrder:
            selectedItem = Set_NL(selectedItem);
            buildList();
        	break;
        case eSetOrder:
        case eChangeOrder:
            selectedItem = Set_NL(selectedItem);
        	buildList();
        	break;
        case eChangeTSOrder:
        	buildList();
        	break;
        default:
        	break;
        }
    }

	public void buildList() {
		// The selection holds an order id, so it survives a rebuild; it is dropped only when that
		// order no longer exists.
		if (!Is_NL(selectedItem) && !kernel.storage.getOrder(selectedItem).valid())
			selectedItem = Set_NL(selectedItem);
		
		adapter.clear();
		// Collects every id already shown, either as a row or as a reference of a row; only the
		// keys matter.
		TreeMap<Long, Long> used = new TreeMap<Long, Long>();
		// Holds the orders map's monitor while iterating; this only keeps out other code that
		// synchronizes on the same map.
		synchronized (kernel.storage.orders) {
			for (Storage.TOrder order : kernel.storage.orders.values()) {
				// secondary orders are shown together with their main order
				if (order.SubType == 2 && kernel.storage.getOrder(order.IdRefOrder1).valid())	continue;
				// Skips an order already listed as a reference of an earlier row. Which member of
				// a linked pair gets the row therefore depends on map order: if an OCO partner
				// comes first, it takes the row and its reference hides the other order.
				if (used.containsKey(order.IdOrder)) continue;
				adapter.add(new LVItem(kernel, order));
				used.put(order.IdOrder, order.IdOrder);
				if (!Is_NL(order.IdRefOrder1))
					used.put(order.IdRefOrder1, order.IdRefOrder1);
				if (!Is_NL(order.IdRefOrder2))
					used.put(order.IdRefOrder2, order.IdRefOrder2);
			}
		}
		// Sorts once after all rows are added; setAdapter then redraws the list in the new order.
		adapter.sort(comparator);
		
		listView.setAdapter(adapter);
	}

}
