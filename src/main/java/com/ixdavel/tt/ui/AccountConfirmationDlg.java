/*
 * Shows a confirmation dialog that cannot be cancelled. Its title and text come from the fragment
 * arguments "title" and "description", and it saves the current login only when the confirm box is
 * ticked and OK is pressed. onCreateDialog builds the AlertDialog. onStart then binds the views
 * and registers with the TTMain activity. onResume takes over the OK button, whose enabled state
 * follows the confirm checkbox. Dismissal passes the window to kernel.replaceWindow and then calls
 * any external dismiss listener.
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
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class AccountConfirmationDlg extends DialogFragment implements IReceiverWnd {
    protected TTMain kernel;
    Button okButton;
    private EditText edtParams;
    private CheckBox chkAutosave;
    private CheckBox chkConfirm;
    private DialogInterface.OnDismissListener onDismissListener = null;
    public String title;
    public String params;
    public int result;

    public AccountConfirmationDlg() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        kernel = (TTMain) getActivity();
        title = getString("title", "");
        params = getString("description", "");

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.account_confirmation_dlg, null))
                .setTitle(title)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Handled in onResume so the dialog can stay open
                    }
                });
        return builder.create();
    }

    /**
     * Returns def when there is no arguments bundle or the key is absent, so a dialog shown
     * without arguments gets an empty title and an empty text field.
     */
    String getString(String name, String def) {
        if (getArguments() == null) return def;
        if (!getArguments().containsKey(name)) return def;
        return getArguments().getString(name);
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg == null)
            return;

        // Replacing the button's View listener bypasses the AlertDialog handler that closes the
        // dialog after a button click, so a press with the box unticked leaves the dialog open.
        okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onOK())
                        dismiss();
                }
            });
        }
        // The fragment lifecycle runs onStart, and so initDialog, before onResume, so chkConfirm
        // is already bound here. OK starts disabled unless the box is already ticked.
        okButton.setEnabled(chkConfirm.isChecked());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        onDismiss();
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        initDialog();
    }

    void initDialog() {
        // Registers this dialog as a receiver window with the activity; onDismiss later passes it
        // to replaceWindow.
        kernel.appendWindow(this);

        getDialog().setCancelable(false);

        edtParams = (EditText) getDialog().findViewById(R.id.edtParams);
        chkAutosave = (CheckBox) getDialog().findViewById(R.id.chkAutosave);
        chkConfirm = (CheckBox) getDialog().findViewById(R.id.chkConfirm);
        chkConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                okButton.setEnabled(chkConfirm.isChecked());
            }
        });

        edtParams.setText(params);

        getDialog().setCancelable(false);
    }

    /**
     * Returns false without saving when the confirmation box is unticked. Otherwise it saves the
     * login, passing chkAutosave's state, and closes the dialog.
     */
    boolean onOK() {
        if (!chkConfirm.isChecked())
            return false;

        boolean autosave = chkAutosave.isChecked();
        kernel.saveCurrentLogin(autosave);
        dismiss();
        return true;
    }

    public void cancel() {
        dismiss();
    }

    public void onConfigurationChanged() {
        initKeyboard();
    }

    public void initKeyboard() {
    }

    /**
     * eAuthorized and eDisconnected are claimed without any action, and eTotalDisconnected closes
     * the dialog. Any other operation returns false, meaning it is not handled here.
     */
    @Override
    public boolean onReceiveData(Common.ClOperType operation, int op1, int op2, long result1, long result2, String params1, String params2, String params3, String params4) {
        switch (operation) {
            case eAuthorized:
            case eDisconnected:
                break;

            case eTotalDisconnected:
                dismiss();
                break;

            default:
                return false;
        }
        return true;
    }

    public boolean isMineRequest(int requestID) {
        return false;
    }
}
