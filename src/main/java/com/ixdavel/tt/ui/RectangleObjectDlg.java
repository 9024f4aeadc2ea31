/*
 * Lets the user edit a rectangle object's two anchor points (time and rate), its line color, fill
 * color, line style and width in a dialog with two tabs. The values live in the dialog's own
 * fields from getProperty until putProperty, and onInitDialog copies them into the widgets when
 * onCreate builds the view. The date and color pickers write into those fields as soon as a value
 * is chosen. The OK handler reads and validates the two rate fields and reads the two spinners,
 * then sets result to 1 and dismisses. The caller checks result after the dialog closes to decide
 * whether to call putProperty.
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

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

/**
 * Property dialog for a two-point rectangle chart object. Call getProperty before showing so the
 * fields hold the object's values. onCreate then fills the widgets from those fields. Call
 * putProperty only after OK, which is when result is 1.
 */
public class RectangleObjectDlg extends CustomDialog
{
	/**
	 * Passed to Common.toString when onInitDialog shows the rates; the OK handler validates the
	 * typed rates without it.
	 */
	int dec_dig_count;

    EditText edtTime1,edtTime2,edtRate1,edtRate2;
    TextView edtColor,edtColor2;
    Button btnColor,btnColor2;
    Button btnOK,btnCancel;

	TabHost tabHost;
	TextView stcTitle;
	Spinner cmbStyle,cmbWidth;

    /**
     * Owned by the dialog and changed only through put, so edits here never reach the object's own
     * CTTime values until putProperty copies them back.
     */
    CTTime time1,time2;
    float rate1,rate2;
    /**
     * style and width hold adapter IDs, not spinner positions; color is the line color and color2
     * the fill.
     */
    int color,color2,style,width;
	
	ArrayAdapter<ListItem> adpStyle,adpWidth;

	
	/**
	 * Set to 0 here and in the constructor, and set to 1 only by a successful OK; Cancel leaves it
	 * unchanged.
	 */
	public int result;


