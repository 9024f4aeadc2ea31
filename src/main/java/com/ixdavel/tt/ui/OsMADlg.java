/*
 * Edits the settings of an OsMA indicator in a two-tab dialog, using the dialog's own fields as a
 * working copy. A caller fills those fields from a model with getProperty, and onCreate then
 * builds the tabs and calls onInitDialog to load the fields into the widgets. The OK button
 * validates the text boxes, reads every widget back into the fields and sets result to 1. After
 * that the caller can write the fields back to the model with putProperty. getProperty must run
 * before the dialog is created, because onInitDialog reads the fields only once, at the end of
 * onCreate.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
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
import com.ixdavel.tt.go.OsMA;
import com.ixdavel.tt.trans.Common;

public class OsMADlg extends CustomDialog {
    /**
     * Starts at 0 and becomes 1 only after every OK check passes. Cancel never changes it, so a
     * caller should apply putProperty only when it reads 1.
     */
    public int result;

    TabHost tabHost;
    TextView stcTitle;
    EditText edtPeriodQuick;
    EditText edtPeriodSlow;
    EditText edtPeriodSignal;
    EditText edtOffset;
    Spinner cmbMethod;
    Spinner cmbApply;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;
    Spinner cmbDrawType;
    Button btnOK;
    Button btnCancel;

    /**
     * These defaults (12/26/9, method 1, close price) show only if getProperty is not called
     * before the dialog is created.
     */
    int periodQuick = 12;
    int periodSlow = 26;
    int periodSignal = 9;
    int maType = 1;
    int offset = 0;
    int calcType = 0;
    /**
     * Unlike the other fields, color is changed at once by the color picker rather than on OK, so
     * it can differ from the model even after a cancel.
     */
    int color = kernel.getDefaultColor(51);
    int style = 0;
    int width = 1;
    int draw_type = 1;

    ArrayAdapter<ListItem> adpMethod;
    ArrayAdapter<ListItem> adpApply;
    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;
    ArrayAdapter<ListItem> adpDrawType;

    public OsMADlg(TTMain kernel) {
        // On a tablet the superclass gets theme id 0; otherwise it gets the kernel's theme for
        // this dialog.
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
        isChild = true;

        // The same simple layout serves for both the closed spinner and its dropdown rows in every
        // adapter.
        int resID = R.layout.support_simple_spinner_dropdown_item;

        // Moving average method: exponential = 1, simple = 0, smoothed = 2
        adpMethod = new ArrayAdapter<ListItem>(kernel, resID);
        adpMethod.setDropDownViewResource(resID);
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
        // Sorting reorders the items, so a spinner position no longer equals its ID. Code must
        // always go through getItem(position).toID(), as the OK handler does, or search by ID, as
        // onInitDialog does.
        adpMethod.sort(new ListItemComparator());

        adpApply = new ArrayAdapter<ListItem>(kernel, resID);
        adpApply.setDropDownViewResource(resID);
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        adpApply.sort(new ListItemComparator());

        adpStyle = new ArrayAdapter<ListItem>(kernel, resID);
        adpStyle.setDropDownViewResource(resID);
        // The style and width adapters are not sorted, so they keep the order in which items are
        // added here.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, resID);
        adpWidth.setDropDownViewResource(resID);
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        adpDrawType = new ArrayAdapter<ListItem>(kernel, resID);
        adpDrawType.setDropDownViewResource(resID);
        adpDrawType.add(new ListItem(kernel.loadString(R.string.IDS_HISTOGRAM), 1));
        adpDrawType.add(new ListItem(kernel.loadString(R.string.IDS_LINE), 0));
        adpDrawType.sort(new ListItemComparator());

        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.osma_dlg);

        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // The window title comes from the layout's text. onInitDialog sets stcTitle's text only
        // later, so that later text does not reach the window title.
        setTitle(stcTitle.getText());
        // The inline title is hidden only on a tablet running below Android M. In every other case
        // it stays visible.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

        // Tab Host
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found with findViewById instead of
        // coming from a TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tabData);
        spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tag2");
        spec3.setContent(R.id.tabView);
        spec3.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec3);

        // Attach
        edtPeriodQuick = (EditText)findViewById(R.id.edtQuickPeriod);
        edtPeriodSlow = (EditText)findViewById(R.id.edtSlowPeriod);
        edtPeriodSignal = (EditText)findViewById(R.id.edtPeriodSignal);
        edtOffset = (EditText)findViewById(R.id.edtOffset);
        cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
        cmbApply = (Spinner)findViewById(R.id.cmbApply);
        edtColor = (TextView)findViewById(R.id.edtColor);
        btnColor = (Button)findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
        cmbDrawType = (Spinner)findViewById(R.id.cmbDrawType);

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog();
                Bundle args = new Bundle();
                // The picker opens on the current color. Its callback stores the choice in color
                // and repaints the preview swatch in a single step.
                args.putInt("color", color);
                dialog.setArguments(args);
                dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int newColor) {
                        edtColor.setBackgroundColor(color = newColor);
                    }
                });
                dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order, and the handler returns at the first invalid one.
                // If quick is "10" and slow is "abc", periodQuick becomes 10 but result stays 0
                // and the dialog stays open.
                String text = edtPeriodQuick.getText().toString();
                // The three periods pass through DDV_IsLongValid before toInt. The offset uses
                // DDV_IsIntValid.
                if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_QUICK_PERIOD)) return;
                periodQuick = Common.toInt(text);

                text = edtPeriodSlow.getText().toString();
                if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_SLOW_PERIOD)) return;
                periodSlow = Common.toInt(text);

                text = edtPeriodSignal.getText().toString();
                if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_SIGNAL_PERIOD)) return;
                periodSignal = Common.toInt(text);

                text = edtOffset.getText().toString();
                if (!Common.DDV_IsIntValid(kernel, text, R.string.IDS_OFFSET)) return;
                offset = Common.toInt(text);

                // Each spinner position is turned back into its stored ID through its own adapter,
                // so the sorted order does not matter.
                maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
                draw_type = adpDrawType.getItem(cmbDrawType.getSelectedItemPosition()).toID();

                result = 1;
                // result must be set before dismiss(), so anything that reacts to the dismissal
                // sees the accepted state.
                dismiss();
            }
        });

        btnCancel = (Button)findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Switching tabs can hide the field that has focus, so the soft keyboard is closed
                // on every tab change.
                hideKeyboard();
            }
        });

        // DDX
        onInitDialog();
    }

    /**
     * Copies the fields into the widgets. For each spinner it scans its adapter for the item whose
     * ID matches the field and selects that position. If maType is 2, the smoothed item is chosen
     * wherever sorting put it. If no ID matches, the spinner keeps its initial selection.
     */
    public void onInitDialog() {
        // This replaces the layout's text in the inline title only, after setTitle has already
        // been called in onCreate.
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_OSMA));

        edtPeriodQuick.setText(Common.toString(periodQuick));
        edtPeriodSlow.setText(Common.toString(periodSlow));
        edtPeriodSignal.setText(Common.toString(periodSignal));
        edtOffset.setText(Common.toString(offset));

        // The adapter must be attached before setSelection, or the position would point into an
        // empty spinner.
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

        edtColor.setBackgroundColor(color);

        cmbStyle.setAdapter(adpStyle);
        for (int i = 0; i < adpStyle.getCount(); i++) {
            if (adpStyle.getItem(i).toID() == style) {
                cmbStyle.setSelection(i, true);
                break;
            }
        }

        cmbWidth.setAdapter(adpWidth);
        for (int i = 0; i < adpWidth.getCount(); i++) {
            if (adpWidth.getItem(i).toID() == width) {
                cmbWidth.setSelection(i, true);
                break;
            }
        }

        cmbDrawType.setAdapter(adpDrawType);
        for (int i = 0; i < adpDrawType.getCount(); i++) {
            if (adpDrawType.getItem(i).toID() == draw_type) {
                cmbDrawType.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Closes the soft keyboard through the focused view's window token. With no focus, it tries
     * each edit field's token in turn so the keyboard still closes.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getWindow().getCurrentFocus();
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(edtPeriodQuick.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtPeriodSlow.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtPeriodSignal.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
        }
    }

    /**
     * Loads all ten settings from the model into the working fields. Call this before the dialog
     * is created so that onInitDialog shows the model's values.
     */
    public void getProperty(OsMA m) {
        periodQuick = m.getPeriodQuick();
        periodSlow = m.getPeriodSlow();
        periodSignal = m.getPeriodSignal();
        offset = m.getOffset();
        maType = m.getMAType();
        calcType = m.getCalcType();
        color = m.getColor();
        style = m.getStyle();
        width = m.getWidth();
        draw_type = m.getDrawType();
    }

    /**
     * Writes every working field to the model, whether or not OK was pressed, so the caller
     * decides when to call it by checking result.
     */
    public void putProperty(OsMA m) {
        m.setPeriodQuick(periodQuick);
        m.setPeriodSlow(periodSlow);
        m.setPeriodSignal(periodSignal);
        m.setMAType(maType);
        m.setOffset(offset);
        m.setCalcType(calcType);
        m.setColor(color);
        m.setStyle(style);
        m.setWidth(width);
        m.setDrawType(draw_type);

        // This runs after every setter, so the Y provider's caption is taken from the chart name
        // once all new settings are in place.
        m.getYProvider().setCaption(m.getChartName());
    }
}
