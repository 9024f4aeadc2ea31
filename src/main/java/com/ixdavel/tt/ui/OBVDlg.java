/*
 * Edits the settings of an OBV figure in a two-tab dialog: the price the calculation applies to,
 * plus the line's color, style and width. getProperty copies a figure's values into the working
 * fields. When the dialog is created, onCreate binds the views and listeners, and then
 * onInitDialog preselects the spinner entry that matches each field. OK reads the spinner choices
 * back into the fields, sets result to 1 and dismisses, and putProperty then writes the fields to
 * a figure. The color field is the exception: it changes as soon as the color picker reports a
 * value, not when OK is pressed.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.OBV;

public class OBVDlg extends CustomDialog {
    /**
     * Each adapter holds ListItem entries that pair a label with an ID. Spinners are preset and
     * read by ID rather than by position, because an entry's position need not match its ID.
     */
    ArrayAdapter<ListItem> adpApply;
    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;

    TextView stcTitle;
    TabHost tabHost;
    Spinner cmbApply;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;
    Button btnOK;
    Button btnCancel;

    /**
     * Working copies of the figure's settings, set by the constructor defaults, by getProperty and
     * by OK; putProperty writes them out.
     */
    int calcType;
    int color;
    int style;
    int width;

    /**
     * It is 0 from construction, and only the OK handler sets it to 1, so cancelling leaves it
     * unchanged.
     */
    public int result;

    public OBVDlg(TTMain kernel) {
        // On tablets the dialog gets theme 0; other devices get the kernel's theme id.
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

        isChild = true;

        // Defaults used when getProperty is never called: apply ID 0, a kernel default color,
        // style 0 (the Solid entry) and width 1 px.
        calcType = 0;
        color = kernel.getDefaultColor(45);
        style = 0;
        width = 1;

        adpApply = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        // Sorting reorders the entries with the comparator, so a label's position no longer has to
        // equal its ID (0 to 6); onInitDialog and OK map through toID for this reason.
        adpApply.sort(new ListItemComparator());

        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Dash (ID 1) is listed before Solid (ID 0), so style 0 is found at position 1.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.obv_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        // The window title is taken from the layout's title text, and the in-layout title is
        // hidden on tablets below API 23.
        setTitle(stcTitle.getText());
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab because this TabHost is looked up by id rather than
        // hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setContent(R.id.tabData);
        tabSpec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(tabSpec);
        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setContent(R.id.tabView);
        tabSpec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tabSpec);

        cmbApply = (Spinner) findViewById(R.id.cmbApply);
        edtColor = (TextView) findViewById(R.id.edtColor);
        btnColor = (Button) findViewById(R.id.btnColor);
        cmbStyle = (Spinner) findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner) findViewById(R.id.cmbWidth);

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current color, passed in its arguments bundle.
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("color", color);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        // The picked color is stored and shown at once; unlike the spinner values,
                        // it does not wait for OK.
                        edtColor.setBackgroundColor(OBVDlg.this.color = color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected positions are turned into IDs through the adapters. For example, in
                // adpStyle position 0 gives ID 1 (dash).
                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                result = 1;
                dismiss();
            }
        });
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Switching tabs hides any open soft keyboard.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                hideKeyboard();
            }
        });

        // This call must come after all views are bound, because it sets adapters and selections
        // on them.
        onInitDialog();
    }

    /**
     * For each spinner, it scans the adapter for the first item whose ID equals the field and
     * selects that position. If no ID matches, no selection is made and the spinner keeps its
     * default. For example, width 2 finds ID 2 at position 1.
     */
    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_OBV));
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
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        // Nothing is done when no view in the dialog's window has focus, since there is then no
        // window token to pass.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Copies the figure's four settings into the fields; they reach the views only when
     * onInitDialog runs.
     */
    public void getProperty(OBV figure) {
        calcType = figure.getCalcType();
        color = figure.getColor();
        style = figure.getStyle();
        width = figure.getWidth();
    }

    public void putProperty(OBV figure) {
        figure.setCalcType(calcType);
        figure.setColor(color);
        figure.setStyle(style);
        figure.setWidth(width);
        // After the four setters, the Y provider's caption is reset from the figure's chart name.
        figure.getYProvider().setCaption(figure.getChartName());
    }
}
