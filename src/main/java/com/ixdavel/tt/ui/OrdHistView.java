/*
 * Lists the order history records held in kernel storage, lets the user sort and filter them, and
 * tracks one history request at a time. The filter dialog, opened by loadHistory or onFilter,
 * stores its values in the filter fields and calls requestOrderHistory, which asks the kernel for
 * data. The kernel reports back through onReceiveData: each successful eOrderHistory chunk
 * rebuilds the whole list from storage.ordhistories and sorts it with EmpComparator. The
 * processing and first_load flags decide which menu entries and actions are available. The sort
 * index is kept per login in SharedPreferences, and the filter fields are read from the same
 * store.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

/**
 * Owns the ListView, its adapter and the shared selection, sort and filter state. The TTMain
 * activity calls in here for menus, connection events and incoming data.
 */
public class OrdHistView {

    public View getMainView(){ return listView; }

    /**
     * Opens the activity's context menu for the list, which ends in onCreateContextMenu below.
     */
    public void openContextMenu() {
        kernel.openContextMenu(listView);
    }

    TTMain kernel;

    // --- Ui objects -------------------------------------------------------------------------------------------------
    ListView listView;
    /**
     * Title line that reports the loading state: plain, loading, finished or error text.
     */
    TextView titleView;
    /**
     * Holds one LVItem per storage record. It is refilled from scratch by buildList and emptied on
     * request and disconnect.
     */
    ArrayAdapter<LVItem> adapter;
    // ----------------------------------------------------------------------------------------------------------------

    // --- Comparator objects ---------------------------------------------------------------------------------------------
    EmpComparator comparator;
    /**
     * Orders LVItems by the column chosen in sortIndex. The magnitude is a 1-based column number
     * and a non-positive sign reverses the order.
     */
    public class EmpComparator implements Comparator<LVItem> {
        /**
         * The default of 1 selects ordSortIndex (order id, ascending). This value is also
         * persisted under "ordhist_sortIndex".
         */
        int sortIndex = 1;
        public void setSortIndex(int s){ sortIndex = s; }
        @Override
        public int compare(LVItem lhs, LVItem rhs) {
            int res = 0;
            // abs(sortIndex)-1 maps to the column constants. For example, -2 gives 1, which is
            // datSortIndex, and the sign flip below then makes it descending. A value of 0 gives
            // -1, which matches no case, so every pair compares as 0.
            switch (java.lang.Math.abs(sortIndex)-1) {
                case ordSortIndex:
                    res = Common.valcmp(lhs.getOrderId(),rhs.getOrderId());
                    break;
                case datSortIndex:
                    res = Common.valcmp(lhs.getDate(),rhs.getDate());
                    break;
                case recSortIndex:
                    res = lhs.getRecType().compareTo(rhs.getRecType());
                    break;
                case typSortIndex:
                    res = lhs.getOrderType().compareTo(rhs.getOrderType());
                    break;
                case volSortIndex:
                    res = Common.valcmp(lhs.getVolume(),rhs.getVolume());
                    break;
                case insSortIndex:
                    res = lhs.getInstrument().compareTo(rhs.getInstrument());
                    break;
            }
            // Reverses the result for negative indices. Only the sign matters here, since every
            // branch returns a comparison value.
            if (sortIndex <= 0) res = -res;
            return  res;
        }
    }
    // ----------------------------------------------------------------------------------------------------------------

    // --- Listview sortIndex constant ------------------------------------------------------------------------------------
    public static final int ordSortIndex = 0;
    /**
     * These constants equal the row positions in showSortMenu's choice list, so "which" from that
     * dialog maps straight to them.
     */
    public static final int datSortIndex = 1;
    public static final int recSortIndex = 2;
    public static final int typSortIndex = 3;
    public static final int volSortIndex = 4;
    public static final int insSortIndex = 5;
    // ----------------------------------------------------------------------------------------------------------------

    // --- Selected position fields ------------------------------------------------------------------------------------------
    long selectedItem;
    // ----------------------------------------------------------------------------------------------------------------

    // --- Dialog objects -------------------------------------------------------------------------------------------------
    OrdHistoryFilterDlg filter_dlg;
    // ----------------------------------------------------------------------------------------------------------------

