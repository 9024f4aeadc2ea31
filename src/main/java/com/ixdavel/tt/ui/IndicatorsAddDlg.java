/*
 * Shows a dialog that lists chart indicators in four collapsible groups and adds the tapped one to
 * the chart. onCreate binds the views and then calls onInitDialog, which fills the adapter's map
 * with one header entry and a run of child entries per group, keyed by Common.ComposeBigID(group,
 * child). The adapter reads that map back through the same keys, with child position -1 used for
 * headers. Tapping a child row passes its stored chart type to kernel.addIndicator and closes the
 * dialog.
 */
package com.ixdavel.tt.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixdavel.tt.PMS;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.TreeMap;

public class IndicatorsAddDlg extends CustomDialog {

    public IndicatorsAddDlg(TTMain parentKernel) {
        // On a tablet the theme id passed is 0; otherwise it is the kernel's getThemeId(true).
        super(parentKernel,  ((parentKernel.isTabled) ?
                0 : parentKernel.getThemeId(true)));
    }
    TextView stcTitle;
    ExpandableListView indicatorList;
    ListAdapter adapter = new ListAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be found before onInitDialog runs, because it writes to both stcTitle and
        // indicatorList.
        setContentView(R.layout.indicators_add_dlg);
        stcTitle = findViewById(R.id.stcTitle);
        // The window title is taken from the layout's text before onInitDialog replaces that text
        // with the caption string.
        setTitle(stcTitle.getText());
        // The in-layout title is hidden only on tablets below API 23; everywhere else it stays
        // visible.
        stcTitle.setVisibility(((kernel.isTabled) && (Build.VERSION.SDK_INT < 23)) ? View.GONE : View.VISIBLE);
        indicatorList = findViewById(R.id.indicatorList);
        onInitDialog();
    }

    /**
     * Rebuilds the whole list and leaves every group collapsed. The children put here for each
     * group must run from 0 to one less than that group's number in ListAdapter.getChildrenCount.
     * For group 1 that is 0..13, matching 14. If a child is added here but the count is not
     * raised, the row is never shown. If the count is raised without an entry here, getChild
     * returns null and getGenericView fails on item.toString().
     */
    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_ADD_INDICATOR_CAPTION));
        // Clearing first drops entries from an earlier call, so repeated calls do not leave stale
        // keys behind.
        adapter.items.clear();
        // Child position -1 holds the group header.
        adapter.items.put(Common.ComposeBigID(0, -1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_WILLIAMS), -1));
        // The second ListItem argument is the chart type that kernel.addIndicator receives when
        // this row is tapped.
        adapter.items.put(Common.ComposeBigID(0, 0), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ACCELERATOR), 13));
        adapter.items.put(Common.ComposeBigID(0, 1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ALLIGATOR), 15));
        adapter.items.put(Common.ComposeBigID(0, 2), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_AWESOME), 12));
        adapter.items.put(Common.ComposeBigID(0, 3), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_FRACTALS), 14));
        adapter.items.put(Common.ComposeBigID(0, 4), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_GATOR), 16));
        adapter.items.put(Common.ComposeBigID(0, 5), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_BW_MFI), 17));
        adapter.items.put(Common.ComposeBigID(1, -1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_OSCILLATORS), -1));
        adapter.items.put(Common.ComposeBigID(1, 0), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ATR), 18));
        adapter.items.put(Common.ComposeBigID(1, 1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_BOLLINGER), 3));
        adapter.items.put(Common.ComposeBigID(1, 2), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_CCI), 6));
        adapter.items.put(Common.ComposeBigID(1, 3), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_DEM), 19));
        adapter.items.put(Common.ComposeBigID(1, 4), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ENVELOPE), 4));
        adapter.items.put(Common.ComposeBigID(1, 5), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_FRC), 25));
        adapter.items.put(Common.ComposeBigID(1, 6), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ICHIMOKU), 11));
        adapter.items.put(Common.ComposeBigID(1, 7), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_MACD), 2));
        adapter.items.put(Common.ComposeBigID(1, 8), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_MOMENTUM), 5));
        adapter.items.put(Common.ComposeBigID(1, 9), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_PARABOLIC), 9));
        adapter.items.put(Common.ComposeBigID(1, 10), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_RVI), 20));
        adapter.items.put(Common.ComposeBigID(1, 11), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_RSI), 7));
        adapter.items.put(Common.ComposeBigID(1, 12), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_STOCHASTIC), 8));
        adapter.items.put(Common.ComposeBigID(1, 13), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_PERCENT_RANGE), 21));
        adapter.items.put(Common.ComposeBigID(2, -1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_TRENDS), -1));
        adapter.items.put(Common.ComposeBigID(2, 0), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ADX), 10));
        adapter.items.put(Common.ComposeBigID(2, 1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_MA), 1));
        adapter.items.put(Common.ComposeBigID(2, 2), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_OSMA), 22));
        adapter.items.put(Common.ComposeBigID(3, -1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_VOLUME), -1));
        adapter.items.put(Common.ComposeBigID(3, 0), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_ACCUMULATION), 23));
        adapter.items.put(Common.ComposeBigID(3, 1), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_MFI), 24));
        adapter.items.put(Common.ComposeBigID(3, 2), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_OBV), 26));
        adapter.items.put(Common.ComposeBigID(3, 3), adapter.new ListItem(kernel.loadString(R.string.IDS_INDICATORS_VOLUMES), 27));
        // Setting the adapter before the loop matters, because collapseGroup acts on the groups
        // the adapter reports.
        indicatorList.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            indicatorList.collapseGroup(i);
        }
    }

    /**
     * Serves the map filled by onInitDialog to the ExpandableListView. The group count and child
     * counts are fixed in code rather than derived from the map.
     */
    public class ListAdapter extends BaseExpandableListAdapter {

        /**
         * One row's label and chart type; toString supplies the text the row shows.
         */
        public class ListItem {

            public ListItem(String name, int chartType) {
                this.name = name;
                this.chartType = chartType;
            }
            String name;
            public int chartType;

            @Override
            public String toString() {
                return name;
            }
        }

        public PMS pms;
        /**
         * Keys come from Common.ComposeBigID(group, child), and child -1 marks a group header.
         */
        public TreeMap<Long, ListItem> items = new TreeMap<>();

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for any (group, child) pair that onInitDialog did not put.
            return items.get(Common.ComposeBigID(groupPosition, childPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is unique only within a group, so child 0 of every group gets id 0.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            return getGenericView(groupPosition, childPosition, parent);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // These counts must match the child entries onInitDialog puts for each group: 6, 14, 3
            // and 4.
            switch (groupPosition) {
                case 0:
                    return 6;
                case 1:
                    return 14;
                case 2:
                    return 3;
                case 3:
                    return 4;
                default:
                    return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Looks up the header entry that onInitDialog stores under child position -1.
            return items.get(Common.ComposeBigID(groupPosition, -1));
        }

        @Override
        public int getGroupCount() {
            return 4;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                           ViewGroup parent) {
            // Passing -1 selects the header branch of getGenericView.
            return getGenericView(groupPosition, -1, parent);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates a fresh row on every call, since convertView is not passed in. Headers
         * (childPosition -1) get 24 sp text and no click handler. Children get 20 sp text and a
         * click handler that adds the indicator and closes the dialog.
         */
        public View getGenericView(final int groupPosition, final int childPosition, final ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();
            // getDimension returns pixels as a float, and the cast truncates any fraction.
            int padding = (int) kernel.getResources().getDimension(R.dimen.padding36);
            if (childPosition == -1) {
                final View view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                // From API 17 only the start side is padded, which respects right-to-left layouts;
                // older versions pad both left and right.
                if (Build.VERSION.SDK_INT >= 17) {
                    view.setPaddingRelative(padding, 0, 0, 0);
                } else {
                    view.setPadding(padding, 0, padding, 0);
                }
                // For a header this reads the same -1 entry that getGroup returns.
                ListItem item = (ListItem) getChild(groupPosition, childPosition);
                TextView text1 = view.findViewById(android.R.id.text1);
                text1.setText(item.toString());
                text1.setTextSize(24);
                return view;
            } else {
                final View view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                if (Build.VERSION.SDK_INT >= 17) {
                    view.setPaddingRelative(padding, 0, 0, 0);
                } else {
                    view.setPadding(padding, 0, padding, 0);
                }
                ListItem item = (ListItem) getChild(groupPosition, childPosition);
                TextView text1 = view.findViewById(android.R.id.text1);
                text1.setText(item.toString());
                text1.setTextSize(20);
                // The listener is attached to the TextView itself, so taps on it run this handler.
                text1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The item is looked up again at click time by the captured positions, so
                        // it reflects the map as it stands when tapped.
                        ListItem item = (ListItem) getChild(groupPosition, childPosition);
                        if (childPosition >= 0) {
                            kernel.addIndicator(item.chartType);
                            dismiss();
                        }
                    }
                });
                return view;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
