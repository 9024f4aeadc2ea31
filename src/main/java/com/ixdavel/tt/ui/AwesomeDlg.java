/*
 * Edits an Awesome indicator object's settings in a two-tab dialog: an integer offset and an
 * averaging method on the data tab, and up and down colors on the view tab. The caller fills the
 * fields with getProperty, onCreate builds the widgets and calls onInitDialog to copy the fields
 * into them, and putProperty writes the fields back to the object. The OK button validates and
 * stores the offset and method and sets result to 1. Colors are stored as soon as a picker reports
 * them, so they change even if the dialog is later cancelled.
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
import com.ixdavel.tt.go.Awesome;
import com.ixdavel.tt.trans.Common;

public class AwesomeDlg extends CustomDialog {
    /**
     * These are working copies of the settings. They reach the widgets only through onInitDialog,
     * so getProperty must run before the dialog is created if the object's values are to be shown.
     */
    int offset;
    int maType;
    int colorUp, colorDn;
    /**
     * Stays 0 unless OK passes validation and sets it to 1; cancelling leaves it at 0.
     */
    public int result;
    ArrayAdapter<ListItem> adpMethod;
    TabHost tabHost;
    TextView stcTitle;
    EditText edtOffset;
    Spinner cmbMethod;
    TextView edtColorUp, edtColorDown;
    Button btnColorUp, btnColorDown, btnOK, btnCancel;

    public AwesomeDlg(TTMain mainActivity) {
        // On a tablet the parent dialog gets theme 0; otherwise it uses the main activity's theme
        // id.
        super(mainActivity,mainActivity.isTabled? 0:mainActivity.getThemeId(true));
        isChild = true;
        offset = 0;
        maType = 0;
        colorDn = mainActivity.getDefaultColor(41);
        colorUp = mainActivity.getDefaultColor(40);
        // Two methods with IDs 1 and 0 are added and then sorted by ListItemComparator, so a
        // spinner position need not equal an ID; toID maps between them.
        adpMethod = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        adpMethod.sort(new ListItemComparator());
        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awesome_dlg);
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // The window title takes the layout's text here, before onInitDialog replaces the
        // TextView's text. The TextView itself is hidden on tablets below API 23.
        setTitle(stcTitle.getText());
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT<23?View.GONE:View.VISIBLE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec spec;

        // Tab 1
        spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tabData);
        spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec);

        // Tab 2
        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tabView);
        spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec);

        edtOffset = (EditText)findViewById(R.id.edtOffset);
        cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
        edtColorUp = (TextView)findViewById(R.id.edtColorUp);
        btnColorUp = (Button)findViewById(R.id.btnColorUp);
        edtColorDown = (TextView)findViewById(R.id.edtColorDown);
        btnColorDown = (Button)findViewById(R.id.btnColorDown);

        btnColorUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorUp);
                dlgColor.setArguments(bundle);
                // The picked color goes into colorUp and the swatch at once, not when OK is
                // pressed.
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorUp.setBackgroundColor(colorUp=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnColorDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlgColor = new ColorPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("color", colorDn);
                dlgColor.setArguments(bundle);
                dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int color) {
                        edtColorDown.setBackgroundColor(colorDn=color);
                    }
                });
                dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str= edtOffset.getText().toString();
                // If the text is invalid, the handler returns without changing any field or
                // closing, so the user can correct the entry.
                if (!Common.DDV_IsIntValid(kernel,str,R.string.IDS_OFFSET))
                    return;
                offset=Common.toInt(str);
                // Maps the selected position back to a method ID. For example, if sorting put the
                // ID 0 item first, position 0 gives maType 0.
                maType= adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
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
        // Switching tabs hides the soft keyboard, which may still be open for the offset field.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                hideKeyboard();
            }
        });
        onInitDialog();
    }
    public void onInitDialog(){
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_AWESOME));
        edtOffset.setText(Common.toString(offset));
        cmbMethod.setAdapter(adpMethod);
        // Selects the item whose ID equals maType. If none matches, the spinner keeps its default
        // position.
        for (int i=0; i<adpMethod.getCount(); i++){
            if (adpMethod.getItem(i).toID()==maType) {
                cmbMethod.setSelection(i,true);
                break;
            }
        }
        edtColorUp.setBackgroundColor(colorUp);
        edtColorDown.setBackgroundColor(colorDn);
    }
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        // When no view has focus, the offset field's window token is used instead; it is the
        // dialog's only text input.
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
    }
    /**
     * Copies the object's settings into the fields only; widgets that are already built are not
     * refreshed.
     */
    public void getProperty(Awesome go){
        offset = go.getOffset();
        maType = go.getMAType();
        colorUp = go.getColorUp();
        colorDn = go.getColorDn();
    }
    public void putProperty(Awesome go){
        go.setOffset(offset);
        go.setMAType(maType);
        go.setColorUp(colorUp);
        go.setColorDn(colorDn);
        // The caption is set after the setters, so getChartName reads the updated object.
        go.getYProvider().setCaption(go.getChartName());
    }
}