    // --- Various fields -------------------------------------------------------------------------------------------------
    boolean first_load;
    /**
     * True from the moment a history request is sent until a final or failed chunk arrives,
     * loading is stopped, or a disconnect occurs. While true, Filter and Refresh are blocked.
     */
    boolean processing;

    // orders history filter fields
    boolean isLastChecked;
    /**
     * Filter bounds passed unchanged to kernel.requestOrderHistory. loadFilter sets them to
     * defaults first and then overrides them from preferences.
     */
    CTTime dateCreatedFrom;
    CTTime dateCreatedTo;
    CTTime dateActivatedFrom;
    CTTime dateActivatedTo;
    CTTime dateClosedFrom;
    CTTime dateClosedTo;
    /**
     * Number of records to ask for. It is sent only when isLastChecked is true, and 0 is sent
     * otherwise.
     */
    int last;
    /**
     * Type and state selections, stored as bytes. Both default to -1, which has every bit set.
     */
    byte types;
    byte states;
    // ----------------------------------------------------------------------------------------------------------------

    // Listview item class
    public class LVItem {

        /**
         * Caches the instrument name and the two digit counts once per item, so that sorting by
         * instrument and rebinding a row need no further storage lookups.
         */
        public LVItem(TTMain k, Storage.TOrdHistory oh) {
            kernel = k;
            ordHistory = oh;
            instrument = k.storage.getCurrencyName(ordHistory.idCurrency);
            decDigCount = kernel.storage.getCurrencyDecDigCount(ordHistory.idCurrency);
            smallDigCount = kernel.storage.getCurrencySmallDigCount(ordHistory.idCurrency);
            inited = false;
        }

        /**
         * The adapter's default text for the item is the storage index, not the order id.
         */
        public String toString(){ return Common.toString(ordHistory.index); };

        public long getOrderId(){ return ordHistory.idOrder; }
        public long getIndex(){ return ordHistory.index; }
        /**
         * Sorting by date uses the integer form of the set time, which is
         * ordHistory.timeSet.get().
         */
        public int  getDate(){ return ordHistory.timeSet.get();  }
        public String getRecType(){ return kernel.toOrderState(ordHistory.state); }
        public String getOrderType(){ return kernel.toOrderType(ordHistory.type, ordHistory.subType, ordHistory.stop);  }
        public double getVolume(){ return ordHistory.vol1ABS; }
        public String getInstrument(){ return instrument; }

        /**
         * Only inflates the row layout. All binding is done in updateDirectly, which getView calls
         * for new and recycled rows alike.
         */
        public View init(ViewGroup parent) {
            View res = kernel.getLayoutInflater().inflate(R.layout.ordhistory_row, parent,false);
            inited = true;
            return res;
        }

