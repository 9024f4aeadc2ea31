/*
 * Shows a proxy type, server, port and optional login, seeded from the arguments bundle and handed
 * back through public fields. onCreateDialog reads the arguments, and onStart builds the views
 * once. The OK handler installed in onResume validates the server and port, stores all the fields,
 * sets result to 1 and dismisses. onDismiss then calls the listener given by setOnDismissListener,
 * which reads result and the fields; closing any other way leaves result at 0.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class NetworkProxyDlg extends DialogFragment {
    TTMain kernel;

    /**
     * Called from onDismiss with a null dialog argument, after the fragment's own dismissal.
     */
    DialogInterface.OnDismissListener onDismissListener;

    /**
     * Outputs read by the caller after dismissal; they hold the argument values until OK
     * overwrites them.
     */
    public int mode;
    public String host;
    public int port;
    public boolean auth;
    public String user;
    public String pass;
    public int result;

    Spinner    cmbType;
    EditText   edtServer;
    EditText   edtPort;
    CheckBox   chkAuth;
    EditText   edtUser;
    EditText   edtPassword;

    ArrayAdapter<ListItem> adpType;

    /**
     * initDone stops onStart from rebuilding the views on every start; restored marks recreation
     * from saved state, where the widgets keep their restored contents.
     */
    boolean initDone;
    boolean restored;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        kernel = (TTMain)getActivity();
        initDone = false;
        restored = savedInstanceState != null;

        Bundle b = getArguments();
        mode = b.getInt("mode", 0);
        // Missing string keys become empty strings, and a missing mode or port gives 0.
        host = b.containsKey("host") ? b.getString("host") : "";
        port = b.getInt("port", 0);
        auth = b.getBoolean("auth", false);
        user = b.containsKey("user") ? b.getString("user") : "";
        pass = b.containsKey("pass") ? b.getString("pass") : "";

        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.network_proxy_dlg, null))
                .setTitle(R.string.IDS_PROXY_SETTINGS)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { result = 0; }
                });
        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog == null)
            return;
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode comes from the selected spinner entry: the SOCKS entry gives 1 and the
                // HTTP entry gives 2.
                mode = adpType.getItem(cmbType.getSelectedItemPosition()).toID();
                if (!Common.DDV_StringEditNotEmpty(kernel, edtServer.getText().toString(), R.string.IDS_PROXY_SERVER_FIELD))
                    return;

                if (!Common.DDV_IsIntValid(kernel, edtPort.getText().toString(), R.string.IDS_PROXY_PORT_FIELD))
                    return;

                host = edtServer.getText().toString();
                // parseInt runs only after DDV_IsIntValid has accepted the same text.
                port = Integer.parseInt(edtPort.getText().toString());
                auth = chkAuth.isChecked();
                user = edtUser.getText().toString();
                pass = edtPassword.getText().toString();

                // Set just before dismiss, so the dismiss listener already sees 1.
                result = 1;

                dismiss();
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!initDone)
            initDialog();
        initDone = true;
    }

    void initDialog()
    {
        // Reset when the dialog is first set up, so only a successful OK during this showing
        // reports 1.
        result = 0;

        // Ids 1 and 2 match the proxy modes passed in; NetworkDlg sets 1 when its proxy box is
        // checked, which preselects the first entry.
        adpType = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpType.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpType.add(new ListItem(kernel.loadString(R.string.IDS_SOCKS_FIELD), 1));
        adpType.add(new ListItem(kernel.loadString(R.string.IDS_HTTP_PROXY_FIELD), 2));

        cmbType    = getDialog().findViewById(R.id.cmbType);
        edtServer  = getDialog().findViewById(R.id.edtServer);
        edtPort    = getDialog().findViewById(R.id.edtPort);
        chkAuth    = getDialog().findViewById(R.id.chkAuth);
        edtUser    = getDialog().findViewById(R.id.edtUser);
        edtPassword= getDialog().findViewById(R.id.edtPassword);

        cmbType.setAdapter(adpType);
        // Selects the entry whose id equals mode; for a mode with no entry, such as 0, no
        // selection is made here.
        for (int i = 0; i < adpType.getCount(); i++) {
            if (adpType.getItem(i).toID() == mode) {
                cmbType.setSelection(i, true);
                break;
            }
        }

        // On recreation the widgets keep their saved text, so auth is read back from the checkbox
        // below rather than taken from the arguments.
        if (!restored) {
            edtServer.setText(host);
            edtPort.setText(Integer.toString(port));
            chkAuth.setChecked(auth);
            edtUser.setText(user);
            edtPassword.setText(pass);
        }
        auth = chkAuth.isChecked();

        edtUser.setEnabled(auth);
        edtPassword.setEnabled(auth);

        chkAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkAuth.isChecked()) {
                    edtUser.setEnabled(true);
                    edtPassword.setEnabled(true);
                    auth = true;
                } else {
                    edtUser.setEnabled(false);
                    edtPassword.setEnabled(false);
                    auth = false;
                }
            }
        });

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(null);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Spinner entry: ArrayAdapter displays its toString, the name, and toID gives the proxy mode
     * value.
     */
    public class ListItem
    {
        String name;
        int    id;

        public ListItem(String name, int id)
        {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public int toID()
        {
            return id;
        }
    }
}
