/*
 * Edits the settings of an FRC chart object: period, averaging method, applied price, line color,
 * style and width. A caller copies the current values in with getProperty and then shows the
 * dialog. onCreate builds a Data tab and a View tab, binds the widgets, and onInitDialog pushes
 * the fields into them, picking spinner items by ID. OK validates the period, reads the spinner
 * IDs back, sets result to 1 and dismisses. putProperty then writes the fields to the FRC and
 * refreshes its caption.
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
import com.ixdavel.tt.go.FRC;
import com.ixdavel.tt.trans.Common;

public class FRCDlg extends CustomDialog {
    TabHost tabHost;

    TextView stcTitle;
    EditText edtPeriod;
    Spinner cmbMethod;
    Spinner cmbApply;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;

    Button btnOK;
    Button btnCancel;

    public FRCDlg(TTMain kernel) {
        // Theme id 0 is passed when kernel.isTabled is set; otherwise the kernel's theme id for
        // true is used.
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

        this.isChild = true;

        // data
        this.period = 14;
        // These defaults matter only when getProperty is not called before showing. Each ID set
        // here matches an item added below, so onInitDialog always finds a selection for them.
        this.maType = 0;
        this.calcType = 0;
        this.color = kernel.getDefaultColor(45);
        this.style = 0;
        this.width = 1;

        this.adpMethod = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        this.adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Items are added out of ID order and then sorted by ListItemComparator, so a spinner
        // position need not equal its ID. Every read and write therefore goes through toID rather
        // than positions.
        this.adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        this.adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        this.adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
        this.adpMethod.sort(new ListItemComparator());

        this.adpApply = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        this.adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        this.adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        this.adpApply.sort(new ListItemComparator());

        this.adpStyle = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        this.adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // This adapter is not sorted, so positions follow insertion order: dash at 0, solid at 1.
        this.adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        this.adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        this.adpWidth = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        this.adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Width IDs equal the pixel counts 1 to 3. A width outside that range from getProperty
        // matches no item, and the spinner keeps its default position.
        this.adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        this.adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        this.adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        // Stays 0 unless OK succeeds, so Cancel, Back or a failed validation all leave it at 0.
        this.result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frc_dlg);

        this.stcTitle = findViewById(R.id.stcTitle);
        setTitle(this.stcTitle.getText());
        // setTitle has already taken the layout's text. The in-layout title is hidden only on
        // tablets below API 23.
        this.stcTitle.setVisibility(this.kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);

        this.tabHost = findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is looked up with findViewById instead
        // of hosted by a TabActivity.
        this.tabHost.setup();

        TabHost.TabSpec ts = this.tabHost.newTabSpec("tag1");
        ts.setContent(R.id.tabData);
        ts.setIndicator(kernel.loadString(R.string.IDS_DATA));
        this.tabHost.addTab(ts);

        ts = this.tabHost.newTabSpec("tag2");
        ts.setContent(R.id.tabView);
        ts.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        this.tabHost.addTab(ts);

        this.edtPeriod = findViewById(R.id.edtPeriod);
        this.cmbMethod = findViewById(R.id.cmbMethod);
        this.cmbApply = findViewById(R.id.cmbApply);
        this.edtColor = findViewById(R.id.edtColor);
        this.btnColor = findViewById(R.id.btnColor);
        this.cmbStyle = findViewById(R.id.cmbStyle);
        this.cmbWidth = findViewById(R.id.cmbWidth);

        this.btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog cpd = new ColorPickerDialog();

                Bundle args = new Bundle();
                // The picker opens on the current color. Its callback writes both the field and
                // the swatch at once, so the color field changes even if this dialog is later
                // cancelled.
                args.putInt("color", color);
                cpd.setArguments(args);

                cpd.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        edtColor.setBackgroundColor(FRCDlg.this.color = color);
                    }
                });

                cpd.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        this.btnOK = findViewById(R.id.btnOK);
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sNumber = edtPeriod.getText().toString();
                // When validation fails the handler returns with every field untouched and the
                // dialog still open.
                if (!Common.DDV_IsLongValid(kernel, sNumber, R.string.IDS_PERIOD)) return;
                period = Common.toInt(sNumber);

                // Positions are mapped back to IDs through the same adapters that filled the
                // spinners. For example, picking the smoothed item stores 2 wherever the sort
                // placed it.
                maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                // Callers read this public flag after dismissal to tell OK apart from cancel.
                result = 1;

                dismiss();
            }
        });

        this.btnCancel = findViewById(R.id.btnCancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Switching tabs hides the keyboard raised for edtPeriod on the Data tab, so it does not
        // stay over the View tab.
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                hideKeyboard();
            }
        });

        // Must run after every findViewById above, because onInitDialog dereferences all of these
        // widgets.
        onInitDialog();
    }

    public void onInitDialog() {
        // This replaces the layout text only in the TextView; the window title set earlier keeps
        // the layout's original text.
        this.stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_FRC));

        this.edtPeriod.setText(Common.toString(period));

        this.cmbMethod.setAdapter(this.adpMethod);
        // The linear search finds the item whose ID equals maType. If none matches, the spinner
        // keeps the adapter's first position.
        for (int i = 0; i < this.adpMethod.getCount(); i++) {
            if (this.adpMethod.getItem(i).toID() == maType) {
                this.cmbMethod.setSelection(i, true);
                break;
            }
        }

        this.cmbApply.setAdapter(this.adpApply);
        for (int i = 0; i < this.adpApply.getCount(); i++) {
            if (this.adpApply.getItem(i).toID() == calcType) {
                this.cmbApply.setSelection(i, true);
                break;
            }
        }

        this.edtColor.setBackgroundColor(color);

        this.cmbStyle.setAdapter(this.adpStyle);
        for (int i = 0; i < this.adpStyle.getCount(); i++) {
            if (this.adpStyle.getItem(i).toID() == style) {
                this.cmbStyle.setSelection(i, true);
                break;
            }
        }

        this.cmbWidth.setAdapter(this.adpWidth);
        for (int i = 0; i < this.adpWidth.getCount(); i++) {
            if (this.adpWidth.getItem(i).toID() == width) {
                this.cmbWidth.setSelection(i, true);
                break;
            }
        }
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view, edtPeriod's token is used instead; it belongs to the same dialog
        // window, so the keyboard is hidden either way.
        View currentFocusedView = getWindow().getCurrentFocus();
        if (currentFocusedView != null) {
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
        }
    }

    /**
     * Loads the dialog's working copy from the FRC. It must be called before show so onInitDialog
     * displays these values instead of the constructor defaults.
     */
    public void getProperty(FRC frc) {
        this.maType = frc.getMAType();
        this.calcType = frc.getCalcType();
        this.period = frc.getPeriod();
        this.color = frc.getColor();
        this.style = frc.getStyle();
        this.width = frc.getWidth();
    }

    /**
     * Writes the working copy back to the FRC. The caption is reset from getChartName only after
     * all setters have run.
     */
    public void putProperty(FRC frc) {
        frc.setMAType(this.maType);
        frc.setCalcType(this.calcType);
        frc.setPeriod(this.period);
        frc.setColor(this.color);
        frc.setStyle(this.style);
        frc.setWidth(this.width);
        frc.getYProvider().setCaption(frc.getChartName());
    }

    /**
     * Working copy shared by getProperty, onInitDialog, the OK handler and putProperty. The
     * widgets are only read into it when OK succeeds, except color, which the picker updates
     * directly.
     */
    int period;
    int maType;
    int calcType;
    int color;
    int style;
    int width;

    public int result;

    ArrayAdapter<CustomDialog.ListItem> adpMethod;
    ArrayAdapter<CustomDialog.ListItem> adpApply;
    ArrayAdapter<CustomDialog.ListItem> adpStyle;
    ArrayAdapter<CustomDialog.ListItem> adpWidth;
}