        /**
         * Looks up the row's views and refills every field on each call. A recycled row can still
         * hold text and visibility from another item, so every optional row below must set VISIBLE
         * or GONE explicitly.
         */
        public void updateDirectly(View v) {
            closedView = (TextView) v.findViewById(R.id.closed);
            orderView = (TextView) v.findViewById(R.id.order);
            stateView = (TextView) v.findViewById(R.id.state);
            instrumentView = (TextView) v.findViewById(R.id.instrument);
            dirView = (TextView) v.findViewById(R.id.dir);
            ts_orderView = (TextView) v.findViewById(R.id.ts_order);
            typeView =  (TextView) v.findViewById(R.id.type);
            placedView =  (TextView) v.findViewById(R.id.placed);
            referenceView =  (TextView) v.findViewById (R.id.reference);
            posView =  (TextView) v.findViewById (R.id.pos);
            inited = true;

            closedView.setText(Common.toString(ordHistory.timeClose,true,false));
            // Shows the order id underlined through a SpannableString, so it reads like a link.
            SpannableString s = new SpannableString(Common.toNumberEx(ordHistory.idOrder));
            s.setSpan(new UnderlineSpan(),0,s.length(),0);
            orderView.setText(s);
            stateView.setText(kernel.toOrderState(ordHistory.state));
            instrumentView.setText(instrument);

            // building information about order
            String oinf = kernel.loadString(ordHistory.buy ? R.string.IDS_BUY_VERB : R.string.IDS_SELL_VERB) + " "+ Common.toStringEx(ordHistory.vol1ABS);
            // Builds the direction text as the buy/sell verb plus volume. The "at" word and the
            // price are added only when priceABS is set, and they are formatted with the
            // instrument's digit counts.
            if (!Common.Is_NL(ordHistory.priceABS)) {
                oinf += kernel.loadString(R.string.IDS_DIR_AT);
                dirView.setText(Common.toPrice(oinf, ordHistory.priceABS, decDigCount, smallDigCount));
            } else {
                dirView.setText(oinf);
            }
            // The trailing-stop line appears only when a distance is set. Its format string
            // differs for active and inactive stops, and both are rendered as HTML.
            if (!Common.Is_NL(ordHistory.trlStopDist)) {
                if (ordHistory.isTrlStopActive) {
                    ts_orderView.setText(Html.fromHtml(kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale,kernel.loadString(R.string.IDS_TRAILING_STOP_ACTIVE),Common.toPointsH(ordHistory.trlStopDist, smallDigCount))));
                } else {
                    ts_orderView.setText(Html.fromHtml(kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale,kernel.loadString(R.string.IDS_TRAILING_STOP_NOTACTIVE),Common.toPointsH(ordHistory.trlStopDist, smallDigCount))));
                }
                ts_orderView.setVisibility(View.VISIBLE);
            } else {
                ts_orderView.setVisibility(View.GONE);
            }
            // The type line joins the order type, "stop" or "limit", and the duration word when
            // duration is 1 or 2. Other durations add nothing.
            oinf = kernel.toOrderType(ordHistory.type, ordHistory.subType, ordHistory.stop)+", "+
                    kernel.loadString(ordHistory.stop?R.string.IDS_STOP:R.string.IDS_LIMIT);
            // order duration: 1 - daily, 2 - good till cancelled
            switch (ordHistory.duration) {
                case 1:
                    oinf += ", " + kernel.loadString(R.string.IDS_DAILY);
                    break;
                case 2:
                    oinf += ", " + kernel.loadString(R.string.IDS_GTC);
                    break;
                default:
                    break;}
            typeView.setText(oinf);
            typeView.setVisibility(View.VISIBLE);

            // Placed time is shown alone, or followed by the activation time when that is set.
            // With no placed time the row is hidden.
            if (!Common.Is_NL(ordHistory.timeSet)) {
                if (!Common.Is_NL(ordHistory.timeAct)) {
                    oinf = kernel.loadString(R.string.IDS_PL) + Common.toString(ordHistory.timeSet,true,false) + ", " +
                            kernel.loadString(R.string.IDS_ACT) + Common.toString(ordHistory.timeAct,true, false);
                } else {
                    oinf = kernel.loadString(R.string.IDS_PL) + Common.toString(ordHistory.timeSet,true,false);
                }
                placedView.setText(oinf);
                placedView.setVisibility(View.VISIBLE);
            } else {
                placedView.setVisibility(View.GONE);
            }

            // Reference and OCO text come from the linked order ids. The detail line joins them
            // with ", ", for example "ref A, OCO B", and is hidden when both are empty.
            String oref = kernel.toReference(ordHistory.type, ordHistory.subType, ordHistory.linkedOrderId1, ordHistory.linkedOrderId2);
            String ooco = kernel.toOCO(ordHistory.type, ordHistory.subType, ordHistory.linkedOrderId1, ordHistory.linkedOrderId2);
            String odet = "";
            if (oref.length() > 0) {
                odet = kernel.loadString(R.string.IDS_REF_);
                odet += oref;
            }
            if (ooco.length() > 0) {
                if (odet.length() > 0) {
                    odet += ", ";
                }
                odet += kernel.loadString(R.string.IDS_OCO_);
                odet += ooco;
            }

            if (odet.length() > 0) {
                referenceView.setText(odet);
                referenceView.setVisibility(View.VISIBLE);
            } else {
                referenceView.setVisibility(View.GONE);
            }

