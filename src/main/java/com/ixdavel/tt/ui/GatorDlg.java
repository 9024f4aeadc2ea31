/*
 * Edits the settings of a Gator indicator in a dialog with two tabs: three period/offset pairs, a
 * moving-average method, a price source, and an up and a down colour and line width. Values live
 * in plain int fields. getProperty copies them from a Gator, and onCreate then calls onInitDialog
 * to copy them into the views. The OK handler validates and copies the views back into the fields,
 * sets result to 1 and dismisses. putProperty then writes the fields into a Gator. Because
 * onInitDialog reads the fields during onCreate, getProperty has to run before the dialog is first
 * shown for the indicator's own values to appear.
 */
package com.ixdavel.tt.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.Gator;
import com.ixdavel.tt.trans.Common;

public class GatorDlg extends CustomDialog {
    TabHost tabHost;
    EditText edtJawsPeriod;
    EditText edtJawsOffset;
    EditText edtTeethPeriod;
    EditText edtTeethOffset;
    EditText edtLipsPeriod;
    EditText edtLipsOffset;
    Spinner cmbMethod;
    Spinner cmbApply;
    TextView edtColorUp;
    Button btnColorUp;
    Spinner cmbWidthUp;
    TextView edtColorDown;
    Button btnColorDown;
    Spinner cmbWidthDown;
    Button btnOK;
    Button btnCancel;
    TextView stcTitle;

    /**
     * Working copies of the settings, shared by getProperty, onInitDialog, the OK and colour
     * handlers, and putProperty; the widths, maType and calcType hold list IDs rather than spinner
     * positions.
     */
    int periodJaws;
    int offsetJaws;
    int periodTeeth;
    int offsetTeeth;
    int colorDown;
    int widthDown;
    int periodLips;
    int offsetLips;
    int colorUp;
    int widthUp;
    int maType;
    int calcType;

    ArrayAdapter<ListItem> adpMethod;
    ArrayAdapter<ListItem> adpApply;
    ArrayAdapter<ListItem> adpWidthUp;
    ArrayAdapter<ListItem> adpWidthDown;

    /**
     * Stays 0 unless OK passes every check; cancel never changes it, so 1 is the only sign the
     * fields hold accepted input.
     */
    public int result;

    public GatorDlg(TTMain kernel) {
        // A theme id of 0 is passed when kernel.isTabled is set; otherwise the kernel's theme id
        // is used.
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
        isChild = true;
        // Defaults used when getProperty is never called: periods and offsets 13/8, 8/5 and 5/3,
        // width 1 for both lines, and colours taken from kernel.getDefaultColor.
        periodJaws = 13;
        offsetJaws = 8;
        periodTeeth = 8;
        offsetTeeth = 5;
        colorDown = kernel.getDefaultColor(41);
        widthDown = 1;
        periodLips = 5;
        offsetLips = 3;
        colorUp = kernel.getDefaultColor(40);
        widthUp = 1;
        // maType 2 matches the method entry added with ID 2 (the IDS_MA_SMOOTHED string), and
        // calcType 5 matches the IDS_TYPICAL entry in adpApply.
        maType = 2;
        calcType = 5;

        adpMethod = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
        // Sorting with ListItemComparator means spinner positions need not follow insertion order
        // or IDs, so selection is always translated through toID and never by index.
        adpMethod.sort(new ListItemComparator());
        adpApply = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        adpApply.sort(new ListItemComparator());
        // The width lists are not sorted, so positions 0 to 2 carry IDs 1 to 3.
        adpWidthUp = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthUp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        adpWidthDown = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDown.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthDown.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthDown.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthDown.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        result = 0;
    }

