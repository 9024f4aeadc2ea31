/*
 * Shows the account history as a list inside TTMain, with a filter dialog, a sort dialog and a
 * context menu. The rows come from kernel.storage.acchistories, one LVItem per record plus a
 * trailing total-balance row whose record index is 0, and EmpComparator orders them. Filter and
 * sort settings are read from the login preferences. A committed AccHistoryFilterDlg calls
 * requestAccountHistory, which sets processing and asks the kernel for data. Results arrive
 * through onReceiveData, where each eAccountHistory call rebuilds the list. selectedItem is shared
 * by the click handlers, the context menu, getCurrID and the disconnect handling, and each of them
 * sets or clears it.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

public class AccHistView {
    TTMain kernel;

    TextView titleView;

    ListView listView;
    EmpComparator comparator;
    /**
     * Index of the record the user last tapped or long-pressed. It is cleared with Common.Set_NL
     * when no row is chosen, and onCreateContextMenu reads it to pick which menu entries to offer.
     */
    long selectedItem;

    CTTime dateFrom;
    CTTime dateTo;
    /**
     * Filter values sent with the request: types is the record-type mask, and last is the record
     * count, sent only while isLastChecked is true (0 is sent otherwise).
     */
    int types;
    boolean isLastChecked;
    int last;
    /**
     * Stays true until a filter dialog is committed. loadHistory proceeds only while it is true,
     * and it is set back to true on eTotalDisconnected and when the login changes.
     */
    boolean first_load;
    /**
     * True from requestAccountHistory until an error, a nonzero paramInt in eAccountHistory,
     * stopLoading or a disconnect. While it is set, onFilter and onRefresh do nothing.
     */
    boolean processing;

    ArrayAdapter<LVItem> adapter;
    AccHistoryFilterDlg filter_dlg;

    public View getMainView(){
        return listView;
    }
    public void openContextMenu(){
        kernel.openContextMenu(listView);
    }

    /** columns order */
    public static final int didSortIndex = 0, datSortIndex = 1, typSortIndex = 2, volSortIndex = 3, insSortIndex = 4;

    public AccHistView(TTMain kernel){
        this.kernel = kernel;
        listView = (ListView)kernel.findViewById(R.id.acchist_list);
        titleView = (TextView)kernel.findViewById(R.id.acchist_title);

        comparator = new EmpComparator();
        selectedItem = Common.Set_NL(selectedItem);

        first_load = true;
        processing = false;

        // The resource id is 0 because getView inflates rows itself through LVItem.init. A
        // recycled convertView is rebound by updateDirectly, so that method must set or hide every
        // field of the row.
        adapter = new ArrayAdapter<LVItem>(listView.getContext(),0){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LVItem item = getItem(position);
                if(convertView == null)
                    convertView = item.init(parent);
                item.updateDirectly(convertView);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        
        // Set interaction handlers
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Stores the tapped record's index before the menu opens, since
                // onCreateContextMenu reads selectedItem.
                selectedItem = adapter.getItem(position).getId();
                long sid = selectedItem;
                openItemMenu((int)sid);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                selectedItem = adapter.getItem(position).getId();
                // Returning false lets the long press go on to the context menu registered below,
                // with selectedItem already set.
                return false; // further processing needed
            }
        });
        kernel.registerForContextMenu(getMainView());

        loadStates(); // load comparator whatever connection state
    }
    
    /**
     * Sets the selection explicitly, then opens the same context menu that a long press would.
     */
    public void openItemMenu(int sid){
        // record has been already selected by click
        selectedItem = sid;
        kernel.openContextMenu(listView);
    }

    public void onCreateContextMenu(IconContextMenu menu, View view)
    {
        // No menu entries are offered while disconnected, or for a view other than this list.
        if(!kernel.isConnected())
            return;
        if(view != listView)
            return;

        Resources r = kernel.getResources();

        if(!processing)
            menu.addItem(r,R.string.IDS_FILTER,R.drawable.icon_34_m,30);
        menu.addItem(r,R.string.IDS_REFRESH,R.drawable.icon_200_m,40);

        // With a record selected, the deal and order entries appear when any currency is known,
        // and the chart and instrument-property entries appear only if that record has a currency.
        // Without a selection, the sort entry is offered instead.
        if(!Common.Is_NL(selectedItem))	{
            if(kernel.storage.getCurrencyCount() > 0){
                menu.addSeparator();
                menu.addItem(r,R.string.IDS_MAKE_DEAL,R.drawable.icon_13_m,43);
                menu.addItem(r,R.string.IDS_SET_ORDER,R.drawable.icon_14_m,44);

                int cur_id = kernel.storage.getAccHistory(selectedItem).idCurrency;
                if(!Common.Is_NL(cur_id)){
                    menu.addItem(r,R.string.IDS_CHART,R.drawable.icon_26_m,37);
                    menu.addSeparator();
                    String str = String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT),
                            kernel.storage.getCurrencyName(cur_id));
                    menu.addItem(r,str,R.drawable.icon_328_m,49);
                }
            }
        } else {
            if(kernel.storage.getCurrencyCount() > 0){
                menu.addSeparator();
                menu.addItem(r,R.string.IDS_MAKE_DEAL,R.drawable.icon_13_m,43);
                menu.addItem(r,R.string.IDS_SET_ORDER,R.drawable.icon_14_m,44);
            }
            menu.addSeparator();
            menu.addItem(r,R.string.IDS_SORT,R.drawable.icon_306_m,38);
        }
        // The stop entry exists only while a request is running and is handled through
        // stopLoading.
        if(processing){
            menu.addSeparator();
            menu.addItem(r,R.string.IDS_STOP_LOADING,-1,33);
        }
    }
    /**
     * Clears the selection so that the next menu opened without a tap shows the no-selection
     * entries.
     */
    public void cancelContextMenu(){
        selectedItem = Common.Set_NL(selectedItem);
    }

    /**
     * The dialog preselects the current column, abs(sortIndex)-1. Tapping the same column flips
     * the sign; tapping another sets it ascending. For example, with sortIndex 2 (date ascending),
     * tapping Date (item 1) gives -2, and tapping Volume (item 3) gives 4. buildList then
     * re-sorts. The new value reaches the preferences only through saveStates.
     */
    public void showSortMenu()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
        CharSequence[] items = {kernel.loadString(R.string.IDS_DEALID), kernel.loadString(R.string.IDS_DATETIME),
                kernel.loadString(R.string.IDS_RECORDTYPE), kernel.loadString(R.string.IDS_VOLUME),kernel.loadString(R.string.IDS_INSTR)};
        builder.setTitle(R.string.IDS_SORT);
        builder.setSingleChoiceItems(items, Math.abs(comparator.sortIndex)-1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        if(item == Math.abs(comparator.sortIndex)-1)
                            comparator.setSortIndex(-comparator.sortIndex);
                        else
                            comparator.setSortIndex(item+1);
                        buildList();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadStates()
    {
        if(first_load) {
            titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY));
        }
        SharedPreferences prefs = kernel.getLoginPreferences();
        if(prefs != null){
            // If the key is missing, the current sortIndex is kept as the default.
            comparator.sortIndex = prefs.getInt("acchist_sortIndex",comparator.sortIndex);
        }
        // Each call resets the filter fields to their defaults or stored values, replacing any
        // values committed in the dialog.
        loadFilter();
    }
    public void saveStates()
    {
        // Preferences are fetched per login, and nothing is written while kernel.login_changed is
        // set.
        if(kernel.login_changed)
            return;
        SharedPreferences prefs = kernel.getLoginPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("acchist_sortIndex",comparator.sortIndex);
            ed.commit();
        }
    }
    /**
     * Restores ascending sort by deal id in memory only; saveStates persists it.
     */
    public void resetSettings() {
        comparator.sortIndex = 1;
    }
    public long getSelectedItem() { return selectedItem; }
    /**
     * Returns the selected record's currency id, then clears the selection just as
     * cancelContextMenu does.
     */
    public int getCurrID()
    {
        int cur_id = kernel.storage.getAccHistory(selectedItem).idCurrency;
        selectedItem = Common.Set_NL(selectedItem);
        return cur_id;
    }
    /**
     * Out-of-range positions give 0, which is the same id the total row carries.
     */
    public long getItemID(int pos)
    {
        if (pos >= 0 && pos < adapter.getCount())
            return adapter.getItem(pos).getId();
        else
            return 0;
    }

    /**
     * Copies every stored record while holding the lock on acchistories, appends the total row,
     * sorts, and reattaches the adapter so the ListView redraws.
     */
    public void buildList()
    {
        adapter.clear();
        synchronized(kernel.storage.acchistories) {
            for (Storage.TAccHistory rec : kernel.storage.acchistories.values())
                adapter.add(new LVItem(kernel, rec));
            // Index 0 marks the total row; LVItem.updateDirectly and EmpComparator.compare both
            // test for it.
            adapter.add(new LVItem(kernel, kernel.storage.new TAccHistory(0))); // total balance
        }
        adapter.sort(comparator);
        listView.setAdapter(adapter);
    }
    /**
     * Sets defaults, then overrides any value found in the preferences. It always returns true.
     */
    boolean loadFilter(){
        isLastChecked = false;
        // Default record count, used when no stored value exists.
        last = 0x0A;
        // Mask with all bits set, used as the default record-type filter.
        types = 0xFFFFFFFF;

        CTTime curTime = new CTTime();
        // Both default dates are derived from the current time shifted by kernel.time_offset.
        curTime.GetCurTTime(kernel.time_offset);
        dateFrom = new CTTime(curTime,true);
        dateTo = new CTTime(curTime,false);

        SharedPreferences prefs = kernel.getLoginPreferences();
        if(prefs != null){
            isLastChecked = prefs.getBoolean("AH_Settings_isLastChecked",isLastChecked);
            // The dates are stored as ints through CTTime.get and put.
            dateFrom.put(prefs.getInt("AH_Settings_dateFrom",dateFrom.get()));
            dateTo.put(prefs.getInt("AH_Settings_dateTo",dateTo.get()));
            types = prefs.getInt("AH_Settings_types",types);
            last = prefs.getInt("AH_Settings_last",last);
        }
        return true;
    }
    void closeFilterDlg(){
        if(filter_dlg != null)
            filter_dlg.closeFilterDlg();
    }
    /**
     * Runs only while connected and on first load. It opens the filter dialog, and nothing is
     * requested until the user commits.
     */
    public void loadHistory()
    {
        if(!kernel.isConnected())
            return;
        if(!first_load)
            return;
        titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY));
        filter_dlg = new AccHistoryFilterDlg();
        filter_dlg.setOnCommittedListener(new AccHistoryFilterDlg.OnCommittedListener() {
            @Override
            public void onCommitted(boolean last, CTTime dateFrm, CTTime dateTo, int number, int mask) {
                first_load = false;
                isLastChecked = last;
                AccHistView.this.dateFrom.put(dateFrm.get());
                AccHistView.this.dateTo.put(dateTo.get());
                AccHistView.this.types = mask;
                AccHistView.this.last = number;
                requestAccountHistory();
            }
        });
        filter_dlg.show(kernel.getSupportFragmentManager(), "AccHistoryFilterDlg");
    }
    /**
     * Opens the same dialog as loadHistory, but it is not tied to first_load and does nothing
     * while a request is running.
     */
    public void onFilter() {
        if(!kernel.isConnected())
            return;
        if(processing)
            return;
        filter_dlg = new AccHistoryFilterDlg();
        filter_dlg.setOnCommittedListener(new AccHistoryFilterDlg.OnCommittedListener() {
            @Override
            public void onCommitted(boolean last, CTTime dateFrm, CTTime dateTo, int number, int mask) {
                first_load = false;
                isLastChecked = last;
                AccHistView.this.dateFrom.put(dateFrm.get());
                AccHistView.this.dateTo.put(dateTo.get());
                AccHistView.this.types = mask;
                AccHistView.this.last = number;
                requestAccountHistory();
            }
        });
        filter_dlg.show(kernel.getSupportFragmentManager(), "AccHistoryFilterDlg");
    }
    /**
     * Does nothing when disconnected or idle. Otherwise it cancels the kernel request and shows
     * the error title.
     */
    public void stopLoading()
    {
        if(!kernel.isConnected()) {
            return;
        }
        if(!processing)
            return;
        processing = false;
        kernel.cancelAccountHistoryRequest();
        titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_E));
    }
    public void onRefresh() {
        if(processing)
            return;
        requestAccountHistory();
    }

    void requestAccountHistory(){
        // The list is emptied before the connection check, so it is cleared even when offline.
        adapter.clear();
        listView.setAdapter(adapter);

        if(!kernel.isConnected())
            return;
        processing = true;
        // The record count goes out only when isLastChecked is true; otherwise 0 is sent.
        kernel.requestAccountHistory(dateFrom,dateTo,types,isLastChecked ? last : 0,
                    kernel.loadString(R.string.IDS_ACCOUNT_HISTORY_REQUEST));
        titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_L));
    }

    /**
     * Short form with error 0, so an eAccountHistory call rebuilds the list, and a nonzero last
     * ends loading.
     */
    public void onReceiveData(Common.ClOperType oper, int last)
    {
        onReceiveData(oper, 0,last,0,0,"","");
    }

    /**
     * Returns false for any operation that is not handled here.
     */
    public boolean onReceiveData(Common.ClOperType oper, int key, int paramInt, long error, long balance, String p1, String p2)
    {
        boolean res = true;
        switch(oper){
            case eAuthorized:
                // After a login change, the preferences are reloaded and the first-load flow
                // restarts, so the filter dialog appears again.
                if(kernel.login_changed) {
                    first_load = true;
                    loadStates();
                }
                // Acts only when view_page equals 7. On first load it shows the filter dialog;
                // otherwise it re-requests with the kept filter.
                if(kernel.view_page == 7){
                    if(first_load) loadHistory();
                    else requestAccountHistory();
                }
                break;
            // Clears the dialog, selection and list, but keeps first_load, so the next
            // authorization re-requests with the same filter.
            case eDisconnected:
                closeFilterDlg();
                selectedItem = Common.Set_NL(selectedItem);
                adapter.clear();
                listView.setAdapter(adapter);
                if(processing) {
                    titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_E));
                    processing = false;
                }
                break;
            // Also saves the sort index and sets first_load, so the next authorization opens the
            // filter dialog again.
            case eTotalDisconnected:
                closeFilterDlg();
                selectedItem = Common.Set_NL(selectedItem);
                adapter.clear();
                listView.setAdapter(adapter);
                saveStates();
                first_load = true;
                if(processing) {
                    titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_E));
                    processing = false;
                }
                break;
            // An error ends loading with the error title. On success the whole list is rebuilt
            // from storage on every call, and loading stays active while paramInt is 0, so later
            // calls rebuild it again.
            case eAccountHistory:
                if(error != 0){
                    processing = false;
                    titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_E));
                }else{
                    buildList();
                    if(paramInt != 0){
                        processing = false;
                        titleView.setText(kernel.loadString(R.string.IDS_ACCHISTORY_T));
                    }
                }
                break;
            default:
                res = false;	// no action
        }
        return res;
    }

    /**
     * Wraps one stored record. The row's TextViews are looked up again on every updateDirectly
     * call and kept in fields.
     */
    public class LVItem {

        TTMain kernel;
        Storage.TAccHistory accHistory;
        TextView dateView,typeView,lockView;
        TextView instrView,dirView;
        TextView dealView,refView,ordView,detailView;
        TextView brokerView;

        String instrument;
        String type;

        boolean inited;

        /**
         * Precomputes instrument and type so that EmpComparator can sort before any row is drawn.
         * The currency name takes priority over the valuta name, and "*****" stays when neither
         * has a valid non-empty name. The total row keeps empty strings.
         */
        public LVItem(TTMain k, Storage.TAccHistory dasd)
        {
            kernel = k;
            accHistory = dasd;
            instrument = "";
            type = "";

            if(accHistory.index != 0)
            {
                instrument = "*****";
                type = kernel.toStringAH(accHistory.type);
                if(!Common.Is_NL(accHistory.idCurrency)){
                    Storage.TCurrency currency = kernel.storage.getCurrency(accHistory.idCurrency);
                    if(currency.valid()){
                        if(currency.name.length() > 0)
                            instrument = currency.name;
                    }
                } else if(!Common.Is_NL(accHistory.idValuta)) {
                    Storage.TValuta valuta = kernel.storage.getValuta(accHistory.idValuta);
                    if(valuta.valid()){
                        if(valuta.Name.length() > 0)
                            instrument = valuta.Name;
                    }
                }
            }

            inited = false;
        }
        public String toString(){
            return Common.toString(accHistory.index);
        }
        public long getId() {
            return accHistory.index;
        }
        public int getDate() {
            return accHistory.dttm.get();
        }
        public double getVolume() {
            return accHistory.volume1;
        }
        public String getInstrument(){
            return instrument;
        }
        public String getType(){
            return type;
        }
        public View init(ViewGroup parent)
        {
            View res = kernel.getLayoutInflater().inflate(R.layout.acchistory_row, parent, false);
            inited = true;
            return res;
        }
        /**
         * Recomputes instrument and type and fills the row. A recycled view may have shown another
         * record or the total row, so each field is either set or hidden.
         */
        public void updateDirectly(View v)
        {
            double total = 0;
            dateView = (TextView)v.findViewById(R.id.text1_1);
            typeView = (TextView)v.findViewById(R.id.text1_2);
            lockView = (TextView)v.findViewById(R.id.text1_3);

            instrView = (TextView)v.findViewById(R.id.text2_1);
            dirView = (TextView)v.findViewById(R.id.text2_2);

            dealView = (TextView)v.findViewById(R.id.text3_1);
            refView = (TextView)v.findViewById(R.id.text3_2);
            ordView = (TextView)v.findViewById(R.id.text3_3);

            detailView = (TextView)v.findViewById(R.id.text4_1);
            brokerView = (TextView)v.findViewById(R.id.text5_1); // "Done by broker"

            inited = true;

            if(accHistory.index != 0){

                // Balance operations show the raw volume1 and leave the lock text empty.
                boolean is_bal_op = kernel.isBalanceOperation(accHistory.type);

                instrument = "*****";
                type = kernel.toStringAH(accHistory.type);

                // Default digit counts of 5 and 1 are passed to toPrice when the record has no
                // valid currency.
                int dec_digit = 5;
                int fraq_dec_digit = 1;
                if(!Common.Is_NL(accHistory.idCurrency)){
                    Storage.TCurrency cur = kernel.storage.getCurrency(accHistory.idCurrency);
                    if(cur.valid()){
                        dec_digit = cur.decDigCount;
                        fraq_dec_digit = cur.smallDigCount;
                    }
                }
                dateView.setText(Common.toString(accHistory.dttm,true,false));
                dateView.setVisibility(View.VISIBLE);
                typeView.setText(type);
                typeView.setVisibility(View.VISIBLE);

                if(is_bal_op){
                    lockView.setText("");
                    dirView.setText(Common.toStringEx(accHistory.volume1));
                }
                else{
                    lockView.setText("("+kernel.loadString(accHistory.lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_)+")");
                    float price = Common._TRATE_NULL_;
                    if(	!Common.Is_NL(accHistory.idCurrency) &&
                            !Common.Is_NL(accHistory.volume2) && !Common.Is_NL(accHistory.volume1) &&
                            accHistory.volume1 != 0.0)
                    {
                        // Price is -volume2/volume1. For example, volume1 100000 and volume2
                        // -125000 give 1.25. The check above rules out a zero volume1, and the
                        // sign of volume1 picks the buy or sell verb.
                        price = (float)(-accHistory.volume2 / accHistory.volume1);
                    }

                    String details = kernel.loadString(accHistory.volume1 > 0 ? R.string.IDS_BUY_VERB : R.string.IDS_SELL_VERB) + " " +
                            Common.toStringEx(Math.abs(accHistory.volume1));
                    if(!Common.Is_NL(price))
                        dirView.setText(Common.toPrice(details + kernel.loadString(R.string.IDS_DIR_AT),price,dec_digit,fraq_dec_digit));
                    else
                        dirView.setText(details);
                }
                lockView.setVisibility(View.VISIBLE);
                dirView.setVisibility(View.VISIBLE);

                if(!Common.Is_NL(accHistory.idCurrency)){
                    Storage.TCurrency currency = kernel.storage.getCurrency(accHistory.idCurrency);
                    if(currency.valid()){
                        int decdigits = currency.decDigCount;
                        int fraq_decdig = currency.smallDigCount;
                        if(currency.name.length() > 0)
                            instrument = currency.name;
                    }
                } else if(!Common.Is_NL(accHistory.idValuta)) {
                    Storage.TValuta valuta = kernel.storage.getValuta(accHistory.idValuta);
                    if(valuta.valid()){
                        if(valuta.Name.length() > 0)
                            instrument = valuta.Name;
                    }
                }
                instrView.setText(instrument);
                instrView.setVisibility(View.VISIBLE);

                SpannableString spans = new SpannableString(Common.toNumberEx(accHistory.idDeal));
                // Underlines the whole deal number.
                spans.setSpan(new UnderlineSpan(), 0, spans.length(), 0);
                dealView.setText(spans);
                dealView.setVisibility(View.VISIBLE);

                if(accHistory.reference.length() > 0){
                    refView.setText("("+kernel.loadString(R.string.IDS_REF)+accHistory.reference+")");
                    refView.setVisibility(View.VISIBLE);
                }else{
                    refView.setVisibility(View.GONE);
                }

                if(!Common.Is_NL(accHistory.idOrder)){
                    ordView.setText(kernel.loadString(R.string.IDS_ORD)+Common.toStringEx(accHistory.idOrder));
                    ordView.setVisibility(View.VISIBLE);
                }else{
                    ordView.setVisibility(View.GONE);
                }

                if(accHistory.descr.length() > 0){
                    detailView.setText(kernel.loadString(R.string.IDS_DETAILS)+accHistory.descr);
                    detailView.setVisibility(View.VISIBLE);
                }else{
                    detailView.setVisibility(View.GONE);
                }

                if(accHistory.bybroker){
                    brokerView.setText(kernel.loadString(R.string.IDS_DONE_BY_BROKER));
                    brokerView.setVisibility(View.VISIBLE);
                }
                else{
                    brokerView.setVisibility(View.GONE);
                }
            }
            else
            {
                // The total row sums volume1 over every balance operation in storage, skipping
                // Set_NL volumes. For example, a deposit of 1000 and a withdrawal of -200 give
                // 800.
                for(Storage.TAccHistory rec : kernel.storage.acchistories.values()){
                    if(!Common.Is_NL(rec.volume1) && kernel.isBalanceOperation(rec.type)){
                        total += rec.volume1;
                    }
                }

                typeView.setText("");
                dateView.setText(kernel.loadString(R.string.IDS_TOTAL_BALANCE));
                // The total is shown in lockView; the other detail views are hidden.
                lockView.setText(Common.toStringEx(total));
                detailView.setVisibility(View.GONE);
                instrView.setVisibility(View.GONE);
                dirView.setVisibility(View.GONE);
                dealView.setVisibility(View.GONE);
                refView.setVisibility(View.GONE);
                ordView.setVisibility(View.GONE);
                detailView.setVisibility(View.GONE);
                brokerView.setVisibility(View.GONE); // "Done by broker"
            }
        }
    }

    /**
     * Orders LVItems by the column encoded in sortIndex, which defaults to 1 (deal id, ascending).
     */
    public class EmpComparator implements Comparator<LVItem> {
        int sortIndex = 1;

        public void setSortIndex(int idx){
            sortIndex = idx;
        }

        /**
         * These checks come before the sign flip, so the total row sorts after every other row in
         * either direction.
         */
        public int compare(LVItem e1, LVItem e2){
            if(e1.getId() == 0)
                return 1;
            if(e2.getId() == 0)
                return -1;
            int cmpval = 0;
            // For example, sortIndex -4 gives index 3: rows are compared by volume and the result
            // is negated, giving descending order.
            int index = Math.abs(sortIndex)-1;
            switch(index){
                case didSortIndex:
                    cmpval = Common.valcmp(e1.getId(), e2.getId());
                    break;
                case datSortIndex:
                    cmpval = Common.valcmp(e1.getDate(), e2.getDate());
                    break;
                case typSortIndex:
                    // Type and instrument are compared as strings with String.compareTo, which is
                    // case-sensitive.
                    cmpval = e1.getType().compareTo(e2.getType());
                    break;
                case volSortIndex:
                    cmpval = Common.valcmp(e1.getVolume(), e2.getVolume());
                    break;
                case insSortIndex:
                    cmpval = e1.getInstrument().compareTo(e2.getInstrument());
                    break;
            }
            return (sortIndex > 0) ? cmpval : -cmpval;
        }
    }
}
