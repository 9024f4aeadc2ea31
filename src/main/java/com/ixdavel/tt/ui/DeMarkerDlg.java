/*
 * Settings dialog for a DeMarker indicator: period and offset on a Data tab, and color, line style
 * and width on a View tab. The fields hold the working values. getProperty loads them from an
 * indicator, onInitDialog pushes them into the controls, OK validates and pulls them back and sets
 * result to 1, and putProperty writes them to an indicator. getProperty must run before onCreate
 * for the controls to show the indicator's values.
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
import com.ixdavel.tt.go.DeMarker;
import com.ixdavel.tt.trans.Common;

public class DeMarkerDlg extends CustomDialog
    {
    TextView stcTitle;
    TabHost tabHost;
    EditText edtPeriod;
    EditText edtOffset;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;
    Button btnOK;
    Button btnCancel;

    /**
     * Defaults that are used unless getProperty overwrites them.
     */
    int period = 14;
    int offset = 0;
    int color;
    // line style IDs: 0 = solid, 1 = dash
    int style = 0;
    int width = 1;

    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;

    public int result = 0;

    public DeMarkerDlg(TTMain kernel)
        {
        // Uses theme 0 on tablets and the kernel's theme otherwise; isChild is set for
        // CustomDialog's own handling.
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
        isChild = true;
        color = kernel.getDefaultColor(45);

        adpStyle = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Dash is listed before solid, but items are matched by ID rather than position, so list
        // order does not change which style is stored.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demarker_dlg);
        // The window title starts as the layout's stcTitle text; onInitDialog later replaces
        // stcTitle's text with the DeMarker caption.
        setTitle((stcTitle = ((TextView)findViewById(R.id.stcTitle))).getText());
        // The title is hidden only on tablets below API 23.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);
        (tabHost = (TabHost)findViewById(android.R.id.tabhost)).setup();
        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tabData);
        spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tabView);
        spec2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec2);

        edtPeriod = ((EditText)findViewById(R.id.edtPeriod));
        edtOffset = ((EditText)findViewById(R.id.edtOffset));
        edtColor = ((TextView)findViewById(R.id.edtColor));
        btnColor = ((Button)findViewById(R.id.btnColor));
        cmbStyle = ((Spinner)findViewById(R.id.cmbStyle));
        cmbWidth = ((Spinner)findViewById(R.id.cmbWidth));

        btnColor.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("color", color);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener()
                    {
                    @Override
                    public void onValueChanged(final int color)
                        {
                        // The assignment updates the field and the swatch together, when the color
                        // is picked rather than when OK is pressed.
                        edtColor.setBackgroundColor(DeMarkerDlg.this.color = color);
                        }
                    });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
                }
            });

        btnOK = ((Button)findViewById(R.id.btnOK));
        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                String s;
                s = edtPeriod.getText().toString();
                // If validation fails the handler returns, so the dialog stays open with result
                // still 0 and no field after this one changed.
                if(!Common.DDV_IsLongValid(kernel, s, R.string.IDS_PERIOD)) {return;}
                period = Common.toInt(s);

                s = edtOffset.getText().toString();
                if(!Common.DDV_IsIntValid(kernel, s, R.string.IDS_OFFSET)) {return;}
                offset = Common.toInt(s);

                // Stores the selected item's ID rather than its position; with dash first,
                // position 0 gives style 1.
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                result = 1;
                dismiss();
                }
            });
        btnCancel = ((Button)findViewById(R.id.btnCancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { cancel(); }
            });
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {
            @Override
            public void onTabChanged(String tabId)
                {
                // Hides the soft keyboard on every tab switch so the keyboard opened for period or
                // offset does not stay over the other tab.
                hideKeyboard();
                }
            });

        onInitDialog();
        }

    public void onInitDialog()
        {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_DEM));
        edtPeriod.setText(Common.toString(period));
        edtOffset.setText(Common.toString(offset));
        edtColor.setBackgroundColor(color);
        cmbStyle.setAdapter(adpStyle);
        // Selects the entry whose ID equals the stored style; if none matches, the spinner keeps
        // its default selection.
        for(int i = 0; i < adpStyle.getCount(); i++)
            {
            if(adpStyle.getItem(i).toID() == style)
                {
                cmbStyle.setSelection(i, true);
                break;
                }
            }
        cmbWidth.setAdapter(adpWidth);
        for(int i = 0; i < adpWidth.getCount(); i++)
            {
            if(adpWidth.getItem(i).toID() == width)
                {
                cmbWidth.setSelection(i, true);
                break;
                }
            }
        }

    void hideKeyboard()
        {
        InputMethodManager inputManager = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        // With no focused view, asks to hide the keyboard through each edit field's window token.
        if(view != null) {inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);}
        else
            {
            inputManager.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
            }
        }

    public void getProperty(DeMarker dem)
        {
        period = dem.getPeriod();
        offset = dem.getOffset();
        color = dem.getColor();
        style = dem.getStyle();
        width = dem.getWidth();
        }

    public void putProperty(DeMarker dem)
        {
        dem.setPeriod(period);
        dem.setOffset(offset);
        dem.setColor(color);
        dem.setStyle(style);
        dem.setWidth(width);
        // Sets the Y caption from getChartName after all setters have run, so it is taken with the
        // new settings in place.
        dem.getYProvider().setCaption(dem.getChartName());
        }
    }
