/*
 * Edits the up and down colors and the up and down widths of a Volumes figure in a dialog with a
 * single view tab. The constructor seeds default colors and a width of 1, getProperty can replace
 * them with the figure's values, and onInitDialog shows the fields when onCreate builds the views.
 * The color pickers write into the fields at once, while the width spinners are read only when OK
 * is pressed, which also sets result to 1. putProperty passes all four values to the figure's
 * setters and then sets the y provider's caption from the chart name.
 */
package com.ixdavel.tt.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.Volumes;

/**
 * Edits the Volumes indicator settings. The values live in colorUp, colorDn, widthUp and widthDn,
 * are loaded from a figure by getProperty and written back by putProperty; result tells the caller
 * whether OK was pressed.
 */
public class VolumesDlg extends CustomDialog {
    /**
     * There is a separate adapter for each spinner, both holding the same width IDs.
     */
    ArrayAdapter<ListItem> adpWidthUp;
    ArrayAdapter<ListItem> adpWidthDn;

    TextView stcTitle;
    TabHost tabHost;
    TextView edtColorUp;
    Button btnColorUp;
    Spinner cmbWidthUp;
    TextView edtColorDn;
    Button btnColorDn;
    Spinner cmbWidthDn;
    Button btnOK;
    Button btnCancel;

    int colorUp;
    int colorDn;
    int widthUp;
    int widthDn;

    /**
     * Stays 0 until OK is pressed; Cancel leaves it unchanged.
     */
    public int result;

    public VolumesDlg(TTMain kernel) {
        super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

        isChild = true;

        // The default colors come from kernel.getDefaultColor with fixed indexes. Together with
        // the widths of 1, they give the dialog values to show even if getProperty is never
        // called.
        colorUp = kernel.getDefaultColor(40);
        colorDn = kernel.getDefaultColor(41);
        widthUp = 1;
        widthDn = 1;

        // Width IDs 1, 2 and 3 sit at positions 0, 1 and 2, so a width of 2 is selected at i = 1.
        adpWidthUp = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthUp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthUp.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        adpWidthDn = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDn.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthDn.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthDn.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthDn.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volumes_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        // The window title copies the layout's label before onInitDialog sets that label to the
        // Volumes string.
        setTitle(stcTitle.getText());
        // Level 23 is Android M; the label is hidden only on a tabled kernel below that level.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);

        // Volumes has no data settings, so only the view tab is added.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setContent(R.id.tabView);
        tabSpec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(tabSpec);

        edtColorUp = (TextView) findViewById(R.id.edtColorUp);
        btnColorUp = (Button) findViewById(R.id.btnColorUp);
        cmbWidthUp = (Spinner) findViewById(R.id.cmbWidthUp);
        edtColorDn = (TextView) findViewById(R.id.edtColorDown);
        btnColorDn = (Button) findViewById(R.id.btnColorDown);
        cmbWidthDn = (Spinner) findViewById(R.id.cmbWidthDown);

        // The picker is seeded with colorUp, and the chosen color is stored and applied to the
        // swatch in one expression.
        btnColorUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("color", colorUp);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        edtColorUp.setBackgroundColor(colorUp = color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        // Works the same way for the down color, through colorDn and its own swatch.
        btnColorDn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                args.putInt("color", colorDn);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int color) {
                        edtColorDn.setBackgroundColor(colorDn = color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions are mapped back to IDs through the adapters.
                widthUp = adpWidthUp.getItem(cmbWidthUp.getSelectedItemPosition()).toID();
                widthDn = adpWidthDn.getItem(cmbWidthDn.getSelectedItemPosition()).toID();

                // result is set before dismiss, so the caller sees 1 after the dialog closes.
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

        // onInitDialog runs last because it uses every view found above.
        onInitDialog();
    }

    public void onInitDialog() {
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_VOLUMES));
        edtColorUp.setBackgroundColor(colorUp);
        edtColorDn.setBackgroundColor(colorDn);
        cmbWidthUp.setAdapter(adpWidthUp);
        // A width outside 1 to 3 matches no item, so no selection is set. OK then writes back the
        // ID of whatever item the spinner shows.
        for (int i = 0; i < adpWidthUp.getCount(); i++) {
            if (adpWidthUp.getItem(i).toID() == widthUp) {
                cmbWidthUp.setSelection(i, true);
                break;
            }
        }
        cmbWidthDn.setAdapter(adpWidthDn);
        for (int i = 0; i < adpWidthDn.getCount(); i++) {
            if (adpWidthDn.getItem(i).toID() == widthDn) {
                cmbWidthDn.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Copies the figure's four values into the fields. Call it before the dialog is shown so that
     * onInitDialog displays them.
     */
    public void getProperty(Volumes figure) {
        colorUp = figure.getColorUp();
        colorDn = figure.getColorDn();
        widthUp = figure.getWidthUp();
        widthDn = figure.getWidthDn();
    }

    public void putProperty(Volumes figure) {
        figure.setColorUp(colorUp);
        figure.setColorDn(colorDn);
        figure.setWidthUp(widthUp);
        figure.setWidthDn(widthDn);
        // Runs after the four setters, so the caption is set only once the new values are stored
        // on the figure.
        figure.getYProvider().setCaption(figure.getChartName());
    }
}
