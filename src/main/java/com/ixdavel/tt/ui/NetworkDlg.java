/*
 * Edits the connection's network settings in a dialog: the real and demo server address lists, a
 * reconnect value, address auto-sorting and the proxy options. initDialog runs on every onStart
 * and copies the values from kernel.connection into fields and working vectors. The address-list
 * and proxy sub-dialogs change only those working copies, through their dismiss listeners. commit
 * validates the reconnect text, writes everything back to kernel.connection, saves it and calls
 * nextAddress. reset first resets the connection's own settings and then reloads the dialog from
 * them.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.Connection;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

public class NetworkDlg extends DialogFragment {
    /**
     * Ids 1 to 5 belong to the real list and 6 to 10 to the demo list, each group in the order
     * add, edit, delete, up, down.
     */
    public	static final int MENU_REAL_ADD		= 1;
    public	static final int MENU_REAL_EDIT		= 2;
    public	static final int MENU_REAL_DELETE	= 3;
    public	static final int MENU_REAL_UP		= 4;
    public	static final int MENU_REAL_DN		= 5;
    public	static final int MENU_DEMO_ADD		= 6;
    public	static final int MENU_DEMO_EDIT		= 7;
    public	static final int MENU_DEMO_DELETE	= 8;
    public	static final int MENU_DEMO_UP		= 9;
    public	static final int MENU_DEMO_DN		= 10;

    /**
     * The hosting activity, cast in onCreateDialog; every read and write of settings goes through
     * its connection field.
     */
    TTMain kernel;

    TextView stcReal;
    Button   btnReal;
    TextView edtReal;
    TextView stcDemo;
    Button   btnDemo;
    TextView edtDemo;

    CheckBox chkAutoSort;
    EditText edtReconnect;

    CheckBox chkProxy;
    Button   btnProxy;

    /**
     * Working copies of the address lists, created fresh in initDialog and replaced by the list
     * editors; they reach kernel.connection only in commit.
     */
    Vector<Connection.ConnAddr> srv_real;
    Vector<Connection.ConnAddr> srv_demo;

    /**
     * Pending values mirrored from the checkboxes and the proxy sub-dialog; proxyMode 0 means no
     * proxy, and the checkbox sets 1 when it is turned on.
     */
    boolean autoSortAddresses;
    int proxyMode;
    String proxyHost;
    int proxyPort;
    String proxyUser;
    String proxyPass;
    boolean proxyAuth;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        kernel = (TTMain)getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The listeners given to the builder do nothing; onResume replaces the OK and reset
        // handlers on the buttons themselves, so a click no longer closes the dialog
        // automatically.
        builder.setView(inflater.inflate(R.layout.network_dlg, null))
                .setTitle(R.string.IDS_NETWORK)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .setNeutralButton(R.string.IDS_RESET_FIELD, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Views are looked up here because the dialog's content exists by onStart; this also
        // reloads every value from kernel.connection each time the fragment starts.
        initDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AlertDialog dialog = (AlertDialog)getDialog();

        // The dialog closes only when commit returns true; a failed reconnect check leaves it open
        // with the user's entries in place.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commit())
                    dismiss();
            }
        });
        // Asks for confirmation first; only the Yes button of the message box calls reset, and
        // cancelling it leaves everything as it was.
        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                builder.setMessage(kernel.loadString(R.string.IDS_RESET_NET_CONFIRM))
                        .setCancelable(true)
                        .setPositiveButton(kernel.getResources().getString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dlg, final int id) {
                                dlg.dismiss();
                                reset();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Creates new working vectors, binds the widgets and their listeners, then fills all of them
     * from kernel.connection.
     */
    void initDialog()
    {
        srv_real = new Vector<Connection.ConnAddr>();
        srv_demo = new Vector<Connection.ConnAddr>();

        stcReal  = getDialog().findViewById(R.id.realLabel);
        btnReal  = getDialog().findViewById(R.id.realButton);
        edtReal  = getDialog().findViewById(R.id.realView);
        stcDemo  = getDialog().findViewById(R.id.demoLabel);
        btnDemo  = getDialog().findViewById(R.id.demoButton);
        edtDemo  = getDialog().findViewById(R.id.demoView);

        chkAutoSort  = getDialog().findViewById(R.id.chkAutoSort);
        edtReconnect = getDialog().findViewById(R.id.edtReconnect);

        chkProxy = getDialog().findViewById(R.id.chkProxy);
        btnProxy = getDialog().findViewById(R.id.btnProxy);

        btnReal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditRealList();
            }
        });

        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditDemoList();
            }
        });

        chkAutoSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoSortAddresses = chkAutoSort.isChecked();
            }
        });

        chkProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: checking the box sets proxyMode to 1, which the proxy dialog preselects
                // as its first type entry; unchecking sets 0 and disables the button, while host,
                // port and login stay in the fields.
                if (chkProxy.isChecked()) {
                    btnProxy.setEnabled(true);
                    proxyMode = 1;
                } else {
                    btnProxy.setEnabled(false);
                    proxyMode = 0;
                }
            }
        });

        btnProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sub-dialog opens only while a proxy mode is set.
                if (proxyMode == 0)
                    return;

                NetworkProxyDlg d = new NetworkProxyDlg();

                Bundle bundle = new Bundle();
                bundle.putInt("mode", proxyMode);
                bundle.putString("host", proxyHost);
                bundle.putInt("port", proxyPort);
                bundle.putBoolean("auth", proxyAuth);
                bundle.putString("user", proxyUser);
                bundle.putString("pass", proxyPass);
                d.setArguments(bundle);

                // Values are copied back only when the proxy dialog reports result 1, meaning its
                // OK passed validation; cancelling or any other dismissal keeps the previous
                // values.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (d.result != 1)
                            return;
                        proxyMode = d.mode;
                        proxyHost = d.host;
                        proxyPort = d.port;
                        proxyAuth = d.auth;
                        proxyUser = d.user;
                        proxyPass = d.pass;
                    }
                });
                d.show(kernel.getSupportFragmentManager(), "NetworkProxyDlg");
            }
        });

        proxyMode = kernel.connection.mode;
        proxyHost = kernel.connection.proxy.host;
        proxyPort = kernel.connection.proxy.port;
        proxyUser = kernel.connection.proxy.user;
        proxyPass = kernel.connection.proxy.pass;
        proxyAuth = kernel.connection.proxy.auth;
        autoSortAddresses = kernel.connection.auto_sort_addresses;

        srv_real.clear();

        String s = "";
        for (int i = 0; i < kernel.connection.srv_real.size(); i++) {
            Connection.ConnAddr ca = kernel.connection.srv_real.get(i);
            // Each entry is wrapped in a new ConnAddr held in a separate vector, so editing the
            // working list never changes the connection's vectors before commit. Only active
            // addresses go into the summary: active A and C with inactive B give "A, C", and no
            // active entries give empty text.
            srv_real.add(kernel.connection.new ConnAddr(ca));
            if (ca.active) {
                if (s.length() > 0)
                    s += ", ";
                s += ca.toString();
            }
        }
        edtReal.setText(s);

        srv_demo.clear();

        s = "";
        for (int i = 0; i < kernel.connection.srv_demo.size(); i++) {
            Connection.ConnAddr ca = kernel.connection.srv_demo.get(i);
            srv_demo.add(kernel.connection.new ConnAddr(ca));
            if (ca.active) {
                if (s.length() > 0)
                    s += ", ";
                s += ca.toString();
            }
        }
        edtDemo.setText(s);

        edtReconnect.setText(Integer.toString(kernel.connection.reconnect));

        chkAutoSort.setChecked(autoSortAddresses);

        if (proxyMode == 0) {
            chkProxy.setChecked(false);
            btnProxy.setEnabled(false);
        } else {
            chkProxy.setChecked(true);
            btnProxy.setEnabled(true);
        }

        btnReal.requestFocus();
    }

    public void onEditRealList()
    {
        // Hands the current working list to the editor item by item. On a result of 1 its final
        // items replace srv_real in their new order and the summary is rebuilt; any other result
        // leaves both untouched.
        NetworkAddrListDlg d = new NetworkAddrListDlg();

        Bundle b = new Bundle();
        b.putBoolean("real", true);
        d.setArguments(b);

        for (int i = 0; i < srv_real.size(); i++) {
            Connection.ConnAddr ca = srv_real.get(i);
            d.addItem(ca.toString(), ca.system, ca.active, ca.slow);
        }
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (d.result != 1)
                    return;

                srv_real.clear();

                String s = "";
                for (int i = 0; i < d.getCount(); i++) {
                    NetworkAddrListDlg.ListItem item = d.getItem(i);
                    srv_real.add(kernel.connection.new ConnAddr(item.host, item.port, item.active, item.system, item.slow));
                    if (item.isActive()) {
                        if (s.length() > 0)
                            s += ", ";
                        s += item.toString();
                    }
                }
                edtReal.setText(s);
            }
        });
        d.show(getFragmentManager(), "NetworkAddrListDlg");
    }

    /**
     * Same flow as onEditRealList, but for srv_demo, with the real flag set to false.
     */
    public void onEditDemoList()
    {
        NetworkAddrListDlg d = new NetworkAddrListDlg();
        Bundle b = new Bundle();
        b.putBoolean("real", false);
        d.setArguments(b);

        for (int i = 0; i < srv_demo.size(); i++) {
            Connection.ConnAddr ca = srv_demo.get(i);
            d.addItem(ca.toString(), ca.system, ca.active, ca.slow);
        }
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (d.result != 1)
                    return;

                srv_demo.clear();

                String s = "";
                for (int i = 0; i < d.getCount(); i++) {
                    NetworkAddrListDlg.ListItem item = d.getItem(i);
                    srv_demo.add(kernel.connection.new ConnAddr(item.host, item.port, item.active, item.system, item.slow));
                    if (item.isActive()) {
                        if (s.length() > 0)
                            s += ", ";
                        s += item.toString();
                    }
                }
                edtDemo.setText(s);
            }
        });
        d.show(getFragmentManager(), "NetworkAddrListDlg");
    }

    /**
     * Unlike the other edits, this acts on kernel.connection directly: it stops address sorting,
     * resets the connection's settings, then reloads the dialog, which drops any uncommitted
     * changes.
     */
    public void reset()
    {
        kernel.connection.stopSortAddresses(false);
        kernel.connection.resetSettings();
        initDialog();
    }

    public boolean commit()
    {
        // Validation comes first, so a bad reconnect value leaves the connection unchanged.
        if (!Common.DDV_IsLongValid2(kernel, edtReconnect.getText().toString(), R.string.IDS_RECONNECT_FIELD))
            return false;

        kernel.connection.mode  = proxyMode;
        kernel.connection.proxy.host = proxyHost;
        kernel.connection.proxy.port = proxyPort;
        kernel.connection.proxy.user = proxyUser;
        kernel.connection.proxy.pass = proxyPass;
        kernel.connection.proxy.auth = proxyAuth;

        // The working ConnAddr objects themselves are moved in, so the connection's lists take the
        // order set in the editors.
        kernel.connection.srv_real.clear();
        for (int i = 0; i < srv_real.size(); i++)
            kernel.connection.srv_real.add(srv_real.get(i));

        kernel.connection.srv_demo.clear();
        for (int i = 0; i < srv_demo.size(); i++)
            kernel.connection.srv_demo.add(srv_demo.get(i));

        kernel.connection.reconnect = Common.toInt(edtReconnect.getText().toString());

        // Sorting is started or stopped only when the setting actually changes. Turning it on
        // clears auto_sort_start and starts sorting with the current time; turning it off calls
        // resetAddressesSlow.
        if (kernel.connection.auto_sort_addresses != autoSortAddresses) {
            kernel.connection.auto_sort_addresses = autoSortAddresses;
            if (kernel.connection.auto_sort_addresses) {
                kernel.connection.auto_sort_start = 0;
                kernel.connection.startSortAddresses(System.currentTimeMillis());
            } else {
                kernel.connection.resetAddressesSlow();
            }
        }

        kernel.connection.saveSettings();

        // Runs after saveSettings so both calls see the new lists; the first passes the opposite
        // of isReal, and the second uses the one-argument form.
        kernel.connection.nextAddress(true, !kernel.connection.isReal);
        kernel.connection.nextAddress(true);
        return true;
    }
}
