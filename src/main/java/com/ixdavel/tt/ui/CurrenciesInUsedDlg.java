/*
 * Shows the currencies that pass the filter as a reorderable, checkable list and sends unsubscribe
 * requests for the checked ones or for all of them. buildList walks the quotesView adapter under a
 * lock on storage.currencies, keeps the items that pass inFilter and refills the adapter; it also
 * clears the checked-id set and resets the button states. initDialog looks views up through
 * getDialog(), so it must run after the dialog exists, which is why onStart calls it on first
 * start. A remove request disables the controls and stores its request ids in requestList; the
 * kernel routes matching replies to onReceiveData, which re-enables them. Replies for the child
 * browser dialog also come through this dialog and are forwarded to it.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Lists the subscribed currencies that pass the filter, in quotes-view order. Rows can be
 * reordered by drag and checked for removal. The resulting order is written back to quotesView on
 * dismiss, before the browser opens and before a removal.
 */
public class CurrenciesInUsedDlg extends DialogFragment implements IReceiverWnd {
    /**
     * The host activity, cast in onCreateDialog. It is used for window registration, subscription
     * calls, chart switching and quotesView.
     */
    protected TTMain kernel;
    /**
     * Stays null until the first onStart; onStart treats null as "not yet initialised". commit and
     * buildList dereference it, so they need initDialog to have run first.
     */
    DragNDropAdapter adapter;
    private ListView currList;
    private Button btnAdd, btnRemove, btnRemoveAll;
    private EditText edtFilter;

    /**
     * Moves the row in the adapter, then calls invalidateViews so every visible row is rebound in
     * the new order. It is only wired when the list is a DragNDropListView.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter)adapter).onDrop(from, to);
                getListView().invalidateViews();
            }
        }
    };

    /**
     * Same pattern as the drop listener; the adapter's onRemove ignores positions outside the
     * list.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
        public void onRemove(int position) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter)adapter).onRemove(position);
                getListView().invalidateViews();
            }
        }
    };

    private DragListener mDragListener = new DragListener() {

        // Colour applied to the dragged row while the drag lasts.
        int backgroundColor = 0xe0103010;
        // Saved in onStartDrag and restored in onStopDrag. It is one field shared by every drag,
        // so only the most recent start's value is kept.
        int defaultBackgroundColor;

        @Override
        public void onStartDrag(View itemView) {
            // The original row stays hidden until onStopDrag makes it visible again.
            itemView.setVisibility(View.INVISIBLE);
            // Read before setBackgroundColor overwrites the row's colour, so onStopDrag can put it
            // back.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.image1);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.image1);
            if (iv != null ) {
                TextView tv = (TextView) itemView.findViewById(R.id.text1);
                // After the drop, the image1 icon is shown again unless the text1 text size is
                // exactly 24f pixels. Rows without an image1 view skip this step in both
                // callbacks.
                iv.setVisibility(tv.getTextSize() == 24f ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // Left empty, so the row gets no feedback during movement.
        @Override
        public void onDrag(int x, int y, ListView listView) {
        }
    };

    /**
     * Caches the text1 lookup in the row's tag; the check box, description and icon are looked up
     * on every bind.
     */
    static class ViewHolder {
        TextView text;
    }

    /**
     * Optional outside listener, called after this dialog has committed and unregistered.
     */
    private DialogInterface.OnDismissListener onDismissListener = null;
    /**
     * The browser most recently opened by Add. It is kept so that isMineRequest and onReceiveData
     * can pass its traffic on.
     */
    private CurrenciesBrowserDlg browser_dlg = null;
    /**
     * Ids of unsubscribe requests sent by the last remove action, matched in isMineRequest. It is
     * cleared before each batch is sent.
     */
    private Vector<Integer> requestList = new Vector<Integer>();
    /**
     * Text applied by inFilter. It changes only when the delayed runnable in the text watcher
     * runs.
     */
    private String filter = "";
    /**
     * Currency ids whose check boxes are on. Every buildList clears it, so checks never survive a
     * rebuild.
     */
    private Set<Integer> selected = new HashSet<Integer>();

    /**
     * Compares item names in upper case under the default locale, so "eur" and "EUR" compare
     * equal.
     */
    public class EmpComparator  implements Comparator<ListItem> {
        @Override
        public int compare(ListItem o1, ListItem o2) {
            return o1.toString().toUpperCase(Locale.getDefault()).compareTo(o2.toString().toUpperCase(Locale.getDefault()));
        }
    }
    EmpComparator comparator = new EmpComparator();

    /**
     * Snapshot of a currency's name, full name and id taken at build time. toString returns the
     * name, which the comparator and the row text both use.
     */
    public class ListItem {
        String name;
        String descr;
        int id;

        public ListItem(String name, String descr, int id) {
            this.name = name;
            this.descr = descr;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }

        public String toDescr() {
            return descr;
        }

        public int toId() {
            return id;
        }
    }

    /**
     * Holds the rows in display order, and that order is what commit writes to quotesView.
     */
    public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

        private ArrayList<ListItem> items = new ArrayList<ListItem>();

        public void clearItems() {
            items.clear();
        }

        public void addItem(ListItem ip) {
            items.add(ip);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Returns the position, not the currency id, so a row's item id changes when it is
         * dragged.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rebinds every field and both tags on each call, because a recycled view still carries
         * the previous row's data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater factory = getLayoutInflater();
                viewHolder = new ViewHolder();
                convertView = factory.inflate(R.layout.drag_item_currency, parent, false);
                viewHolder.text = (TextView)convertView.findViewById(R.id.text1);
                convertView.setTag(viewHolder);
            } else  {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CheckBox cb = (CheckBox)convertView.findViewById(R.id.check);
            TextView tvd = (TextView)convertView.findViewById(R.id.text2);
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            Integer id = item.toId();
            viewHolder.text.setText(item.toString());
            tvd.setText(item.toDescr());
            // The tag is set before setChecked because, on a recycled row, the previous listener
            // is still attached and fires here. With the new id it only re-applies the state that
            // selected already holds.
            cb.setTag(id);
            cb.setChecked(selected.contains(id));
            iv.setTag(id);
            // Replaces the previous listener. Each listener reads the id from the tag rather than
            // capturing it, so it stays correct after recycling.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer iid = (Integer)buttonView.getTag();
                    changeSelected(isChecked, iid);
                }
            });
            // Opens the property view for this row's currency id, which is read from the icon's
            // tag.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (Integer)v.getTag();
                    CurrenciesInUsedDlg.this.kernel.showInstrumentProperty(id);
                }
            });
            return convertView;
        }

        @Override
        public void onRemove(int which) {
            if (which < 0 || which >= items.size()) return;
            items.remove(which);
        }

        @Override
        public void onDrop(int from, int to) {
            // Removes first, then inserts, so "to" is an index into the shortened list. For
            // example, [A,B,C] with from 0 and to 2 gives [B,C] and then [B,C,A].
            ListItem temp = items.get(from);
            items.remove(from);
            items.add(to, temp);
        }

    }

    /**
     * Only builds the dialog shell. Views are wired later in initDialog, once getDialog() can find
     * them. The host activity must be a TTMain.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        this.kernel = (TTMain) getActivity();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.currency_used_dlg, null);
        builder.setView(v);
        builder.setTitle(R.string.IDS_USED_CURRENCIES);
        // No buttons are added, so the dialog closes through back, an outside touch or cancel().
        AlertDialog dlg = builder.create();
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss();
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(this.getDialog());
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on the first onStart only. It registers the window, creates the adapter, and
        // clears the filter and selection.
        if (adapter == null) initDialog();
    }

    /**
     * Registers this dialog as a receiver window, looks up the views, wires the handlers, resets
     * the filter and fills the list. The adapter-null guard in onStart keeps this to a single run.
     */
    void initDialog() {
        this.kernel.appendWindow(this);
        btnAdd = (Button)getDialog().findViewById(R.id.btnAdd);
        btnRemove = (Button)getDialog().findViewById(R.id.btnRemove);
        btnRemoveAll = (Button)getDialog().findViewById(R.id.btnRemoveAll);
        edtFilter = (EditText)getDialog().findViewById(R.id.edtFilter);
        currList  = (ListView)getDialog().findViewById(R.id.currList);

        adapter = new DragNDropAdapter();
        currList.setAdapter(adapter);

        // With a plain ListView the rows cannot be dragged, but checking and removing still work.
        if (currList instanceof DragNDropListView) {
            ((DragNDropListView)currList).setDropListener(mDropListener);
            ((DragNDropListView)currList).setRemoveListener(mRemoveListener);
            ((DragNDropListView)currList).setDragListener(mDragListener);
            ((DragNDropListView)currList).setIsRTL(this.kernel.isRTL());
        }

        edtFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit schedules its own rebuild 700 ms later, and earlier ones are not
                // cancelled. Because s is the live Editable, each run reads the text as it is at
                // that moment.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        filter = s.toString();
                        buildList();

                    }
                }, 700); // time in ms.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Commits first so the current order is in quotesView before the browser opens. The
        // browser is created as a child, and its replies arrive through isMineRequest and
        // onReceiveData here.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
                browser_dlg = new CurrenciesBrowserDlg(true);
                browser_dlg.show(CurrenciesInUsedDlg.this.kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, the order is not committed and the list is left untouched.
                if (selected.isEmpty()) return;
                // The order shown here is saved first: the list is rebuilt from quotesView below.
                commit();
                // Busy ids go to ts and removable ids go to b. The TreeSet makes unsubscribes run
                // in ascending id order.
                TreeSet<Integer> ts = new TreeSet<Integer>();
                TreeSet<Integer> b = new TreeSet<Integer>();
                for (Integer id : selected) {
                    // Id 0 is never unsubscribed.
                    if (id == 0) continue;
                    if (kernel.isCurrencyBusy(id)) {
                        ts.add(id);
                    } else {
                        b.add(id);
                    }
                }
                // Busy ids are dropped from the checked set so they are not treated as pending
                // removals.
                for (Integer id : ts) {
                    selected.remove(id);
                }
                // If every checked id was busy or 0, no request is sent and the list is rebuilt,
                // which clears the checks.
                if (b.size() == 0) {
                    buildList();
                    return;
                }
                // These controls stay disabled until unblock runs. unblock re-enables the first
                // three, and buildList then sets both remove buttons.
                edtFilter.setEnabled(false);
                currList.setEnabled(false);
                btnAdd.setEnabled(false);
                btnRemove.setEnabled(false);
                btnRemoveAll.setEnabled(false);
                requestList.clear();
                for (Integer uid : b) {
                    // When isLastSubscribed(uid) is true, no request is sent for uid. The chart is
                    // switched to it and the loop stops, so any larger ids left in b stay
                    // subscribed.
                    if(!kernel.isLastSubscribed(uid)) {
                        // The chart is moved to a subscribed currency that is not in this batch.
                        // If none exists, this currency is left subscribed.
                        if(uid == kernel.chart_currency) {
                            // move the chart to another subscribed currency first; skip if none
                            boolean moved = false;
                            for(Storage.TCurrency c : kernel.storage.currencies.values()) {
                                if(c.isSubscribed() && c.id != kernel.chart_currency && !b.contains(c.id)) {
                                    kernel.setChart(c.id, false);
                                    moved = true;
                                    break;
                                }
                            }
                            if (!moved) continue;
                        }
                        // The returned id is recorded so that the eQuoteUnSubscribe reply is
                        // accepted by isMineRequest.
                        int r_id = kernel.unsubscribeQuote(uid);
                        requestList.add(r_id);
                    }
                    else {
                        if (uid != kernel.chart_currency) kernel.setChart(uid, false);
                        break;
                    }
                }
                // No request went out, so no reply will arrive to unblock the controls; they are
                // unblocked here instead.
                if (requestList.isEmpty())
                    unblock();
            }
        });

        // Ignores the check boxes. The candidates are every subscribed, non-busy currency in
        // storage that passes the current filter.
        btnRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
                TreeSet<Integer> ts = new TreeSet<Integer>();
                for(Storage.TCurrency c : kernel.storage.currencies.values()) {
                    if (!c.isSubscribed()) continue;
                    if (!inFilter(c)) continue;
                    if (!kernel.isCurrencyBusy(c)) {
                        ts.add(c.id);
                    }
                }
                // Returns before disabling anything, so the controls stay usable.
                if (ts.size() == 0) return;
                edtFilter.setEnabled(false);
                currList.setEnabled(false);
                btnAdd.setEnabled(false);
                btnRemove.setEnabled(false);
                btnRemoveAll.setEnabled(false);
                requestList.clear();
                // Uses the same last-subscribed and chart-move rules as Remove, applied to the
                // candidate set.
                for (Integer uid : ts) {
                    if(!kernel.isLastSubscribed(uid)) {
                        if(uid == kernel.chart_currency) {
                            // move the chart to another subscribed currency first; skip if none
                            boolean moved = false;
                            for(Storage.TCurrency c : kernel.storage.currencies.values()) {
                                if(c.isSubscribed() && c.id != kernel.chart_currency && !ts.contains(c.id)) {
                                    kernel.setChart(c.id, false);
                                    moved = true;
                                    break;
                                }
                            }
                            if (!moved) continue;
                        }
                        int r_id = kernel.unsubscribeQuote(uid);
                        requestList.add(r_id);
                    }
                    else {
                        if (uid != kernel.chart_currency) kernel.setChart(uid, false);
                        break;
                    }
                }
                if (requestList.isEmpty())
                    unblock();
            }
        });

        // Setting the text fires the watcher, so a second rebuild follows 700 ms after the direct
        // one below.
        edtFilter.setText("");

        edtFilter.setEnabled(true);
        currList.setEnabled(true);
        btnAdd.setEnabled(true);

        requestList.clear();

        buildList();
    }

    /**
     * Saves the current order before the window is unregistered.
     */
    public void onDismiss() {
        this.commit();
        this.kernel.replaceWindow(this);
    }

    /**
     * Sends the currency ids in the adapter's current order to quotesView and saves them. With a
     * filter active, only the rows shown are in the order.
     */
    public void commit() {
        Vector<Integer> order = new Vector<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListItem item = (ListItem)adapter.getItem(i);
            order.add(item.id);
        }
        this.kernel.quotesView.setSortOrder(order);
        this.kernel.quotesView.saveStates();
    }

    protected ListAdapter getListAdapter() {
        return adapter;
    }

    protected ListView getListView() {
        return currList;
    }

    /**
     * Keeps the Remove button enabled exactly while at least one box is checked.
     */
    private void changeSelected(boolean select, Integer id) {
        if (select) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
        btnRemove.setEnabled(selected.size() > 0);
    }

    /**
     * Invalid or unsubscribed currencies never pass. An empty filter passes every other one.
     * Otherwise the filter must be a case-insensitive substring of the name or the full name; for
     * example, "eu" matches a name of "EUR".
     */
    boolean inFilter(Storage.TCurrency c) {
        boolean bInFilter = true;

        if (!c.valid()) return false;
        if (!c.isSubscribed()) return false;

        if (filter.length() > 0) {
            String s = filter.toUpperCase(Locale.getDefault());
            bInFilter = bInFilter && (c.name.toUpperCase(Locale.getDefault()).contains(s) || c.fullname.toUpperCase(Locale.getDefault()).contains(s));
        }
        return bInFilter;
    }

    /** Enables the controls that a remove request disabled and rebuilds the list. */
    private void unblock() {
        // The two remove buttons are left for buildList to set.
        edtFilter.setEnabled(true);
        currList.setEnabled(true);
        btnAdd.setEnabled(true);
        buildList();
    }

    /**
     * Follows the quotesView order, so the list matches the main view. Remove all is disabled when
     * every listed currency is busy, and also when nothing is listed because the flag starts true.
     * Remove starts disabled because the selection was just cleared.
     */
    void buildList() {
        selected.clear();
        adapter.clearItems();
        boolean b_all_busy = true;
        boolean b_remove_button = false;
        synchronized (this.kernel.storage.currencies) {
            for (int i = 0; i < this.kernel.quotesView.adapter.getCount(); ++i) {
                QuotesView.LVItem item = this.kernel.quotesView.adapter.getItem(i);
                if(  inFilter(item.currency))  {
                    adapter.addItem(new ListItem(item.currency.name, item.currency.fullname, item.currency.id));
                    b_all_busy = b_all_busy && this.kernel.isCurrencyBusy(item.currency);
                }
            }
        }
        // Setting the adapter again makes the list reload its rows from the refilled adapter.
        currList.setAdapter(adapter);
        btnAdd.setEnabled(true);
        btnRemoveAll.setEnabled(!b_all_busy);
        b_remove_button = selected.size() > 0;
        btnRemove.setEnabled(b_remove_button);
    }

    @Override
    public void cancel() {
        // Dismissing triggers onDismiss, so a cancel still commits the order.
        this.dismiss();
    }

    @Override
    public void onConfigurationChanged() {
        initKeyboard();
    }

    @Override
    public boolean isMineRequest(int reqID) {
        // The child browser is not registered itself, so its replies come through this dialog.
        if (browser_dlg != null && browser_dlg.isMineRequest(reqID)) return true;
        for(int i=0; i < requestList.size(); i++) {
            if (requestList.get(i) == reqID ) return true;
        }
        return false;
    }

    @Override
    public boolean onReceiveData(Common.ClOperType clOper, int reqID, int paramID, long nValue, long nTime, String group, String name, String descr, String subID) {
        switch (clOper) {
            case eTotalDisconnected:
                if (browser_dlg != null) {
                    browser_dlg.dismiss();
                }
                this.dismiss();
                break;
            case eAuthorized:
                if (browser_dlg != null) {
                    browser_dlg.dismiss();
                }
                buildList();
                break;
            case  eQuoteUnSubscribe:
                // Any single reply with nValue and paramID both 0 unblocks the controls, without
                // waiting for the rest of the batch. Other replies leave them disabled.
                if ( nValue == 0 && paramID == 0 )
                    unblock();
                break;
            case eQuoteSubscribe:
                if (browser_dlg != null) {
                    // The browser gets the subscribe result with descr and subID blank. This list
                    // is rebuilt only when nValue is 0.
                    browser_dlg.onReceiveData(clOper, reqID, paramID, nValue, nTime, group, name, "", "");
                }
                if (nValue == 0) {
                    buildList();
                }
                break;
            case eCurrencies:
                if(browser_dlg != null ) {
                    // The currency list is forwarded to the browser, and this list is rebuilt
                    // unconditionally.
                    browser_dlg.onReceiveData(clOper, reqID, paramID, nValue, nTime, group, name, "", "");
                }
                buildList();
                break;
        }
        return true;
    }

    /**
     * Empty hook, called on configuration changes.
     */
    public void initKeyboard() {
    }
}
