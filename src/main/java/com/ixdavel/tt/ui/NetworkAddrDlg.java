/*
 * A dialog that edits a host address, a port number and an active flag. The caller supplies
 * starting values as "address", "port" and "active" arguments. After dismissal the caller reads
 * the public fields through setOnDismissListener, where result 1 means OK was pressed with a port
 * that passed validation. onResume replaces the OK handler so that a rejected port keeps the
 * dialog open.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class NetworkAddrDlg extends DialogFragment {
    TTMain kernel;

    // Input - output parameters
    public String address;
    public int port;
    public boolean active;

    /**
     * Becomes 1 only in the OK handler after the port passes validation, and is reset to 0 on each
     * onStart.
     */
    public int result;

    // UI elements
    EditText edtAddress;
    EditText edtPort;
    CheckBox chkActive;
    /**
     * Keeps a later onStart, such as after returning from the background, from overwriting what
     * the user has typed.
     */
    private boolean fieldsFilled;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain) getActivity();

        address = getArguments().containsKey("address") ? getArguments().getString("address") : "";
        // A missing key yields port 0 and active false.
        port = getArguments().getInt("port");
        active = getArguments().getBoolean("active");
        fieldsFilled = false;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This handler is empty because onResume replaces the button's click handling, which lets
        // the dialog stay open when validation fails.
        builder.setView(inflater.inflate(R.layout.network_addr_dlg, null))
                .setTitle(R.string.IDS_NETWORK_ADDRESS)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        result = 0;
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();
        // Without a dialog there is no button to take over.
        if (dialog == null)
            return;

        //Override onclick for button
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A View listener set directly on the button bypasses the AlertDialog's automatic
        // dismissal, so returning early leaves the dialog showing.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                address = edtAddress.getText().toString();
                String sPort = edtPort.getText().toString();
                // If the port text fails the check, the dialog stays open and result is left
                // unchanged.
                if (!Common.DDV_IsLongValid(kernel, sPort, R.string.IDS_PORT_FIELD))
                    return;
                port = Common.toInt(sPort);
                active = chkActive.isChecked();

                // Set before dismiss so the dismiss listener already sees 1.
                result = 1;

                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        initDialog();
    }

    void initDialog() {
        result = 0;

        edtAddress = (EditText) getDialog().findViewById(R.id.edtAddress);
        edtPort = (EditText) getDialog().findViewById(R.id.edtPort);
        chkActive = (CheckBox) getDialog().findViewById(R.id.chkActive);

        // Views are looked up again on each start, but they are filled from the fields only the
        // first time.
        if (fieldsFilled)
            return;
        fieldsFilled = true;
        edtAddress.setText(address);
        edtPort.setText(Integer.toString(port));
        chkActive.setChecked(active);
    }

    DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        // The listener always gets null rather than the dialog, so callers read the public fields;
        // it fires for OK, Cancel and any other dismissal, and result tells which.
        if (onDismissListener != null) onDismissListener.onDismiss(null);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }
}
