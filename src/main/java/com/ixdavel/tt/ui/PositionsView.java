/*
 * Shows the open trading positions held in kernel.storage as a sortable list with a context menu
 * for each row. Events arrive through onReceiveData. A full rebuild copies every position of every
 * currency into LVItem rows and sorts them with EmpComparator. Quote events only record changed
 * currency ids in changes, and onTimer later uses them to redraw just the visible rows of those
 * currencies. selectedItem holds the deal id picked by a tap or long press; onCreateContextMenu
 * and the action methods such as closePosition and unlockPosition read it, and the sort choice is
 * kept in the login preferences through loadStates and saveStates.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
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
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.TreeSet;

public class PositionsView
{
    public View getMainView()
    {
        return listView;
    }

    public void openContextMenu()
    {
        kernel.openContextMenu(listView);
    }

    TTMain kernel;

    ListView listView;

    TextView titleView;

    /**
     * Ids of currencies whose quotes changed since the last onTimer pass; as a set, many quotes
     * for one currency collapse into a single entry.
     */
    TreeSet<Integer> changes;

    EmpComparator comparator;

    /**
     * Deal id that the menu and the action methods act on; it is reset with Common.Set_NL whenever
     * nothing is selected.
     */
    long selectedItem;

    ArrayAdapter<LVItem> adapter;

    public PositionsView(TTMain app)
    {
        kernel = app;

        listView = (ListView) kernel.findViewById(R.id.positions_list);

        titleView = (TextView) kernel.findViewById(R.id.positions_title);

        changes = new TreeSet<Integer>();

        comparator = new EmpComparator();

        // Starts with no selection, so onCreateContextMenu builds the general menu until a row is
        // picked.
        selectedItem = Common.Set_NL(selectedItem);

        // Resource id 0 is never inflated because getView is overridden; each row view comes from
        // LVItem.init instead.
        adapter = new ArrayAdapter<LVItem>(listView.getContext(), 0)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LVItem item = getItem(position);
                // A recycled convertView may belong to another item, so updateDirectly always
                // rebinds this item's view fields to it before filling them.
                if (convertView == null)
                    convertView = item.init(parent);
                item.updateDirectly(convertView);
                return convertView;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int p, long id)
            {
                // A tap records the deal id and opens the same context menu a long press would.
                selectedItem = adapter.getItem(p).getId();
                openItemMenu((int)selectedItem);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int p, long id)
            {
                selectedItem = adapter.getItem(p).getId();
                // Returning false leaves the press unconsumed, so the context menu registered
                // below opens with selectedItem already set.
                return false;
            }
        });
        kernel.registerForContextMenu(getMainView());

        // Reads the saved sort order before the first buildList uses the comparator.
        loadStates();
    }

    /**
     * Selects a deal by id and opens the list's context menu for it.
     */
    public void openItemMenu(int dealID)
    {
        selectedItem = dealID;
        kernel.openContextMenu(listView);
    }



    public void onCreateContextMenu(IconContextMenu menu, View v)
    {
        // Without a connection no items are added at all.
        if (!kernel.isConnected())
            return;

        if (v != listView)
            return;

        Resources res = kernel.getResources();

        // With a selected position the menu offers its own actions, closing all positions of its
        // currency (the name is filled into the format string) or all positions, then its
        // instrument properties; no sort entry is offered here.
        if (!Common.Is_NL(selectedItem))
        {
            Storage.TPosition position = kernel.storage.getPosition(selectedItem);
            String name = kernel.storage.getCurrencyName(position.idCurrency);

            menu.addItem(res, R.string.IDS_CLOSE_POSITION, R.drawable.icon_30_m, 25);
            menu.addItem(res, R.string.IDS_POSITION_ORDER, R.drawable.icon_31_m, 27);
            menu.addItem(res, R.string.IDS_UNLOCK_POSITION, R.drawable.icon_32_m, 26);

            menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
            menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
            menu.addItem(res, R.string.IDS_CHART, R.drawable.icon_26_m, 37);

            menu.addSeparator();
            menu.addItem(res, String.format(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CUR), name), R.drawable.icon_330_m, 53);
            menu.addItem(res, R.string.IDS_CLOSE_ALLPOSITIONS, R.drawable.icon_329_m, 52);

            menu.addSeparator();
            menu.addItem(res, String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT), name), R.drawable.icon_328_m, 49);
        } else
        {
            // Without a selection, the trading entries appear only once some currency exists, and
            // close-all appears only if at least one currency holds a position; the sort entry is
            // always added.
            if (kernel.storage.getCurrencyCount() > 0)
            {
                menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m, 43);
                menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m, 44);
                menu.addItem(res, R.string.IDS_UNLOCK_POSITION, R.drawable.icon_32_m, 26);

                // если хоть одна позиция
                for (Storage.TCurrency currency: kernel.storage.currencies.values())
                    if (!currency.positions.isEmpty())
                    {
                        menu.addItem(res, R.string.IDS_CLOSE_ALLPOSITIONS, R.drawable.icon_329_m, 52);
                        break;
                    }

                menu.addSeparator();
            }

            menu.addItem(res, R.string.IDS_SORT, R.drawable.icon_306_m, 38);
        }
    }

    public void cancelContextMenu()
    {
        // Clears the selection so the next menu falls back to the general variant.
        selectedItem = Common.Set_NL(selectedItem);
    }

    public void showSortMenu()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(kernel);
        CharSequence[] items = { kernel.loadString(R.string.IDS_DEALID), kernel.loadString(R.string.IDS_DIRECTION),
                kernel.loadString(R.string.IDS_CURRENCY), kernel.loadString(R.string.IDS_PLB),
                kernel.loadString(R.string.IDS_VOLUME1) };
        dlg.setTitle(R.string.IDS_SORT);
        // Preselects the current column: sortIndex 4 and -4 both check entry 3, the profit/loss
        // column.
        dlg.setSingleChoiceItems(items, Math.abs(comparator.sortIndex) - 1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Picking the checked column again flips the direction, e.g. sortIndex 2 becomes
                // -2; picking another column starts ascending, e.g. entry 3 sets 4.
                if (which == Math.abs(comparator.sortIndex) - 1)
                    comparator.setSortIndex(-comparator.sortIndex);
                else
                    comparator.setSortIndex(which + 1);
                buildList();
            }
        });
        AlertDialog alert = dlg.create();
        alert.show();
    }

    public void closePosition()
    {
        // Negative values count as no selection here.
        if (selectedItem < 0)
            return;

        ClosePositionDlg dlg = new ClosePositionDlg();

        Bundle sd = new Bundle();
        sd.putLong("deal", selectedItem);
        dlg.setArguments(sd);

        dlg.show(kernel.getSupportFragmentManager(), "ClosePositionDlg");
    }

    public void unlockPosition()
    {
        // When nothing is selected, -1 is passed for both the currency and the deal.
        int curId = -1;
        long dealId = -1;
        if (selectedItem >= 0)
        {
            Storage.TPosition pos = kernel.storage.getPosition(selectedItem);
            curId = pos.idCurrency;
            dealId = pos.idDeal;
        }

        final UnlockPosFilterDlg dlg = new UnlockPosFilterDlg();

        Bundle sd = new Bundle();
        sd.putLong("deal1", dealId);
        sd.putLong("deal2", -1);
        sd.putInt("currency", curId);
        dlg.setArguments(sd);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Only a result of 1 opens the unlock dialog, and it uses the deals and currency
                // chosen in the filter dialog rather than the original selection.
                if (dlg.result == 1)
                {
                    UnlockPositionDlg dlg1 = new UnlockPositionDlg();

                    Bundle sd = new Bundle();
                    sd.putLong("deal1", dlg.idDeal1);
                    sd.putLong("deal2", dlg.idDeal2);
                    sd.putInt("currency", dlg.idCurrency);
                    dlg1.setArguments(sd);

                    dlg1.show(kernel.getSupportFragmentManager(), "UnlockPositionDlg");
                }
            }
        });

        dlg.show(kernel.getSupportFragmentManager(), "UnlockPosFilterDlg");
    }

    /**
     * Opens the order list for the selected position; does nothing without a selection.
     */
    public void positionOrders()
    {
        if (selectedItem < 0)
            return;

        PositionOrdersDlg dlg = new PositionOrdersDlg(kernel);

        Storage.TPosition pos = kernel.storage.getPosition(selectedItem);
        dlg.setPositionOrders(pos);
    }

    /**
     * Batches quote updates: each changed currency is redrawn once per call, however many quotes
     * arrived.
     */
    public void onTimer()
    {
        if (changes.isEmpty())
            return;

        for (int i = 0; i < adapter.getCount(); i++)
        {
            LVItem item = adapter.getItem(i);
            if (!changes.contains(item.getCurrId()))
                continue;

            // Adapter position minus the first visible position gives the child index, e.g. row 12
            // with first visible 10 is child 2; rows outside the visible range are skipped and get
            // fresh values from getView when scrolled in.
            int index = i - listView.getFirstVisiblePosition();
            if ((index >= 0) && (index < listView.getChildCount()))
                item.updateDirectly(listView.getChildAt(index));
        }

        // Cleared after the pass so each change is drawn only once.
        changes.clear();
    }

    public void loadStates()
    {
        SharedPreferences sp = kernel.getLoginPreferences();
        if (sp == null)
            return;
        // Keeps the current sortIndex when the key has not been stored yet.
        comparator.sortIndex = sp.getInt("pos_sortIndex", comparator.sortIndex);
    }

    public void saveStates()
    {
        // Nothing is written while kernel.login_changed is set.
        if (kernel.login_changed)
            return;
        SharedPreferences sp = kernel.getLoginPreferences();
        if (sp == null)
            return;
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("pos_sortIndex", comparator.sortIndex);
        // commit stores the value synchronously before returning.
        ed.commit();
    }

    public void resetSettings()
    {
        // 1 means ascending by deal id.
        comparator.sortIndex = 1;
    }

    public long getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * Returns the currency of the selected position and clears the selection as a side effect, so
     * a second call no longer sees the same position; a selection must be present.
     */
    public int getCurrID()
    {
        Storage.TPosition pos = kernel.storage.getPosition(selectedItem);
        int k = pos.idCurrency;
        selectedItem = Common.Set_NL(selectedItem);
        return k;
    }

    public void buildList()
    {
        // The selection holds a deal id, so it survives a rebuild; it is dropped only when that
        // position no longer exists.
        if (!Common.Is_NL(selectedItem) && !kernel.storage.getPosition(selectedItem).valid())
            selectedItem = Common.Set_NL(selectedItem);

        // Locking the map and then each positions map keeps code that synchronizes on the same
        // objects from changing them while rows are copied.
        synchronized (kernel.storage.currencies)
        {
            adapter.clear();
            for (Storage.TCurrency currency : kernel.storage.currencies.values())
            {
                synchronized (currency.positions)
                {
                    for (Storage.TPosition position : currency.positions.values())
                    {
                        adapter.add(new LVItem(kernel, position));
                    }
                }
            }
            // Sorted once after all rows are in, using the comparator's current sortIndex.
            adapter.sort(comparator);
        }

        // Setting the adapter again makes the ListView redraw every row.
        listView.setAdapter(adapter);
    };

    public void onReceiveData(Common.ClOperType oper, int id)
    {
        // The shorter overloads pass 0 for the missing ids and empty strings for the texts.
        onReceiveData(oper, id, 0, 0, "", "");
    }

    public void onReceiveData(Common.ClOperType oper, int id, long id2, long id3)
    {
        onReceiveData(oper, id, id2, id3, "", "");
    }

    public void onReceiveData(Common.ClOperType oper, int id, long id2, long id3, String sid, String sid2)
    {
        switch (oper)
        {
        case eAuthorized:
        {
            // After a login change, the new login's saved sort index is read before rebuilding.
            if (kernel.login_changed)
                loadStates();
            buildList();
            break;
        }

        case eTotalDisconnected:
        {
            // Same reset as eDisconnected, plus saving the sort order.
            selectedItem = Common.Set_NL(selectedItem);

            changes.clear();
            adapter.clear();
            listView.setAdapter(adapter);

            saveStates();
            break;
        }

        case eDisconnected:
        {
            selectedItem = Common.Set_NL(selectedItem);

            changes.clear();
            adapter.clear();
            listView.setAdapter(adapter);
            break;
        }

        case eQuoteSubscribe:
        {
            // A nonzero currency id only marks that currency for onTimer; with id 0, a nonzero id3
            // forces a full rebuild, and when both are zero nothing happens.
            if (id != 0)
            {
                changes.add(id);
            } else if (id3 != 0)
                buildList();
            break;
        }

        case eQuote:
        {
            if (id != 0)
                changes.add(id);
            break;
        }

        case eOpenPositions:
        {
            // id 0 means rebuild everything; otherwise id3 names a single deal.
            if (id != 0)
            {
                if (!Common.Is_NL(id3))
                {
                    // refresh the row if the position is already listed, otherwise append it
                    boolean found = false;
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        LVItem item = adapter.getItem(i);
                        if (item.getId() == id3)
                        {
                            int index = i - listView.getFirstVisiblePosition();
                            if ((index >= 0) && (index < listView.getChildCount()))
                                item.updateDirectly(listView.getChildAt(index));
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        // The new row is appended at the end rather than at its sorted place, so
                        // the order holds only until the next buildList; it is built from the deal
                        // id and reads its position from storage.
                        adapter.add(new LVItem(kernel, id3));
                        listView.setAdapter(adapter);
                    }
                }
            } else
                buildList();
            break;
        }

        case eOrders:
        {
            buildList();
            break;
        }

        case eChangeOrder:
        case eChangeTSOrder:
        {
            // Follows the order in id3 to its currency and bound deal and redraws that position's
            // row if it is visible; nothing happens if a lookup is invalid or the row is not
            // listed.
            Storage.TOrder order = kernel.storage.getOrder(id3);
            if (order.valid())
            {
                Storage.TCurrency currency = kernel.storage.getCurrency(order.IdCurrency);
                if (currency.valid())
                {
                    Storage.TPosition pos = currency.getPosition(order.BoundDealId);
                    if (pos.valid())
                    {
                        for (int i = 0; i < adapter.getCount(); i++)
                        {
                            LVItem item = adapter.getItem(i);
                            if (item.getId() == pos.idDeal)
                            {
                                int index = i - listView.getFirstVisiblePosition();
                                if ((index >= 0) && (index < listView.getChildCount()))
                                    item.updateDirectly(listView.getChildAt(index));
                                break;
                            }
                        }
                    }
                }
            }
            break;
        }

        case eDeletePosition:
        {
            // Any deletion clears the selection, even if a different position was selected.
            selectedItem = Common.Set_NL(selectedItem);

            for (int i = 0; i < adapter.getCount(); i++)
            {
                LVItem item = adapter.getItem(i);
                if (item.getId() == id3)
                {
                    // remove notifies the list itself, so no setAdapter is needed; only the first
                    // row with deal id3 is removed.
                    adapter.remove(item);
                    break;
                }
            }
            break;
        }

        case eDeleteOrder:
        {
            selectedItem = Common.Set_NL(selectedItem);

            // For each row, scans its currency's positions for the row's deal whose stop-loss or
            // take-profit order is id3; the first match is redrawn and the method returns at once.
            for (int i = 0; i < adapter.getCount(); i++)
            {
                LVItem item = adapter.getItem(i);
                Storage.TCurrency currency = kernel.storage.getCurrency(item.curId);
                synchronized (currency.positions)
                {
                    for (Storage.TPosition position : currency.positions.values())
                    {
                        if (position.idDeal == item.getId() && (position.idOrder_StopLoss == id3 || position.idOrder_TakeProfit == id3))
                        {
                            int index = i - listView.getFirstVisiblePosition();
                            if ((index >= 0) && (index < listView.getChildCount()))
                                item.updateDirectly(listView.getChildAt(index));
                            return;
                        }
                    }
                }
            }

            break;
        }
        }
    }

    /**
     * The column is abs(sortIndex) - 1, matching didSortIndex through vl1SortIndex; positive
     * values sort ascending and zero or negative ones descending, so -4 compares profitLoss2 and
     * reverses the result.
     */
    public class EmpComparator implements Comparator<LVItem>
    {
        int sortIndex = 1;

        public void setSortIndex(int value)
        {
            sortIndex = value;
        }

        public int compare(LVItem item1, LVItem item2)
        {
            int k = 0;
            switch(Math.abs(sortIndex) - 1)
            {
                case 0: k = Common.valcmp(item1.posId, item2.posId); break;
                // Each side maps to 1 for vol1 > 0 and -1 otherwise, so the difference is -2, 0 or
                // 2, and ascending order places the other rows before those with vol1 > 0.
                case 1: k = (item1.pos.vol1 > 0 ? 1: -1) - (item2.pos.vol1 > 0 ? 1: -1); break;
                case 2: k = item1.toString().compareTo(item2.toString()); break;
                case 3: k = Common.valcmp(item1.pos.profitLoss2, item2.pos.profitLoss2); break;
                // Compares size regardless of direction.
                case 4: k = Common.valcmp(Math.abs(item1.pos.vol1), Math.abs(item2.pos.vol1)); break;
            }
            if (sortIndex <= 0)
                k = -k;
            return k;
        }
    }

    /**
     * These constants equal the switch cases in EmpComparator.compare, one below the absolute
     * sortIndex.
     */
    public static final int didSortIndex = 0;

    public static final int dirSortIndex = 1;

    public static final int curSortIndex = 2;

    public static final int plbSortIndex = 3;

    public static final int vl1SortIndex = 4;

    /**
     * One row: the deal id, its currency id, the position and currency objects it reads, and the
     * TextViews of whichever row view it was bound to last.
     */
    public class LVItem
    {
        long posId;

        int  curId;

        Storage.TPosition pos;
        Storage.TCurrency cur;

        boolean inited;

        public TextView  curView;
        public TextView  balView;
        public TextView  dirView;
        public TextView  didView;
        public TextView  prcView;
        public TextView  slView;
        public TextView  sep1View;
        public TextView  tpView;
        public TextView  sep2View;
        public TextView  tdView;

        public TTMain kernel;

        /**
         * Looks the position up in storage by deal id, for callers that only know the id.
         */
        public LVItem(TTMain app, long pos)
        {
            kernel = app;
            posId = pos;
            curId = kernel.storage.getPosition(posId).idCurrency;
            this.pos = kernel.storage.getPosition(posId);
            cur = kernel.storage.getCurrency(curId);
            inited = false;
        }

        public LVItem(TTMain app, Storage.TPosition pos)
        {
            kernel = app;
            posId = pos.idDeal;
            curId = pos.idCurrency;
            this.pos = pos;
            cur = kernel.storage.getCurrency(curId);
            inited = false;
        }

        /**
         * The currency name, also used when sorting by currency.
         */
        public String toString()
        {
            return cur.name;
        }

        public long getId()
        {
            return posId;
        }

        public int getCurrId()
        {
            return curId;
        }

        /**
         * Only inflates the layout; the view fields stay unbound until updateDirectly.
         */
        public View init(ViewGroup parent)
        {
            View view = kernel.getLayoutInflater().inflate(R.layout.pos_row, parent, false);

            inited = true;

            return view;
        }

        public void update()
        {
            // Guards against filling before any row view has been bound.
            if (!inited)
                return;

            String s;

            curView.setText(cur.name);

            if (!Common.Is_NL(pos.profitLoss2))
            {
                balView.setText("\u202A" + (pos.profitLoss2 > 0 ? "+" : "-") + Common.toString(Math.abs(pos.profitLoss2)) + "\u202C");
                if (pos.profitLoss2 > 0)
                    balView.setTextColor(kernel.getResources().getColor(R.color.COLOR_BUY));
                else
                    balView.setTextColor(kernel.getResources().getColor(R.color.COLOR_SELL));
            }
            else
                balView.setText("");

            // A vol1 of zero or more is labelled buy; the volume is shown as its absolute value.
            dirView.setText(kernel.loadString(pos.vol1 >= 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " + Common.toStringEx(Math.abs(pos.vol1)));

            SpannableString ss = new SpannableString(Common.toNumberEx(posId));
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

            didView.setText(ss);

            // Open rate followed by the price at which the position would close now: bid for vol1
            // > 0, ask otherwise.
            prcView.setText(TextUtils.concat("\u202A", Common.toPrice(pos.openRate, cur.decDigCount, cur.smallDigCount, 0), " -> ",
                    Common.toPrice(pos.vol1 > 0 ? cur.bid : cur.ask, cur.decDigCount, cur.smallDigCount, 0), "\u202C"));

            // Common._TRATE_NULL_ marks a price as not set
            float sl = Common._TRATE_NULL_;
            float tp = Common._TRATE_NULL_;
            // td keeps this value unless a valid stop-loss order exists, in which case it takes
            // that order's trailing distance.
            int td = -1;
            if (!Common.Is_NL(pos.idOrder_StopLoss))
            {
                Storage.TOrder order = kernel.storage.getOrder(pos.idOrder_StopLoss);
                if (order.valid())
                {
                    sl = order.PriceABS;
                    td = order.TSDistance;
                }
            }
            if (!Common.Is_NL(pos.idOrder_TakeProfit))
                tp = kernel.storage.getOrderPrice(pos.idOrder_TakeProfit);

            if (!Common.Is_NL(sl))
            {
                slView.setText(Common.toPrice(kernel.loadString(R.string.IDS_SL), sl, cur.decDigCount, cur.smallDigCount));
                slView.setVisibility(View.VISIBLE);
                // The first separator shows only if a take-profit or trailing item follows it.
                sep1View.setVisibility((Common.Is_NL(tp) && Common.Is_NL(td)) ? View.GONE : View.VISIBLE);
            }
            else
            {
                slView.setText("");
                slView.setVisibility(View.GONE);
                sep1View.setVisibility(View.GONE);
            }

            if (!Common.Is_NL(tp))
            {
                tpView.setText(Common.toPrice(kernel.loadString(R.string.IDS_TP), tp, cur.decDigCount, cur.smallDigCount));
                tpView.setVisibility(View.VISIBLE);
                // The second separator shows only if a trailing item follows it.
                sep2View.setVisibility(!Common.Is_NL(td) ? View.VISIBLE : View.GONE);
            }
            else
            {
                tpView.setText("");
                tpView.setVisibility(View.GONE);
                sep2View.setVisibility(View.GONE);
            }

            if (!Common.Is_NL(td))
            {
                s = "";
                // The stop-loss order is fetched again to read whether trailing is active; s stays
                // empty if its distance is unset.
                Storage.TOrder order = kernel.storage.getOrder(pos.idOrder_StopLoss);
                if (!Common.Is_NL(order.TSDistance) && order.TSActive)
                    s = kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale,
                                          kernel.loadString(R.string.IDS_TRAILING_STOP_ACTIVE),
                                          Common.toPointsH(order.TSDistance, cur.smallDigCount));
                else if (!Common.Is_NL(order.TSDistance) && !order.TSActive)
                    s = kernel.loadString(R.string.IDS_TSD) + String.format(Common.locale,
                                          kernel.loadString(R.string.IDS_TRAILING_STOP_NOTACTIVE),
                                          Common.toPointsH(order.TSDistance, cur.smallDigCount));

                // Html.fromHtml lets the loaded format strings carry markup.
                tdView.setText(Html.fromHtml(s));
                tdView.setVisibility(View.VISIBLE);
            }
            else
            {
                tdView.setText("");
                tdView.setVisibility(View.GONE);
            }
        }

        /**
         * Binds this item to the given row view, then fills it; since rows are recycled, the
         * fields point at the last view passed in, so callers hand over the current visible child
         * each time.
         */
        public void updateDirectly(View view)
        {
            curView = (TextView) view.findViewById(R.id.text1_1);
            balView = (TextView) view.findViewById(R.id.text1_2);

            dirView = (TextView) view.findViewById(R.id.text2_1);
            didView = (TextView) view.findViewById(R.id.text2_2);

            prcView = (TextView) view.findViewById(R.id.text3_2);

            slView = (TextView) view.findViewById(R.id.text4_1);
            sep1View = (TextView) view.findViewById(R.id.text4_1_1);
            tpView = (TextView) view.findViewById(R.id.text4_2);
            sep2View = (TextView) view.findViewById(R.id.text4_2_1);
            tdView = (TextView) view.findViewById(R.id.text4_3);

            // Marks the item as bound so update runs even when this item did not inflate the view.
            inited = true;

            update();
        }
    }
}
