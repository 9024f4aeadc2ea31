/*
 * Edits the four color and line-width pairs of a BW_MFI indicator object on a single view tab.
 * Each pair has its own swatch, picker button and width spinner, wired to the layout's numbered
 * ids 1 to 4 in the order UpVolUp, DnVolDn, UpVolDn, DnVolUp. The caller fills the fields with
 * getProperty, onCreate builds the widgets and calls onInitDialog to copy the fields into them,
 * and putProperty writes them back to the object. OK reads all four widths and sets result to 1.
 * Colors change in the fields as soon as a picker reports them, even if the dialog is then
 * cancelled.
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
import com.ixdavel.tt.go.BW_MFI;

public class BW_MFIDlg extends CustomDialog {
    /**
     * Each color starts from the main activity's default color for index 40, 41, 43 or 44 until
     * getProperty overwrites it.
     */
    int colorUpVolUp, colorDnVolDn, colorUpVolDn, colorDnVolUp;
    /**
     * Widths are pixel counts matching the spinner item IDs 1 to 3, and each starts at 1.
     */
    int widthUpVolUp, widthDnVolDn, widthUpVolDn, widthDnVolUp;
    /**
     * There is one adapter per spinner. Each holds the same three items with IDs 1, 2 and 3 in
     * insertion order and is never sorted, so position i maps to width i+1.
     */
    ArrayAdapter<ListItem> adpWidthUpVolUp, adpWidthDnVolDn, adpWidthUpVolDn, adpWidthDnVolUp;
    /**
     * Stays 0 unless OK is pressed, which sets it to 1; cancelling leaves it at 0.
     */
    public int result;
    TabHost tabHost;
    TextView stcTitle;
    Spinner cmbWidthUpVolUp, cmbWidthDnVolDn, cmbWidthUpVolDn, cmbWidthDnVolUp;
    TextView edtColorUpVolUp, edtColorDnVolDn, edtColorUpVolDn, edtColorDnVolUp;
    Button btnColorUpVolUp, btnColorDnVolDn, btnColorUpVolDn, btnColorDnVolUp;
    Button btnOK, btnCancel;

    public BW_MFIDlg(TTMain mainActivity) {
        // On a tablet the parent dialog gets theme 0; otherwise it uses the main activity's theme
        // id.
        super(mainActivity,mainActivity.isTabled? 0:mainActivity.getThemeId(true));
        isChild = true;
        colorUpVolUp = mainActivity.getDefaultColor(40);
        colorDnVolDn = mainActivity.getDefaultColor(41);
        colorUpVolDn = mainActivity.getDefaultColor(43);
        colorDnVolUp = mainActivity.getDefaultColor(44);
        widthUpVolUp = 1;
        widthDnVolDn = 1;
        widthUpVolDn = 1;
        widthDnVolUp = 1;
        // The adapters are built in the constructor, so they already exist when onInitDialog
        // attaches them to the spinners.
        adpWidthUpVolUp = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthUpVolUp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthUpVolUp.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthUpVolUp.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthUpVolUp.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        adpWidthDnVolDn = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDnVolDn.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthDnVolDn.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthDnVolDn.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthDnVolDn.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        adpWidthUpVolDn = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthUpVolDn.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthUpVolDn.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthUpVolDn.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthUpVolDn.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        adpWidthDnVolUp = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDnVolUp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthDnVolUp.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthDnVolUp.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthDnVolUp.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bw_mfi_dlg);
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // The window title takes the layout's text here, before onInitDialog replaces the
        // TextView's text. The TextView itself is hidden on tablets below API 23.
        setTitle(stcTitle.getText());
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT<23?View.GONE:View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec spec;

        // Tab
        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tabView);
        spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec);

        // The layout's generic ids 1 to 4 are bound to the pairs in this fixed order. Swapping any
        // of these lines would make a swatch or spinner edit a different field.
        edtColorUpVolUp = (TextView)findViewById(R.id.edtColor1);
        btnColorUpVolUp = (Button)findViewById(R.id.btnColor1);
        cmbWidthUpVolUp = (Spinner)findViewById(R.id.cmbWidth1);
        edtColorDnVolDn = (TextView)findViewById(R.id.edtColor2);
        btnColorDnVolDn = (Button)findViewById(R.id.btnColor2);
        cmbWidthDnVolDn = (Spinner)findViewById(R.id.cmbWidth2);
        edtColorUpVolDn = (TextView)findViewById(R.id.edtColor3);
        btnColorUpVolDn = (Button)findViewById(R.id.btnColor3);
        cmbWidthUpVolDn = (Spinner)findViewById(R.id.cmbWidth3);
        edtColorDnVolUp = (TextView)findViewById(R.id.edtColor4);
        btnColorDnVolUp = (Button)findViewById(R.id.btnColor4);
        cmbWidthDnVolUp = (Spinner)findViewById(R.id.cmbWidth4);

        btnColorUpVolUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorUpVolUp);
                dlgColor.setArguments(bundle);
                // The picked color goes into colorUpVolUp and its swatch at once, not when OK is
                // pressed.
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorUpVolUp.setBackgroundColor(colorUpVolUp=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        // The remaining three buttons repeat this pattern. Each opens the picker with its own
        // current color and writes back only its own field and swatch.
        btnColorDnVolDn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorDnVolDn);
                dlgColor.setArguments(bundle);
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorDnVolDn.setBackgroundColor(colorDnVolDn=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnColorUpVolDn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorUpVolDn);
                dlgColor.setArguments(bundle);
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorUpVolDn.setBackgroundColor(colorUpVolDn=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnColorDnVolUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorDnVolUp);
                dlgColor.setArguments(bundle);
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorDnVolUp.setBackgroundColor(colorDnVolUp=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Widths are read from the spinners only here. For example, selected position 2
                // yields ID 3, a width of 3 px. No validation is done because every choice comes
                // from the fixed list.
                widthUpVolUp= adpWidthUpVolUp.getItem(cmbWidthUpVolUp.getSelectedItemPosition()).toID();
                widthDnVolDn= adpWidthDnVolDn.getItem(cmbWidthDnVolDn.getSelectedItemPosition()).toID();
                widthUpVolDn= adpWidthUpVolDn.getItem(cmbWidthUpVolDn.getSelectedItemPosition()).toID();
                widthDnVolUp= adpWidthDnVolUp.getItem(cmbWidthDnVolUp.getSelectedItemPosition()).toID();
                // Marks the edit as accepted; the fields now hold every value that putProperty
                // will write.
                result = 1;
                dismiss();
            }
        });
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        // Tab changes hide the soft keyboard, as in the other tabbed dialogs built on
        // CustomDialog.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                hideKeyboard();
            }
        });
        onInitDialog();
    }
    public void onInitDialog(){
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_BW_MFI));
        edtColorUpVolUp.setBackgroundColor(colorUpVolUp);
        cmbWidthUpVolUp.setAdapter(adpWidthUpVolUp);
        // Selects the item whose ID equals the stored width. A width outside 1 to 3 matches
        // nothing and leaves the spinner at its default position, so pressing OK replaces that
        // width with the default item's ID.
        for (int i=0; i<adpWidthUpVolUp.getCount(); i++){
            if (adpWidthUpVolUp.getItem(i).toID()==widthUpVolUp) {
                cmbWidthUpVolUp.setSelection(i,true);
                break;
            }
        }
        // The same select-by-ID step follows for the second, third and fourth pairs, each with its
        // own adapter and spinner.
        edtColorDnVolDn.setBackgroundColor(colorDnVolDn);
        cmbWidthDnVolDn.setAdapter(adpWidthDnVolDn);
        for (int i=0; i<adpWidthDnVolDn.getCount(); i++){
            if (adpWidthDnVolDn.getItem(i).toID()==widthDnVolDn) {
                cmbWidthDnVolDn.setSelection(i,true);
                break;
            }
        }
        edtColorUpVolDn.setBackgroundColor(colorUpVolDn);
        cmbWidthUpVolDn.setAdapter(adpWidthUpVolDn);
        for (int i=0; i<adpWidthUpVolDn.getCount(); i++){
            if (adpWidthUpVolDn.getItem(i).toID()==widthUpVolDn) {
                cmbWidthUpVolDn.setSelection(i,true);
                break;
            }
        }
        edtColorDnVolUp.setBackgroundColor(colorDnVolUp);
        cmbWidthDnVolUp.setAdapter(adpWidthDnVolUp);
        for (int i=0; i<adpWidthDnVolUp.getCount(); i++){
            if (adpWidthDnVolUp.getItem(i).toID()==widthDnVolUp) {
                cmbWidthDnVolUp.setSelection(i,true);
                break;
            }
        }
    }
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When no view has focus the keyboard is left alone, because the call is skipped.
        View view = getWindow().getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Copies all eight settings from the object into the fields. It must run before the dialog is
     * created, because onInitDialog pushes the fields into the widgets only once, from onCreate.
     */
    public void getProperty(BW_MFI go){
        colorUpVolUp = go.getColorMfiUpVolUp();
        colorDnVolDn = go.getColorMfiDnVolDn();
        colorUpVolDn = go.getColorMfiUpVolDn();
        colorDnVolUp = go.getColorMfiDnVolUp();
        widthUpVolUp = go.getWidthMfiUpVolUp();
        widthDnVolDn = go.getWidthMfiDnVolDn();
        widthUpVolDn = go.getWidthMfiUpVolDn();
        widthDnVolUp = go.getWidthMfiDnVolUp();
    }
    /**
     * Writes all eight fields back, including colors changed by a picker during a dialog that was
     * later cancelled. It does not itself check result.
     */
    public void putProperty(BW_MFI go){
        go.setColorMfiUpVolUp(colorUpVolUp);
        go.setColorMfiDnVolDn(colorDnVolDn);
        go.setColorMfiUpVolDn(colorUpVolDn);
        go.setColorMfiDnVolUp(colorDnVolUp);
        go.setWidthMfiUpVolUp(widthUpVolUp);
        go.setWidthMfiDnVolDn(widthDnVolDn);
        go.setWidthMfiUpVolDn(widthUpVolDn);
        go.setWidthMfiDnVolUp(widthDnVolUp);
        // The caption is set after the setters, so getChartName reads the updated object.
        go.getYProvider().setCaption(go.getChartName());
    }
}
