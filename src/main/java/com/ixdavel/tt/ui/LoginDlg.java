/*
 * Lets the user pick one of the stored logins from a sorted spinner, enter a password and start a
 * connection. onCreateDialog builds the form and its OK button calls connect(). onStart runs
 * initDialog, which finds the widgets, fills the spinner with the user names from
 * kernel.connection.logins and selects the current login. Choosing a name copies that login's
 * saved-password flag, password and real flag into the form, and calls connection.nextAddress for
 * that kind of server. isReal is the state shared between selection and connect, which hands the
 * form values to kernel.startConnecting once nextAddress succeeds.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.Connection;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

public class LoginDlg extends DialogFragment
{
    TTMain kernel;
    Spinner cmbLogins;
    TextView edtServer;
    EditText edtPassword;
    CheckBox chkAutoSave;

    // comparator for sort
    public class EmpComparator implements Comparator<String>
    {
        int sortIndex;
        /**
         * Plain String.compareTo, so names sort by UTF-16 code unit: "Zed" comes before "adam",
         * because upper-case letters sort first.
         */
        public int compare(String a, String b) {
            return a.compareTo(b);
        }
    }

    EmpComparator comparator;
    ArrayAdapter<String> adapter;

    /**
     * Kind of server for the chosen login. It is set from the matched ConnLogin on selection, or
     * from connection.login in initDialog, and connect passes it to nextAddress and
     * startConnecting.
     */
    boolean isReal;

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain)getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(inflater.inflate(R.layout.login_dlg, null))
               .setTitle(R.string.IDS_LOGON_TITLE)
               .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()  {
                   public void onClick(DialogInterface dialog, int id) {
                       connect();
                   }
               })
               .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // do nothing
                   }
               });

        return builder.create();
    }

    public void onStart() {
        super.onStart();

        // super.onStart shows the dialog, and the inflated layout can be found only after that, so
        // initDialog must run after this call.
        initDialog();
    }

    void initDialog() {
        edtServer = (TextView)getDialog().findViewById(R.id.edtServer);
        cmbLogins = (Spinner)getDialog().findViewById(R.id.cmbLogin);
        edtPassword = (EditText)getDialog().findViewById(R.id.edtPassword);
        chkAutoSave = (CheckBox)getDialog().findViewById(R.id.chkAutosavePassword);

        comparator = new EmpComparator();

        adapter = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adapter.sort(comparator);
        cmbLogins.setAdapter(adapter);

        // to filter user input
        edtPassword.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(20)});

        cmbLogins.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // The first entry in connection.logins whose user equals the selected name is used.
               // Its password is shown only when that login has save set; otherwise the field is
               // cleared.
               String user = cmbLogins.getSelectedItem().toString();

               for (Connection.ConnLogin login : kernel.connection.logins) {
                   if (user.equals(login.user)) {
                        chkAutoSave.setChecked(login.save);

                        if (login.save)
                            edtPassword.setText(login.pass);
                        else
                            edtPassword.setText("");

                        isReal = login.real;
                        // The server field is read after nextAddress(true, isReal), so it shows
                        // whatever connection.host holds once that call returns.
                        kernel.connection.nextAddress(true, isReal);
                        edtServer.setText(kernel.connection.host);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        edtServer.setText(kernel.connection.host);

        // The list is rebuilt from connection.logins on every onStart and sorted, so the spinner
        // order can differ from the stored order.
        adapter.clear();
        for (int i = 0; i < kernel.connection.logins.size(); i++)
            adapter.add(new String(kernel.connection.logins.get(i).user));
        adapter.sort(comparator);
        cmbLogins.setAdapter(adapter);

        // Stays -1 if connection.login.user matches no name. The loop has no break, so with
        // duplicate names the last sorted match wins: entries ["ann","ann"] give index 1.
        int selectedItem = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (kernel.connection.login.user.equals(adapter.getItem(i).toString())) {
                isReal = kernel.connection.login.real;
                selectedItem = i;
            }
        }

        cmbLogins.setSelection(selectedItem, true);
    }

    void connect() {
        String user = cmbLogins.getSelectedItem().toString();
        String pass = edtPassword.getText().toString();
        boolean save = chkAutoSave.isChecked();

        // nextAddress is called again with the same arguments as on selection, and its result
        // chooses the branch. On false only a notice is shown, but the login dialog still closes,
        // because the builder's OK button dismisses it after this handler.
        if (!kernel.connection.nextAddress(true, isReal)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
            builder.setMessage(kernel.loadString(R.string.IDS_NO_ACTIVE_ADDRESS))
                    .setCancelable(false)
                    .setPositiveButton(kernel.loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // close dialog
            dismiss();

            kernel.startConnecting(user, pass, isReal, save);
        }
    }
}
