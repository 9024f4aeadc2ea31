/*
 * Fragment dialog that edits one int deviation with a coded meaning: -1 means not used, 0 means
 * any value, and a positive number is a specific limit. The argument is decoded into two flags
 * that drive a Use checkbox, an Any checkbox and a value field, and click handlers keep the three
 * in step. OK passes the resulting int to the optional listener.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class DeviationDlg extends DialogFragment
    {
    TTMain kernel;
    CheckBox chkUseDeviation;
    TextView edtValue;
    CheckBox chkAnyValue;

    int deviation;
    Boolean use_deviation;
    Boolean any_deviation;

    public interface OnValueChangedListener
        {
        void onValueChanged(int deviation);
        }

    OnValueChangedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        kernel = (TTMain)getActivity();
        // A missing argument defaults to -1, which means deviation is not used.
        deviation = getArguments().getInt("deviation", -1);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.deviation_dlg, null))
            .setTitle(R.string.IDS_DEVIATION_CAPTION)
            .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    String s;

                    // Only the specific-value mode reads the text; in the other two modes
                    // deviation already holds -1 or 0 from the checkbox handlers.
                    if(use_deviation && !any_deviation)
                        {
                        s = edtValue.getText().toString();
                        // On invalid text the method returns before calling the listener.
                        if(!Common.DDV_IsLongValid(kernel, s, R.string.IDS_VALUE)) {return;}
                        deviation = Common.toInt(s);
                        }

                    if (mListener != null)
                        mListener.onValueChanged(deviation);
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

        // Runs on every start and sets up again from deviation, so text typed but not confirmed
        // with OK is replaced by the stored value.
        initDialog();
        }

    void initDialog()
        {
        // Decodes deviation: -1 gives Use off and Any off, 0 gives Use on and Any on, and 7 gives
        // Use on with Any off.
        use_deviation = any_deviation = false;
        if(deviation == -1) {use_deviation = false;}
        else
            {
            use_deviation = true;
            if(deviation == 0) {any_deviation = true;}
            }

        chkUseDeviation = ((CheckBox)getDialog().findViewById(R.id.chkUseDeviation));
        edtValue = ((TextView)getDialog().findViewById(R.id.edtValue));
        chkAnyValue = ((CheckBox)getDialog().findViewById(R.id.chkAnyValue));

        chkUseDeviation.setChecked(use_deviation);
        // The field also shows -1 or 0 in the disabled modes, so the stored code stays visible.
        edtValue.setText(Common.toString(deviation));
        chkAnyValue.setChecked(any_deviation);

        edtValue.setEnabled(use_deviation && !any_deviation);
        chkAnyValue.setEnabled(use_deviation);

        chkUseDeviation.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                if((use_deviation = chkUseDeviation.isChecked()))
                    {
                    // Switching Use on always starts from a specific value of 5 with Any cleared.
                    deviation = 5;
                    any_deviation = false;
                    }
                else
                    {
                    deviation = -1;
                    any_deviation = false;
                    }

                edtValue.setText(Common.toString(deviation));
                edtValue.setEnabled(use_deviation && !any_deviation);
                chkAnyValue.setEnabled(use_deviation);
                chkAnyValue.setChecked(any_deviation);
                }
            });

        chkAnyValue.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // Checking Any stores 0; unchecking it turns 0 back into 5, since Any being set
                // always leaves 0.
                if((any_deviation = chkAnyValue.isChecked()))
                    {
                    deviation = 0;
                    }
                else if(deviation == 0)
                    {
                    deviation = 5;
                    }

                edtValue.setText(Common.toString(deviation));
                edtValue.setEnabled(use_deviation && !any_deviation);
                }
            });
        }

    public void setOnValueChangedListener(OnValueChangedListener listener) {mListener = listener;}
    }
