/*
 * Shows a two-tab dialog (data and view) for editing a Momentum indicator's period, offset,
 * applied price, line color, style and width. The caller first copies the indicator's values into
 * the dialog's int fields with getProperty, then shows the dialog. onCreate finds the widgets and
 * fills them from those fields through onInitDialog. OK validates the text fields, reads the
 * spinner selections back into the same fields, sets result to 1 and dismisses. The caller then
 * applies them with putProperty. Cancel leaves result at 0.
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
import com.ixdavel.tt.go.Momentum;
import com.ixdavel.tt.trans.Common;

public class MomentumDlg extends CustomDialog {
    TabHost tabHost;
    EditText edtPeriod, edtOffset;
    Spinner cmbStyle, cmbWidth, cmbApply;
    TextView edtColor;
    Button btnColor, btnOK, btnCancel;
    TextView stcTitle;

    /**
     * Working copy of the indicator settings, shared by getProperty, onInitDialog, the OK handler
     * and putProperty; the constructor's defaults apply only if getProperty is never called.
     */
    int period, offset, calcType, color, style, width;

    ArrayAdapter<ListItem> adpApply, adpStyle, adpWidth;
    /**
     * 0 until OK passes validation, then 1; callers check it after dismissal to decide whether to
     * call putProperty.
     */
    public int result;

    public MomentumDlg(TTMain context) {
        // Tablet mode passes theme id 0; otherwise the dialog takes the theme returned by
        // getThemeId(true).
        super(context, context.isTabled ? 0 : context.getThemeId(true));
        isChild = true;
        period = 14;
        offset = 0;
        calcType = 0;
        color = context.getDefaultColor(41);
        style = 0;
        width = 1;

        // Each ListItem pairs a loaded label with the numeric id stored in the settings, so
        // spinner positions and setting values are linked only through toID().
        adpApply = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        // After sorting, a spinner position no longer equals its id, which is why onInitDialog
        // searches by id and OK converts the position back through the adapter.
        adpApply.sort(new ListItemComparator());

        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Style ids are 1 for dash and 0 for solid; this list is not sorted, so Dash stays at
        // position 0.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Width ids equal the pixel count, so a width of 2 selects the 2px entry at position 1.
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        // Reset here so a dialog closed any way other than OK reports 0.
        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.momentum_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // Hidden only on tablets running below Android M; every other case shows the in-layout
        // title.
        stcTitle.setVisibility((kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? View.GONE : View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab because the TabHost is looked up from a plain layout
        // rather than hosted by a TabActivity.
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
                // The picker opens on the current color, passed under the "color" key.
                bundle.putInt("color", color);
                dialog.setArguments(bundle);
                dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int value) {
                        // Stores the picked color at once and repaints the swatch, so the field
                        // keeps it even if the dialog is later cancelled; only result decides
                        // whether it is applied.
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
                // On invalid input the handler returns before anything is stored, leaving the
                // dialog open with result still 0.
                if (!Common.DDV_IsLongValid(kernel, value, R.string.IDS_PERIOD)) return;
                period = Common.toInt(value);

                value = edtOffset.getText().toString();
                // Period is already stored by this point, so an invalid offset leaves the new
                // period in the field while result stays 0.
                if (!Common.DDV_IsIntValid(kernel, value, R.string.IDS_OFFSET)) return;
                offset = Common.toInt(value);

                // Converts each spinner position back to its id through the same adapter instance
                // that onInitDialog attached.
                calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                // result must be set before dismiss() so a dismiss listener sees 1.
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

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Hides the soft keyboard on every tab switch so it does not cover the other tab's
                // controls.
                hideKeyboard();
            }
        });

        // Runs last because it writes into the views found above.
        onInitDialog();
    }

    /**
     * Pushes the working fields into the widgets and selects each spinner entry by id. When no
     * entry matches a stored id, setSelection is never called and the spinner keeps its default
     * position.
     */
    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_MOMENTUM));

        edtPeriod.setText(Common.toString(period));
        edtOffset.setText(Common.toString(offset));

        cmbApply.setAdapter(adpApply);
        for (int j = 0; j < adpApply.getCount(); j++) {
            ListItem item = adpApply.getItem(j);
            if (item.toID() == calcType) {
                cmbApply.setSelection(j, true);
                break;
            }
        }

        edtColor.setBackgroundColor(color);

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
     * Prefers the focused view's window token. With nothing focused, it falls back to the two edit
     * fields, which both sit in this dialog's window.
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
     * Must be called before the dialog is shown, because onCreate reads these fields only once,
     * through onInitDialog.
     */
    public void getProperty(Momentum momentum) {
        calcType = momentum.getCalcType();
        period = momentum.getPeriod();
        offset = momentum.getOffset();
        color = momentum.getColor();
        style = momentum.getStyle();
        width = momentum.getWidth();
    }

    /**
     * Copies all six fields onto the indicator without checking result.
     */
    public void putProperty(Momentum momentum) {
        momentum.setCalcType(calcType);
        momentum.setPeriod(period);
        momentum.setOffset(offset);
        momentum.setColor(color);
        momentum.setStyle(style);
        momentum.setWidth(width);
        // Runs after the setters, so the caption is rebuilt from getChartName on the updated
        // indicator.
        momentum.getYProvider().setCaption(momentum.getChartName());
    }
}