            // The position number is shown only when the order is bound to a deal.
            if (!Common.Is_NL(ordHistory.boundDealId)) {
                oinf = kernel.loadString(R.string.IDS_POS_NUMBER) + Common.toNumberEx(ordHistory.boundDealId);
                posView.setText(oinf);
                posView.setVisibility(View.VISIBLE);
            } else {
                posView.setVisibility(View.GONE);
            }
        }

        TTMain kernel;
        /**
         * The storage record this row displays. Every getter reads it live, except instrument and
         * the digit counts, which are cached in the constructor.
         */
        Storage.TOrdHistory ordHistory;
        String instrument;
        int decDigCount;
        int smallDigCount;
        boolean inited;

        // Ui objects for listview item
        TextView closedView;
        TextView orderView;
        TextView stateView;
        TextView instrumentView;
        TextView dirView;
        TextView ts_orderView;
        TextView typeView;
        TextView placedView;
        TextView referenceView;
        TextView posView;
        LinearLayout layoutView;
        // ------------------------------------------------------------------------------------------------------------
    }

    // Class constructor -------------------------------------------------------------------------------------------------------------------------------------------------------------
    public OrdHistView(final TTMain k) {
        // Wires the layout's list and title, builds the adapter and listeners, registers the
        // context menu, and loads saved states.
        kernel  = k;

        // read designer objects
        listView = (ListView)kernel.findViewById(R.id.ordhist_list);
        titleView  = (TextView)kernel.findViewById(R.id.ordhist_title);

        // init fields
        comparator = new EmpComparator();
        // Starts with no selected record, so the first context menu is the list menu.
        selectedItem = Common.Set_NL(selectedItem);
        first_load = true;
        processing = false;

        // create Adapter as listener
        adapter = new ArrayAdapter<LVItem>(listView.getContext(),0) {
            // The resource id of 0 is never used, because getView is overridden to inflate and
            // bind rows itself.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LVItem item = getItem(position);
                // Inflates only when there is no view to recycle. Binding still runs for every
                // position.
                if (convertView == null) {
                    convertView = item.init(parent);
                }
                item.updateDirectly(convertView);
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the storage index of the tapped record, not the list position.
                // onCreateContextMenu and getCurrID use it to look up kernel.storage.
                selectedItem = adapter.getItem(position).getIndex();
                openItemMenu((int)selectedItem);
             }
        });

        // Returning false lets the long press continue to the registered context menu. The
        // selection is set first, so that menu is the item variant.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = adapter.getItem(position).getIndex();
               // open item menu from OnCreateContextMenu
                return false;
            }
        });

        // register listviews ContextMenu
        k.registerForContextMenu(getMainView());

        // Reads the sort index and filter for the current login before any data is shown.
        loadStates();
    }

    /**
     * Sets the selection and opens the context menu. The value is the storage index that the click
     * handler stored.
     */
    public void openItemMenu(int p){
        selectedItem = p;
        kernel.openContextMenu(listView);
    }
 //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

 // OnCreateContextMenu -----------------------------------------------------------------------------------------------------------------------------------------------------
    public void onCreateContextMenu(IconContextMenu mnu, View v) {
        // No menu entries are added while disconnected, and entries are added only for this list's
        // view.
        if (!kernel.isConnected()) return;
        if (v == listView) {
            Resources res = kernel.getResources();
            // Connected menu
            if (!processing) mnu.addItem(res, R.string.IDS_FILTER, R.drawable.icon_34_m, 30);
            // The numbers passed to addItem are the menu item ids that the activity dispatches on.
            mnu.addItem(res, R.string.IDS_REFRESH, R.drawable.icon_200_m, 40);
            // A selected record gives the item menu, with instrument actions and properties for
            // that record's currency. With no selection the list menu is shown, and it includes
            // Sort.
            if (!Common.Is_NL(selectedItem)) {
               // open item popup menu
                if (kernel.storage.getCurrencyCount() > 0) {
                    mnu.addSeparator();
                    mnu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
                    mnu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
                    mnu.addItem(res, R.string.IDS_CHART, R.drawable.icon_26_m, 37);
                    mnu.addSeparator();
                    mnu.addItem(res, String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT), kernel.storage.getCurrencyName(kernel.storage.getOrdHistory(selectedItem).idCurrency)), R.drawable.icon_328_m, 49);
                }
            } else {
                // open list popup menu
                if (kernel.storage.getCurrencyCount() > 0) {
                    mnu.addSeparator();
                    mnu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
                    mnu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
                }
                mnu.addSeparator();
                mnu.addItem(res, R.string.IDS_SORT, R.drawable.icon_306_m, 38);
            }

            // Stop Loading is offered only during a request. Filter is hidden in that state.
            if (processing) {
                mnu.addSeparator();
                mnu.addItem(res, R.string.IDS_STOP_LOADING, -1, 33);
            }
        }
    }
    /**
     * Clears the selection when the menu is dismissed, so the next menu opens as the list menu.
     */
    public void cancelContextMenu() { selectedItem =  Common.Set_NL(selectedItem); }
   //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

   // showSortMenu ------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void showSortMenu() {
        AlertDialog.Builder sm_dlg = new AlertDialog.Builder(kernel);
        // The order of these labels must match the column constants, because the chosen position
        // is turned into sortIndex below.
        CharSequence[] t = new CharSequence[] {
                kernel.loadString(R.string.IDS_ORDER_ID),
                kernel.loadString(R.string.IDS_DATETIME),
                kernel.loadString(R.string.IDS_RECORDTYPE),
                kernel.loadString(R.string.IDS_ORDER_TYPE),
                kernel.loadString(R.string.IDS_VOLUME),
                kernel.loadString(R.string.IDS_CURRENCY)};
        sm_dlg.setTitle(R.string.IDS_SORT);
        // Pre-checks the current column, which is abs(sortIndex)-1.
        sm_dlg.setSingleChoiceItems(t, java.lang.Math.abs(comparator.sortIndex)-1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choosing the current column again flips its direction. For example, with
                // sortIndex 5 (volume), picking volume gives -5, while picking date (which 1)
                // gives 2, ascending.
                if (which == java.lang.Math.abs(comparator.sortIndex)-1) {
                    comparator.setSortIndex(-comparator.sortIndex);
                } else {
                    comparator.setSortIndex(which+1);
                }
                // Rebuilds and re-sorts the list from storage at once, with no new request to the
                // server.
                buildList();
            }
        });
        sm_dlg.create().show();
    }
  //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

  // Load-save states method -------------------------------------------------------------------------------------------------------------------------------------------------
    public void loadStates() {
        // load ui
        if (first_load) titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY));

        // Login preferences may be null, and in that case the in-memory sort index is kept.
        SharedPreferences pref = kernel.getLoginPreferences();
        if (pref != null) comparator.sortIndex = pref.getInt("ordhist_sortIndex", comparator.sortIndex);

        // Also resets the filter fields to defaults and then overlays the saved ones.
        loadFilter();
    }

    public void saveStates() {
        // No writing takes place while kernel.login_changed is set. It also stops when the login
        // preferences are null.
        if (kernel.login_changed) return;
        SharedPreferences pref = kernel.getLoginPreferences();
        if (pref == null) return;

        SharedPreferences.Editor ed = pref.edit();

        // Only the sort index is written here.
        ed.putInt("ordhist_sortIndex", comparator.sortIndex);
        ed.commit();
    }
    //--------------------------------------------------------------------------------------------------------------------

    // help routines --------------------------------------------------------------------------
    public void resetSettings(){
        // Back to ascending order by order id.
        comparator.sortIndex = 1;
    }

    public long getSelectedItem(){ return selectedItem;}
    /**
     * Reads the selected record's currency and then clears the selection. A record must be
     * selected before this call, and a second call looks up the cleared value.
     */
    public int getCurrID(){
        int t = kernel.storage.getOrdHistory(selectedItem).idCurrency;
        selectedItem = Common.Set_NL(selectedItem);
        return t;
    }

    public long getItemID(int position){
        // Returns the storage index at a list position, or 0L when the position is out of range.
        if ((position>=0) && (position<adapter.getCount())) {
            return adapter.getItem(position).getIndex();
        } else {
            return 0L;
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // ordhist filter method
    boolean loadFilter() {

        // Defaults: the record count is off with a limit of 10, and types and states are -1.
        isLastChecked = false;
        last = 10;
        types = -1;
        states =  -1;

        // create default filter data
        CTTime now_dt = new CTTime();
        // The closed-date range is built from the current time shifted by kernel.time_offset. The
        // true/false arguments give the "from" and "to" bounds.
        now_dt.GetCurTTime(kernel.time_offset);
        // Created and activated bounds default to CTTime(-1).
        dateCreatedFrom = new CTTime(-1);
        dateCreatedTo = new CTTime(-1);
        dateActivatedFrom =new CTTime(-1);
        dateActivatedTo  = new CTTime(-1);
        dateClosedFrom = new CTTime(now_dt,true);
        dateClosedTo  = new CTTime(now_dt,false);

        SharedPreferences pref = kernel.getLoginPreferences();
        // Without login preferences the defaults stay in place, and true is still returned.
        if (pref == null) return true;
        // replace saved data
        isLastChecked = pref.getBoolean("OH_Settings_isLastChecked", isLastChecked);
        // Each saved value replaces its default, and the current value serves as the fallback when
        // a key is absent.
        dateCreatedFrom.put(pref.getInt("OH_Settings_dateCreatedFrom", dateCreatedFrom.get()));
        dateCreatedTo.put(pref.getInt("OH_Settings_dateCreatedTo", dateCreatedTo.get()));
        dateActivatedFrom.put(pref.getInt("OH_Settings_dateActivatedFrom", dateActivatedFrom.get()));
        dateActivatedTo.put(pref.getInt("OH_Settings_dateActivatedTo", dateActivatedTo.get()));
        dateClosedFrom.put(pref.getInt("OH_Settings_dateClosedFrom", dateClosedFrom.get()));
        dateClosedTo.put(pref.getInt("OH_Settings_dateClosedTo", dateClosedTo.get()));
        last = pref.getInt("OH_Settings_last", last);
        // Types and states are stored as int and cut back to byte.
        types = (byte) pref.getInt("OH_Settings_types", types);
        states = (byte) pref.getInt("OH_Settings_states", states);
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------

     public void buildList(){
         // fill list
         adapter.clear();
         // Copies records while holding the storage map's lock, so the iteration does not
         // interleave with other code that locks the same map.
         synchronized (kernel.storage.ordhistories) {
             for (Storage.TOrdHistory item : kernel.storage.ordhistories.values()) {
                 adapter.add(new LVItem(kernel, item));
             }
         }
         // Sorts after all records are added, so each rebuild shows the current comparator order.
         adapter.sort(comparator);
         // Reattaches the adapter to the ListView after the refill.
         listView.setAdapter(adapter);
     }

     /**
      * Closes an open filter dialog. This is called on disconnect so the dialog cannot commit into
      * a dead session.
      */
     void closeFilterDlg (){
        if (filter_dlg != null){
            filter_dlg.closeFilterDlg();
        }
    }

        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Menu action methods
    public void loadHistory(){

        // Runs only while connected and only before the first committed filter. Later loads go
        // through onFilter or onRefresh.
        if (!kernel.isConnected()) return;
       if (!first_load)  return;
        titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY));

        filter_dlg = new OrdHistoryFilterDlg();
        // On commit, the dialog values are copied into the existing CTTime fields through put,
        // first_load is cleared, and the request is sent.
        filter_dlg.setOnCommittedListener(new OrdHistoryFilterDlg.OnCommittedListener(){
            @Override
            public void onCommitted(boolean is_last, CTTime d_cr_from, CTTime d_cr_to, CTTime d_ac_from, CTTime d_ac_to, CTTime d_cl_from, CTTime d_cl_to, int i_dur, byte i_typ, byte i_sta) {
                // From here on, eAuthorized re-requests directly instead of showing the dialog
                // again.
                first_load = false;
                isLastChecked = is_last;
                dateCreatedFrom.put(d_cr_from.get());
                dateCreatedTo.put(d_cr_to.get());
                dateActivatedFrom.put(d_ac_from.get());
                dateActivatedTo.put(d_ac_to.get());
                dateClosedFrom.put(d_cl_from.get());
                dateClosedTo.put(d_cl_to.get());
                last = i_dur;
                types = i_typ;
                states = i_sta;
                // get orderhistory
                requestOrderHistory();
            }
        });
        filter_dlg.show(kernel.getSupportFragmentManager(),"OrdHistoryFilterDlg");
    }

    public void onFilter(){
        if (!kernel.isConnected()) return;
        // Opens the filter dialog, which commits the same way as in loadHistory. This is refused
        // while a request is in progress or when disconnected.
        if (processing)  return ;

        filter_dlg = new OrdHistoryFilterDlg();
        filter_dlg.setOnCommittedListener(new OrdHistoryFilterDlg.OnCommittedListener(){
            @Override
            public void onCommitted(boolean is_last, CTTime d_cr_from, CTTime d_cr_to, CTTime d_ac_from, CTTime d_ac_to, CTTime d_cl_from, CTTime d_cl_to, int i_dur, byte i_typ, byte i_sta) {
                first_load = false;
                isLastChecked = is_last;
                dateCreatedFrom.put(d_cr_from.get());
                dateCreatedTo.put(d_cr_to.get());
                dateActivatedFrom.put(d_ac_from.get());
                dateActivatedTo.put(d_ac_to.get());
                dateClosedFrom.put(d_cl_from.get());
                dateClosedTo.put(d_cl_to.get());
                last = i_dur;
                types = i_typ;
                states = i_sta;
                // get orderhistory
                requestOrderHistory();
            }
        });
        filter_dlg.show(kernel.getSupportFragmentManager(),"OrdHistoryFilterDlg");
    }

    public void stopLoading() {
        if (!kernel.isConnected()) return;
        // Cancels only a running request. The title shows the error text, and the rows already
        // shown stay in the list.
        if (!processing) return;
        processing = false;
        kernel.cancelOrderHistoryRequest();
        titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_E));
    }

    /**
     * Re-sends the request with the current filter unless one is already running.
     */
    public void onRefresh(){
        if (processing)  return;
        requestOrderHistory();
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // other tasks ------------------------------------------------------------------------------------------------------------------------------------------------------------------
    void requestOrderHistory() {

        // The list is emptied before the connection check, so it is cleared even when no request
        // can be sent.
        adapter.clear();
        this.listView.setAdapter(adapter);
        if (!kernel.isConnected()) return;
        // processing stays true until a final or failed eOrderHistory chunk arrives, loading is
        // stopped, or a disconnect occurs.
        processing = true;
        // Passes the filter bounds, types and states, and the record limit (last when
        // isLastChecked is on, otherwise 0), along with a request text from resources.
        kernel.requestOrderHistory(dateCreatedFrom,dateCreatedTo,
                dateActivatedFrom,dateActivatedTo,
                dateClosedFrom,dateClosedTo,
                types,states,isLastChecked?last:0,
                kernel.loadString(R.string.IDS_ORDER_HISTORY_REQUEST));
        // The loading title stays until onReceiveData ends the request.
        titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_L));
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // operations methods ---------------------------------------------------------------------------------------------------------------- *

    public void onReceiveData(Common.ClOperType t, int isLast) {
        // Convenience form with no error, zero ids and empty strings. It ignores whether the type
        // was handled.
        onReceiveData(t, isLast, 0L, 0L, "", "");
   }

   /**
    * Returns true for the event types handled here and false for all others.
    */
   public boolean onReceiveData(Common.ClOperType t, int isLast, long err, long id, String deal, String ref) {
       // read changed data
       switch (t) {
           case eAuthorized:{
               // After a login change, first_load is reset and the sort index and filter are
               // reloaded for the new login.
               if (kernel.login_changed) {
                    first_load = true;
                    loadStates();
               }
               // 8 - order history page
               if (kernel.view_page == 8) {
                   // If a filter was already committed, it is sent again at once. Otherwise the
                   // filter dialog is opened first.
                   if (!first_load) {
                       requestOrderHistory();
                   } else {
                       loadHistory();
                   }
               }
            }
            break;
           // Drops the dialog, selection and rows. An open request ends with the error title.
           case eDisconnected: {
                   closeFilterDlg();
                   selectedItem = Common.Set_NL(selectedItem);
                   adapter.clear();
                   listView.setAdapter(adapter);
                   if (processing) {
                       titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_E));
                       processing = false;
                   }
               }
               break;
           // Does the same as eDisconnected, then also saves the sort index and sets first_load,
           // so the next authorization shows the filter dialog again.
           case eTotalDisconnected: {
                   closeFilterDlg();
                   selectedItem = Common.Set_NL(selectedItem);
                   adapter.clear();
                   listView.setAdapter(adapter);
                   saveStates();
                   first_load = true;
                   if (processing) {
                       titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_E));
                       processing = false;
                   }
            }
            break;
           case eOrderHistory:{
                  // An error ends processing and changes the title. The list already shown is kept.
                  if (err != 0L) {
                      processing = false;
                      titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_E));
                  } else {
                      // Each successful chunk rebuilds the entire list from storage. Only a
                      // nonzero isLast ends processing and shows the finished title.
                      buildList();
                      if (isLast != 0) {
                          processing = false;
                          titleView.setText(kernel.loadString(R.string.IDS_ORDHISTORY_T));
                      }
                  }
            }
            break;
           // Unhandled types return false, and the list state is left untouched.
           default:{
               return false;
           }
       }
       return true;
   }
//--------------------------------------------------------------------------------------------------------------------------------------------------------------------


}
