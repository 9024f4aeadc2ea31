/*
 * Edits an Accelerator indicator's settings: offset, moving average type and up and down colours,
 * spread over Data and View tabs. getProperty copies the values from an indicator into fields that
 * onInitDialog shows when the dialog is created. OK validates the offset, stores the controls into
 * the fields and sets result to 1; Cancel leaves result at 0. putProperty writes the fields back
 * into an indicator.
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
import com.ixdavel.tt.go.Accelerator;
import com.ixdavel.tt.trans.Common;

public class AcceleratorDlg extends CustomDialog
{
	Button btnOK, btnCancel;
	Button btnColorUp, btnColorDn;
	EditText edtOffset;
	ArrayAdapter<ListItem> adpMethod;
	Spinner cmbMethod;
	TextView stcTitle;
	TextView edtColorUp, edtColorDn;

	TabHost tabHost;
	int offset;
	int maType;
	int colorUp, colorDn;
	public int result;

	public AcceleratorDlg(TTMain kernel)
	{
		// Theme 0 is passed when kernel.isTabled, otherwise kernel.getThemeId(true). The defaults
		// are offset 0, the simple average and two colours from kernel.getDefaultColor.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

		isChild = true;
		offset = 0;
		maType = 0;
		colorUp = kernel.getDefaultColor(40);
		colorDn = kernel.getDefaultColor(41);

		adpMethod = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// item ids: 1 - exponential, 0 - simple
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		// Sorting can reorder the items, so the selection is matched by id, not position, both in
		// onInitDialog and on OK.
		adpMethod.sort(new ListItemComparator());
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accelerator_dlg);

		// controls:
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The in-layout title is hidden only on tablets running below Android M.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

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

		edtOffset = (EditText)findViewById(R.id.edtOffset);
		cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
		edtColorUp = (TextView)findViewById(R.id.edtColorUp);
		btnColorUp = (Button)findViewById(R.id.btnColorUp);
		edtColorDn = (TextView)findViewById(R.id.edtColorDown);
		btnColorDn = (Button)findViewById(R.id.btnColorDown);

		btnColorUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorUp);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener()
				{
					@Override
					public void onValueChanged(int value)
					{
						// The assignment inside the call both stores the picked colour and paints
						// the swatch.
						edtColorUp.setBackgroundColor(colorUp = value);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnColorDn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorDn);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener()
				{
					@Override
					public void onValueChanged(int value)
					{
						edtColorDn.setBackgroundColor(colorDn = value);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String strVal = edtOffset.getText().toString();
				// An invalid offset returns early, which keeps the dialog open with result still
				// 0.
				if(!Common.DDV_IsIntValid(kernel, strVal, R.string.IDS_OFFSET))
					return;
				offset = Common.toInt(strVal);
				// The type comes from the selected item's id, 1 for exponential and 0 for simple,
				// not from the spinner position.
				maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();

				result = 1;

				dismiss();
			}
		});
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cancel();
			}
		});
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Switching tabs hides the soft keyboard, which could still be open from the
				// offset field.
				hideKeyboard();
			}
		});

		// Runs after all views are bound, so getProperty values appear only if they were set
		// before the dialog was created.
		onInitDialog();
	}

	public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ACCELERATOR));

		// data:
		edtOffset.setText(Common.toString(offset));
		cmbMethod.setAdapter(adpMethod);
		// Selects the entry whose id equals maType; if none matches, the spinner keeps its default
		// selection.
		for (int i = 0; i < adpMethod.getCount(); i++)
		{
			if (adpMethod.getItem(i).toID() == maType)
			{
				cmbMethod.setSelection(i, true);
				break;
			}
		}

		edtColorUp.setBackgroundColor(colorUp);
		edtColorDn.setBackgroundColor(colorDn);
	}

	void hideKeyboard()
	{
		// Uses the focused view's window token, or falls back to edtOffset's when nothing has
		// focus.
		InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getWindow().getCurrentFocus();
		if(view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		else
			imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
	}

	public void getProperty(Accelerator ind)
	{
		offset = ind.getOffset();
		maType = ind.getMAType();
		colorUp = ind.getColorUp();
		colorDn = ind.getColorDn();
	}
	/**
	 * After copying the four fields into the indicator, it resets the Y provider caption to
	 * ind.getChartName().
	 */
	public void putProperty(Accelerator ind)
	{
		ind.setOffset(offset);
		ind.setMAType(maType);
		ind.setColorUp(colorUp);
		ind.setColorDn(colorDn);
		ind.getYProvider().setCaption(ind.getChartName());
	}
}
