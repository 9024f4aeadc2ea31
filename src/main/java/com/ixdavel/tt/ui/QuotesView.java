/*
 * Shows the user's subscribed instruments as a list of quote rows and keeps that list in step with
 * connection and quote events. onReceiveData rebuilds or edits the adapter of LVItem rows, and
 * EmpComparator sets their order, either by a sort column or by a saved order of instrument ids.
 * Single quote ticks only go into the changes set, and onTimer later repaints just the visible
 * rows among them. Row views are built by createItemView and createItemIconView with fixed child
 * ids, so recycled rows can be found again with findViewById. The row order is stored per login
 * under "quotes_sortOrder" by saveStates and read back by loadStates.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

public class QuotesView {

    /**
     * Orders rows in one of two modes chosen by sortIndex. When it is 0, rows follow the ids in
     * sortOrder. Otherwise abs(sortIndex) - 1 picks a column (0 name, 1 time), and the sign gives
     * the direction.
     */
    public class EmpComparator implements Comparator<LVItem> {
        /**
         * Starts at 1, which compare maps to column 0, so the name column ascending is the
         * default.
         */
        public int sortIndex           = timSortIndex;
        /**
         * Instrument ids in display order, used only when sortIndex is 0.
         */
        public Vector<Integer> sortOrder = new Vector<Integer>();

        //-----------------------------------------------------------------------------------------
        public void setSortIndex(int index) {
            sortIndex = index;
            sortOrder.clear();

            // saveStates writes the adapter's current row order, not sortOrder, so this stores the
            // order as it was before any re-sort.
            saveStates();
        }

        //-----------------------------------------------------------------------------------------
        public void setSortOrder(Vector<Integer> orderVec) {
            // Switches to custom-order mode and empties the old order before copying in the new
            // ids; that step already saves once, and the saved state is written again below.
            setSortIndex(0);

            for (Integer order : orderVec) {
                sortOrder.add(order);
            }

            saveStates();
        }

        @Override
        public int compare(LVItem left, LVItem right) {
            if (sortIndex != 0) {
                // Holds one result per column (2 slots, since timSortIndex is 1), so only the
                // selected column's comparison is read.
                int compare[] = new int [1 + timSortIndex];
                for (int i=0; i<compare.length; ++i) {
                    compare[i] = 0;
                }
                // Names are upper-cased in the default locale so that letter case does not change
                // the order.
                compare[curSortIndex] = left.toName().toUpperCase(Locale.getDefault())
                        .compareTo(right.toName().toUpperCase(Locale.getDefault()));
                compare[timSortIndex] = Common.valcmp(left.currency.tm, right.currency.tm);

                // Example: sortIndex -2 gives index 1, so rows compare by time and the sign flips
                // the result, putting the newest rows first if valcmp is ascending.
                int index = Math.abs(sortIndex) - 1;
                // unknown sort columns compare as equal
                int result = index < compare.length ? compare[index] : 0;
                return sortIndex > 0 ? result : -result;
            } else {
                // In custom mode, a row's rank is the position of its id in sortOrder. Ids not
                // listed get -1.
                int left_ix  = sortOrder.indexOf(left.getId());
                int right_ix = sortOrder.indexOf(right.getId());

                // Unlisted rows sort after all listed ones and tie with each other. Example: with
                // sortOrder [7, 3], row 3 against row 7 gives 1 - 0 = 1, so 7 comes first.
                if (left_ix == -1) {
                    return right_ix == -1 ? 0 : 1;
                }
                if (right_ix == -1) {
                    return -1;
                }

                return left_ix - right_ix;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    public class LVItem {
        TTMain kernel;
        public Storage.TCurrency currency;

        LinearLayout layoutView;
        ImageView  iconView;
        TextView   nameView;
        TextView   bidView;
        TextView   askView;
        TextView   timeView;

        /**
         * False until init or updateDirectly has bound the child views; update does nothing before
         * then.
         */
        boolean inited;

        int icon;
        /**
         * Text colour for bid and ask. It is set as a side effect of toIcon, so it is only current
         * after toIcon has run.
         */
        int colour;

        float bid;
        float ask;

        CTTime time;

        /**
         * Looks the currency up in storage by id. The constructor below takes the currency object
         * directly instead.
         */
        public LVItem(TTMain main, int id) {
            kernel = main;
            currency = kernel.storage.getCurrency(id);
            bid = currency.bid;
            ask = currency.ask;
            icon = toIcon();
            // Copies the quote time so that a later change in currency.tm can be detected by
            // comparing values.
            time = new CTTime(currency.tm.get());

            inited = false;
        }

        public LVItem(TTMain main, Storage.TCurrency cur) {
            kernel = main;
            currency = cur;
            bid = currency.bid;
            ask = currency.ask;
            icon = toIcon();
            time = new CTTime(currency.tm.get());

            inited = false;
        }

        /**
         * Builds a new row view whose column widths match the header views. The name column gets
         * the currency header's width minus the icon width, because the icon shares that header
         * column.
         */
        public View init(ViewGroup parent) {
            layoutView = new LinearLayout(parent.getContext());
            iconView = createItemIconView(layoutView, toIcon(), icon_id);
            nameView = createItemView(layoutView, currencyHView.getWidth() - ico_width, false,
                    toName(), name_id);
            bidView  = createItemView(layoutView, bidHView.getWidth(), true, toBid(), bid_id);
            askView  = createItemView(layoutView, askHView.getWidth(), true, toAsk(), ask_id);
            bidView.setTextColor(colour);
            askView.setTextColor(colour);
            // Each child gets a fixed id (icon_id to time_id), which updateDirectly and
            // onConfigurationChanged use to find it again in a recycled row.
            timeView = createItemView(layoutView, timeHView.getWidth(), true, toTime(), time_id);

            inited = true;
            return layoutView;
        }

        @Override
        public String toString() {
            return toName();
        }

        public String toName() {
            return currency.name;
        }

        /**
         * Picks the row's icon and sets colour as it goes. A trade that has not started gives the
         * grey style. If bit 1 or 4 of quoteState is set, the buy colour is used. If bit 2 or 8 is
         * set, the sell colour is used. Otherwise the colour depends on the theme. The bit-1/4
         * test comes first, so it wins when both groups are set.
         */
        public int toIcon() {
            if (Common.isTradeStarted(currency.tradeState) == false) {
                colour = kernel.getResources().getColor(android.R.color.secondary_text_dark);
                return R.drawable.icon_319_l;
            }

            if ((currency.quoteState & 1) != 0 || (currency.quoteState & 4) != 0) {
                colour = kernel.getResources().getColor(R.color.COLOR_BUY);
                return R.drawable.icon_308_l;
            }
            if ((currency.quoteState & 2) != 0 || (currency.quoteState & 8) != 0) {
                colour = kernel.getResources().getColor (R.color.COLOR_SELL);
                return R.drawable.icon_309_l;
            }

            colour = kernel.getResources().getColor(kernel.themeIsLight ? android.R.color.black : android.R.color.white);
            return R.drawable.icon_301;
        }

        public Spannable toBid() {
            // Formats the cached bid, not currency.bid, so the text matches the value update
            // compares against.
            return Common.toPrice(bid, currency.decDigCount, currency.smallDigCount, currency.bigDigCount);
        }

        public Spannable toAsk() {
            return Common.toPrice(ask, currency.decDigCount, currency.smallDigCount, currency.bigDigCount);
        }

        public String toTime() {
            return Common.toStringT2(time);
        }

        public int getId() {
            return currency.id;
        }

        /**
         * Repaints only the fields that changed since the last paint. It calls toIcon first so
         * that colour is fresh, but text colours are only reapplied when the icon itself changes.
         */
        protected void update() {
            if (!inited) {
                return;
            }

            int new_icon = toIcon();
            if (icon != new_icon) {
                icon = new_icon;

                iconView.setImageResource(icon);
                bidView.setTextColor(colour);
                askView.setTextColor(colour);
            }

            if (bid != currency.bid) {
                bid = currency.bid;
                bidView.setText(toBid());
            }
            if (ask != currency.ask) {
                ask = currency.ask;
                askView.setText(toAsk());
            }
            // Compares raw time values, because the CTTime objects are separate copies.
            if (time.get() != currency.tm.get()) {
                time = new CTTime(currency.tm.get());
                timeView.setText(toTime());
            }
        }

        /**
         * Binds this item to a given row view and repaints every field from the current currency.
         * This is needed because the adapter can hand back a recycled row that last showed a
         * different item.
         */
        public void updateDirectly(View view) {
            iconView = (ImageView) view.findViewById(icon_id);
            nameView = (TextView) view.findViewById(name_id);
            bidView =  (TextView) view.findViewById(bid_id);
            askView =  (TextView) view.findViewById(ask_id);
            timeView = (TextView) view.findViewById(time_id);

            inited = true;

            bid  = currency.bid;
            ask  = currency.ask;
            time = new CTTime(currency.tm.get());

            icon = toIcon();
            iconView.setImageResource(icon);
            nameView.setText(currency.name);
            bidView.setTextColor(colour);
            askView.setTextColor(colour);
            bidView.setText(toBid());
            askView.setText(toAsk());
            timeView.setText(toTime());
        }

        /**
         * Looks the row's children up again and resets their widths to the current header widths,
         * for example after the list or the headers were resized.
         */
        public void onConfigurationChanged(View view) {
            iconView = (ImageView) view.findViewById(icon_id);
            nameView = (TextView) view.findViewById(name_id);
            bidView = (TextView) view.findViewById(bid_id);
            askView = (TextView) view.findViewById(ask_id);
            timeView = (TextView) view.findViewById(time_id);
            nameView.setMaxWidth(currencyHView.getWidth() - ico_width);
            nameView.setMinWidth(currencyHView.getWidth() - ico_width);
            bidView.setMaxWidth(bidHView.getWidth());
            bidView.setMinWidth(bidHView.getWidth());
            askView.setMaxWidth(askHView.getWidth());
            askView.setMinWidth(askHView.getWidth());
            timeView.setMaxWidth(timeHView.getWidth());
            timeView.setMinWidth(timeHView.getWidth());
        }
    }

    /**
     * Owning activity. It gives access to storage, resources, preferences and the context menu.
     */
    TTMain kernel;

    ListViewEx       listView;
    TextView         titleView;

    LinearLayout     headerView;
    TextView         currencyHView;
    TextView         bidHView;
    TextView         askHView;
    TextView         timeHView;

    /* List of IDs of instruments for which there was a change in quotes */
    TreeSet<Integer> changes;
    /**
     * Shared by buildList, setSortOrder and the subscribe events. Whatever mode it is in when
     * adapter.sort runs decides the row order.
     */
    EmpComparator comparator;

    /**
     * Id of the instrument the context menu acts on. It is cleared with Common.Set_NL and tested
     * with Common.Is_NL.
     */
    int selectedItem;
    /**
     * Pixel size of the row icon, truncated here, while createItemIconView rounds the same
     * dimension.
     */
    int ico_width;

    /**
     * Set while the sort dialog is showing, so that showSortMenu cannot open a second one.
     */
    boolean showSortMenuRaised;

    ArrayAdapter<LVItem> adapter;
    /**
     * Used both as the name slot in the comparator's compare array and, when assigned to
     * sortIndex, as the value for custom-order mode.
     */
    public static final int curSortIndex = 0;
    public static final int timSortIndex = 1;

    /**
     * View ids given to the row's children, so that findViewById can reach them in any row.
     */
    static int icon_id  = 1;
    static int name_id  = 2;
    static int bid_id   = 3;
    static int ask_id   = 4;
    static int time_id  = 5;

    //---------------------------------------------------------------------------------------------
    public static TextView createItemView(LinearLayout parent, int width, boolean right, CharSequence text, int id) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The one-pixel right margin leaves a gap between columns.
        layoutParams.setMargins(0, 0, 1, 0);

        TextView itemView = new TextView(parent.getContext());

        itemView.setSingleLine();
        // Min and max width are set to the same value, so the column width is fixed whatever the
        // text length.
        itemView.setMaxWidth(width);
        itemView.setMinWidth(width);
        itemView.setPadding(1, 0, 5, 0);

        if (right) {
            itemView.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        } else {
            itemView.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        }

        itemView.setText(text);
        itemView.setId(id);

        parent.addView(itemView, layoutParams);
        return itemView;
    }

    //---------------------------------------------------------------------------------------------
    public static ImageView createItemIconView(LinearLayout parent, int icon, int id) {
        // Turns the dimension into whole pixels, rounding to the nearest pixel; the icon box is
        // square.
        int dim = (int)(parent.getContext().getResources().getDimension(R.dimen.padding36) + 0.5f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim, dim);
        layoutParams.setMargins(0, 0, 1, 0);

        ImageView iconView = new ImageView(parent.getContext());

        iconView.setImageResource(icon);
        iconView.setAdjustViewBounds(true);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setId(id);

        parent.addView(iconView, layoutParams);
        return iconView;
    }

    //---------------------------------------------------------------------------------------------
    public View    getMainView   () { return listView; }
    public void openContextMenu  () { kernel.openContextMenu (listView); }

    //---------------------------------------------------------------------------------------------
    public QuotesView(TTMain ts_kernel) {
        kernel = ts_kernel;

        listView      = (ListViewEx)kernel.findViewById(R.id.quotes_list);
        titleView     =  (TextView) kernel.findViewById(R.id.quotes_title);

        headerView    = (LinearLayout)kernel.findViewById(R.id.quotes_header);
        currencyHView =     (TextView)kernel.findViewById(R.id.currency_header);
        bidHView      =     (TextView)kernel.findViewById(R.id.bid_header);
        askHView      =     (TextView)kernel.findViewById(R.id.ask_header);
        timeHView     =     (TextView)kernel.findViewById(R.id.time_header);

        changes    = new TreeSet<Integer>();
        comparator = new EmpComparator();

        // Starts with no instrument selected.
        selectedItem = Common.Set_NL (selectedItem);
        ico_width = (int)kernel.getResources().getDimension(R.dimen.padding36);

        showSortMenuRaised = false;

        // getView makes a new row only when there is no recycled view; a recycled row is resized
        // instead. In both cases updateDirectly then fills it from the item at this position.
        adapter = new ArrayAdapter<LVItem>(listView.getContext(), 0) {
            @Override
            public View getView(int position, View conv, ViewGroup parent) {
                LVItem item = getItem(position);
                View     view;

                if (conv == null) {
                    view = item.init(parent);
                } else {
                    view = conv;
                    item.onConfigurationChanged(view);
                }
                item.updateDirectly(view);
                return view;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap selects the row's instrument and opens the context menu right away.
                selectedItem = adapter.getItem(position).getId();
                openItemMenu(selectedItem);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = adapter.getItem(position).getId();
                // Returning false lets the long press continue to the context menu registered
                // below, with selectedItem already set.
                return false;
            }
        });

        listView.setOnSizeChanged(new ListViewEx.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // getChildAt returns null for indexes outside the visible children, so those rows
                // are skipped.
                int count = adapter.getCount();
                // Converts each adapter position into a child index relative to the first visible
                // row.
                for (int i=0; i<count; ++i) {
                    LVItem item = adapter.getItem(i);
                    View   view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                    if (view != null) {
                        item.onConfigurationChanged(view);
                    }
                }
            }
        });

        // The context menu is tied to the list view; onCreateContextMenu checks the view against
        // listView.
        kernel.registerForContextMenu(getMainView());
        // Saved order is loaded after the comparator exists, because loadStates fills
        // comparator.sortOrder.
        loadStates();
    }

    //---------------------------------------------------------------------------------------------
    public void openItemMenu(int id) {
        selectedItem = id;
        kernel.openContextMenu(listView);
    }

    //---------------------------------------------------------------------------------------------
    public void onCreateContextMenu(IconContextMenu menu, View view) {
        // No menu is built while disconnected or for other views.
        if (!kernel.isConnected ()) return;
        if (view != listView) return;

        Resources res =  kernel.getResources();

        // With an instrument selected, the menu offers actions on it. The chart and properties
        // entries pass different command codes depending on kernel.isTabled.
        if (!Common.Is_NL(selectedItem)) {
            menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m,
                    43);

            menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m,
                    44);

            menu.addItem(res, R.string.IDS_CHART, R.drawable.icon_26_m,
                    kernel.isTabled ? 45 : 37);

            menu.addSeparator();

            // The remove entry appears only when the kernel allows this currency to be deleted,
            // and its label has the currency name appended.
            if (kernel.canCurrencyDelete(selectedItem)) {
                menu.addItem(res, kernel.loadString(R.string.IDS_REMOVE_FIELD) + " " + kernel.storage.getCurrencyName(selectedItem),
                        -1, 47);
            }

            menu.addItem(
                    res,
                    String.format(kernel.loadString(R.string.IDS_INSTRUMENT_PROPERTY_FORMAT), kernel.storage.getCurrencyName(selectedItem)),
                    R.drawable.icon_328_m,
                    kernel.isTabled ? 50 : 49
            );
        } else {
            // With no selection, the menu offers list-wide actions. Trade entries appear only when
            // storage holds at least one currency.
            menu.addItem(res, R.string.IDS_ADD_CURRENCY_TO_USED, R.drawable.icon_325_m,
                    19, !kernel.isConnected());

            menu.addItem(res, R.string.IDS_EDIT_USED_CURRENCIES, R.drawable.icon_326_m,
                    18, !kernel.isConnected());

            menu.addSeparator();

            if (kernel.storage.getCurrencyCount() > 0) {
                menu.addItem(res, R.string.IDS_MAKE_DEAL, R.drawable.icon_13_m,
                        43);

                menu.addItem(res, R.string.IDS_SET_ORDER, R.drawable.icon_14_m,
                        44);

                menu.addSeparator();
            }

            menu.addItem(res, R.string.IDS_SORT, R.drawable.icon_306_m,
                    38);
        }
    }

    //---------------------------------------------------------------------------------------------
    public void cancelContextMenu() {
        // Drops the selection when the menu closes without a choice, so the next menu opens in
        // list-wide form.
        selectedItem = Common.Set_NL (selectedItem);
    }

    //---------------------------------------------------------------------------------------------
    public void showSortMenu() {
        if (showSortMenuRaised) return;

        AlertDialog.Builder builder = new AlertDialog.Builder (kernel);
        final CharSequence[] items = { kernel.loadString(R.string.IDS_CURRENCY), kernel.loadString(R.string.IDS_TIME) };

        builder.setTitle(R.string.IDS_SORT);
        builder.setItems(items, new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                // Coming from custom order, a tap picks that column ascending. Tapping the column
                // already in use flips its direction. Example: sortIndex 1 (name ascending) and a
                // tap on Currency (item 0) gives abs(1) - 1 = 0, so sortIndex becomes -1, name
                // descending.
                if (comparator.sortIndex == curSortIndex) {
                    comparator.setSortIndex(1 + item);
                } else {
                    if (item == Math.abs(comparator.sortIndex) - 1) {
                        comparator.setSortIndex(-comparator.sortIndex);
                    } else {
                        comparator.setSortIndex(1 + item);
                    }

                }

                // Rebuilds and sorts with the new mode, then records the result in sortOrder. The
                // column mode stays active until something switches sortIndex back to 0.
                buildList();

                comparator.sortOrder.clear();
                for (int i=0; i<adapter.getCount(); ++i) {
                    comparator.sortOrder.add(adapter.getItem(i).getId());
                }

                saveStates();
                showSortMenuRaised = false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                showSortMenuRaised = false;
            }
        });

        builder.create().show();
        // Set after show, and cleared by the click and cancel listeners above.
        showSortMenuRaised = true;
    }

    //---------------------------------------------------------------------------------------------
    public void setSortIndex(int h) {
        // Unlike the comparator's own setSortIndex, this does not save the order.
        comparator.sortIndex = h;
        comparator.sortOrder.clear();
    }

    //---------------------------------------------------------------------------------------------
    public void setSortOrder(Vector<Integer> vec) {
        setSortIndex(0);

        for (Integer id : vec) {
            comparator.sortOrder.add(id);
        }
        // Sorts by the given ids and sets the adapter on the list again so that it redraws.
        adapter.sort(comparator);
        listView.setAdapter(adapter);
    }

    //---------------------------------------------------------------------------------------------
    public void onTimer() {
        // Quote ticks are collected by eQuote and applied here in one batch.
        if (changes.isEmpty()) return;

        for (int i=0; i<adapter.getCount(); ++i) {
            LVItem item = adapter.getItem(i);

            if (changes.contains(item.getId())) {
                // Only rows inside the visible child range are repainted. Off-screen rows are
                // refilled by getView when they scroll in.
                int pos = i - listView.getFirstVisiblePosition();

                if (pos >= 0 && pos < listView.getChildCount()) {
                    item.updateDirectly(listView.getChildAt(pos));
                }
            }
        }

        // Cleared even for changed rows that were not visible, since those are refreshed when they
        // are bound.
        changes.clear();
    }

    //---------------------------------------------------------------------------------------------
    public void loadStates() {
        // Resets to sortIndex 1 and then loads the saved ids into sortOrder. The saved order only
        // takes effect when a subscribe batch switches the comparator to custom mode.
        resetSettings();

        SharedPreferences settings = kernel.getLoginPreferences();
        if (settings != null) {
            String[] items = settings.getString("quotes_sortOrder", "").split("\\;");
            for (int i=0; i<items.length; ++i) {
                try {
                    // Pieces that are not numbers are skipped, so a missing or damaged value gives
                    // a shorter or empty order without failing.
                    int id = Integer.parseInt(items[i]);
                    comparator.sortOrder.add(id);
                }
                catch (NumberFormatException e) {
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    public void saveStates() {
        // Does nothing while a login change is pending, so the old account's order is not written
        // into the new login's preferences.
        if (kernel.login_changed) {
            return;
        }

        SharedPreferences settings = kernel.getLoginPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            String items = "";
            for (int i=0; i<adapter.getCount(); ++i) {
                LVItem item = adapter.getItem(i);
                if (items.length() > 0) {
                    items += ";";
                }
                // Writes the adapter's current order, not comparator.sortOrder. Example: rows with
                // ids 5, 12 and 3 are stored as "5;12;3".
                items += Common.toString(item.currency.id);
            }

            editor.putString("quotes_sortOrder", items);
            editor.commit();
        }
    }

    //---------------------------------------------------------------------------------------------
    public void resetSettings() {
        comparator.sortIndex = timSortIndex;
        comparator.sortOrder.clear();
    }

    //---------------------------------------------------------------------------------------------
    public int getSelectedItem() {
        return selectedItem;
    }

    //---------------------------------------------------------------------------------------------
    public int getCurrID() {
        // Returns the selection and clears it, so each selection is used only once.
        int old = selectedItem;
        selectedItem = Common.Set_NL(old);
        return old;
    }

    //---------------------------------------------------------------------------------------------
    public int getItemID(int pos) {
        if (pos < 0 || pos >= adapter.getCount()) {
            // Returns 0 for positions outside the adapter.
            return 0;
        } else {
            return adapter.getItem(pos).getId();
        }
    }

    //---------------------------------------------------------------------------------------------
    public void buildList() {
        // Drops the selection and any queued ticks, because the rows they refer to are about to be
        // replaced.
        selectedItem = Common.Set_NL(selectedItem);
        changes.clear();

        adapter.clear();
        // Reads the shared currency map while holding its lock, and adds only subscribed
        // currencies.
        synchronized (kernel.storage.currencies) {
            for (Storage.TCurrency c : kernel.storage.currencies.values()) {
                if (c.isSubscribed()) {
                    adapter.add(new LVItem(kernel,c));
                }
            }
        }

        adapter.sort(comparator);
        listView.setAdapter(adapter);
    }


    //---------------------------------------------------------------------------------------------
    public void onReceiveData(Common.ClOperType oper) {
        onReceiveData(oper, 0, 0, 0);
    }

    //---------------------------------------------------------------------------------------------
    public void onReceiveData(Common.ClOperType oper, int id) {
        onReceiveData(oper, id, 0, 0);
    }

    //---------------------------------------------------------------------------------------------
    public void onReceiveData(Common.ClOperType oper, int id, long p, long q) {
        switch (oper) {
            case eAuthorized: {
                // After a login change the previous account's order is replaced by the new login's
                // saved order before the list is built.
                if (kernel.login_changed) {
                    loadStates();
                }
                buildList();
                break;
            }

            case eTotalDisconnected: {
                selectedItem = Common.Set_NL(selectedItem);

                // On a full disconnect the order is saved before the rows are cleared. An ordinary
                // disconnect below clears the rows without saving.
                if (!kernel.login_changed) {
                    saveStates();
                }
                changes.clear();

                adapter.clear();
                listView.setAdapter(adapter);
                break;
            }

            case eDisconnected: {
                selectedItem = Common.Set_NL(selectedItem);
                changes.clear();

                adapter.clear();
                listView.setAdapter(adapter);
                break;
            }

            case eQuoteSubscribe: {
                // With an id, an existing row is refreshed in place and the method returns.
                // Otherwise a new row is appended at the end without sorting.
                if (id != 0) {
                    boolean found = false;
                    for (int i=0; found == false && i<adapter.getCount(); ++i) {
                        LVItem item = adapter.getItem(i);
                        if (item.getId() == id) {
                            found = true;
                            item.update();
                            return;
                        }
                    }
                    if (found == false) {
                        adapter.add(new LVItem(kernel, kernel.storage.getCurrency(id)));
                        listView.setAdapter(adapter);
                    }
                } else {
                    // With id 0, the rows are sorted once when q is not 0: by the saved order if
                    // one is loaded, otherwise with sortIndex 1 (name). The result then becomes
                    // the custom order and is saved.
                    if (q != 0) {
                        if (comparator.sortOrder.size() != 0) {
                            comparator.sortIndex = curSortIndex;
                        } else {
                            comparator.sortIndex = timSortIndex;
                        }
                        adapter.sort(comparator);
                    }

                    comparator.sortIndex = curSortIndex;
                    comparator.sortOrder.clear();
                    for (int i=0; i<adapter.getCount(); ++i) {
                        comparator.sortOrder.add(adapter.getItem(i).getId());
                    }

                    saveStates();
                    // If no chart instrument is set, the first row's instrument is charted.
                    if (Common.Is_NL(kernel.chart_currency) && adapter.getCount() > 0) {
                        kernel.setChart(adapter.getItem(0).getId(), false);
                    }
                }
                break;
            }

            case eQuoteUnSubscribe: {
                selectedItem = Common.Set_NL(selectedItem);

                if (id != 0) {
                    // Removes every row whose id matches.
                    for (int i=0; i<adapter.getCount(); ++i) {
                        LVItem item = adapter.getItem(i);
                        if (item.getId() == id) {
                            adapter.remove(item);
                        }
                    }
                } else {
                    // With id 0, the current rows become the custom order and are saved.
                    comparator.sortIndex = curSortIndex;
                    comparator.sortOrder.clear();
                    for (int i=0; i<adapter.getCount(); ++i) {
                        comparator.sortOrder.add(adapter.getItem(i).getId());
                    }
                    saveStates();
                }
                break;
            }

            case eQuoteVal1: {
                buildList();
                break;
            }

            case eQuote: {
                // Only the id is queued. onTimer repaints the row later, so frequent ticks do not
                // redraw the list each time.
                changes.add(id);
                break;
            }
        }
    }
}
