/*
 * Fragment dialog that edits a date and time, with one tab for the time picker and one for the
 * date picker. The starting value comes from the int argument "date" wrapped in a CTTime. onStart
 * builds the tabs and fills the pickers once per dialog view. OK writes the picker values back
 * into that CTTime, with seconds set to zero, and passes it to the optional listener.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;

public class DateDlg extends DialogFragment
    {
    TTMain kernel;
    TabHost tabHost;
    TimePicker edtTime;
    DatePicker edtDate;
    boolean isLastChecked;

    CTTime date;

    public interface OnValueChangedListener
        {
        void onValueChanged(CTTime time);
        }

    OnValueChangedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        kernel = (TTMain)getActivity();
        // Missing argument defaults to 0; setArguments must have been called, since getArguments
        // is used without a null check.
        date = new CTTime(getArguments().getInt("date", 0));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.date_dlg, null))
            .setTitle(R.string.IDS_SET_DATETIME)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    date.SetYear(edtDate.getYear());
                    // The pickers count months from 0 and CTTime from 1, so one is added here and
                    // subtracted in initDialog; January is 0 in the picker and 1 in CTTime.
                    date.SetMonth(edtDate.getMonth() + 1);
                    date.SetMDay(edtDate.getDayOfMonth());
                    date.SetHour(edtTime.getCurrentHour());
                    date.SetMinute(edtTime.getCurrentMinute());
                    // The dialog only edits down to the minute, so seconds are always stored as 0.
                    date.SetSecond(0);
                    if (mListener != null)
                        mListener.onValueChanged(date);
                    }
                })
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
        return builder.create();
        }

    @Override
    public void onStart()
        {
        super.onStart();

        // onStart can run more than once; comparing with the dialog's current tab host makes tabs
        // and pickers set up only once per view, so tabs are not added twice.
        if (tabHost != getDialog().findViewById(android.R.id.tabhost))
            initDialog();
        }

    void initDialog()
        {
        tabHost = ((TabHost)getDialog().findViewById(android.R.id.tabhost));

        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.edtTime);
        spec1.setIndicator(kernel.loadString(R.string.IDS_TIME));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.edtDate);
        spec2.setIndicator(kernel.loadString(R.string.IDS_DATE));
        tabHost.addTab(spec2);

        edtTime = (TimePicker)getDialog().findViewById(R.id.edtTime);
        edtDate = (DatePicker)getDialog().findViewById(R.id.edtDate);
        edtTime.setIs24HourView(true);
        // A null listener means picker changes report nothing until OK reads the values.
        edtDate.init(date.GetYear(), date.GetMonth()-1, date.GetMDay(), null);
        edtTime.setCurrentHour(date.GetHour());
        edtTime.setCurrentMinute(date.GetMinute());
        }

    public void setOnValueChangedListener(OnValueChangedListener listener) {mListener = listener;}
    }
