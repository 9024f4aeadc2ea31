/*
 * Edits the properties of a three-point Fibonacci chart object through a two-tab dialog.
 * getProperty copies the object's start, end and base points, colour, line style, width, value
 * flag and level map into this dialog's fields, and onInitDialog (run at the end of onCreate)
 * loads those fields into the widgets. Times, colour, the value flag and levels are written back
 * to the fields as soon as the user picks them. The three rates, style and width are read only
 * when OK passes validation, which then sets result to 1 and dismisses. putProperty then copies
 * the fields back onto a graph object, so getProperty must run before the dialog is shown.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class FibonacciExtObjectDlg extends CustomDialog {
    /**
     * Each key is a level as a fraction (0.618 means 61.8%), and its value is 1 when the level is
     * enabled or 0 when disabled. TreeMap iteration keeps the levels in ascending order, so every
     * summary text lists them sorted.
     */
    public TreeMap<Float, Integer> levels;
    float startRate;
    float endRate;
    float baseRate;
    int color;
    int style;
    int width;
    boolean show_value;
    CTTime startTime;
    CTTime endTime;
    CTTime baseTime;

    /**
     * Number of decimals used when onInitDialog formats the three rates.
     */
    int dec_dig_count;

    /**
     * Built in the constructor because onInitDialog attaches them to the spinners. Each ListItem
     * pairs a label with the ID stored in style or width.
     */
    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;

    TextView stcTitle;
    TabHost tabHost;
    EditText edtStartTime,
        edtEndTime,
        edtBaseTime;
    EditText   edtStartRate, edtEndRate, edtBaseRate;
    TextView   edtColor;
    Button     btnColor;
    Spinner    cmbStyle;
    Spinner    cmbWidth;
    CheckBox   chkShowValue;
    Button     btnLevels;
    TextView  edtLevels;
    Button     btnSetDefault;
    Button             btnOK;
    Button             btnCancel;

    /**
     * Stays 0 unless OK accepts all three rates, which sets it to 1. Cancel and an invalid rate
     * both leave it at 0.
     */
    public int         result;

    public FibonacciExtObjectDlg(TTMain parent, int _dec_dig_count) {
        // Theme 0 is passed in the tablet layout, otherwise the parent's theme.
        super(parent, parent.isTabled ? 0 : parent.getThemeId(true));
        isChild = true;
        dec_dig_count = _dec_dig_count;
        startTime = new CTTime();
        endTime = new CTTime();
        baseTime = new CTTime();
        levels = new TreeMap<Float, Integer>();
        adpStyle = new ArrayAdapter<ListItem> (kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Dash carries style ID 1 and solid carries ID 0. onInitDialog selects the spinner row by
        // matching these IDs against style, so they must equal the values the graph object uses.
        adpStyle.add(new ListItem (kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem (kernel.loadString(R.string.IDS_SOLID), 0));
        adpWidth = new ArrayAdapter<ListItem> (kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidth.add(new ListItem (kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem (kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem (kernel.loadString(R.string.IDS_3PX), 3));
        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fibonacci_ext_dlg);

        stcTitle = (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The inline title is hidden on tablets below API 23 and shown otherwise. setTitle has
        // already copied its text to the window title.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT<Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before addTab when a TabHost is obtained through findViewById.
        tabHost.setup();

        TabHost.TabSpec tspec1 = tabHost.newTabSpec("tag1");
        tspec1.setContent(R.id.tabData);
        tspec1.setIndicator (kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(tspec1);
        TabHost.TabSpec tspec2 = tabHost.newTabSpec("tag2");
        tspec2.setContent(R.id.tabView);
        tspec2.setIndicator (kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tspec2);

        edtStartTime = (EditText)findViewById(R.id.edtStartTime);
        edtEndTime = (EditText)findViewById(R.id.edtEndTime);
        edtBaseTime = (EditText)findViewById(R.id.edtBaseTime);
        edtStartRate = (EditText)findViewById(R.id.edtStartRate);
        edtEndRate = (EditText)findViewById(R.id.edtEndRate);
        edtBaseRate = (EditText)findViewById(R.id.edtBaseRate);
        edtColor = (TextView)findViewById(R.id.edtColor);
        btnColor = (Button)findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
        chkShowValue = (CheckBox)findViewById(R.id.chkShowValue);
        btnLevels = (Button)findViewById(R.id.btnLevels);
        edtLevels = (TextView)findViewById(R.id.edtLevels);
        btnSetDefault = (Button)findViewById(R.id.btnSetDefault);

        // Each time field opens a DateDlg seeded with its current value through the "date"
        // argument. The picked value goes straight into the field and its text, without waiting
        // for OK.
        edtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle args = new Bundle();
                args.putInt("date", startTime.get());
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(CTTime tm) {
                        startTime.put(tm.get());
                        edtStartTime.setText(Common.toString(startTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        edtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle args = new Bundle();
                args.putInt("date", endTime.get());
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(CTTime tm) {
                        endTime.put(tm.get());
                        edtEndTime.setText(Common.toString(endTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        edtBaseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle args = new Bundle();
                args.putInt("date", baseTime.get());
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(CTTime tm) {
                        baseTime.put(tm.get());
                        edtBaseTime.setText(Common.toString(baseTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("color", color);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener (new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int c) {
                        // The assignment inside the call both stores the picked colour and paints
                        // the swatch with it.
                        edtColor.setBackgroundColor (color = c);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnLevels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListEditDlg dlg = new ListEditDlg();
                // Levels are shown as percentages, so 0.618 becomes 61.8, and a non-zero value
                // becomes a checked item.
                for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
                    dlg.addItem (entry.getKey() * 100, entry.getValue() != 0);
                }
                dlg.setOnValueChangedListener(new ListEditDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Vector<ListEditDlg.ListItem> items, String string_value) {
                        // The map is rebuilt from the edited list, dividing by 100 again (61.8
                        // becomes 0.618). Equal entries collapse into one key, and the last one's
                        // checked state wins.
                        levels.clear();
                        for (int i = 0; i < items.size(); i++) {
                            ListEditDlg.ListItem elt = items.elementAt(i);
                            levels.put(elt.toFloat()/100, elt.isChecked() ? 1 : 0);
                        }
                        // The summary is the list dialog's own string, not one rebuilt here.
                        edtLevels.setText (string_value);
                        kernel.chartView.redraw(false);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ListEditDlg");
            }
        });
        btnSetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the standard level set, with 1.618, 2.618 and 4.236 present but
                // disabled.
                levels.clear();
                levels.put(0F,    1);
                levels.put(0.236F, 1);
                levels.put(0.382F, 1);
                levels.put(0.5F,      1);
                levels.put(0.618F, 1);
                levels.put(0.764F, 1);
                levels.put(1F,      1);
                levels.put(1.382F, 1);
                levels.put(1.618F, 0);
                levels.put(2.618F, 0);
                levels.put(4.236F, 0);
                // Builds the summary text from the enabled levels only. The first match replaces
                // the initial "-" and later ones are appended after "; ", so enabled 0.236 and 0.5
                // give the formatted 23.6 and 50 joined by "; ". With no enabled level the text
                // stays "-".
                boolean first = true;
                String tmp = "-";
                for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
                    if (entry.getValue() != 0) {
                        tmp = (first ? "" : tmp + "; ") + Common.toString (entry.getKey() * 100, 2);
                        first = false;
                    }
                }
                edtLevels.setText (tmp);
                kernel.chartView.redraw(false);
            }
        });

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rates are checked in the order start, end, base, each with its field's name
                // resource. The first invalid one returns, leaving the dialog open and result at
                // 0.
                String tmp = edtStartRate.getText().toString();
                if (!Common.DDV_IsFloatValid(kernel, tmp, R.string.IDS_START_RATE))
                    return;
                startRate = Common.toFloat(tmp);
                tmp = edtEndRate.getText().toString();
                if (!Common.DDV_IsFloatValid(kernel, tmp, R.string.IDS_END_RATE))
                    return;
                endRate = Common.toFloat(tmp);
                tmp = edtBaseRate.getText().toString();
                if (!Common.DDV_IsFloatValid(kernel, tmp, R.string.IDS_BASE_RATE))
                    return;
                baseRate = Common.toFloat(tmp);
                // Spinner positions are mapped back to IDs through the adapters, for example the
                // first style row gives 1 (dash).
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
                result = 1;
                dismiss();
            }
        });
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves result at 0, but any times, colour, levels or value flag already picked
                // remain in the fields.
                cancel();
            }
        });
        chkShowValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show_value = isChecked;
            }
        });
        // Switching tabs hides the soft keyboard so it does not stay over the other tab's content.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                hideKeyboard();
            }
        });

        // Runs last because it needs every view looked up above.
        onInitDialog();
    }

    public void onInitDialog() {
        stcTitle.setText (kernel.loadString(R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT_PROPERTY));
        edtStartTime.setText(Common.toString(startTime, true, false));
        edtEndTime.setText(Common.toString(endTime, true, false));
        edtBaseTime.setText(Common.toString(baseTime, true, false));
        edtStartRate.setText(Common.toString(startRate, dec_dig_count));
        edtEndRate.setText(Common.toString(endRate, dec_dig_count));
        edtBaseRate.setText(Common.toString(baseRate, dec_dig_count));
        edtColor.setBackgroundColor(color);
        cmbStyle.setAdapter(adpStyle);
        // Selects the row whose ID equals style. If none matches, the spinner keeps the adapter's
        // first row, and OK would then save that row's ID.
        for (int i=0; i<adpStyle.getCount(); i++)
            if (adpStyle.getItem(i).toID() == style) {
                cmbStyle.setSelection(i, true);
                break;
            }
        cmbWidth.setAdapter(adpWidth);
        for (int i=0; i<adpWidth.getCount(); i++)
            if (adpWidth.getItem(i).toID() == width) {
                cmbWidth.setSelection(i, true);
                break;
            }
        chkShowValue.setChecked(show_value);
        // Same summary rule as the default-levels button: enabled levels only, "-" when there are
        // none.
        boolean first = true;
        String tmp = "-";
        for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
            if (entry.getValue() != 0) {
                tmp = (first ? "" : tmp + "; ") + Common.toString (entry.getKey() * 100, 2);
                first = false;
            }
        }
        edtLevels.setText(tmp);
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from the focused view's window when there is one. Otherwise it tries
        // the window token of each text field.
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(edtStartTime.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtEndTime.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtBaseTime.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtStartRate.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtEndRate.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtBaseRate.getWindowToken(), 0);
        }
    }

    /**
     * Point 0 is the start, 1 the end and 2 the base. Times are copied by value through get/put
     * into this dialog's own CTTime objects, and levels are copied entry by entry into its own
     * map. Edits here therefore change the graph object only through putProperty.
     */
    public void getProperty(IGraphObject gobj) {
        startTime.put(gobj.points[0].tm.get());
        startRate = gobj.points[0].value;
        endTime.put(gobj.points[1].tm.get());
        endRate = gobj.points[1].value;
        baseTime.put(gobj.points[2].tm.get());
        baseRate = gobj.points[2].value;
        color = gobj.color;
        style = gobj.style;
        width = gobj.width;
        show_value = gobj.show_value;
        levels.clear();
        for (Map.Entry<Float, Integer> entry : gobj.levels.entrySet()) {
            levels.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The reverse of getProperty, writing all three points, the look and a fresh copy of the
     * levels onto the object.
     */
    public void putProperty(IGraphObject gobj) {
        gobj.points[0].tm.put(startTime.get());
        gobj.points[0].value = startRate;
        gobj.points[1].tm.put(endTime.get());
        gobj.points[1].value = endRate;
        gobj.points[2].tm.put(baseTime.get());
        gobj.points[2].value = baseRate;
        gobj.color = color;
        gobj.style = style;
        gobj.width = width;
        gobj.show_value = show_value;
        gobj.levels.clear();
        for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
            gobj.levels.put(entry.getKey(), entry.getValue());
        }
        // Called only after every point and level has been written, so the object works from the
        // complete new state.
        gobj.resetPointIndexes();
        gobj.applyChanges();
    }
}