    /**
     * 다이얼로그 최초 호출시에 실행
     *
     * @param savedInstance 예전에 저장된 상태, 새로 열리는 경우 null값
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.setContentView(R.layout.gator_dlg);
        stcTitle = findViewById(R.id.stcTitle);
        // The window title is taken from the layout text here, before onInitDialog replaces
        // stcTitle's text with the indicator name.
        this.setTitle(stcTitle.getText());
        // The in-layout title is hidden only when kernel.isTabled is set and the device runs below
        // Android M; in every other case it stays visible.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);
        tabHost = findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because this TabHost comes from the layout
        // rather than from a TabActivity.
        tabHost.setup();
        TabHost.TabSpec ts = tabHost.newTabSpec("tag1");
        ts.setContent(R.id.tabData);
        ts.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(ts);
        ts = tabHost.newTabSpec("tag2");
        ts.setContent(R.id.tabView);
        ts.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(ts);

        edtJawsPeriod = findViewById(R.id.edtJawsPeriod);
        edtJawsOffset = findViewById(R.id.edtJawsOffset);
        edtTeethPeriod = findViewById(R.id.edtTeethPeriod);
        edtTeethOffset = findViewById(R.id.edtTeethOffset);
        edtLipsPeriod = findViewById(R.id.edtLipsPeriod);
        edtLipsOffset = findViewById(R.id.edtLipsOffset);
        cmbMethod = findViewById(R.id.cmbMethod);
        cmbApply = findViewById(R.id.cmbApply);
        edtColorUp = findViewById(R.id.edtColorUp);
        btnColorUp = findViewById(R.id.btnColorUp);
        cmbWidthUp = findViewById(R.id.cmbWidthUp);
        edtColorDown = findViewById(R.id.edtColorDown);
        btnColorDown = findViewById(R.id.btnColorDown);
        cmbWidthDown = findViewById(R.id.cmbWidthDown);
        btnColorUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current colorUp passed in the "color" argument, and
                // its result is kept only in the field and the swatch until putProperty copies it
                // out.
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorUp);
                dlg.setArguments(bundle);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        // The assignment inside the call updates colorUp and paints the swatch in
                        // one step; cancelling the dialog afterwards does not undo it in the
                        // field.
                        edtColorUp.setBackgroundColor(colorUp = color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnColorDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the up colour, but it reads and writes colorDown and the down
                // swatch.
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorDown);
                dlg.setArguments(bundle);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        edtColorDown.setBackgroundColor(colorDown = color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str;

                // Fields are checked in order, and each is stored as soon as it passes. If a later
                // one fails, the handler returns without dismissing, and the earlier fields keep
                // their new values even though result stays 0.
                str = edtJawsPeriod.getText().toString();
                if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_JAWS_PERIOD)) return;
                periodJaws = Common.toInt(str);

                str = edtJawsOffset.getText().toString();
                if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_JAWS_OFFSET)) return;
                offsetJaws = Common.toInt(str);

                str = edtTeethPeriod.getText().toString();
                if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_TEETH_PERIOD)) return;
                periodTeeth = Common.toInt(str);

                str = edtTeethOffset.getText().toString();
                if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_TEETH_OFFSET)) return;
                offsetTeeth = Common.toInt(str);

                str = edtLipsPeriod.getText().toString();
                if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_LIPS_PERIOD)) return;
                periodLips = Common.toInt(str);

                str = edtLipsOffset.getText().toString();
                if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_LIPS_OFFSET)) return;
                offsetLips = Common.toInt(str);

                // Spinner positions are mapped back to IDs through the same adapters the spinners
                // show. For example, picking the IDS_LOW entry stores calcType 2, wherever that
                // entry sits after sorting.
                maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                widthUp = adpWidthUp.getItem(cmbWidthUp.getSelectedItemPosition()).toID();
                widthDown = adpWidthDown.getItem(cmbWidthDown.getSelectedItemPosition()).toID();
                // result is set before dismiss so that code reacting to the dismissal already sees
                // the accepted state.
                result = 1;
                GatorDlg.this.dismiss();
            }
        });
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() leaves result at 0 and the fields untouched except for any colour
                // already picked.
                cancel();
            }
        });
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Switching tabs hides the soft keyboard so it does not cover the tab that holds
                // no text fields.
                hideKeyboard();
            }
        });

        // Runs last, after every view reference above is assigned, because it writes into all of
        // them.
        onInitDialog();
    }

    public void onInitDialog() {
        // Each selection loop below finds the first adapter item whose ID equals the stored field.
        // If no item matches, setSelection is never called and the spinner keeps its default
        // position.
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_GATOR));
        edtJawsPeriod.setText(Common.toString(periodJaws));
        edtJawsOffset.setText(Common.toString(offsetJaws));
        edtTeethPeriod.setText(Common.toString(periodTeeth));
        edtTeethOffset.setText(Common.toString(offsetTeeth));
        edtLipsPeriod.setText(Common.toString(periodLips));
        edtLipsOffset.setText(Common.toString(offsetLips));
        cmbMethod.setAdapter(adpMethod);
        for (int i = 0; i < adpMethod.getCount(); i++) {
            if (adpMethod.getItem(i).toID() == maType) {
                cmbMethod.setSelection(i, true);
                break;
            }
        }
        cmbApply.setAdapter(adpApply);
        for (int i = 0; i < adpApply.getCount(); i++) {
            if (adpApply.getItem(i).toID() == calcType) {
                cmbApply.setSelection(i, true);
                break;
            }
        }
        edtColorUp.setBackgroundColor(colorUp);
        cmbWidthUp.setAdapter(adpWidthUp);
        for (int i = 0; i < adpWidthUp.getCount(); i++) {
            if (adpWidthUp.getItem(i).toID() == widthUp) {
                cmbWidthUp.setSelection(i, true);
                break;
            }
        }
        edtColorDown.setBackgroundColor(colorDown);
        cmbWidthDown.setAdapter(adpWidthDown);
        for (int i = 0; i < adpWidthDown.getCount(); i++) {
            if (adpWidthDown.getItem(i).toID() == widthDown) {
                cmbWidthDown.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token when one exists.
     */
    void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) kernel.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = getWindow().getCurrentFocus();
        if (v != null) {
            m.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            // With nothing focused, the request is repeated for each of the six number fields in
            // turn.
            m.hideSoftInputFromWindow(edtJawsPeriod.getWindowToken(), 0);
            m.hideSoftInputFromWindow(edtJawsOffset.getWindowToken(), 0);
            m.hideSoftInputFromWindow(edtTeethPeriod.getWindowToken(), 0);
            m.hideSoftInputFromWindow(edtTeethOffset.getWindowToken(), 0);
            m.hideSoftInputFromWindow(edtLipsPeriod.getWindowToken(), 0);
            m.hideSoftInputFromWindow(edtLipsOffset.getWindowToken(), 0);
        }
    }

    /**
     * Loads all twelve settings from the indicator into the fields. The jaws, teeth and lips pairs
     * map to the BA, RA and GA getters.
     */
    public void getProperty(Gator gator) {
        maType = gator.getMAType();
        calcType = gator.getCalcType();
        periodJaws = gator.getBAPeriod();
        offsetJaws = gator.getBAOffset();
        periodTeeth = gator.getRAPeriod();
        offsetTeeth = gator.getRAOffset();
        periodLips = gator.getGAPeriod();
        offsetLips = gator.getGAOffset();
        colorUp = gator.getColorUp();
        widthUp = gator.getWidthUp();
        colorDown = gator.getColorDn();
        widthDown = gator.getWidthDn();
    }

    /**
     * Writes the fields back with the same BA/RA/GA mapping. It does not look at result, so the
     * check for an accepted dialog has to happen before this is called.
     */
    public void putProperty(Gator gator) {
        gator.setMAType(maType);
        gator.setCalcType(calcType);
        gator.setBAPeriod(periodJaws);
        gator.setBAOffset(offsetJaws);
        gator.setRAPeriod(periodTeeth);
        gator.setRAOffset(offsetTeeth);
        gator.setGAPeriod(periodLips);
        gator.setGAOffset(offsetLips);
        gator.setColorUp(colorUp);
        gator.setWidthUp(widthUp);
        gator.setColorDn(colorDown);
        gator.setWidthDn(widthDown);
        // This runs after every setter, so the caption is read from getChartName only once all the
        // new values are in place.
        gator.getYProvider().setCaption(gator.getChartName());
    }
}
