/*
 * A form for one login, used both to add an entry and to change one. The caller puts user, pass,
 * save and optionally real in the arguments Bundle, sets a dismiss listener and shows the
 * fragment. After dismissal it reads the public result, user, pass, save and real fields.
 * onCreateDialog reads the arguments, onStart fills the widgets once, and onResume replaces the OK
 * handler so the input is validated before the dialog closes. result is 1 only when OK passed
 * validation; cancel, back or any other dismissal leaves it 0.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

public class LoginEditDlg extends DialogFragment
{
    TTMain kernel;

    EditText edtLogin;
    EditText edtPassword;
    Spinner cmbServer;
    CheckBox chkAutoSave;

    DialogInterface.OnDismissListener onDismissListener;

    public int result;
    public String user;
    public String pass;
    public boolean save;
    public boolean real;

    /**
     * Spinner id to preselect: 1 for real, 2 for demo, and 0 for the "not selected" item when the
     * arguments have no real key.
     */
    int realId;

    public class ListItem
    {
        String name;
        int id;

        /**
         * toString gives the spinner text. toID gives the fixed id, which stays the same after the
         * list is sorted.
         */
        public ListItem(String str, int i) { name = str; id = i; }
        public String toString() { return name; }
        public int toID() { return id; }
    }

    // comparator for sort
    public class ListItemComparator implements Comparator<ListItem>
    {
        /**
         * Orders the server items by their localized text, so their positions depend on the
         * strings. Code therefore finds items by toID, never by position.
         */
        public int compare(ListItem a, ListItem b) {
            return a.toString().compareTo(b.toString());
        }
    }

    ListItemComparator comparator;
    ArrayAdapter<ListItem> adapter;
    private boolean fieldsFilled;

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain)getActivity();
        fieldsFilled = false;

        // Missing keys give empty strings, and a missing save gives false. A Bundle holding only
        // save, as the Add button in LoginsDlg passes, opens an empty form with the add title.
        user = getArguments().containsKey("user") ? getArguments().getString("user") : "";
        pass = getArguments().containsKey("pass") ? getArguments().getString("pass") : "";
        save = getArguments().getBoolean("save");
        // Worked values: real=true gives 1, real=false gives 2, and no real key gives 0.
        realId = getArguments().containsKey("real") ? (getArguments().getBoolean("real") ? 1 : 2) : 0;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(inflater.inflate(R.layout.login_edit_dlg, null))
               .setTitle(user.length() > 0 ? R.string.IDS_LOGIN_PROPERTY : R.string.IDS_ADD_LOGIN)
               .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()  {
                    // Left empty: the handler that actually runs is installed on the button in
                    // onResume.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
               })
               .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // initDialog has already reset result, so a cancelled dialog reports 0.
                       result = 0;
                   }
               });

        return builder.create();
    }

    // Overrided to preserve dialog open after press OK
    @Override
    public void onResume() {
        super.onResume();

        final AlertDialog d = (AlertDialog)getDialog();
        if (d == null)
            return;

        // Setting the button's own View.OnClickListener bypasses the builder's handler. The dialog
        // then closes only through the dismiss() call below.
        d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItem selectedItem = (ListItem)cmbServer.getSelectedItem();
                // The server must be chosen first, because id 0 is the "not selected" item.
                if (selectedItem.toID() == 0) {
                    Common.MessageBox(kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString(R.string.IDS_SERVER_FIELD));
                    return;
                }

                // The members are written before the login check. If that check fails, result
                // stays 0, so the caller ignores these values.
                user = edtLogin.getText().toString();
                real = selectedItem.toID() == 1;
                save = chkAutoSave.isChecked();
                // Unchecking save drops the password: pass becomes empty even if one was typed.
                if (save)
                    pass = edtPassword.getText().toString();
                else
                    pass = "";

                if (user.length() == 0) {
                    String msg = kernel.loadString(R.string.IDS_LOGIN_FIELD_EMPTY);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(getContext().getResources().getString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }

                // result must be set before dismiss(), because dismiss runs onDismiss and its
                // listener reads result.
                result = 1;

                // close dialog
                dismiss();
            }
        });
    }

    public void onStart() {
        super.onStart();

        initDialog();
    }

    void initDialog() {
        // This runs on every onStart, so result is reset each time. The fields are filled from the
        // member values only the first time, so edits survive a return to the app.
        result = 0;

        edtLogin = (EditText)getDialog().findViewById(R.id.edtLogin);
        edtPassword = (EditText)getDialog().findViewById(R.id.edtPassword);
        cmbServer = (Spinner)getDialog().findViewById(R.id.cmbServer);
        chkAutoSave = (CheckBox)getDialog().findViewById(R.id.chkAutosavePassword);

        if (fieldsFilled)
            return;
        fieldsFilled = true;
        comparator = new ListItemComparator();

        adapter = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adapter.add(new ListItem(kernel.loadString(R.string.IDS_NOT_SELECTED), 0));
        adapter.add(new ListItem(kernel.loadString(R.string.IDS_REAL), 1));
        adapter.add(new ListItem(kernel.loadString(R.string.IDS_DEMO), 2));
        adapter.sort(comparator);
        cmbServer.setAdapter(adapter);

        edtLogin.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(20)});
        edtPassword.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(20)});

        edtLogin.setText(user);
        // Same rule as on OK: a password is shown only when save is set.
        if (save)
            edtPassword.setText(pass);
        else
            edtPassword.setText("");
        // Positions after sorting follow the strings, so the item is found by id. For example,
        // realId 2 selects the demo item wherever it sorted.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).toID() == realId)
                cmbServer.setSelection(i, true);
        }
        chkAutoSave.setChecked(save);

        // Focus goes to the first field that still needs input: the login name when adding,
        // otherwise the password.
        if (user.length() == 0)
            edtLogin.requestFocus();
        else
            edtPassword.requestFocus();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener receives null instead of the dialog, so listeners must read the fragment's
        // public fields.
        if (onDismissListener != null)
            onDismissListener.onDismiss(null);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }
}
