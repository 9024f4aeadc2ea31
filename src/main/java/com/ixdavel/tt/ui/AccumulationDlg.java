/*
 * Edits the offset, color, line style and line width of an Accumulation indicator in a dialog with
 * a data tab and a view tab. The caller fills the four fields with getProperty before the dialog
 * is shown, because onCreate ends by calling onInitDialog, which copies the fields into the
 * widgets. OK checks the offset, reads the spinner choices back into the fields, sets result to 1
 * and dismisses. Cancel leaves result at 0. The caller then copies the fields into the indicator
 * with putProperty.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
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
import com.ixdavel.tt.go.Accumulation;
import com.ixdavel.tt.trans.Common;

public class AccumulationDlg extends CustomDialog {

    /* --------------------------------------------
     Attributes
    --------------------------------------------- */
    TextView stcTitle;
    TabHost tabHost;
    EditText edtOffset;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;

    Button btnOK;
    Button btnCancel;

    int offset = 0;
    int color;
    int style = 0;
    int width = 1;

    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;

    /* --------------------------------------------
     Dialog results
    --------------------------------------------- */
    public int result = 0; // 1: success

    /* --------------------------------------------
     Constructor
    --------------------------------------------- */
    public AccumulationDlg(TTMain kernel) {
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

        isChild = true;

        // Starting color only; getProperty overwrites it when called.
        color = kernel.getDefaultColor(45);

        // Each ListItem pairs a label with the ID kept in style; Dash is 1 and Solid is 0, so list
        // position is not the ID and both directions go through toID().
        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        // Width IDs equal the pixel counts, 1 to 3, in list order.
        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
	    adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accumulation_dlg);

        /* --------------------------------------------
         Attach object to view
        --------------------------------------------- */
        stcTitle = (TextView) findViewById(R.id.stcTitle);
        // The window title takes the layout's text for stcTitle, read before onInitDialog replaces
        // that text with the indicator name.
        setTitle(stcTitle.getText());

        // In tablet mode the in-layout title is hidden, matching the theme choice made in the
        // constructor.
        findViewById(R.id.stcTitle).setVisibility((kernel.isTabled) ? View.GONE : View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost obtained through findViewById, or adding
        // tabs fails.
        tabHost.setup();

        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        tab1.setContent(R.id.tabData);
        tab1.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
        tab2.setContent(R.id.tabView);
        tab2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tab2);

        edtOffset = (EditText) findViewById(R.id.edtOffset);

        edtColor = (TextView) findViewById(R.id.edtColor);
        btnColor = (Button) findViewById(R.id.btnColor);

        cmbStyle = (Spinner) findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner) findViewById(R.id.cmbWidth);

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dlg = new ColorPickerDialog();

                Bundle bndl = new Bundle();
                // The current color is passed so the picker opens on it.
                bndl.putInt("color", color);
                dlg.setArguments(bndl);

                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int value) {
                        // The assignment both stores the picked value in the field and paints the
                        // swatch; this happens at once, even if the dialog is later cancelled.
                        edtColor.setBackgroundColor(color = value);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* --------------------------------------------
                Offset
                --------------------------------------------- */
                String temp = edtOffset.getText().toString();
                // On an invalid offset the handler returns without dismissing, so the dialog stays
                // open and no field changes.
                if(!Common.DDV_IsIntValid(kernel, temp, R.string.IDS_OFFSET)) return;
                offset = Common.toInt(temp);

                // Positions are mapped back to IDs through the adapters, e.g. picking the first
                // style row gives style 1 (Dash), and the second width row gives width 2.
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                // Only this path sets result to 1; cancel keeps the initial 0.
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
            public void onTabChanged(String tabId) {
                // The offset editor sits on the data tab, so its keyboard is closed when the user
                // switches tabs.
                hideKeyboard();
            }
        });

        // Runs last because it writes into the views found above.
        onInitDialog();
    }

    /* --------------------------------------------
     Draw Dialog
    --------------------------------------------- */
    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ACCUMULATION));

        /* --------------------------------------------
        Offset
        --------------------------------------------- */
        edtOffset.setText(Common.toString(offset));

        /* --------------------------------------------
        Color
        --------------------------------------------- */
        edtColor.setBackgroundColor(color);

        /* --------------------------------------------
        Style
        --------------------------------------------- */
        cmbStyle.setAdapter(adpStyle);

        // Selects the row whose ID equals style; if none matches, e.g. style 5, the spinner keeps
        // its first row and a later OK stores 1 (Dash).
        for(int i=0; i<adpStyle.getCount(); i++) {
            if(adpStyle.getItem(i).toID() == style) {
                cmbStyle.setSelection(i, true);
                break;
            }
        }

        /* --------------------------------------------
        Width
        --------------------------------------------- */
        cmbWidth.setAdapter(adpWidth);

        // Same lookup for width; an unmatched width such as 4 leaves the 1px row selected, so OK
        // stores 1.
        for(int i=0; i<adpWidth.getCount(); i++) {
            if(adpWidth.getItem(i).toID() == width) {
                cmbWidth.setSelection(i, true);
                break;
            }
        }
    }

    /* --------------------------------------------
     Hide keyboard
    --------------------------------------------- */
    void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When nothing in the dialog has focus, the offset editor's window token is used instead,
        // since hiding needs a token from this window.
        View focus = getWindow().getCurrentFocus();
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            inputManager.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
        }
    }


    /* --------------------------------------------
     Get Property
    --------------------------------------------- */
    public void getProperty(Accumulation indi) {
        // Only fills the fields; the widgets show these values when onInitDialog runs during
        // onCreate, so call this before the dialog is shown.
        offset = indi.getOffset();
        color = indi.getColor();
        style = indi.getStyle();
        width = indi.getWidth();
    }

    /* --------------------------------------------
     Put Property
    --------------------------------------------- */
    public void putProperty(Accumulation indi) {
        // Writes the field values as they stand; the color may already hold a picker choice even
        // if OK was never pressed.
        indi.setOffset(offset);
        indi.setColor(color);
        indi.setStyle(style);
        indi.setWidth(width);

        // Also sets the Y provider's caption to the indicator's chart name after the new values
        // are written.
        indi.getYProvider().setCaption(indi.getChartName());
    }
}
