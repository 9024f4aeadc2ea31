/*
 * Lets the user set the account history filter: an optional start date, an optional end date, a
 * set of entry types and an optional count of last entries. onStart calls initDialog, which binds
 * the views, loads saved values from the login preferences through loadFilter, wires the handlers
 * and fills the controls. onResume puts its own click handlers on OK and Cancel, so OK closes the
 * dialog only after checkInput passes. On commit the values are written back by saveFilter and
 * handed to the OnCommittedListener. The fields isLastChecked, dateFrom, dateTo, last and types
 * are the shared state that the controls edit and the commit reads.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class AccHistoryFilterDlg extends DialogFragment
{
	// GUI:
	TTMain kernel;

	// data:
	boolean	isLastChecked;
	/**
	 * When its check box is unchecked on commit, checkInput calls Set_NL on the date. On init,
	 * valid() decides whether the box starts checked.
	 */
	CTTime	dateFrom;
	CTTime	dateTo;
	/**
	 * Holds the count typed in edtLast. It is set to 0 on commit when the box is unchecked, and it
	 * is shown as 10 when the box starts unchecked.
	 */
	int		last;
	/**
	 * A bit mask OR'ed from TAHType.FilterMask values, where -1 means all types. A selection of 0
	 * is never kept, because onValueChanged turns it into -1.
	 */
	int		types;

	// dialog:
	AlertDialog alert;
	MultiSelectDlg types_dlg;

	CheckBox chkFrom;
	EditText edtFrom;
	CheckBox chkTo;
	EditText edtTo;
	TextView stcTypes;
	Button btnTypes;
	TextView edtTypes;
	CheckBox chkLast;
	EditText edtLast;

	public interface OnCommittedListener
	{
		void onCommitted(boolean isLastChecked, CTTime dateFrom, CTTime dateTo, int last, int types);
	}

	/**
	 * Receives the committed values. It may be null, in which case OK only saves and closes.
	 */
	OnCommittedListener mListener;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		kernel = (TTMain) getActivity();
	    
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setView(inflater.inflate(R.layout.acchistory_filter, null))
	    // Add action buttons
	    .setTitle(R.string.IDS_ACCOUNT_HISTORY_TITLE)
	    .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
	               // These empty handlers exist only so the builder creates the buttons; onResume
	               // replaces their click behaviour.
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           })
	           .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });

	    alert = builder.create();
	    
		return alert;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// getDialog returns null when the fragment has no dialog, and then no handlers are wired.
		final AlertDialog d = (AlertDialog)getDialog();
		if(d == null)
			return;

		Button OK = d.getButton(Dialog.BUTTON_POSITIVE);
		if(OK != null) {
			// A listener set on the button itself overrides AlertDialog's automatic dismiss, so a
			// failed checkInput leaves the dialog open for correction.
			OK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(checkInput()) {
						// checkInput first copies the controls into the fields, then saveFilter
						// persists them, and only then does the listener get the same values.
						saveFilter();
						if (mListener != null)
							mListener.onCommitted(isLastChecked, dateFrom, dateTo, last, types);
						dismiss();
					}
				}
			});
		}
		Button Cancel = d.getButton(Dialog.BUTTON_NEGATIVE);
		if(Cancel != null) {
			Cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every onStart, so the fields are reloaded from storage and the handlers are
		// wired again each time the dialog starts.
		initDialog();
	}

	// init/close:
	void initDialog()
	{
		// controls:
		chkFrom = (CheckBox)getDialog().findViewById(R.id.chkUseDeviation);
		edtFrom = (EditText)getDialog().findViewById(R.id.edtDateFrom);
		chkTo = (CheckBox)getDialog().findViewById(R.id.chkAnyValue);
		edtTo = (EditText)getDialog().findViewById(R.id.edtDateTo);
		stcTypes = (TextView)getDialog().findViewById(R.id.typesLabel);
		btnTypes = (Button)getDialog().findViewById(R.id.typesButton);
		edtTypes = (TextView)getDialog().findViewById(R.id.types);
		chkLast = (CheckBox)getDialog().findViewById(R.id.chkLast);
		edtLast = (EditText)getDialog().findViewById(R.id.edtValue);

		// load options:
		loadFilter();

		// handlers:
		btnTypes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { onTypesSelect(); }
		});
		chkFrom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { onCheckFrom(); }
		});
		chkTo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { onCheckTo(); }
		});
		chkLast.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) { onCheckLast(); }
		});
		edtFrom.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The picker opens on dateFrom's current date with the month shifted to 0-based;
				// March, stored as 3, is passed as 2.
				DatePickerDialog dp = new DatePickerDialog(
					kernel,
					new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker dpView, int year, int monthOfYear, int dayOfMonth)
						{
							dateFrom.SetYear(year);
							dateFrom.SetMonth(monthOfYear + 1); // DatePickerDialog have month in interval 0-11
							dateFrom.SetMDay(dayOfMonth);
							// The from bound is finished with SetStartTime and the to bound with
							// SetEndTime, matching the defaults set in initDialog.
							dateFrom.SetStartTime();
							edtFrom.setText(Common.toString(dateFrom, false, false));
						}
					},
					dateFrom.GetYear(),
					dateFrom.GetMonth()-1, // DatePickerDialog have month in interval 0-11
					dateFrom.GetMDay()
				);
				dp.show();
			}
		});
		edtTo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DatePickerDialog dp = new DatePickerDialog(
					kernel,
					new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker dpView, int year, int monthOfYear, int dayOfMonth)
						{
							dateTo.SetYear(year);
							dateTo.SetMonth(monthOfYear + 1);
							dateTo.SetMDay(dayOfMonth);
							// This mirrors the from picker, using SetEndTime for the upper bound.
							dateTo.SetEndTime();
							edtTo.setText(Common.toString(dateTo, false, false));
						}
					},
					dateTo.GetYear(),
					dateTo.GetMonth()-1,
					dateTo.GetMDay()
				);
				dp.show();
			}
		});

		// data:
		if(types == -1)
		{
			// The all-types value -1 is shown as the localized All label rather than as a list of
			// names.
			edtTypes.setText(kernel.loadString(R.string.IDS_ALL));
		}
		else
		{
			StringBuilder strTypes = new StringBuilder();
			for(Storage.TAHType t : kernel.storage.ah_types.values())
			{
				// A type is listed when its FilterMask shares a bit with types; with types 5,
				// masks 1 and 4 match. Names are joined with ", " in the map's iteration order.
				if((types & t.FilterMask) != 0)
				{
					if(strTypes.length() > 0)
						strTypes.append(", ");
					strTypes.append(t.strName);
				}
			}
			edtTypes.setText(strTypes.toString());
		}
		Calendar cd = new GregorianCalendar();
		int cur_year = cd.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, hence the +1 when the month is stored into CTTime.
		int cur_month = cd.get(Calendar.MONTH);
		int cur_mday = cd.get(Calendar.DAY_OF_MONTH);
		// The box is checked only for a valid stored date. An invalid one is replaced by today, so
		// the picker and the text field still have a date to show.
		chkFrom.setChecked(dateFrom.valid());
		if(!dateFrom.valid())
		{
			dateFrom.SetYear(cur_year);
			dateFrom.SetMonth(cur_month+1);
			dateFrom.SetMDay(cur_mday);
			dateFrom.SetStartTime();
		}
		// Syncs the enabled state and text with the date that was just set.
		onCheckFrom();
		chkTo.setChecked(dateTo.valid());
		if(!dateTo.valid())
		{
			dateTo.SetYear(cur_year);
			dateTo.SetMonth(cur_month+1);
			dateTo.SetMDay(cur_mday);
			dateTo.SetEndTime();
		}
		onCheckTo();
		chkLast.setChecked(isLastChecked);
		// A committed unchecked state stores 0, so 10 is offered as the starting count.
		if(!isLastChecked)
			last = 10;
		edtLast.setText(Common.toString(last));
		onCheckLast();
	}

	/**
	 * Called from both the box click and init; it enables the field to match the box and rewrites
	 * its text from dateFrom.
	 */
	void onCheckFrom()
	{
		edtFrom.setEnabled(chkFrom.isChecked());
		edtFrom.setText(Common.toString(dateFrom, false, false));
	}
	void onCheckTo()
	{
		edtTo.setEnabled(chkTo.isChecked());
		edtTo.setText(Common.toString(dateTo, false, false));
	}
	/**
	 * Builds a MultiSelectDlg with one item per type, using its FilterMask as the id. An item
	 * starts checked when its bit is in types, and with -1 no item is pre-checked.
	 */
	void onTypesSelect()
	{
		// create dialog:
		types_dlg = new MultiSelectDlg();
		Bundle args = new Bundle();
		args.putString("title", kernel.loadString(R.string.IDS_TYPES_FIELD));
		types_dlg.setArguments(args);
		for(Storage.TAHType t : kernel.storage.ah_types.values())
		{
			types_dlg.addItem(
				t.strName,
				t.FilterMask,
				types == -1 ? false : ((t.FilterMask & types) != 0)
			);
		}
		types_dlg.setOnValueChangedListener(new MultiSelectDlg.OnValueChangedListener()
		{
			@Override
			public void onValueChanged(Vector<MultiSelectDlg.ListItem> list)
			{
				// The mask is rebuilt from scratch on each change; checking masks 1 and 4 gives 5.
				// An empty selection falls back to -1, shown as All.
				types = 0;
				StringBuilder strTypes = new StringBuilder();
				for (int i = 0; i < list.size(); i++)
				{
					MultiSelectDlg.ListItem li = list.elementAt(i);
					if (li.isChecked())
					{
						types |= li.toID();
						if (strTypes.length() > 0)
							strTypes.append(", ");
						strTypes.append(li.toString());
					}
				}
				if(types == 0)
				{
					types = -1;
					strTypes = new StringBuilder(kernel.loadString(R.string.IDS_ALL));
				}
				edtTypes.setText(strTypes.toString());
			}
		});
		types_dlg.show(kernel.getSupportFragmentManager(), "MultySelectDlg");
	}
	void onCheckLast()
	{
		edtLast.setEnabled(chkLast.isChecked());
	}
	/**
	 * Copies the box states into the fields and parses the count only when its box is checked. The
	 * Set_NL calls happen before the count is validated, so they take effect even when false is
	 * returned.
	 */
	boolean checkInput()
	{
		isLastChecked = chkLast.isChecked();
		if(!chkFrom.isChecked())
			dateFrom.Set_NL();
		if(!chkTo.isChecked())
			dateTo.Set_NL();
		if(isLastChecked)
		{
			String strVal = edtLast.getText().toString();
			if(!Common.DDV_IsLongValid(kernel, strVal, R.string.IDS_LAST_COUNT))
				return false;
			last = Common.toInt(strVal);
		}
		else
			last = 0;
		return true;
	}

	/**
	 * Resets the defaults first: last off, count 10, all types, and both dates built from the
	 * current time shifted by kernel.time_offset. It then overrides each field with its stored
	 * value when preferences exist, and always returns true.
	 */
	boolean loadFilter()
	{
		isLastChecked = false;
		last = 10;
		types = -1;
		CTTime cd = new CTTime();
		cd.GetCurTTime(kernel.time_offset);
		dateFrom = new CTTime(cd, true);
		dateTo = new CTTime(cd, false);

		SharedPreferences prefs = kernel.getLoginPreferences();
		if(prefs != null)
		{
			isLastChecked = prefs.getBoolean("AH_Settings_isLastChecked", isLastChecked);
			// Dates are stored in the int form given by get() and restored with put().
			dateFrom.put(prefs.getInt("AH_Settings_dateFrom", dateFrom.get()));
			dateTo.put(prefs.getInt("AH_Settings_dateTo", dateTo.get()));
			last = prefs.getInt("AH_Settings_last", last);
			types = prefs.getInt("AH_Settings_types", types);
		}
		return true;
	}

	/**
	 * Writes the same five keys that loadFilter reads. commit is synchronous, so the values are
	 * stored before the listener runs.
	 */
	boolean saveFilter()
	{
		SharedPreferences prefs = kernel.getLoginPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor prefs_edit = prefs.edit();
			prefs_edit.putBoolean("AH_Settings_isLastChecked", isLastChecked);
			prefs_edit.putInt("AH_Settings_dateFrom", dateFrom.get());
			prefs_edit.putInt("AH_Settings_dateTo", dateTo.get());
			prefs_edit.putInt("AH_Settings_last", last);
			prefs_edit.putInt("AH_Settings_types", types);
			prefs_edit.commit();
		}
		return true;
	}
	/**
	 * Closes the types picker, if one was opened, before this dialog, and does so only while alert
	 * is showing.
	 */
	void closeFilterDlg()
	{
		if(alert.isShowing()) {
			if(types_dlg != null)
				types_dlg.dismiss();
			dismiss();
		}
	}
	public void setOnCommittedListener(OnCommittedListener listener)
	{
		mListener = listener;
	}
}
