/*
 * Shows a dialog that lists every chart in every draw frame of the chart view, with a checkbox for
 * each removable one. The user deletes the checked charts in one step. onInitDialog builds one
 * ListItem per chart, and each checkbox change goes through ListItem.setChecked, which calls
 * onChangeItemChecked to relabel and enable the Delete button. onDelete gathers the checked
 * charts, asks each chart's own frame to delete it, redraws the chart view and closes the dialog.
 */
package com.ixdavel.tt.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

public class IndicatorsDeleteDlg extends CustomDialog {

    public IndicatorsDeleteDlg(TTMain parentKernel) {
        // On a tablet the theme id passed is 0; otherwise it is the kernel's getThemeId(true).
        super(parentKernel, ((parentKernel.isTabled) ?
                0 : parentKernel.getThemeId(true)));
    }

    ListView indicatorList;
    TextView stcTitle;
    Button btnDelete;
    Button btnCancel;
    IndicatorsDeleteDlg.ListAdapter adapter = new IndicatorsDeleteDlg.ListAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indicators_delete_dlg);
        stcTitle = findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The in-layout title is hidden only on tablets below API 23.
        stcTitle.setVisibility(((kernel.isTabled) && (Build.VERSION.SDK_INT < 23)) ? View.GONE : View.VISIBLE);
        indicatorList = findViewById(R.id.indicatorList);
        btnDelete = findViewById(R.id.btnDelete);
        btnCancel = findViewById(R.id.btnCancel);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDelete();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        // This must run after the buttons are bound, because it ends by calling
        // onChangeItemChecked, which writes to btnDelete.
        onInitDialog();
    }

    /**
     * Rebuilds the items from the current frames in frame order and chart order, so every item
     * starts unchecked. Frames with no charts add nothing.
     */
    public void onInitDialog() {
        setTitle(kernel.loadString(R.string.IDS_DELETE_INDICATORS_CAPTION));
        stcTitle.setText(kernel.loadString(R.string.IDS_DELETE_INDICATORS_CAPTION));
        adapter.items.clear();
        for (int i = 0; i < kernel.chartView.draw_frames.size(); i++) {
            DrawFrame frame = kernel.chartView.draw_frames.get(i);
            if (frame.chart_list.size() > 0) {
                IChart chart = frame.chart_list.get(0);
                adapter.items.add(new IndicatorsDeleteDlg.ListItem(chart.getChartName(), chart, this));
                for (int j = 1; j < frame.chart_list.size(); j++) {
                    chart = frame.chart_list.get(j);
                    adapter.items.add(new IndicatorsDeleteDlg.ListItem(chart.getChartName(), chart, this));
                }
            }
        }
        indicatorList.setAdapter(adapter);
        // Sets the initial Delete button state; with every item unchecked the button starts
        // disabled.
        onChangeItemChecked();
    }

    /**
     * Counts the checked items on each call and updates the Delete button. With 0 checked it shows
     * the plain delete label and is disabled. With, say, 3 checked it formats IDS_DELETE_COUNT
     * with "3" and is enabled.
     */
    public void onChangeItemChecked() {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((IndicatorsDeleteDlg.ListItem) adapter.getItem(i)).isChecked()) {
                ++count;
            }
        }
        if (count == 0) {
            btnDelete.setText(kernel.loadString(R.string.IDS_DELETE));
            btnDelete.setEnabled(false);
        } else {
            btnDelete.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DELETE_COUNT), Common.toString(count)));
            btnDelete.setEnabled(true);
        }
    }

    /**
     * The checked charts are collected first and deleted afterwards, so the adapter list is read
     * in full before any frame changes. The redraw after the loop shows all the removals at once.
     */
    public void onDelete() {
        Vector<IChart> deleteCharts = new Vector<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListItem item = (ListItem) adapter.getItem(i);
            if (item.isChecked())
                deleteCharts.add(item.chart);
        }
        for (int i = 0; i < deleteCharts.size(); i++) {
            IChart chart = deleteCharts.get(i);
            // Each chart is removed through the frame returned by its getYProvider, cast to
            // DrawFrame.
            DrawFrame frame = (DrawFrame) chart.getYProvider();
            frame.deleteIndicator(chart);
        }
        kernel.chartView.redraw();
        dismiss();
    }

    public class ListAdapter extends BaseAdapter {

        IndicatorsDeleteDlg parentDlg;
        public Vector<ListItem> items = new Vector<>();

        public ListAdapter(IndicatorsDeleteDlg parentDlg) {
            this.parentDlg = parentDlg;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses one of three row forms by chart. Chart type 0 gets a plain text row without a
         * checkbox, so it can never be checked or deleted. A chart whose isHasWindow is true gets
         * an unindented checkbox. Any other chart gets a checkbox indented by padding36, which
         * sets it apart from the rows around it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = getLayoutInflater();
            ListItem item = (ListItem)getItem(position);
            View view = null;
            int padding = (int) kernel.getResources().getDimension(R.dimen.padding36);
            if (item.chart.getChartType() == 0) {
                view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                TextView text1 = view.findViewById(android.R.id.text1);
                text1.setText(item.toString());
            } else if (item.chart.isHasWindow()) {
                view = layoutInflater.inflate(R.layout.list_item_checked_1, parent, false);
                CheckBox text1 = view.findViewById(android.R.id.text1);
                text1.setText(item.toString());
                // The initial state is set before the listener is attached, so binding the row
                // does not call setChecked or onChangeItemChecked.
                text1.setChecked(item.isChecked());
                text1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean b) {
                        // The item is fetched again by the captured position, so the change goes
                        // to whatever item sits at that position in the list.
                        ListItem item = (ListItem)getItem(position);
                        item.setChecked(b);
                    }
                });

            } else{
                view = layoutInflater.inflate(R.layout.list_item_checked_1, parent, false);
                // From API 17 the start side is padded for right-to-left support; older versions
                // pad the left side only.
                if (Build.VERSION.SDK_INT >= 17) {
                    view.setPaddingRelative(padding, 0, 0, 0);
                } else {
                    view.setPadding(padding, 0, 0, 0);
                }
                CheckBox text1 = view.findViewById(android.R.id.text1);
                text1.setText(item.toString());
                text1.setChecked(item.isChecked());
                text1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean b) {
                        ListItem item = (ListItem)getItem(position);
                        item.setChecked(b);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Holds one chart row's label, its chart and its checked state. The checked state lives here
     * rather than in the view, so it survives rows being re-inflated.
     */
    public class ListItem {
        String name;
        IChart chart;
        boolean checked;
        IndicatorsDeleteDlg parentDlg;

        public ListItem(String name, IChart chart, IndicatorsDeleteDlg parentDlg) {
            this.name = name;
            this.chart = chart;
            checked = false;
            this.parentDlg = parentDlg;
        }

        @Override
        public String toString() {
            return name;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Each change makes the owning dialog recount and relabel the Delete button.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
            parentDlg.onChangeItemChecked();
        }
    }
}
