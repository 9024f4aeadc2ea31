/*
 * Edits a channel chart object, which is two parallel lines sharing one start time and one end
 * time, each with its own start and end rate. getProperty copies the object's points, look and
 * levels into fields, and onCreate builds the two tabs, wires the widgets and calls onInitDialog
 * to show those fields. While editing, the selected mode picks which of the four rates is derived
 * from the other three so the lines stay parallel; updateEditMethod disables that field and
 * onValueChanged recomputes it. OK validates the rates, stores the spinner choices and sets result
 * to 1, after which putProperty writes everything back to the object.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ChannelObjectDlg extends CustomDialog
{
    /**
     * Mode IDs name the three rates the user enters and the fourth one that is derived; the IDs
     * equal their positions in adpMode, so a mode value can also be passed to cmbMode as a
     * position.
     */
    public static final int eFirstStartFirstEndSecondStart = 0;
    public static final int eFirstStartFirstEndSecondEnd   = 1;
    public static final int eSecondStartSecondEndFirstStart = 2;
    public static final int eSecondStartSecondEndFirstEnd  = 3;
    /**
     * Initial value of mode; while mode holds it, onValueChanged returns at once, so the text set
     * during the first onInitDialog does not trigger any recomputation.
     */
    public static final int eUnknown                       = -1;

    TabHost tabHost;

    TextView stcTitle;
    EditText edtStartTime;
    EditText edtEndTime;
    EditText edtStartRate1;
    EditText edtEndRate1;
    EditText edtStartRate2;
    EditText edtEndRate2;
    TextView edtColor;
    Button   btnColor;
    Spinner  cmbStyle;
    Spinner  cmbWidth;
    Spinner  cmbMode;
    CheckBox chkRay;
    Button   btnLevels;
    TextView edtLevels;
    Button   btnOK;
    Button   btnCancel;

    /**
     * Working copies of the object's properties, filled by getProperty and read by putProperty;
     * the time pickers, color picker and OK button update them.
     */
    CTTime startTime;
    CTTime endTime;
    float startRate1, endRate1;
    float startRate2, endRate2;
    int   color;
    int   style;
    int   width;
    boolean isRay;
    /**
     * Starts at eUnknown and becomes a real mode only once onInitDialog or a spinner callback
     * reads the selected item.
     */
    int     mode = -1;
    /**
     * Number of decimal digits used whenever a rate is formatted into an edit field.
     */
    int dec_dig_count;

    ArrayAdapter<ListItem> adpStyle;
    ArrayAdapter<ListItem> adpWidth;
    ArrayAdapter<ListItem> adpMode;

    /**
     * Level fraction mapped to 1 when the level is enabled and 0 when it is not; the dialog edits
     * its own map, and the object's map changes only in putProperty.
     */
    public TreeMap<Float,Integer> levels;
    /**
     * Stays 0 after Cancel or any other close and becomes 1 only when OK passes validation, so
     * callers check it after the dialog is gone.
     */
    public int result;

    public ChannelObjectDlg(TTMain ttmain, int dec_dig_count)
    {
        // Tablet mode passes theme 0, any other mode passes the main activity's theme.
        super(ttmain, ttmain.isTabled ? 0 : ttmain.getThemeId(true));
        isChild = true;

        this.dec_dig_count = dec_dig_count;
        startTime = new CTTime();
        endTime = new CTTime();

        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // The ListItem IDs are the stored style values: dash is 1 and solid is 0, so the list
        // order does not match the value order.
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Width IDs are the line width in pixels, 1 to 3.
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        adpMode = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpMode.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Items are added in ID order 0 to 3, which keeps each position equal to its mode ID.
        adpMode.add(new ListItem(kernel.loadString(R.string.IDS_FIRST_START_FIRST_END_SECOND_START), eFirstStartFirstEndSecondStart));
        adpMode.add(new ListItem(kernel.loadString(R.string.IDS_FIRST_START_FIRST_END_SECOND_END) , eFirstStartFirstEndSecondEnd));
        adpMode.add(new ListItem(kernel.loadString(R.string.IDS_SECOND_FIRST_START)              , eSecondStartSecondEndFirstStart));
        adpMode.add(new ListItem(kernel.loadString(R.string.IDS_SECOND_FIRST_END)                , eSecondStartSecondEndFirstEnd));

        levels = new TreeMap<Float, Integer>();

		result = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.channel_dlg);

        stcTitle = (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The title label is hidden only when running tabled on an API level below M.
        stcTitle.setVisibility((!kernel.isTabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? View.VISIBLE : View.GONE);

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tabData);
        spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tabView);
        spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec);

        edtStartTime = (EditText)findViewById(R.id.edtStartTime);
        edtEndTime = (EditText)findViewById(R.id.edtEndTime);
        edtStartRate1 = (EditText)findViewById(R.id.edtStartRate1);
        edtEndRate1 = (EditText)findViewById(R.id.edtEndRate1);
        edtStartRate2 = (EditText)findViewById(R.id.edtStartRate2);
        edtEndRate2 = (EditText)findViewById(R.id.edtEndRate2);
        edtColor = (TextView)findViewById(R.id.edtColor);
        btnColor = (Button)findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
        cmbMode = (Spinner)findViewById(R.id.cmbMode);
        chkRay = (CheckBox)findViewById(R.id.chkRay);
        btnLevels = (Button)findViewById(R.id.btnLevels);
        edtLevels = (TextView)findViewById(R.id.edtLevels);

        // Tapping the start time opens a date picker seeded with the current value as an int; on a
        // new value both the CTTime field and the displayed text are updated, so no parsing of the
        // edit text is needed.
        edtStartTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DateDlg dlg = new DateDlg();
                Bundle args = new Bundle();
                args.putInt("date", startTime.get());
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener()
                {
                    @Override
                    public void onValueChanged(CTTime t)
                    {
                        startTime.put(t.get());
                        edtStartTime.setText(Common.toString(startTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        edtEndTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DateDlg dlg = new DateDlg();
                Bundle args = new Bundle();
                args.putInt("date", endTime.get());
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener()
                {
                    @Override
                    public void onValueChanged(CTTime t)
                    {
                        endTime.put(t.get());
                        edtEndTime.setText(Common.toString(endTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        // Each rate watcher recomputes only while its field is enabled; the derived field is
        // disabled, so writing its text from onValueChanged does not loop back into another
        // recomputation.
        edtStartRate1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(edtStartRate1.isEnabled())
                    onValueChanged();
            }
        });
        edtEndRate1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(edtEndRate1.isEnabled())
                    onValueChanged();
            }
        });
        edtStartRate2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(edtStartRate2.isEnabled())
                    onValueChanged();
            }
        });
        edtEndRate2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(edtEndRate2.isEnabled())
                    onValueChanged();
            }
        });

        // updateEditMethod runs first so the field about to be derived is already disabled when
        // onValueChanged writes into it.
        cmbMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                updateEditMethod();
                onValueChanged();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        btnColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle args = new Bundle();
                // The picker starts from the current color; the callback both stores the choice
                // and repaints the swatch.
                args.putInt("color", color);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener()
                {
                    @Override
                    public void onValueChanged(int c)
                    {
                        edtColor.setBackgroundColor(color = c);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

        btnLevels.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ListEditDlg dlg = new ListEditDlg();
                // Levels are kept as fractions but edited as percentages, so 0.5 is shown as 50
                // and divided by 100 again on return; a nonzero value marks the level as checked.
                for (Map.Entry<Float, Integer> item : levels.entrySet())
                {
                    dlg.addItem(item.getKey() * 100, item.getValue() != 0);
                }
                dlg.setOnValueChangedListener(new ListEditDlg.OnValueChangedListener()
                {
                    @Override
                    public void onValueChanged(Vector<ListEditDlg.ListItem> lst, String strList)
                    {
                        // The map is rebuilt from the edited list rather than merged, so levels
                        // removed in the editor disappear; duplicate percentages collapse to one
                        // key, last one wins.
                        levels.clear();
                        for(int i = 0; i < lst.size(); i++)
                        {
                            ListEditDlg.ListItem item = lst.elementAt(i);
                            levels.put(item.toFloat() / 100, item.isChecked() ? 1 : 0);
                        }
                        edtLevels.setText(strList);
                        kernel.chartView.redraw(false);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ListEditDlg");
            }
        });

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The four rates are checked in order and the handler returns at the first invalid
                // one, leaving the dialog open; rates that passed before it have already been
                // stored in their fields.
                String text = edtStartRate1.getText().toString();
                if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_START_RATE1))
                    return;
                startRate1 = Common.toFloat(text);

                text = edtEndRate1.getText().toString();
                if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_END_RATE1))
                    return;
                endRate1 = Common.toFloat(text);

                text = edtStartRate2.getText().toString();
                if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_START_RATE2))
                    return;
                startRate2 = Common.toFloat(text);

                text = edtEndRate2.getText().toString();
                if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_END_RATE2))
                    return;
                endRate2 = Common.toFloat(text);

                // Spinner positions are turned back into IDs, so a style of 1 means dash and not
                // the first list entry.
                style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
                width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
                mode = adpMode.getItem(cmbMode.getSelectedItemPosition()).toID();
                isRay = chkRay.isChecked();

                result = 1;
                dismiss();
            }
        });
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });

        // The ray flag is stored as soon as the box changes, not only on OK.
        chkRay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                isRay = isChecked;
                stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_CHANNEL_PROPERTY));
            }
        });

        // Switching tabs hides the soft keyboard so it does not stay over the view tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                hideKeyboard();
            }
        });

        onInitDialog();
    }

    /**
     * Fills every widget from the fields; it must follow getProperty for the object's values to
     * appear. A style or width with no matching ID leaves that spinner on its default item.
     */
    public void onInitDialog()
    {
        stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_CHANNEL_PROPERTY));
        edtStartTime.setText(Common.toString(startTime, true, false));
        edtEndTime.setText(Common.toString(endTime, true, false));
        edtStartRate1.setText(Common.toString(startRate1, dec_dig_count));
        edtEndRate1.setText(Common.toString(endRate1, dec_dig_count));
        edtStartRate2.setText(Common.toString(startRate2, dec_dig_count));
        edtEndRate2.setText(Common.toString(endRate2, dec_dig_count));
        edtColor.setBackgroundColor(color);
        cmbStyle.setAdapter(adpStyle);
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
        // The mode is reset to entering both rates of the first line and the start of the second
        // each time the widgets are filled; it is not read from the object.
        mode = eFirstStartFirstEndSecondStart;
        cmbMode.setAdapter(adpMode);
        for(int i = 0; i < adpMode.getCount(); i++)
        {
            if(adpMode.getItem(i).toID() == mode)
            {
                cmbMode.setSelection(i, true);
                break;
            }
        }
        chkRay.setChecked(isRay);

        // Builds the levels summary from enabled levels only, as percentages joined by "; ". For
        // example, 0.5 enabled and 0.618 disabled gives just the 50 entry; with no enabled level
        // the text stays "-".
        boolean first = true;
        String levelsText = "-";
        for (Map.Entry<Float, Integer> level : levels.entrySet())
        {
            if(level.getValue() != 0)
            {
                if(first)
                {
                    levelsText = "";
                    first = false;
                }
                else
                    levelsText += "; ";
                levelsText += Common.toString(level.getKey() * 100, 2);
            }
        }
        edtLevels.setText(levelsText);

        // Sets which rate field is disabled for the mode just selected.
        updateEditMethod();
    }

    /**
     * Hides the keyboard for the focused view, or, with nothing focused, tries the window token of
     * each time and rate field.
     */
    void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getWindow().getCurrentFocus();
        if(view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        else
        {
            imm.hideSoftInputFromWindow(edtStartTime.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtEndTime.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtStartRate1.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtEndRate1.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtStartRate2.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(edtEndRate2.getWindowToken(), 0);
        }
    }

    /**
     * Reads all four rates and then overwrites the one the mode derives, keeping the second line
     * parallel to the first: both lines change by the same amount between start and end.
     */
    void onValueChanged()
    {
        if(mode == eUnknown)
            return;

        String text = edtStartRate1.getText().toString();
        if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_START_RATE1))
        {
            // An invalid rate puts the spinner back to the last mode, using the mode ID as a
            // position, and leaves all fields unchanged.
            cmbMode.setSelection(mode, false);
            return;
        }
        startRate1 = Common.toFloat(text);

        text = edtEndRate1.getText().toString();
        if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_END_RATE1))
        {
            cmbMode.setSelection(mode, false);
            return;
        }
        endRate1 = Common.toFloat(text);

        text = edtStartRate2.getText().toString();
        if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_START_RATE2))
        {
            cmbMode.setSelection(mode, false);
            return;
        }
        startRate2 = Common.toFloat(text);

        text = edtEndRate2.getText().toString();
        if(!Common.DDV_IsFloatValid(kernel, text, R.string.IDS_END_RATE2))
        {
            cmbMode.setSelection(mode, false);
            return;
        }
        endRate2 = Common.toFloat(text);

        // The mode is read again here so a spinner change that reached this point takes effect.
        mode = adpMode.getItem(cmbMode.getSelectedItemPosition()).toID();
        switch(mode)
        {
            // Second end = first end + offset. With 1.10, 1.20 and second start 1.30, the offset
            // is 0.20 and the second end becomes 1.40.
            case eFirstStartFirstEndSecondStart:
                startRate1 = Common.toFloat(edtStartRate1.getText().toString());
                endRate1 = Common.toFloat(edtEndRate1.getText().toString());
                startRate2 = Common.toFloat(edtStartRate2.getText().toString());
                endRate2 = endRate1 + (startRate2 - startRate1);
                edtEndRate2.setText(Common.toString(endRate2, dec_dig_count));
                break;
            // Second start = first start + (second end - first end): 1.10 + (1.40 - 1.20) gives
            // 1.30.
            case eFirstStartFirstEndSecondEnd:
                startRate1 = Common.toFloat(edtStartRate1.getText().toString());
                endRate1 = Common.toFloat(edtEndRate1.getText().toString());
                endRate2 = Common.toFloat(edtEndRate2.getText().toString());
                startRate2 = startRate1 + (endRate2 - endRate1);
                edtStartRate2.setText(Common.toString(startRate2, dec_dig_count));
                break;
            // First end = second end - (second start - first start): 1.40 - (1.30 - 1.10) gives
            // 1.20.
            case eSecondStartSecondEndFirstStart:
                startRate2 = Common.toFloat(edtStartRate2.getText().toString());
                endRate2 = Common.toFloat(edtEndRate2.getText().toString());
                startRate1 = Common.toFloat(edtStartRate1.getText().toString());
                endRate1 = endRate2 - (startRate2 - startRate1);
                edtEndRate1.setText(Common.toString(endRate1, dec_dig_count));
                break;
            // First start = second start - (second end - first end): 1.30 - (1.40 - 1.20) gives
            // 1.10.
            case eSecondStartSecondEndFirstEnd:
                startRate2 = Common.toFloat(edtStartRate2.getText().toString());
                endRate2 = Common.toFloat(edtEndRate2.getText().toString());
                endRate1 = Common.toFloat(edtEndRate1.getText().toString());
                startRate1 = startRate2 - (endRate2 - endRate1);
                edtStartRate1.setText(Common.toString(startRate1, dec_dig_count));
                break;
        }
    }

    /**
     * Enables the three rates the user enters for the selected mode and disables the derived one;
     * its disabled state is what stops that field's watcher from firing.
     */
    void updateEditMethod()
    {
        mode = adpMode.getItem(cmbMode.getSelectedItemPosition()).toID();
        switch(mode)
        {
            case eFirstStartFirstEndSecondStart:
                edtStartRate1.setEnabled(true);
                edtEndRate1.setEnabled(true);
                edtStartRate2.setEnabled(true);
                edtEndRate2.setEnabled(false);
                break;
            case eFirstStartFirstEndSecondEnd:
                edtStartRate1.setEnabled(true);
                edtEndRate1.setEnabled(true);
                edtStartRate2.setEnabled(false);
                edtEndRate2.setEnabled(true);
                break;
            case eSecondStartSecondEndFirstStart:
                edtStartRate1.setEnabled(true);
                edtEndRate1.setEnabled(false);
                edtStartRate2.setEnabled(true);
                edtEndRate2.setEnabled(true);
                break;
            case eSecondStartSecondEndFirstEnd:
                edtStartRate1.setEnabled(false);
                edtEndRate1.setEnabled(true);
                edtStartRate2.setEnabled(true);
                edtEndRate2.setEnabled(true);
                break;
        }
    }

    /**
     * Point 0 and point 1 hold the first line's start and end, while point 3 and point 2 hold the
     * second line's start and end; the times are taken only from the first line.
     */
    public void getProperty(IGraphObject go)
    {
        startTime.put(go.points[0].tm.get());
        endTime.put(go.points[1].tm.get());
        startRate1 = go.points[0].value;
        endRate1 = go.points[1].value;
        startRate2 = go.points[3].value;
        endRate2 = go.points[2].value;
        color = go.color;
        style = go.style;
        width = go.width;
        isRay = go.isEndless();
        levels.clear();
		// Entries are copied into the dialog's own map, so editing levels here leaves the object
		// unchanged until putProperty.
		for(Map.Entry<Float, Integer> entry: go.levels.entrySet())
			levels.put(entry.getKey(), entry.getValue());
    }

    /**
     * Writes the fields back using the same point mapping as getProperty; it is meant for after
     * OK, once result is 1.
     */
    public void putProperty(IGraphObject go)
    {
        go.points[0].tm.put(startTime.get());
        go.points[1].tm.put(endTime.get());
        // Both lines get the same start and end time, whatever times their second-line points had
        // before.
        go.points[3].tm.put(startTime.get());
        go.points[2].tm.put(endTime.get());
        go.points[0].value = startRate1;
        go.points[1].value = endRate1;
        go.points[3].value = startRate2;
        go.points[2].value = endRate2;
        go.color = color;
        go.style = style;
        go.width = width;
        go.setEndless(isRay);
        go.levels.clear();
		for(Map.Entry<Float, Integer> entry: levels.entrySet())
			go.levels.put(entry.getKey(), entry.getValue());
        // Runs only after all points, look and levels are set, so the object sees the complete new
        // state.
        go.resetPointIndexes();
        go.applyChanges();
    }
}
