/*
 * Provides a dialog for editing a PercentRange indicator's period, color, line style and line
 * width. The caller fills the fields with getProperty before the dialog is shown. onCreate then
 * builds two tabs, binds the widgets and calls onInitDialog to copy the fields into them. OK
 * validates the period, reads both spinners, sets result to 1 and dismisses. The caller can then
 * copy the fields back into an indicator with putProperty.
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
import com.ixdavel.tt.go.PercentRange;
import com.ixdavel.tt.trans.Common;

public class PercentRangeDlg extends CustomDialog {
    public PercentRangeDlg (TTMain kernel)
    {
        // On tablets the theme id passed is 0; otherwise it is the id returned by
        // getThemeId(true).
        super(kernel, (kernel.isTabled) ? 0 : kernel.getThemeId(true));
        isChild = true;

        // These defaults are shown unless getProperty overwrites them before the dialog is
        // created.
        period = 14;
        color = kernel.getDefaultColor(45);
        style = 0;
        width = 1;
        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Item ids are the stored style values: dash is 1 and solid is 0, so the default style 0
        // selects Solid.
        adpStyle.add (new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add (new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Each width item's id equals its pixel count, so the default width 1 selects the first
        // entry.
        adpWidth.add (new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add (new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add (new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        // Stays 0 unless OK accepts a valid period.
        result = 0;
    }
	
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.williams_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        setTitle (stcTitle.getText());
        // The title view is hidden only on tablets below API 23; everywhere else it is visible.
        if(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            stcTitle.setVisibility(View.GONE);
        }
        else
        {
            stcTitle.setVisibility(View.VISIBLE);
        }

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before addTab on a TabHost obtained through findViewById.
        tabHost.setup();
        TabHost.TabSpec tab = tabHost.newTabSpec("tag1");
        tab.setContent(R.id.tabData);
        tab.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(tab);
        tab = tabHost.newTabSpec("tag2");
        tab.setContent(R.id.tabView);
        tab.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tab);
		
        edtPeriod = (EditText)findViewById(R.id.edtPeriod);
        edtColor = (TextView) findViewById(R.id.edtColor);
        btnColor = (Button) findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);

        // The picker starts from the current color. Its callback writes the new value straight
        // into the color field and the swatch, so a picked color is stored even if the dialog is
        // later cancelled.
        btnColor.setOnClickListener (new Button.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle b = new Bundle();
                b.putInt("color", color);
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int current) {
                        edtColor.setBackgroundColor(color=current);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                String s = edtPeriod.getText().toString();
                // An invalid period returns early, which leaves the dialog open and result
                // unchanged.
                if(!Common.DDV_IsLongValid(kernel, s, R.string.IDS_PERIOD))
                {
                    return;
                }
                int value=Common.toInt(s);

                period = value;
                // Each spinner position is mapped back to its item's id. Style and width reach the
                // fields only here on OK, unlike color.
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

                result = 1;
                dismiss();
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Cancelling never touches result, so it stays 0.
                cancel();
            }
        });

        // Hides the soft keyboard opened by the period field whenever the user switches tabs.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                hideKeyboard();
            }
        });

        // Runs only after every widget reference above has been assigned, because onInitDialog
        // writes into all of them.
        onInitDialog();
    }

    /**
     * 1 after a successful OK, 0 otherwise.
     */
    public int result;
    int period, color, style, width;

    TabHost tabHost;

    TextView stcTitle;

    EditText edtPeriod;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle, cmbWidth;

    Button btnOK, btnCancel;

    ArrayAdapter<ListItem> adpStyle, adpWidth;


    public void onInitDialog()
    {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_PERCENT_RANGE));

        edtPeriod.setText(Common.toString(period));
        edtColor.setBackgroundColor(color);

        cmbStyle.setAdapter(adpStyle);
        // Selects the first item whose id equals style; if none matches, the spinner keeps its
        // default position.
        for(int  i = 0; i < adpStyle.getCount(); i++)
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
        InputMethodManager imm = (InputMethodManager)kernel. getSystemService(Context.INPUT_METHOD_SERVICE);
        // When nothing in the window has focus, the period field's window token is used instead.
        View view = getWindow().getCurrentFocus();
        if(view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else
        {
            imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
        }
    }

    /**
     * Copies the indicator's values into the fields; it must be called before the dialog is shown
     * for onInitDialog to display them.
     */
    public void getProperty(PercentRange x)
    {
        period = x.getPeriod();
        color = x.getColor();
        style = x.getStyle();
        width = x.getWidth();
    }
    public void putProperty(PercentRange x)
    {
        x.setPeriod(period);
        x.setColor(color);
        x.setStyle(style);
        x.setWidth(width);

        // After the values are written, the y provider's caption is reset to the chart name.
        x.getYProvider().setCaption(x.getChartName());
    }

}
