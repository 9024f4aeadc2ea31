/*
 * Shows a two-tab dialog (data and view) for editing a MovingAverage's averaging method, applied
 * price, period, offset, color, line style and width. Values flow in one direction at a time.
 * getProperty copies the indicator into the dialog's int fields, and onCreate builds the tabs and
 * fills the widgets from those fields through onInitDialog. The OK handler validates the text
 * fields and turns the spinner positions back into ids before setting result to 1 and dismissing.
 * putProperty then writes the fields onto the indicator. Cancel and every other way of closing
 * leave result at 0.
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
import com.ixdavel.tt.go.MovingAverage;
import com.ixdavel.tt.trans.Common;

public class MovingAverageDlg extends CustomDialog {
    TabHost tabHost;
    EditText edtPeriod, edtOffset;
    Spinner cmbMethod, cmbApply;
    TextView edtColor;
    Spinner cmbStyle, cmbWidth;
    Button btnColor, btnOK, btnCancel;
    TextView stcTitle;

    /**
     * Working copy of the settings, written by getProperty and the OK handler and read by
     * onInitDialog and putProperty; the constructor's values are defaults used only when
     * getProperty is skipped.
     */
    int period, offset, maType, calcType, color, style, width;

    ArrayAdapter<ListItem> adpMethod, adpApply, adpStyle, adpWidth;
    /**
     * Set to 1 only by a successful OK; the caller inspects it after the dialog closes to decide
     * whether to apply the fields.
     */
    public int result;

    public MovingAverageDlg(TTMain context) {
        // Tablet mode passes theme id 0; other devices use getThemeId(true).
        super(context, context.isTabled ? 0 : context.getThemeId(true));
        isChild = true;
        period = 14;
        offset = 0;
        maType = 0;
        calcType = 0;
        color = context.getDefaultColor(45);
        style = 0;
        width = 1;

        // Method ids are 0 for simple, 1 for exponential and 2 for smoothed; they are stored in
        // maType through toID(), never by spinner position.
        adpMethod = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
        // Sorting can reorder the entries, so a position such as 0 need not hold id 0; every
        // lookup therefore goes through the adapter's items.
        adpMethod.sort(new ListItemComparator());

        adpApply = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Applied-price ids run from 0 (close) to 6 (weighted close), and the list is sorted like
        // the others.
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        adpApply.sort(new ListItemComparator());

        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Style ids are 0 for solid and 1 for dash; this list is sorted too, so the final
        // positions depend on ListItemComparator.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
        adpStyle.sort(new ListItemComparator());

        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Width ids equal the pixel count, from 1 to 3.
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        // Any close other than a validated OK keeps this 0.
        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ma_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // Hides the in-layout title only on tablets below Android M; all other configurations show
        // it.
        stcTitle.setVisibility((kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? View.GONE : View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is required before addTab because this TabHost comes from a plain layout rather
        // than a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tspec;
        tspec = tabHost.newTabSpec("tag1");
        tspec.setContent(R.id.tabData);
        tspec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(tspec);
        tspec = tabHost.newTabSpec("tag2");
        tspec.setContent(R.id.tabView);
        tspec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tspec);

        edtPeriod = (EditText) findViewById(R.id.edtPeriod);
        edtOffset = (EditText) findViewById(R.id.edtOffset);
        cmbMethod = (Spinner) findViewById(R.id.cmbMethod);
        cmbApply = (Spinner) findViewById(R.id.cmbApply);
        edtColor = (TextView) findViewById(R.id.edtColor);
        btnColor = (Button) findViewById(R.id.btnColor);
        cmbStyle = (Spinner) findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner) findViewById(R.id.cmbWidth);

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                // Seeds the picker with the current color under the "color" key.
                bundle.putInt("color", color);
                dialog.setArguments(bundle);
                dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int value) {
                        // The new color goes straight into the field and the swatch, so it
                        // survives a later Cancel in the field; putProperty is what actually
                        // applies it.
                        edtColor.setBackgroundColor(color = value);
                    }
                });
                dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = edtPeriod.getText().toString();
                // A failed check returns without dismissing, so the user can correct the text;
                // nothing else is stored yet.
                if (!Common.DDV_IsLongValid(kernel, value, R.string.IDS_PERIOD)) return;
                period = Common.toInt(value);

                value = edtOffset.getText().toString();
                // period has already been assigned when this check runs, so a bad offset leaves
                // the updated period in the field while result stays 0.
                if (!Common.DDV_IsIntValid(kernel, value, R.string.IDS_OFFSET)) return;
                offset = Common.toInt(value);

                // Position-to-id conversion through adpMethod. For example, if sorting put
                // Smoothed at position 0, selecting it stores maType 2, not 0.
                maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();

                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                // result is set before dismiss() so any dismiss listener already sees 1.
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

        // Hides the soft keyboard on each tab switch, so it does not cover the other tab's
        // controls.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                hideKeyboard();
            }
        });

        // Must follow the findViewById calls above, since it writes into those views.
        onInitDialog();
    }

    /**
     * Copies the working fields into the widgets. Each spinner gets its adapter and is then
     * searched for the entry whose id matches the stored value. If a stored value matches no
     * entry, that spinner keeps its default position.
     */
    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_MA));

        edtPeriod.setText(Common.toString(period));
        edtOffset.setText(Common.toString(offset));

        edtColor.setBackgroundColor(color);

        cmbMethod.setAdapter(adpMethod);
        // Linear search by id. For example, with maType 1 the loop stops at whichever position
        // holds the exponential entry after sorting.
        for (int j = 0; j < adpMethod.getCount(); j++) {
            ListItem item = adpMethod.getItem(j);
            if (item.toID() == maType) {
                cmbMethod.setSelection(j, true);
                break;
            }
        }

        cmbApply.setAdapter(adpApply);
        for (int j = 0; j < adpApply.getCount(); j++) {
            ListItem item = adpApply.getItem(j);
            if (item.toID() == calcType) {
                cmbApply.setSelection(j, true);
                break;
            }
        }

        cmbStyle.setAdapter(adpStyle);
        for (int j = 0; j < adpStyle.getCount(); j++) {
            ListItem item = adpStyle.getItem(j);
            if (item.toID() == style) {
                cmbStyle.setSelection(j, true);
                break;
            }
        }

        cmbWidth.setAdapter(adpWidth);
        for (int j = 0; j < adpWidth.getCount(); j++) {
            ListItem item = adpWidth.getItem(j);
            if (item.toID() == width) {
                cmbWidth.setSelection(j, true);
                break;
            }
        }
    }

    /**
     * Uses the focused view's token when there is one. Otherwise it hides the keyboard through
     * both edit fields, which share the dialog's window.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else {
            imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
        }
    }

    /**
     * Call before showing the dialog: onInitDialog reads these fields once during onCreate, so
     * later changes would not reach the widgets.
     */
    public void getProperty(MovingAverage ma) {
        maType = ma.getMAType();
        calcType = ma.getCalcType();
        period = ma.getPeriod();
        offset = ma.getOffset();
        color = ma.getColor();
        style = ma.getStyle();
        width = ma.getWidth();
    }

    /**
     * Writes all seven fields onto the indicator without checking result.
     */
    public void putProperty(MovingAverage ma) {
        ma.setMAType(maType);
        ma.setCalcType(calcType);
        ma.setPeriod(period);
        ma.setOffset(offset);
        ma.setColor(color);
        ma.setStyle(style);
        ma.setWidth(width);
    }
}