	public RectangleObjectDlg(TTMain _kernel,int _dec_dig_count) {
		// The theme argument is 0 when kernel.isTabled, otherwise kernel.getThemeId(true).
		super(_kernel,_kernel.isTabled?0:_kernel.getThemeId(true));
		isChild = true;
		dec_dig_count = _dec_dig_count;

		time1 = new CTTime();
		time2 = new CTTime();
		
		// The style IDs do not follow list order: Dash (ID 1) sits at position 0 and Solid (ID 0)
		// at position 1. Selections therefore go through toID instead of using the position as the
		// value; for example, a style of 0 is found at i = 1 in onInitDialog.
		adpStyle = new ArrayAdapter<ListItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH),1)); 
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID),0));
		
		// Width IDs 1, 2 and 3 sit at positions 0, 1 and 2, so a width of 3 is selected at i = 2.
		adpWidth = new ArrayAdapter<ListItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX),1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX),2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX),3));
		
		result = 0;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rectangle_dlg);
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// The window title copies the layout's label before onInitDialog replaces that label's
		// text with the rectangle string, so the two can differ.
		setTitle(stcTitle.getText());
		// The label is hidden only when kernel.isTabled and the platform is older than Android M.
		stcTitle.setVisibility(!kernel.isTabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?View.VISIBLE:View.GONE);

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();

		// The tab contents come from the layout containers tabData and tabView; the tags tag1 and
		// tag2 are not read anywhere else in this class.
		TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
		spec1.setContent(R.id.tabData);
		spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(spec1);

		TabHost.TabSpec spec3 = tabHost.newTabSpec("tag2");
		spec3.setContent(R.id.tabView);
		spec3.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(spec3);

        edtTime1 = (EditText)findViewById(R.id.edtTime1);
        edtTime2 = (EditText)findViewById(R.id.edtTime2);
        edtRate1 = (EditText)findViewById(R.id.edtRate1);
        edtRate2 = (EditText)findViewById(R.id.edtRate2);
        edtColor = (TextView)findViewById(R.id.edtColor);
        btnColor = (Button)findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
		edtColor2 = (TextView)findViewById(R.id.edtColor2);
		btnColor2 = (Button)findViewById(R.id.btnColor2);

        // DateDlg is seeded with time1's current value. The chosen time is copied into time1 at
        // once, so it stays in the dialog's field even if the user then cancels, though result
        // stays 0 and nothing reaches the object.
        edtTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle bundle = new Bundle();
                bundle.putInt("date",time1.get());
                dlg.setArguments(bundle);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(CTTime tm) {
                        time1.put(tm.get());
                        edtTime1.setText(Common.toString(time1, true,false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });

        // Works the same way as the first time field, but for time2.
        edtTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle bundle = new Bundle();
                bundle.putInt("date",time2.get());
                dlg.setArguments(bundle);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(CTTime tm) {
                        time2.put(tm.get());
                        edtTime2.setText(Common.toString(time2, true,false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });

        // The picker is seeded with the current line color. The new color is stored and applied to
        // the swatch in one expression, so the preview matches what putProperty will write.
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				final ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("color",color);
                dlg.setArguments(bundle);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int c) {
                        edtColor.setBackgroundColor(color = c);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });

		btnColor2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("color",color2);
				dlg.setArguments(bundle);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int c) {
						// The second color is the fill, written to the object's text_color in
						// putProperty.
						edtColor2.setBackgroundColor(color2 = c);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt;

                //Rate1
                txt = edtRate1.getText().toString();
                // On invalid input the handler returns with the dialog still open and result
                // unchanged.
                if (!Common.DDV_IsFloatValid(kernel, txt, R.string.IDS_RATE1)) return;
                // Common.toFloat runs only on text that passed validation. If rate2 then fails,
                // rate1 has already been stored in its field while result is still 0.
                rate1 = Common.toFloat(txt);

                //Rate2
                txt = edtRate2.getText().toString();
                if (!Common.DDV_IsFloatValid(kernel, txt, R.string.IDS_RATE2)) return;
                rate2 = Common.toFloat(txt);

				// Spinner positions are turned back into IDs through the adapters; for example,
				// position 0 of cmbStyle gives style 1 (Dash).
				style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

				// result is set before dismiss, so the caller sees 1 once the dialog is gone.
				result = 1;
				dismiss();
            }
        });

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

		// Switching tabs hides the soft keyboard, which a rate field may have raised.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});
	
        // onInitDialog runs last because it needs every view found above.
        onInitDialog();
    }

    public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_RECTANGLE));
		edtTime1.setText(Common.toString(time1, true,false));
		edtTime2.setText(Common.toString(time2, true,false));
		// The rates are shown with dec_dig_count passed to Common.toString.
		edtRate1.setText(Common.toString(rate1, dec_dig_count));
		edtRate2.setText(Common.toString(rate2, dec_dig_count));
	
		edtColor.setBackgroundColor(color);
		edtColor2.setBackgroundColor(color2);
		
		cmbStyle.setAdapter(adpStyle);
		// If no item's ID equals style, no selection is set. The spinner then keeps its current
		// item, and OK writes that item's ID back.
		for (int i = 0; i < adpStyle.getCount(); i++) {
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i,true);
				break;
			}
		}
		
		cmbWidth.setAdapter(adpWidth);
		for (int i = 0; i < adpWidth.getCount(); i++) {
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i,true);
				break;
			}
		}
    }
    
    void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        // When nothing has focus, the keyboard is hidden through each rate field's window token
        // instead.
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            inputManager.hideSoftInputFromWindow(edtRate1.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(edtRate2.getWindowToken(), 0);
        }
    }

	public void getProperty(IGraphObject obj)
	{
		// The object must have at least two points. Times are copied by value with get and put,
		// so editing here does not touch the object until putProperty.
		time1.put(obj.points[0].tm.get());
		time2.put(obj.points[1].tm.get());

		rate1 = obj.points[0].value;
		rate2 = obj.points[1].value;

		color = obj.color;
		style = obj.style;
		width = obj.width;

		color2 = obj.text_color;
	}

	public void putProperty(IGraphObject obj)
	{
		// tm.put copies the value into the object's existing CTTime instead of sharing the
		// dialog's instance.
		obj.points[0].tm.put(time1.get());
		obj.points[0].value = rate1;

		obj.points[1].tm.put(time2.get());
		obj.points[1].value = rate2;

		obj.color = color;
		obj.style = style;
		obj.width = width;

		obj.text_color = color2;

		// Point indexes are reset after both points change and before the changes are applied.
		obj.resetPointIndexes();
		obj.applyChanges();
	}
}
